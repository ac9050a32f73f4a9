/*
 * Passes the id "distance" and its display title to BoltDecorProvider.
 */
package com.fh.fh_tpl.widgets

class BoltDistanceWidgetProvider : BoltDecorProvider(
    widgetId = "distance",
    title = "千里一线牵",
)
