/*
 * Wide couple-anniversary photo decor widget that supplies its key, layout and drawable, and
 * passes true as the fourth constructor argument.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCoupleAnniversaryWidePhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_couple_anniversary_wide",
    R.layout.bolt_photo_decor_couple_anniversary_wide_v1,
    R.drawable.bolt_photo_decor_couple_anniversary_wide_v1,
    true
)
