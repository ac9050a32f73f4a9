/*
 * Pet-family fun widget in its non-wide form, configured with the small pet artwork.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFunPetSmallWidgetProvider : BoltStyleFunWidgetProvider(
    family = "pet",
    wide = false,
    artwork = R.drawable.bolt_fun_pet_small_v1,
)
