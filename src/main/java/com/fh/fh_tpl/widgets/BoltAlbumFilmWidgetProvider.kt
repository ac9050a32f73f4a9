/*
 * Declares a widget provider that only passes two fixed strings to BoltDecorProvider.
 */
package com.fh.fh_tpl.widgets

class BoltAlbumFilmWidgetProvider : BoltDecorProvider("album_film", "桌面相册大")
