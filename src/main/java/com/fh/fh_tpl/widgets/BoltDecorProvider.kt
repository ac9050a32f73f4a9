/*
 * Widget provider that fills the shared decor layout with a fixed title and a constant prompt
 * text; subclasses pass in the widget id and the title to show.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.widget.RemoteViews

import com.fh.fh_tpl.R

open class BoltDecorProvider(
    override val widgetId: String,
    private val title: String
) : BoltBaseWidgetProvider() {

    override val layoutId = R.layout.bolt_decor_widget

    override fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        views.setTextViewText(R.id.bolt_widget_title, title)
        views.setTextViewText(R.id.bolt_widget_value, "点击打开")
    }
}
