/*
 * Small couple-film photo decor widget that supplies its own key, layout and drawable, and passes
 * true to the base.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltCoupleFilmSmallPhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_couple_film_small",
    R.layout.bolt_photo_decor_couple_film_small_v1,
    R.drawable.bolt_photo_decor_couple_film_small_v1,
    true
)
