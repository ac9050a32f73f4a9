/*
 * Fills the decor layout with a fixed title and the configured "count" text, which is "0" when
 * unset.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.widget.RemoteViews

import com.fh.fh_tpl.R

class BoltBlessingWidgetProvider : BoltBaseWidgetProvider() {
    override val widgetId: String = "blessing"
    override val layoutId: Int = R.layout.bolt_decor_widget

    override fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        views.setTextViewText(R.id.bolt_widget_title, "祈福")
        views.setTextViewText(R.id.bolt_widget_value, config(context, "count", "0"))
    }
}
