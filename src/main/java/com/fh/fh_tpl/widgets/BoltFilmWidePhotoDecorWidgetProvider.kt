/*
 * Gives the wide film photo decor id its own layout and drawable through
 * BoltPhotoDecorWidgetProvider.
 */
package com.fh.fh_tpl.widgets

import com.fh.fh_tpl.R

class BoltFilmWidePhotoDecorWidgetProvider : BoltPhotoDecorWidgetProvider(
    "photo_decor_film_wide", R.layout.bolt_photo_decor_film_wide_v1, R.drawable.bolt_photo_decor_film_wide_v1
)
