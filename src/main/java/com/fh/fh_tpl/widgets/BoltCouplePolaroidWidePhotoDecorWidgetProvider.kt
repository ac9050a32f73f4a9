/*
 * Wide couple-polaroid photo decor widget that hands its own key, layout and drawable, with the
 * fourth argument true, to the base.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCouplePolaroidWidePhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_couple_polaroid_wide",
    R.layout.bolt_photo_decor_couple_polaroid_wide_v1,
    R.drawable.bolt_photo_decor_couple_polaroid_wide_v1,
    true
)
