/*
 * Renders a neon clock home-screen widget that opens MainActivity at a fixed in-app route when
 * tapped. onUpdate rebuilds the RemoteViews for each requested id through buildViews. buildViews
 * inflates the neon layout and lets BoltWidgetBackground apply the background for WIDGET_ID to the
 * image and root views. It then attaches a launch PendingIntent to the root view.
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

class BoltNeonClockWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId -> appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId)) }
    }

    companion object {
        const val WIDGET_ID = "neon_clock"
        const val LAUNCH_ROUTE = "/tech-widgets/gallery"

        fun buildViews(context: Context, appWidgetId: Int): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.bolt_neon_clock_widget)
            BoltWidgetBackground.apply(
                context = context,
                widgetId = WIDGET_ID,
                views = views,
                imageViewId = R.id.bolt_widget_bg,
                rootViewId = R.id.bolt_neon_clock_root,
            )

            val launchIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("bolt_launch_route", LAUNCH_ROUTE)
            }
            // Passing appWidgetId as the request code gives each widget instance its own
            // PendingIntent, so instances do not share one slot that FLAG_UPDATE_CURRENT
            // overwrites.
            val pendingIntent = PendingIntent.getActivity(
                context,
                appWidgetId,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            views.setOnClickPendingIntent(R.id.bolt_neon_clock_root, pendingIntent)
            return views
        }
    }
}
