package com.fh.fh_tpl.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import com.fh.fh_tpl.MainActivity

/**
 * One provider per slot; each instance shows the style it is bound to in BoltWidgetInstances.
 * Clock and weather styles render as posters, the others through their own provider.
 */
abstract class BoltStyledSlotProvider(private val slot: BoltWidgetSlot) : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // A newly placed instance is repainted again on launchers that drop its first update.
            if (BoltWidgetInstances.record(context, appWidgetId) == null) BoltWidgetPoster.scheduleRetry(context)
            val styleId = BoltWidgetInstances.claim(context, appWidgetId, slot).styleId
            val entry = BoltWidgetRegistry.find(styleId)
            val views = if (entry == null || BoltWidgetPoster.usesPoster(styleId)) {
                BoltWidgetPoster.show(context, styleId, slot)
            } else {
                BoltWidgetRegistry.render(context, entry, appWidgetId)
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        appWidgetIds.forEach { BoltWidgetInstances.forget(context, it) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BoltWidgetPinHelper.ACTION_PINNED) {
            super.onReceive(context, intent)
            return
        }
        // The launcher adds the new instance's id to the pin request's callback.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        BoltWidgetInstances.peekPending(context)?.takeIf { it.slot == slot }?.let {
            BoltWidgetInstances.bind(context, appWidgetId, it.styleId, slot)
        }
        BoltWidgetInstances.clearPending(context)
        onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(appWidgetId))
        BoltWidgetPoster.scheduleRetry(context)
        MainActivity.pendingPinResult = BoltWidgetInstances.styleOf(context, appWidgetId)
    }
}

/** Re-renders every installed instance of the three slot providers. */
internal fun Context.pushInstalledWidgets() {
    val manager = AppWidgetManager.getInstance(this)
    for (slot in BoltWidgetSlot.values()) {
        val component = BoltWidgetRegistry.component(this, slot)
        val ids = manager.getAppWidgetIds(component)
        if (ids.isEmpty()) continue
        sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
        )
    }
}
