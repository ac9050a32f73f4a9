/*
 * Quote-family fun widget in its non-wide form, configured with the small quote artwork.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFunQuoteSmallWidgetProvider : BoltStyleFunWidgetProvider(
    family = "quote",
    wide = false,
    artwork = R.drawable.bolt_fun_quote_small_v1,
)
