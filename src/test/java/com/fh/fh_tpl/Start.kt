package com.fh.fh_tpl

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: launches MainActivity under Robolectric and, acting as the Dart side, sends one
 * call to each part that MainActivity registers, printing the decoded replies.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartEnd(activity.flutterEngine!!)
        println("MainActivity started; engine ${activity.flutterEngine}, Dart end ${dart.messenger}")
        val wallpaper = dart.pigeon("dev.flutter.pigeon.wallpaper_plugin.WallpaperHostApi.checkWallpaperCapabilities", WallpaperHostApi.codec)
        println("WallpaperHostApi.checkWallpaperCapabilities -> $wallpaper")
    }
}
