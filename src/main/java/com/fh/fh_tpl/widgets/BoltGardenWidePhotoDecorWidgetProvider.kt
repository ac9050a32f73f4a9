/*
 * Wide garden photo-decor widget whose id, layout and frame drawable all name the wide variant.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltGardenWidePhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    widgetId = "photo_decor_garden_wide",
    layoutId = R.layout.bolt_photo_decor_garden_wide_v1,
    artResourceId = R.drawable.bolt_photo_decor_garden_wide_v1,
)
