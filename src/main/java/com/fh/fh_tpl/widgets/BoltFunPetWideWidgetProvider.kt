/*
 * Pet-family fun widget in its wide form, configured with the wide pet artwork.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFunPetWideWidgetProvider : BoltStyleFunWidgetProvider(
    family = "pet",
    wide = true,
    artwork = R.drawable.bolt_fun_pet_wide_v1,
)
