/*
 * Wide couple-heart photo decor widget that hands its key, layout and drawable to the base,
 * setting the fourth argument to true.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCoupleHeartWidePhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_couple_heart_wide",
    R.layout.bolt_photo_decor_couple_heart_wide_v1,
    R.drawable.bolt_photo_decor_couple_heart_wide_v1,
    true
)
