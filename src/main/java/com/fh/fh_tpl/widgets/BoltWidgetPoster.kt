/*
 * Builds the RemoteViews for clock and weather poster widgets and publishes them as previews in
 * the launcher's widget picker. show picks a background bitmap in this order: a configured color,
 * a configured image file, a bundled drawable, and finally a drawn label card. For clock styles it
 * then adds the time and date, and it wires a tap to MainActivity with a route extra.
 * publishPickerPreview reuses show or the registry renderer. scheduleRetry re-pushes installed
 * widgets twice on the main thread, and a shared token cancels older rounds.
 */
package com.fh.fh_tpl.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.fh.fh_tpl.MainActivity
import com.fh.fh_tpl.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 时钟 / 天气海报小组件渲染 + 小组件选择器预览。
 */
object BoltWidgetPoster {
    private const val TAG = "BoltWidgetPoster"
    /**
     * The handler is bound to the main looper, so delayed retries from scheduleRetry run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each scheduleRetry call bumps this value, and pending callbacks compare against it so only
     * the newest round pushes widgets.
     */
    private var retryToken = 0

    /**
     * True for styles drawn by show; publishPickerPreview renders all other styles through
     * BoltWidgetRegistry.
     */
    fun usesPoster(styleId: String): Boolean =
        styleId.startsWith("clock_") || styleId.startsWith("weather_")

    fun show(context: Context, styleId: String, slot: BoltWidgetSlot): RemoteViews {
        // WIDE gets a 480x240 bitmap, while SMALL and LARGE both get 280x280; the same size also
        // decides the label card's text size.
        val w = if (slot == BoltWidgetSlot.WIDE) 480 else 280
        val h = if (slot == BoltWidgetSlot.WIDE) 240 else 280
        val rv = RemoteViews(context.packageName, R.layout.bolt_widget_poster)
        // imageFor returns null for non-poster styles or an image file that fails to decode, and
        // the label card keeps the background from being empty in those cases.
        val bg = imageFor(context, styleId, w, h) ?: labelCard(context, styleId, w, h)
        rv.setImageViewBitmap(R.id.bolt_widget_bg, bg)

        val isClock = styleId.startsWith("clock_")
        // The time and date views are hidden for weather styles, since only clock styles fill
        // them.
        rv.setViewVisibility(R.id.bolt_poster_time, if (isClock) View.VISIBLE else View.GONE)
        rv.setViewVisibility(R.id.bolt_poster_date, if (isClock) View.VISIBLE else View.GONE)
        if (isClock) {
            // One Date feeds both texts so the time and date agree; the text is a snapshot taken
            // when the views are built.
            val now = Date()
            rv.setTextViewText(
                R.id.bolt_poster_time,
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(now),
            )
            rv.setTextViewText(
                R.id.bolt_poster_date,
                SimpleDateFormat("M月d日 EEE", Locale.CHINA).format(now),
            )
        }
        // Clock styles whose id contains cute switch both texts to one fixed color instead of the
        // layout's default.
        if (isClock && styleId.contains("cute")) {
            rv.setTextColor(R.id.bolt_poster_time, 0xFF473545.toInt())
            rv.setTextColor(R.id.bolt_poster_date, 0xFF473545.toInt())
        }

        // SINGLE_TOP reuses a MainActivity already at the top of the stack, and the route extra
        // names the detail page for this style.
        val open = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("bolt_launch_route", "/tech-widgets/detail/$styleId")
        }
        // The request code is the style's hash. Android ignores extras when matching
        // PendingIntents, so with one shared code FLAG_UPDATE_CURRENT would overwrite the route in
        // every other style's tap intent.
        val pi = PendingIntent.getActivity(
            context,
            styleId.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        rv.setOnClickPendingIntent(R.id.bolt_widget_root, pi)
        return rv
    }

    fun publishPickerPreview(context: Context, styleId: String, slot: BoltWidgetSlot) {
        // setWidgetPreview exists only from API 35, so older devices skip previews entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        // Unknown style ids publish nothing.
        val entry = BoltWidgetRegistry.find(styleId) ?: return
        val rv = try {
            if (usesPoster(styleId)) show(context, styleId, slot) else BoltWidgetRegistry.render(context, entry, 0)
        } catch (e: Exception) {
            Log.w(TAG, "preview render failed style=$styleId", e)
            // If the registry renderer throws, the poster layout is used instead; an exception
            // from this fallback is not caught.
            show(context, styleId, slot)
        }
        // Failures from the widget manager are logged and swallowed, so a failed preview publish
        // does not reach the caller.
        try {
            AppWidgetManager.getInstance(context).setWidgetPreview(
                BoltWidgetRegistry.component(context, slot),
                AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN,
                rv,
            )
        } catch (e: Exception) {
            Log.w(TAG, "setWidgetPreview failed style=$styleId", e)
        }
    }

    fun scheduleRetry(context: Context) {
        // Only three brand kinds get retries; every other kind returns without scheduling
        // anything.
        val kind = BoltDesktopBrand.kind()
        if (kind != BoltDesktopBrand.Kind.VIVO &&
            kind != BoltDesktopBrand.Kind.HUAWEI &&
            kind != BoltDesktopBrand.Kind.HONOR
        ) {
            return
        }
        // Example: two quick calls set the token to 1 and then 2. Of the four posted callbacks,
        // only the second call's 500 ms and 1500 ms posts push widgets.
        val token = ++retryToken
        // The application context keeps the delayed callbacks from holding on to an Activity
        // context.
        val app = context.applicationContext
        for (delay in listOf(500L, 1_500L)) {
            handler.postDelayed({
                if (token != retryToken) return@postDelayed
                app.pushInstalledWidgets()
            }, delay)
        }
    }

    private fun labelCard(context: Context, styleId: String, w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(0xFF101A54.toInt())
        // Falls back to a generic label when the registry does not know the style id.
        val label = BoltWidgetRegistry.find(styleId)?.label ?: "壁纸小组件"
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF4F6FF.toInt()
            textAlign = Paint.Align.CENTER
            textSize = if (w > h) 42f else 36f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        // drawText treats y as the baseline, so the centered label sits just above the vertical
        // middle.
        c.drawText(label, w / 2f, h / 2f, paint)
        return bmp
    }

    private fun imageFor(context: Context, styleId: String, w: Int, h: Int): Bitmap? {
        // backgroundMode defaults to skin; any value other than color or image goes straight to
        // the bundled drawable.
        when (BoltWidgetRegistry.getConfig(context, styleId, "backgroundMode", "skin")) {
            "color" -> {
                // The color string is empty when unset and is handed to parseColorOrDefault either
                // way.
                val color = BoltWidgetBackground.parseColorOrDefault(
                    BoltWidgetRegistry.getConfig(context, styleId, "backgroundColor", ""),
                )
                return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                    Canvas(it).drawColor(color)
                }
            }
            "image" -> {
                val path = BoltWidgetRegistry.getConfig(context, styleId, "backgroundPath", "")
                val file = File(path)
                // A blank path or a missing file falls through to the bundled drawable. A file
                // that fails to decode returns null instead, which ends in the label card.
                if (path.isNotBlank() && file.isFile) {
                    return decodeFile(file, w, h)
                }
            }
        }
        // Drawable names follow the style suffix, so clock_cute becomes bolt_clock_cute_v4; styles
        // with neither prefix return null.
        val resName = when {
            styleId.startsWith("clock_") -> "bolt_clock_${styleId.removePrefix("clock_")}_v4"
            styleId.startsWith("weather_") -> "bolt_weather_${styleId.removePrefix("weather_")}_v1"
            else -> return null
        }
        // getIdentifier returns 0 when no drawable has that name, and that id is passed on
        // unchanged.
        val id = context.resources.getIdentifier(resName, "drawable", context.packageName)
        return BoltWidgetBackground.decodeResource(context, id, w, h, true)
    }

    private fun decodeFile(file: File, reqW: Int, reqH: Int): Bitmap? =
        try {
            // The first pass reads only the image dimensions, without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // Non-positive bounds mean the file could not be read as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                null
            } else {
                // The loop doubles the sample while halving still leaves both sides at or above
                // the request. Example: 4000x3000 for 480x240 goes 2, 4, 8, then stops because
                // 4000/16 = 250 < 480, so the image decodes at about 500x375.
                var sample = 1
                while (bounds.outWidth / (sample * 2) >= reqW &&
                    bounds.outHeight / (sample * 2) >= reqH
                ) {
                    sample *= 2
                }
                val decoded = BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                val src = BitmapFactory.decodeFile(file.absolutePath, decoded) ?: return null
                // A decode within twice the requested size on both sides is returned unscaled.
                if (src.width <= reqW * 2 && src.height <= reqH * 2) {
                    src
                } else {
                    // Taking the larger ratio makes the result cover both requested sides.
                    // Example: a 500x500 decode for 480x240 gives max(0.96, 0.48) = 0.96, so
                    // 480x480.
                    val scale = maxOf(reqW.toFloat() / src.width, reqH.toFloat() / src.height)
                    val out = Bitmap.createScaledBitmap(
                        src,
                        (src.width * scale).toInt().coerceAtLeast(1),
                        (src.height * scale).toInt().coerceAtLeast(1),
                        true,
                    )
                    // createScaledBitmap can return the source itself, so the source is recycled
                    // only when a new bitmap was made.
                    if (out != src) src.recycle()
                    out
                }
            }
        } catch (_: Exception) {
            // Any exception while decoding yields null, which leads show to the label card.
            null
        }
}
