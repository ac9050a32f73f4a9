package com.fh.fh_tpl

import com.lanvilor.clock_plugin.ClockHostApi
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
        println("clock_plugin ClockHostApi.getPlatformVersion -> " +
            dart.pigeon("dev.flutter.pigeon.clock_plugin.ClockHostApi.getPlatformVersion", ClockHostApi.codec))
        println("WidgetHostApi.checkWidgetCapabilities -> " +
            dart.pigeon("dev.flutter.pigeon.widget_plugin.WidgetHostApi.checkWidgetCapabilities", WidgetHostApi.codec))
        println("bolt.video_alarm/bridge checkCapabilities -> " + dart.invoke("bolt.video_alarm/bridge", "checkCapabilities"))
        val wallpaper = dart.pigeon("dev.flutter.pigeon.wallpaper_plugin.WallpaperHostApi.checkWallpaperCapabilities", WallpaperHostApi.codec)
        println("WallpaperHostApi.checkWallpaperCapabilities -> $wallpaper")
    }
}
