/*
 * Sets up the small polaroid photo-decor widget with its id, layout and drawable.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltPolaroidSmallPhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_polaroid_small",
    R.layout.bolt_photo_decor_polaroid_small_v1,
    R.drawable.bolt_photo_decor_polaroid_small_v1,
)
