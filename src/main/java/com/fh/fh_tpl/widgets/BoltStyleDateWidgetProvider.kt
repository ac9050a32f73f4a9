/*
 * Renders date widgets as one bitmap. It picks a user image, a colour or bundled artwork as the
 * source. BoltDateCard draws today's snapshot over that source, and the result becomes the
 * background along with a spoken description. widgetId comes from family and size; for example,
 * family "paper" with wide true gives "date_paper_wide". onReceive re-renders every placed
 * instance when the clock or time zone changes.
 */
package com.fh.fh_tpl.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.fh.fh_tpl.R
import java.io.File

abstract class BoltStyleDateWidgetProvider(
    private val family: String,
    private val wide: Boolean,
    private val artwork: Int,
    private val label: String,
) : BoltBaseWidgetProvider() {
    final override val widgetId = "date_${family}_${if (wide) "wide" else "small"}"
    final override val layoutId = R.layout.bolt_date_style_v1

    protected override fun applyBackground(context: Context, views: RemoteViews) {
        val snapshot = BoltDateSnapshot.from()
        val mode = config(context, "backgroundMode", "skin")
        val image = if (mode == "image") {
            val path = config(context, "backgroundPath", "")
            File(path).takeIf {
                path.isNotBlank() && it.isFile
            }?.let { file ->
                BoltWidgetBackground.decodeSampled(file, if (wide) 600 else 400, if (wide) 300 else 400)
            }
        } else {
            null
        }
        val color = if (mode == "color") {
            BoltWidgetBackground.parseColorOrDefault(config(context, "backgroundColor", ""))
        } else {
            null
        }
        // Artwork is decoded only when neither a user image nor a colour applies, so "color" mode
        // renders with no source bitmap.
        val fallback = if (image == null && color == null) {
            BoltWidgetBackground.decodeResource(context, artwork, if (wide) 800 else 480, if (wide) 400 else 480, false)
        } else {
            null
        }
        val source = image ?: fallback
        // The source bitmap is recycled whether render returns or throws; only the rendered bitmap
        // reaches the views.
        val rendered = try {
            BoltDateCard(family, wide, snapshot).render(source, color, image != null)
        } finally {
            source?.recycle()
        }
        views.setImageViewBitmap(R.id.bolt_widget_bg, rendered)
        // Gives accessibility services the label, year, full date and weekday, since the date
        // exists only as pixels in the bitmap.
        views.setContentDescription(R.id.bolt_widget_root, "$label，${snapshot.year}年${snapshot.fullDate}，${snapshot.weekday}")
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED -> {
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(ComponentName(context, javaClass))
                // Skips the update when no instance of this provider is placed.
                if (ids.isNotEmpty()) onUpdate(context, manager, ids)
            }
            else -> super.onReceive(context, intent)
        }
    }
}
