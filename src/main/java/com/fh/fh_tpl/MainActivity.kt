/*
 * Bridges the Android activity to Flutter and to the native features. Launch extras are read into
 * static slots in onCreate and onNewIntent, and Flutter takes each value once through the consume
 * functions. configureFlutterEngine registers every native channel on one shared messenger.
 * Permission and activity results are passed on to VideoAlarmBridge and BoltWidgetRegistry. Each
 * lifecycle step is reported to the wallpaper playback leases under this instance's hashCode.
 */
package com.fh.fh_tpl

import android.content.Intent
import android.os.Bundle
import com.lanvilor.clock_plugin.ClockPlugin
import com.lanvilor.clock_plugin.MainEngineHolder
import com.fh.fh_tpl.pigeon_widget.WidgetPluginHostApiImpl
import com.fh.fh_tpl.widgets.BoltWeatherLocation
import com.fh.fh_tpl.widgets.BoltWidgetRegistry
import com.fh.fh_tpl.video_alarm.VideoAlarmBridge
import com.fh.fh_tpl.pigeon_wallpaper.WallpaperPluginHostApiImpl
import com.fh.fh_tpl.wallpaper.WallpaperLibraryBridge
import com.fh.fh_tpl.wallpaper.WallpaperPlaybackOwnership
import com.fh.fh_tpl.wallpaper.WallpaperVideoFrameExtractor
import com.fh.fh_tpl.wallpaper.WallpaperVideoPreviewPlayer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The app's one activity: Flutter draws the screens, and configureFlutterEngine registers each
 * native part on the engine's messenger.
 */
class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The route is stored before super.onCreate, so it is already in place when the engine and
        // its channels are set up there.
        captureLaunchRoute(intent)
        super.onCreate(savedInstanceState)
        // The alarm extras are read only after super.onCreate, with the activity itself as
        // context.
        VideoAlarmBridge.captureLaunchExtras(this, intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, later getIntent calls would still return the intent that first
        // launched the activity.
        setIntent(intent)
        // A new intent without the route extra leaves any route that has not been collected yet in
        // place.
        captureLaunchRoute(intent)
        VideoAlarmBridge.captureLaunchExtras(this, intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        VideoAlarmBridge.handlePermissionResult(requestCode, grantResults)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(ClockPlugin())
        MainEngineHolder.engine = flutterEngine
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        WidgetHostApi.setUp(messenger, WidgetPluginHostApiImpl(this))
        // The registry gets a launcher instead of the activity's result API. Whatever it starts
        // comes back through onActivityResult with PICK_BACKGROUND_REQUEST.
        BoltWidgetRegistry.attachRuntimeChannel(messenger, this) {
            startActivityForResult(it, BoltWidgetRegistry.PICK_BACKGROUND_REQUEST)
        }
        BoltWeatherLocation.attach(messenger, this)
        VideoAlarmBridge.attach(messenger, this, flutterEngine)
        WallpaperHostApi.setUp(messenger, WallpaperPluginHostApiImpl(this))
        WallpaperLibraryBridge.attach(messenger, this)
        WallpaperVideoFrameExtractor.attach(messenger, this)
        // Only the preview player also gets the engine's renderer.
        WallpaperVideoPreviewPlayer.attach(messenger, this, flutterEngine.renderer)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // The player is detached before super.cleanUpFlutterEngine runs, the reverse of its attach
        // in configureFlutterEngine.
        WallpaperVideoPreviewPlayer.detach(this)
        super.cleanUpFlutterEngine(flutterEngine)
    }

    // The wallpaper playback lease: the app owns video decoding while it is in front.
    override fun onStart() {
        super.onStart()
        // hashCode is the lease key, so every step from this instance, through to destroyed, is
        // matched to the same lease.
        WallpaperPlaybackOwnership.leases.started(hashCode())
    }

    override fun onResume() {
        super.onResume()
        WallpaperPlaybackOwnership.leases.resumed(hashCode())
    }

    override fun onPause() {
        // Pause and stop are reported before super, while start, resume and destroy are reported
        // after it.
        WallpaperPlaybackOwnership.leases.paused(hashCode())
        super.onPause()
    }

    override fun onStop() {
        WallpaperPlaybackOwnership.leases.stopped(hashCode())
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        WallpaperPlaybackOwnership.leases.destroyed(hashCode())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to both handlers. The registry's code was set by the launcher passed
        // in configureFlutterEngine.
        BoltWidgetRegistry.handleActivityResult(requestCode, resultCode, data)
        VideoAlarmBridge.handleActivityResult(requestCode, resultCode, data)
    }

    private fun captureLaunchRoute(intent: Intent?) {
        // Only a non-null extra overwrites the slot; a missing extra never clears it.
        intent?.getStringExtra(EXTRA_LAUNCH_ROUTE)?.let { pendingLaunchRoute = it }
    }

    companion object {
        const val EXTRA_LAUNCH_ROUTE = "bolt_launch_route"

        @Volatile private var pendingLaunchRoute: String? = null

        /** Left by the pin flow's PINNED broadcast, for Flutter to collect. */
        @Volatile internal var pendingPinResult: String? = null

        /**
         * also returns the old value and then clears the slot, so a route is handed out once and
         * the next call gets null until a new intent sets one.
         */
        fun consumePendingLaunchRoute(): String? = pendingLaunchRoute.also { pendingLaunchRoute = null }

        /**
         * Works the same as the route: the first call returns the result and clears it, and later
         * calls get null.
         */
        fun consumePendingPinResult(): String? = pendingPinResult.also { pendingPinResult = null }
    }
}
