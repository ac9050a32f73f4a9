/*
 * Binds the duck_wide layout by writing the current date, formatted as yyyy-MM-dd in the default
 * locale, into the title view.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.widget.RemoteViews
import com.fh.fh_tpl.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BoltDuckWideWidgetProvider : BoltBaseWidgetProvider() {
    override val widgetId = "duck_wide"
    override val layoutId = R.layout.bolt_duck_wide_widget

    override fun bindViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        // The date is read on each bind, so the text changes only when the widget is bound again.
        val now = Date()
        views.setTextViewText(R.id.bolt_widget_title, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now))
    }
}
