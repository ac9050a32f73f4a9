package com.fh.fh_tpl.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

/**
 * Keeps the weather clock's place current: when its weather is stale, the city and location that
 * BoltWeatherLocation persisted are written into the widget's weather_* keys and it re-renders.
 */
object BoltClockWeatherV4 {
    /** The age at which the weather clock shows its data as cached. */
    private const val STALE_AFTER_MS = 2L * 60L * 60L * 1000L

    /** onDone runs once, after the work; a failure is thrown to the caller instead. */
    fun refreshIfNeeded(context: Context, widgetId: String, onDone: () -> Unit) {
        fillPlace(context, widgetId)
        onDone()
    }

    private fun fillPlace(context: Context, widgetId: String) {
        val updatedAt = BoltWidgetRegistry.getConfig(context, widgetId, "weather_updated_at", "").toLongOrNull() ?: 0L
        if (System.currentTimeMillis() - updatedAt < STALE_AFTER_MS) return
        val place = BoltWeatherLocation.readPersisted(context) ?: return
        if (BoltWidgetRegistry.getConfig(context, widgetId, "weather_city", "") == place.city &&
            BoltWidgetRegistry.getConfig(context, widgetId, "weather_location", "") == place.location
        ) return
        BoltWidgetRegistry.saveConfig(
            context,
            widgetId,
            mapOf("weather_city" to place.city, "weather_location" to place.location),
        )
        // saveConfig refreshes the slot instances; the widget's own provider instances re-render here.
        val entry = BoltWidgetRegistry.find(widgetId) ?: return
        val manager = AppWidgetManager.getInstance(context)
        for (id in manager.getAppWidgetIds(ComponentName(context, entry.provider))) {
            manager.updateAppWidget(id, BoltWidgetRegistry.render(context, entry, id))
        }
    }
}
