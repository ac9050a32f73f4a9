package com.fh.fh_tpl.wallpaper

import android.util.Log

/**
* Process-wide playback ownership registry shared by wallpaper surfaces; ownership changes are logged.
*/
object WallpaperPlaybackOwnership {
    /**
     * Every revoke and grant is written to the system log.
     */
    val leases = WallpaperPlaybackOwnerRegistry { Log.i("WallpaperOwnership", it) }
}
