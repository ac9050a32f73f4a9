/*
 * Gives the small film photo decor id its own layout and drawable through
 * BoltPhotoDecorWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFilmSmallPhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_film_small", R.layout.bolt_photo_decor_film_small_v1, R.drawable.bolt_photo_decor_film_small_v1
)
