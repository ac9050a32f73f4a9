/*
 * Passes the id "duck_small" and its display title to BoltDecorProvider.
 */
package com.fh.fh_tpl.widgets

class BoltDuckSmallWidgetProvider : BoltDecorProvider(
    widgetId = "duck_small",
    title = "3D大黄鸭",
)
