/*
 * Passes the id "dragon" and its display title to BoltDecorProvider.
 */
package com.fh.fh_tpl.widgets

class BoltDragonWidgetProvider : BoltDecorProvider(
    widgetId = "dragon",
    title = "龙龙吉祥",
)
