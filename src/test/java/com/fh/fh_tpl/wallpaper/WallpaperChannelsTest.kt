/*
 * Runs MainActivity under Robolectric and calls its Flutter method channels through DartEnd's
 * messenger, as the Dart side would. The calls cover saving to the media library, capturing a
 * video frame as a cover, and the preview player's prepareApply, warm, start, stop and cancel. A
 * local HttpServer answers every path with the same fake MP4, so downloads need no network. A
 * Reply collects each result, and await pumps the paused main looper until it arrives.
 * ShadowMediaPlayer's create listener records every player, so tests can check its state after
 * stop, cancel or lifecycle changes.
 */
package com.fh.fh_tpl.wallpaper

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Looper
import android.provider.MediaStore
import com.fh.fh_tpl.DartEnd
import com.fh.fh_tpl.MainActivity
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.MethodChannel
import android.net.Uri
import android.provider.MediaStore.MediaColumns.RELATIVE_PATH
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.shadows.util.DataSource

/** The library, video frame and video preview channels as Flutter calls them on MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class WallpaperChannelsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Paused looper shadow, whose poll can wait for work posted from background threads.
     */
    private val looper get() = Shadow.extract<ShadowPausedLooper>(Looper.getMainLooper())
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var dart: DartEnd
    /**
     * Every player created during the test, in creation order. The last one is the newest.
     */
    private val players = mutableListOf<MediaPlayer>()
    // Serves any path as a small MP4, as the video host would.
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // One handler for every path, so any url() name downloads the same bytes.
        createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "video/mp4")
            // A declared length lets the client read exactly the body's size.
            exchange.sendResponseHeaders(200, VIDEO.size.toLong())
            exchange.responseBody.use { it.write(VIDEO) }
        }
        start()
    }

    /**
     * Port 0 lets the system choose a free port, and the chosen port is read back here.
     */
    private fun url(name: String) = "http://localhost:${server.address.port}/$name.mp4"

    /** A MethodChannel reply that may come later, from a background job or a player callback. */
    private inner class Reply : MethodChannel.Result {
        /**
         * PENDING tells "no reply yet" apart from a reply of null.
         */
        var value: Any? = PENDING
        override fun success(result: Any?) { value = result }
        /**
         * Errors become one comparable string, such as "error:save_failed".
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error:$errorCode" }
        override fun notImplemented() { value = "notImplemented" }

        fun await(): Any? {
            // Up to 100 rounds: run what is queued on the main thread, then wait up to 100 ms for
            // background work to post more. The test fails if no reply comes.
            repeat(100) {
                looper.idle()
                if (value !== PENDING) return value
                looper.poll(100)
            }
            throw AssertionError("no reply")
        }
    }

    /**
     * Returns without waiting, so a test can look at a start that has not settled.
     */
    private fun send(channel: String, method: String, args: Map<String, Any?>) =
        Reply().also { MethodChannel(dart.messenger, channel).invokeMethod(method, args, it) }

    private fun call(channel: String, method: String, args: Map<String, Any?>) = send(channel, method, args).await()

    private fun preview(method: String, vararg args: Pair<String, Any?>) = send(WallpaperVideoPreviewPlayer.CHANNEL, method, mapOf(*args))

    @Before
    fun launch() {
        // Done before the activity starts, so its preview player can take the lease.
        releaseLeftoverAppLeases()
        // Registered before setup, so players made during launch are recorded too.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartEnd(controller.get().flutterEngine!!)
    }

    @After
    fun finish() {
        // Skipped when a test has already destroyed the activity itself.
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        // The server is created for each test instance, so each test stops its own.
        server.stop(0)
    }

    @Test
    fun saveToLibraryCopiesTheFileIntoItsMediaCollection() {
        val file = File(app.filesDir, "w.png").apply { writeBytes(VIDEO) }
        val resolver = shadowOf(app.contentResolver)
        // Without a media provider, Robolectric numbers the rows it inserts from 1.
        val copied = ByteArrayOutputStream()
        // Row 1 of the images collection is sent to copied, which captures the bytes written into
        // the library.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/1"), copied)
        // With an empty mime the file goes to the images collection, stored as shown below.
        val saved = library(mapOf("path" to file.path, "fileName" to "w.png", "mime" to ""))
        assertEquals(mapOf("place" to "gallery", "displayName" to "w.png"), saved)
        assertArrayEquals(VIDEO, copied.toByteArray())
        val row = resolver.insertStatements.single().contentValues
        assertEquals("Pictures/BoltWallpapers" to "image/jpeg", row.getAsString(RELATIVE_PATH) to row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // After the copy, a single update clears IS_PENDING to publish the row.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))

        // The video save becomes row 2, in the video collection.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}/2"), ByteArrayOutputStream())
        assertEquals("gallery", (library(mapOf("path" to file.path, "fileName" to "w.mp4", "mime" to "video/mp4")) as Map<*, *>)["place"])
        assertEquals("Movies/BoltWallpapers", resolver.insertStatements.last().contentValues.getAsString(RELATIVE_PATH))
        // A source path that does not exist answers with save_failed.
        assertEquals("error:save_failed", library(mapOf("path" to "/none", "fileName" to "x.png")))
    }

    private fun library(args: Map<String, Any?>) = call("bolt.wallpaper/library", "saveToLibrary", args)

    @Test
    fun captureSavesTheFrameAtOneSecondAsJpeg() {
        val url = url("clip")
        val frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888)
        // The frame is keyed on the cache file path at 1,000,000 µs, which is one second. This
        // shows capture reads from the cached file.
        ShadowMediaMetadataRetriever.addFrame(WallpaperVideoCache.fileFor(app, url).path, 1_000_000L, frame)
        // Capture answers with the path of the saved cover.
        val cover = File(call(WallpaperVideoFrameExtractor.CHANNEL, "capture", mapOf("url" to url)) as String)
        assertTrue(cover.name.endsWith(".jpg") && cover.length() > 0)

        // A blank url answers null and is not an error.
        assertNull(call(WallpaperVideoFrameExtractor.CHANNEL, "capture", mapOf("url" to " ")))
        // A url with no frame registered fails the capture.
        assertEquals("error:capture_failed", call(WallpaperVideoFrameExtractor.CHANNEL, "capture", mapOf("url" to url("blank"))))
    }

    @Test
    fun prepareApplyDownloadsTheVideoAndSelectsItAndWarmFillsTheCache() {
        val url = url("work_7")
        // The reply is the cached file's path, and the full download body is stored there.
        val path = preview("prepareApply", "contentId" to "work_7", "url" to url).await()
        assertEquals(WallpaperVideoCache.fileFor(app, url).path, path)
        assertEquals(VIDEO.size.toLong(), File(path as String).length())
        assertEquals("work_7", WallpaperAssetLoader.readSelectedLiveContent(app))
        assertEquals(path, WallpaperAssetLoader.readLiveVideoSource(app))
        // An empty contentId answers null.
        assertNull(preview("prepareApply", "contentId" to "", "url" to url).await())

        val warm = url("next")
        // Warm replies at once and downloads in the background.
        assertNull(preview("warm", "url" to warm).await())
        // Waits up to about 100 rounds for the background download to land.
        repeat(100) { if (WallpaperVideoCache.existing(app, warm) == null) { looper.poll(100); looper.idle() } }
        assertNotNull(WallpaperVideoCache.existing(app, warm))
    }

    /**
     * Writing the cache file directly means start plays it without a download. The media info is
     * registered on that same path.
     */
    private fun cachedVideo(name: String, info: ShadowMediaPlayer.MediaInfo): String {
        val url = url(name)
        WallpaperVideoCache.fileFor(app, url).writeBytes(VIDEO)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WallpaperVideoCache.fileFor(app, url).path), info)
        return url
    }

    @Test
    fun previewPlaysOnATextureSignalsTheFirstFrameAndStops() {
        // The clip reports rendering start 100 ms into playback.
        val info = ShadowMediaPlayer.MediaInfo(5000, 0).apply { scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0) }
        val url = cachedVideo("loop", info)
        val signals = mutableListOf<Any?>()
        MethodChannel(dart.messenger, "bolt.wallpaper/video_preview_signal").setMethodCallHandler { call, result ->
            signals += call.method to call.arguments
            result.success(null)
        }
        @Suppress("UNCHECKED_CAST")
        val texture = preview("start", "url" to url, "requestId" to 1).await() as Map<String, Any>
        assertEquals(1, texture["width"])
        val player = players.last()
        assertTrue(player.isPlaying)
        // No signal is sent before the 100 ms offset.
        assertEquals(emptyList<Any>(), signals)
        looper.idleFor(Duration.ofMillis(200))
        // The signal carries the texture id as an Int, while the start reply gives it as a Long.
        assertEquals(setOf("rendered" to mapOf("textureId" to (texture["textureId"] as Long).toInt())), signals.toSet())

        assertNull(preview("stop", "textureId" to texture["textureId"]).await())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun cancelSettlesAPendingStartWithNull() {
        // A 3000 ms preparation keeps this start unanswered.
        val start = preview("start", "url" to cachedVideo("slow", ShadowMediaPlayer.MediaInfo(5000, 3000)), "requestId" to 9)
        looper.idle()
        // After running queued work, the start still has no reply.
        assertEquals(PENDING, start.value)
        // Cancel answers null itself, and it also settles the pending start with null.
        assertNull(preview("cancel", "requestId" to 9).await())
        assertNull(start.value)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
    }

    @Test
    fun previewDecoderFollowsTheActivityLifecycle() {
        val start = preview("start", "url" to cachedVideo("life", ShadowMediaPlayer.MediaInfo(5000, 0)), "requestId" to 3)
        assertNotNull(start.await())
        val first = players.last()

        // Stopping the activity releases the preview player.
        controller.pause().stop()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        // Resuming creates a new player for the same preview.
        controller.start().resume()
        looper.idle()
        val again = players.last()
        assertTrue(again !== first && again.isPlaying)

        // Destroying the activity releases the new player too.
        controller.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(again).state)
    }

    companion object {
        /**
         * A sentinel compared by identity, so no channel reply can equal it.
         */
        private val PENDING = Any()
        // An MP4 header ("ftyp" box) padded past the cache's 1 KB minimum.
        private val VIDEO = ByteArray(2048).also { "ftyp".toByteArray().copyInto(it, 4) }
    }
}
