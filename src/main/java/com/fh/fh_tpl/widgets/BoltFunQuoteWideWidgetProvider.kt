/*
 * Quote-family fun widget in its wide form, configured with the wide quote artwork.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFunQuoteWideWidgetProvider : BoltStyleFunWidgetProvider(
    family = "quote",
    wide = true,
    artwork = R.drawable.bolt_fun_quote_wide_v1,
)
