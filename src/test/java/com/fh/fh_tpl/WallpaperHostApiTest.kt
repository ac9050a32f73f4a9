/*
 * Drives WallpaperHostApi over its pigeon channel on the engine that MainActivity sets up, with
 * Robolectric's wallpaper manager, package manager and activity shadows in place of the system.
 * Each test gets a fresh activity in @Before and tears it down in @After. Between calls the
 * shadows are changed to show how each reply follows device state: whether wallpapers are
 * supported and allowed, whether a live wallpaper picker is installed, and which component is the
 * live wallpaper. Results come back as WallpaperApplyResult values, and the tests compare their
 * status, error code, type and target.
 */
package com.fh.fh_tpl

import android.Manifest
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.fh.fh_tpl.wallpaper.BoltTextOverlayStore
import com.fh.fh_tpl.wallpaper.BoltWallpaperService
import com.fh.fh_tpl.wallpaper.WallpaperAssetLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** WallpaperHostApi as Flutter calls it on the engine MainActivity sets up. */
@RunWith(RobolectricTestRunner::class)
class WallpaperHostApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var dart: DartEnd

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartEnd(controller.get().flutterEngine!!)
    }

    @After
    fun finish() {
        controller.pause().stop().destroy()
    }

    /**
     * A pigeon success reply wraps its value in a one-element list, so single() unwraps it; the
     * string arguments become the message's argument list.
     */
    private fun call(method: String, vararg args: String): Any? =
        dart.pigeon("dev.flutter.pigeon.wallpaper_plugin.WallpaperHostApi.$method", WallpaperHostApi.codec, args.toList())!!.single()

    private fun apply(method: String, vararg args: String) = call(method, *args) as WallpaperApplyResult

    /**
     * The picker must be present and must also filter ACTION_CHANGE_LIVE_WALLPAPER with the
     * default category, because implicit activity starts resolve only to filters in that category.
     */
    private fun installLivePicker() {
        val picker = ComponentName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperChange")
        shadowOf(app.packageManager).addActivityIfNotPresent(picker)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            picker,
            IntentFilter(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
    }

    /**
     * This is a getter, so each use reads the shadow of the WallpaperManager instance at that
     * moment.
     */
    private val wallpapers get() = shadowOf(WallpaperManager.getInstance(app))

    @Test
    fun capabilitiesFollowTheDeviceAndItsLivePicker() {
        assertEquals(WallpaperCapability("35", true, true, false, true), call("checkWallpaperCapabilities"))
        // Installing the picker and refusing setWallpaper changes three of the reported fields,
        // while the first two stay as they were.
        installLivePicker()
        wallpapers.setIsSetWallpaperAllowed(false)
        assertEquals(WallpaperCapability("35", true, false, true, false), call("checkWallpaperCapabilities"))
    }

    @Test
    fun staticWallpaperIsSetOnTheChosenScreen() {
        // The "home" target writes only the system bitmap, so the lock slot stays empty until the
        // second call sets it.
        val home = apply("applyStaticWallpaper", WallpaperAssetLoader.STATIC_ASSET, "home")
        assertEquals(listOf("success", null, "static", "home"), listOf(home.status, home.errorCode, home.wallpaperType, home.target))
        assertEquals(72, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.width)
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK))

        assertEquals("lock", apply("applyStaticWallpaper", WallpaperAssetLoader.ANDROID_STATIC_ASSET, "lock").target)
        assertEquals(128, wallpapers.getBitmap(WallpaperManager.FLAG_LOCK)!!.height)
    }

    @Test
    fun staticWallpaperFailuresComeBackAsResults() {
        val missing = apply("applyStaticWallpaper", "assets/wallpapers/none.png", "home")
        assertEquals("failed" to "io_or_decode", missing.status to missing.errorCode)
        // An unknown target goes to the home screen and is reported as such.
        assertEquals("home", apply("applyStaticWallpaper", WallpaperAssetLoader.STATIC_ASSET, "both").target)

        // With setting disallowed, a valid request fails with its own code. Once wallpapers are
        // also unsupported, that check takes precedence, and the requested lock target is still
        // echoed back.
        wallpapers.setIsSetWallpaperAllowed(false)
        assertEquals("set_wallpaper_not_allowed", apply("applyStaticWallpaper", WallpaperAssetLoader.STATIC_ASSET, "lock").errorCode)
        wallpapers.setIsWallpaperSupported(false)
        val unsupported = apply("applyStaticWallpaper", WallpaperAssetLoader.STATIC_ASSET, "lock")
        assertEquals(listOf("unsupported", "wallpaper_unsupported", "lock"), listOf(unsupported.status, unsupported.errorCode, unsupported.target))
    }

    @Test
    fun livePreviewOpensTheSystemPickerOnThisServiceWithTheContentSelected() {
        // Before a picker exists, the preview is refused outright; after that, an unknown content
        // id fails without starting any activity.
        assertEquals("live_preview_unsupported", apply("openLiveWallpaperPreview").errorCode)
        installLivePicker()
        val unknown = apply("openLiveWallpaperPreviewForContent", "work_9")
        assertEquals("failed" to "asset_missing", unknown.status to unknown.errorCode)
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        // A known content id is stored under its "bolt_" name before the picker opens. The reply
        // stays pending because the user still has to confirm in the picker.
        val opened = apply("openLiveWallpaperPreviewForContent", "live_orbit")
        assertEquals("pending" to "awaiting_user_confirmation", opened.status to opened.errorCode)
        val intent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        assertEquals(
            ComponentName(app, BoltWallpaperService::class.java),
            intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java),
        )
        assertEquals("bolt_live_orbit", WallpaperAssetLoader.readSelectedLiveContent(app))

        // With no content given, the preview selects the pulse content.
        assertEquals("pending", apply("openLiveWallpaperPreview").status)
        assertEquals("bolt_live_pulse", WallpaperAssetLoader.readSelectedLiveContent(app))
    }

    @Test
    fun textOverlayIsStoredForItsContentAndCleared() {
        val overlay = """{"schemaVersion":2,"workId":"w7","elements":[{"text":"Morning"}]}"""
        // The content id is given without its "bolt_" prefix, and the overlay is filed under the
        // prefixed name, which is how the overlay store reads it back.
        assertEquals("success", apply("persistTextOverlay", "live_pulse", overlay, "").status)
        assertEquals("Morning", BoltTextOverlayStore.readForContent(app, "bolt_live_pulse")!!.elements.single().text)

        // Neither an overlay with no elements nor an unknown content id replaces the stored
        // overlay; it is still there afterwards.
        val invalid = apply("persistTextOverlay", "bolt_live_pulse", """{"schemaVersion":2,"elements":[]}""", "w8")
        assertEquals("failed" to "overlay_invalid", invalid.status to invalid.errorCode)
        assertEquals("asset_missing", apply("persistTextOverlay", "work_9", overlay, "w7").errorCode)
        assertNotNull(BoltTextOverlayStore.readForContent(app, "bolt_live_pulse"))

        assertEquals("success", apply("clearTextOverlay", "bolt_live_pulse").status)
        assertNull(BoltTextOverlayStore.readForContent(app, "bolt_live_pulse"))
    }

    @Test
    fun liveStatusTellsWhetherThisServiceIsTheLiveWallpaper() {
        // The status changes only after this service is made the wallpaper component, and even
        // then it stays pending because the content is unconfirmed. Setting the component needs
        // SET_WALLPAPER_COMPONENT granted first.
        assertEquals("pending" to "not_applied", apply("getCurrentLiveWallpaperStatus").let { it.status to it.errorCode })
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT)
        WallpaperManager.getInstance(app).setWallpaperComponent(ComponentName(app, BoltWallpaperService::class.java))
        val active = apply("getCurrentLiveWallpaperStatus")
        assertEquals("pending" to "service_active_content_unconfirmed", active.status to active.errorCode)
    }
}
