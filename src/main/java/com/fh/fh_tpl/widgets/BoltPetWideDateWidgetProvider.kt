package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

/**
 * Wide pet date widget; key and fallback title match the small variant.
 */
class BoltPetWideDateWidgetProvider : BoltStyleDateWidgetProvider(
    contentKey = "pet",
    wide = true,
    artResourceId = R.drawable.bolt_date_pet_wide_v1,
    fallbackTitle = "萌宠手账",
)
