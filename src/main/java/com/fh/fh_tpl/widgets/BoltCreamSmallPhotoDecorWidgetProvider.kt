/*
 * Small cream photo decor widget that supplies only its key, layout and drawable, so the base
 * default applies.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCreamSmallPhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_cream_small",
    R.layout.bolt_photo_decor_cream_small_v1,
    R.drawable.bolt_photo_decor_cream_small_v1
)
