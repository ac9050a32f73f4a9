/*
 * Renders the "fun" widgets into one background bitmap. It takes a user image, a colour or bundled
 * artwork as the source. BoltFunCard draws on it using the current Calendar plus seven stored
 * settings, and the card also supplies the content description. The source is recycled after
 * drawing. onReceive refreshes all instances on date, time or time-zone changes.
 */
package com.fh.fh_tpl.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.fh.fh_tpl.R
import java.io.File
import java.util.Calendar

abstract class BoltStyleFunWidgetProvider(
    private val family: String,
    private val wide: Boolean,
    private val artwork: Int,
) : BoltBaseWidgetProvider() {
    final override val widgetId = "fun_${family}_${if (wide) "wide" else "small"}"
    final override val layoutId = R.layout.bolt_fun_style_v1

    protected override fun applyBackground(context: Context, views: RemoteViews) {
        val mode = config(context, "backgroundMode", "skin")
        // A user image is used only in "image" mode with a non-blank path naming an existing file;
        // it decodes at 600×400 whatever the wide flag.
        val image = config(context, "backgroundPath", "").takeIf {
            mode == "image" && it.isNotBlank() && File(it).isFile
        }?.let { path ->
            BoltWidgetBackground.decodeSampled(File(path), 600, 400)
        }
        val color = if (mode == "color") BoltWidgetBackground.parseColorOrDefault(config(context, "backgroundColor", "")) else null
        val fallback = if (image == null && color == null) {
            BoltWidgetBackground.decodeResource(context, artwork, if (wide) 640 else 480, 480, false)
        } else {
            null
        }
        val source = image ?: fallback
        // Each listed key maps to its stored setting, or "" when unset.
        val card = BoltFunCard(family, wide, Calendar.getInstance(), listOf(
            "targetDate", "title", "moodLog", "habitLog", "habitNames", "quoteText", "petMessage"
        ).associateWith { config(context, it, "") })
        val rendered = try {
            card.render(context.resources, source, color, image != null)
        } finally {
            source?.recycle()
        }
        views.setImageViewBitmap(R.id.bolt_widget_bg, rendered)
        views.setContentDescription(R.id.bolt_widget_root, card.description)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action in listOf(
                Intent.ACTION_DATE_CHANGED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
            )) {
            val manager = AppWidgetManager.getInstance(context)
            // Unlike the date provider, this calls onUpdate even when no instances exist, passing
            // an empty array.
            onUpdate(context, manager, manager.getAppWidgetIds(ComponentName(context, javaClass)))
        } else super.onReceive(context, intent)
    }
}
