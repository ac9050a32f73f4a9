/*
 * Declares a widget provider that only passes two fixed strings to BoltDecorProvider.
 */
package com.fh.fh_tpl.widgets

class BoltAlbumStarWidgetProvider : BoltDecorProvider("album_star", "桌面相册")
