/*
 * Small couple-anniversary photo decor widget that supplies its key, layout and drawable, leaving
 * the base's fourth parameter at its default.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCoupleAnniversarySmallPhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_couple_anniversary_small",
    R.layout.bolt_photo_decor_couple_anniversary_small_v1,
    R.drawable.bolt_photo_decor_couple_anniversary_small_v1
)
