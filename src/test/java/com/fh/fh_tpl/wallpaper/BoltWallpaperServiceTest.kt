/*
 * Drives BoltWallpaperService through the same binder path a wallpaper host uses. The service is
 * bound, a connection captures the IWallpaperEngine, the engine is read out by reflection, its
 * surface gets a 320x480 bitmap, and it is made visible. Tests read what the engine drew by
 * locking and posting the surface canvas and inspecting its legacy canvas shadow, and they send
 * taps through dispatchPointer. The pulse, orbit-with-overlay, fingertip and video content are
 * covered, along with a recreated surface and the reveal painter on its own. After each test,
 * detach destroys the engine.
 */
package com.fh.fh_tpl.wallpaper

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.Binder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.service.wallpaper.IWallpaperConnection
import android.service.wallpaper.IWallpaperEngine
import android.service.wallpaper.IWallpaperService
import android.service.wallpaper.WallpaperService
import android.view.Display
import android.view.MotionEvent
import android.view.WindowManager
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** Activities that earlier tests left started still hold the app's playback lease in this process. */
internal fun releaseLeftoverAppLeases() =
    ReflectionHelpers.getField<Map<Int, Any>>(WallpaperPlaybackOwnership.leases, "apps").keys.toList()
        .forEach(WallpaperPlaybackOwnership.leases::destroyed)

/** The live wallpaper as Android's wallpaper host binds, attaches, shows and touches it. */
@RunWith(RobolectricTestRunner::class)
class BoltWallpaperServiceTest {
    // Application context for the stores and asset loader the tests configure.
    private val app = RuntimeEnvironment.getApplication()
    // Main looper shadow, used to run the engine's posted frames and timers.
    private val looper get() = shadowOf(Looper.getMainLooper())
    // Set by the connection's attachEngine. It stays null when a test never shows the wallpaper,
    // so detach skips it.
    private var host: IWallpaperEngine? = null
    private lateinit var engine: WallpaperService.Engine

    private fun showWallpaper() {
        val service = Robolectric.setupService(BoltWallpaperService::class.java)
        // Only attachEngine matters here. The other callbacks are accepted and ignored.
        val connection = object : IWallpaperConnection.Stub() {
            override fun attachEngine(engine: IWallpaperEngine, displayId: Int) { host = engine }
            override fun engineShown(engine: IWallpaperEngine) {}
            override fun setWallpaper(name: String?): ParcelFileDescriptor? = null
            override fun onWallpaperColorsChanged(colors: WallpaperColors?, displayId: Int) {}
            override fun onLocalWallpaperColorsChanged(area: RectF?, colors: WallpaperColors?, displayId: Int) {}
        }
        // The requested 320 by 480 size matches the bitmap given to the surface below.
        IWallpaperService.Stub.asInterface(service.onBind(Intent(WallpaperService.SERVICE_INTERFACE))).attach(
            connection, Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 320, 480, Rect(),
            Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null,
        )
        // Runs the posted attach so that host is set before it is read.
        looper.idle()
        // mEngine is the WallpaperService.Engine behind the binder wrapper.
        engine = ReflectionHelpers.getField(host, "mEngine")
        // The surface's canvas gets a bitmap so it has the surface's size.
        val canvas = engine.surfaceHolder.lockCanvas()
        // Without a bitmap the canvas has no size for the engine's full-surface draws.
        canvas.setBitmap(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888))
        engine.surfaceHolder.unlockCanvasAndPost(canvas)
        // Robolectric's display reports no committed power state, so the host never shows the
        // engine by itself; it is shown as the host does once the screen is on.
        engine.onVisibilityChanged(true)
        // Gives the engine time to draw its first frames.
        looper.idleFor(Duration.ofMillis(300))
    }

    /** The surface canvas with what the engine drew on it so far. */
    private fun drawn(): ShadowLegacyCanvas {
        // Locking and posting at once draws nothing. It only returns the surface canvas, whose
        // shadow records the engine's draws.
        val canvas = engine.surfaceHolder.lockCanvas()
        engine.surfaceHolder.unlockCanvasAndPost(canvas)
        return Shadow.extract(canvas)
    }

    // A down and an up at the same point, 40 ms apart.
    private fun tap(x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        host!!.dispatchPointer(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        host!!.dispatchPointer(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0))
        // Lets the frame that reacts to the tap draw.
        looper.idleFor(Duration.ofMillis(20))
    }

    // Destroys the engine so it cannot keep drawing or holding state into the next test.
    @After
    fun detach() {
        host?.destroy()
        // Runs the work that destroy posts.
        looper.idle()
    }

    @Test
    fun pulseFramesAnimateAndATapTogglesAwake() {
        showWallpaper()
        // Without any tap, the frame covers the whole surface and has no awake tint.
        val canvas = drawn()
        assertTrue(canvas.description.contains("Bitmap at (0,0) with height=480 and width=320"))
        assertFalse(canvas.description.contains("draw color $AWAKE_TINT"))

        // Clears the history so the tint checked next can only come from frames after the tap.
        canvas.resetCanvasHistory()
        tap(100f, 200f)
        assertTrue(drawn().description.contains("draw color $AWAKE_TINT"))
        assertEquals("awake", WallpaperAssetLoader.readInteractionState(app, "bolt_live_pulse"))
        // The ring is drawn centred on the tap point.
        val ring = drawn().getDrawnCircle(0)
        assertEquals(100f, ring.centerX)
        assertEquals(200f, ring.centerY)

        // A second tap toggles the pulse content back to calm.
        tap(100f, 200f)
        assertEquals("calm", WallpaperAssetLoader.readInteractionState(app, "bolt_live_pulse"))
    }

    @Test
    fun orbitFramesCarryTheTextOverlayAndATapOnlyRings() {
        // The selection must be stored before the engine starts, because it is read on show.
        WallpaperAssetLoader.persistSelectedLiveContent(app, "live_orbit")
        val overlay = """{"schemaVersion":2,"contentId":"bolt_live_orbit","elements":[{"text":"Hi","layoutMode":"vertical"}]}"""
        // The overlay is stored under the same content id that the orbit content uses.
        BoltTextOverlayStore.persist(app, "bolt_live_orbit", overlay, "work_1")
        showWallpaper()
        val canvas = drawn()
        assertTrue(canvas.description.contains("Bitmap at (0,0) with height=480 and width=320"))
        // The first two text draws together spell the overlay's text.
        assertEquals("Hi", (0..1).joinToString("") { canvas.getDrawnTextEvent(it).text })

        canvas.resetCanvasHistory()
        tap(60f, 80f)
        assertEquals(60f, drawn().getDrawnCircle(0).centerX)
        // Orbit taps draw a ring but never the awake tint or the awake state.
        assertFalse(drawn().description.contains("draw color $AWAKE_TINT"))
        assertEquals("calm", WallpaperAssetLoader.readInteractionState(app, "bolt_live_orbit"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun revealFadesTheTextInLetterByLetter() {
        // The painter is tested alone, with no service or surface.
        val painter = BoltTextOverlayPainter()
        painter.updateConfig(BoltTextOverlayConfig.parse("""{"schemaVersion":2,"effectType":"reveal","elements":[{"text":"HH"}]}"""))
        val bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)
        // 300 ms in, the first H has faded in and the second starts at 420 ms.
        painter.draw(Canvas(bitmap), 320, 480, 300L)
        // Columns holding any pixel with nonzero alpha.
        val inked = (0 until 320).filter { x -> (0 until 480).any { y -> Color.alpha(bitmap.getPixel(x, y)) > 0 } }
        // Some ink, all of it in the left half, means only the first letter has appeared so far.
        assertTrue(inked.isNotEmpty() && inked.last() < 160)
    }

    @Test
    fun aSurfaceRecreatedWhileShownDrawsAndAnswersTouches() {
        showWallpaper()
        // The host still shows the engine, so it sends no new visibility with the new surface.
        ReflectionHelpers.setField(engine, "mReportedVisible", true)
        // The surface is replaced while the engine stays visible.
        engine.onSurfaceDestroyed(engine.surfaceHolder)
        engine.onSurfaceCreated(engine.surfaceHolder)
        // Clears the history so the bitmap check below can only pass on frames drawn onto the new
        // surface.
        drawn().resetCanvasHistory()
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(drawn().description.contains("Bitmap at (0,0) with height=480 and width=320"))
        tap(100f, 200f)
        assertTrue(drawn().description.contains("draw color $AWAKE_TINT"))
    }

    @Test
    fun fingertipModeDrawsItsBackgroundAndAPawWhereTapped() {
        // A tap-triggered fingertip effect replaces the normal content.
        BoltFingertipStore.persist(app, BoltFingertipStore.Config(effectId = "fingertip_paw_trail", trigger = "tap"))
        showWallpaper()
        val canvas = drawn()
        // The background draws rectangles, but there is no paw before a touch.
        assertTrue(canvas.rectPaintHistoryCount > 0)
        assertFalse(canvas.hasDrawnCircle())

        tap(150f, 300f)
        // The paw is drawn with circles.
        assertTrue(drawn().hasDrawnCircle())
        // The paw fades out with its lifetime and the canvas is bare again.
        looper.idleFor(Duration.ofMillis(1200))
        // History is cleared only after the paw's lifetime, so the next 100 ms of frames show
        // whether it is gone.
        drawn().resetCanvasHistory()
        looper.idleFor(Duration.ofMillis(100))
        assertFalse(drawn().hasDrawnCircle())
    }

    @Test
    fun videoContentPlaysMutedOnTheSurfaceWhileShown() {
        // Activities left over from earlier tests could otherwise keep the playback lease from the
        // engine.
        releaseLeftoverAppLeases()
        // A file of zeros is enough because the shadow player never decodes it.
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(2048)) }
        // Registers a 5000 ms clip that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.absolutePath), ShadowMediaPlayer.MediaInfo(5000, 0))
        val players = mutableListOf<MediaPlayer>()
        // Records every player the engine creates, including ones made after hide and show.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        WallpaperAssetLoader.persistLiveVideo(app, "work_42", "https://videos.example/42.mp4", video.absolutePath)
        WallpaperAssetLoader.persistSelectedLiveContent(app, "work_42")
        showWallpaper()
        val player = players.last()
        assertTrue(player.isPlaying)
        // The left volume of zero shows playback is muted.
        assertEquals(0f, shadowOf(player).leftVolume)
        assertEquals(DataSource.toDataSource(video.absolutePath), shadowOf(player).dataSource)
        // A tap on video content leaves playback running.
        tap(10f, 10f)
        assertTrue(player.isPlaying)

        // Hiding the wallpaper releases the player, not just pauses it.
        engine.onVisibilityChanged(false)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        // Showing it again creates a fresh player.
        engine.onVisibilityChanged(true)
        looper.idle()
        assertTrue(players.last() !== player && players.last().isPlaying)
    }

    companion object {
        /**
         * The tint colour the awake pulse fills with. The tests look for it as a "draw color"
         * entry in the canvas description.
         */
        private val AWAKE_TINT = Color.argb(36, 120, 92, 255)
    }
}
