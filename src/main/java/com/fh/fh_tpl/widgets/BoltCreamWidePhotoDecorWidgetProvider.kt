/*
 * Wide cream photo decor widget that supplies its key, layout and drawable and keeps the base's
 * default fourth argument.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCreamWidePhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_cream_wide",
    R.layout.bolt_photo_decor_cream_wide_v1,
    R.drawable.bolt_photo_decor_cream_wide_v1
)
