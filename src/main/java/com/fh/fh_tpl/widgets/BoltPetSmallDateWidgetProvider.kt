/*
 * Small pet date widget that passes its family, small artwork and label to
 * BoltStyleDateWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltPetSmallDateWidgetProvider : BoltStyleDateWidgetProvider(
    family = "pet",
    wide = false,
    artwork = R.drawable.bolt_date_pet_small_v1,
    label = "萌宠手账",
)
