/*
 * Builds the clock and weather home-screen widgets as RemoteViews. onUpdate pushes the output of
 * render for each widget instance. render binds the views, then picks a background from the
 * "backgroundMode" setting: either the base class applyBackground or bundled skin artwork. It also
 * attaches a tap action that opens MainActivity at a detail route for this widgetId. Skin artwork
 * is found by a drawable name built from the widgetId and is decoded at a size set by whether the
 * skin is wide.
 */
package com.fh.fh_tpl.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import com.fh.fh_tpl.MainActivity
import com.fh.fh_tpl.R
import java.io.File

abstract class BoltStyleClockWidgetProvider(
    final override val widgetId: String,
    final override val layoutId: Int,
) : BoltBaseWidgetProvider() {
    override val backgroundViewId = R.id.clock_v4_background_surface
    override val backgroundImageViewId = R.id.bolt_widget_bg

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { id -> appWidgetManager.updateAppWidget(id, render(context, id)) }
    }

    protected open fun layoutFor(context: Context, appWidgetId: Int): Int = layoutId

    /** Wide skin by default when the widget id carries the `_wide` suffix; subclasses may override. */
    protected open fun skinIsWide(context: Context, appWidgetId: Int): Boolean =
        widgetId.endsWith("_wide")

    override fun render(context: Context, appWidgetId: Int): RemoteViews =
        RemoteViews(context.packageName, layoutFor(context, appWidgetId)).apply {
            bindViews(context, this, appWidgetId)
            val mode = config(context, "backgroundMode", "skin")
            // "color" mode, or "image" mode whose file decodes, goes to applyBackground; every
            // other case, including "image" with a missing or undecodable file, falls back to skin
            // artwork.
            if (mode == "color" ||
                (mode == "image" && hasReadableImage(context))) {
                applyBackground(context, this)
            } else applySkinArtwork(context, this, appWidgetId)
            val launch = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("bolt_launch_route", "/tech-widgets/detail/$widgetId")
            }
            val pendingIntent = PendingIntent.getActivity(
                context,
                widgetId.hashCode() + appWidgetId,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            setOnClickPendingIntent(R.id.bolt_widget_root, pendingIntent)
        }

    private fun applySkinArtwork(context: Context, views: RemoteViews, appWidgetId: Int) {
        // 天气 small 控件在宽皮肤下改用对应的 wide 图稿。
        val artworkId = when {
            // Example: "weather_rain_small" with a wide skin becomes artwork id
            // "weather_rain_wide".
            widgetId.startsWith("weather_") && widgetId.endsWith("_small") &&
                skinIsWide(context, appWidgetId) ->
                "${widgetId.removeSuffix("_small")}_wide"
            else -> widgetId
        }
        // Example: "clock_neon" gives suffix "clock_neon_v4" and drawable name
        // "bolt_clock_neon_v4"; ids with neither prefix return here, leaving the background
        // untouched.
        val suffix = when {
            artworkId.startsWith("clock_") -> "clock_${artworkId.removePrefix("clock_")}_v4"
            artworkId.startsWith("weather_") -> "weather_${artworkId.removePrefix("weather_")}_v1"
            else -> return
        }
        // getIdentifier yields 0 when no drawable has that name; that 0 is still passed on, and
        // only a non-null decoded bitmap is set on the view.
        val resource = context.resources.getIdentifier(
            "bolt_$suffix",
            "drawable",
            context.packageName,
        )
        val wide = skinIsWide(context, appWidgetId)
        // Wide skins decode at 560×280, square skins at 400×400.
        val width = if (wide) 560 else 400
        val height = if (wide) 280 else 400
        BoltWidgetBackground.decodeResource(
            context,
            resource,
            width,
            height,
        )?.let {
            views.setImageViewBitmap(R.id.bolt_widget_bg, it)
        }
    }

    private fun hasReadableImage(context: Context): Boolean {
        val path = config(context, "backgroundPath", "")
        // Decoding with inJustDecodeBounds reads only the dimensions, so the check allocates no
        // pixels; zero sizes or a thrown exception count as unreadable.
        if (path.isBlank() || !File(path).isFile) return false
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        return runCatching {
            BitmapFactory.decodeFile(path, options)
            options.outWidth > 0 && options.outHeight > 0
        }.getOrDefault(false)
    }
}
