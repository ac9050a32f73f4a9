/*
 * Sets up the wide polaroid photo-decor widget with its id, layout and drawable, and sets the
 * extra flag to true.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltPolaroidWidePhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_polaroid_wide",
    R.layout.bolt_photo_decor_polaroid_wide_v1,
    R.drawable.bolt_photo_decor_polaroid_wide_v1,
    true,
)
