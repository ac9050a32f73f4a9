/*
 * Base for the home-screen widgets. onUpdate renders each instance through render and buildViews.
 * buildViews calls the subclass's bindViews, applies the shared background, and then makes the
 * root view open MainActivity with a route naming this widget. Subclasses supply widgetId and
 * layoutId. config and the day-count helpers read settings kept under that widgetId.
 */
package com.fh.fh_tpl.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import com.fh.fh_tpl.MainActivity
import com.fh.fh_tpl.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.abs

abstract class BoltBaseWidgetProvider : AppWidgetProvider() {
    abstract val widgetId: String
    abstract val layoutId: Int
    protected open val backgroundViewId: Int = R.id.bolt_widget_root
    protected open val backgroundImageViewId: Int = R.id.bolt_widget_bg

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, render(context, appWidgetId))
        }
    }

    /**
     * Open so that a subclass can replace the whole build; the default simply delegates to
     * buildViews.
     */
    internal open fun render(context: Context, appWidgetId: Int): RemoteViews =
        buildViews(context, appWidgetId)

    protected fun buildViews(context: Context, appWidgetId: Int): RemoteViews {
        val views = RemoteViews(context.packageName, layoutId)
        bindViews(context, views, appWidgetId)
        applyBackground(context, views)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The route carries widgetId, so the "anniversary" provider sends
            // "/tech-widgets/detail/anniversary".
            putExtra("bolt_launch_route", "/tech-widgets/detail/$widgetId")
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            appWidgetId + widgetId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The click target is the background root, so a tap anywhere on the widget opens the
        // detail route.
        views.setOnClickPendingIntent(backgroundViewId, pendingIntent)
        return views
    }

    protected open fun applyBackground(context: Context, views: RemoteViews) {
        BoltWidgetBackground.apply(
            context = context,
            widgetId = widgetId,
            views = views,
            imageViewId = backgroundImageViewId,
            rootViewId = backgroundViewId
        )
    }

    /**
     * A no-op by default, so a provider with a static layout can skip overriding it.
     */
    protected open fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
    }

    /**
     * The key is widgetId, not appWidgetId, so every instance of one provider reads the same
     * settings.
     */
    internal fun config(context: Context, key: String, defaultValue: String): String =
        BoltWidgetRegistry.getConfig(context, widgetId, key, defaultValue)

    // Whole days from today to a yyyy-MM-dd date; 0 when blank or unparsable.
    protected fun daysUntil(date: String): Long {
        if (date.isBlank()) return 0
        return try {
            // SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
            // rather than failing.
            val target = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date) ?: return 0
            // Today is formatted and re-parsed to truncate it to midnight, so only calendar days
            // count. A target two days ahead gives 172_800_000 / 86_400_000 = 2, and past dates
            // are negative. Rounding keeps a day that a daylight-saving change made 23 or 25 hours whole.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .parse(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())) ?: Date()
            Math.round((target.time - today.time) / (24.0 * 60 * 60 * 1000))
        } catch (_: Exception) {
            0
        }
    }

    protected fun daysSince(date: String): Long = abs(daysUntil(date))
}
