/*
 * Wide pet date widget that passes its family, wide artwork and label to
 * BoltStyleDateWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltPetWideDateWidgetProvider : BoltStyleDateWidgetProvider(
    family = "pet",
    wide = true,
    artwork = R.drawable.bolt_date_pet_wide_v1,
    label = "萌宠手账",
)
