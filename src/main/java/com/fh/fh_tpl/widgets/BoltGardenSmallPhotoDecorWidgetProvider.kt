/*
 * Small garden photo-decor widget that pairs its widget id with a matching layout and frame
 * drawable.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltGardenSmallPhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    widgetId = "photo_decor_garden_small",
    layoutId = R.layout.bolt_photo_decor_garden_small_v1,
    artResourceId = R.drawable.bolt_photo_decor_garden_small_v1,
)
