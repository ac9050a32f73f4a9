/*
 * Plays video wallpaper previews for Flutter: a "start" call creates a texture, finds or fetches
 * the video file, and gives it to a Session. The Session builds a looping, muted MediaPlayer only
 * while the app holds the playback lease. It answers the pending Flutter result once, with the
 * texture id and size after the first prepare, or with null if the session closes first. Sessions
 * are tracked by texture id and by optional request id, so "stop" and "cancel" can reach them.
 * attach must run before any call, and detach closes every session.
 */
package com.fh.fh_tpl.wallpaper

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import java.lang.ref.WeakReference

/**
 * In-app live wallpaper preview: each session renders a looping, muted
 * MediaPlayer into a Flutter SurfaceTexture.
 */
object WallpaperVideoPreviewPlayer {
    const val CHANNEL = "bolt.wallpaper/video_preview"
    private const val SIGNAL_CHANNEL = "bolt.wallpaper/video_preview_signal"
    private val main = Handler(Looper.getMainLooper())
    /**
     * Open sessions keyed by texture id; entries are removed in Session.close.
     */
    private val sessions = LinkedHashMap<Long, Session>()
    /**
     * Sessions keyed by the caller's requestId, so "cancel" can close a start that has not yet
     * returned a texture id; a repeated requestId replaces the earlier mapping.
     */
    private val requests = mutableMapOf<Long, Session>()
    /**
     * URLs with a warm-up fetch in flight; add returns false for a URL already present, so
     * repeated "warm" calls start one fetch, and the entry is removed when that fetch reports
     * back.
     */
    private val warming = mutableSetOf<String>()
    /**
     * Outgoing channel for "rendered" events; it is null after detach, so player callbacks then
     * send nothing.
     */
    private var signal: MethodChannel? = null
    /**
     * Held weakly and compared by identity in detach, so a detach from a context other than the
     * attached one does nothing.
     */
    private var attachedContext: WeakReference<Context> = WeakReference(null)

    /**
     * Closes any sessions left from an earlier attach before rebinding the channels and lease
     * callbacks.
     */
    fun attach(messenger: BinaryMessenger, context: Context, textures: TextureRegistry) {
        sessions.values.toList().forEach(Session::close)
        attachedContext = WeakReference(context)
        signal = MethodChannel(messenger, SIGNAL_CHANNEL)
        // Prepare decoders when the app gains playback, release them when it loses it.
        WallpaperPlaybackOwnership.leases.appCallbacks(
            { sessions.values.toList().forEach(Session::prepareIfGranted) },
            { sessions.values.toList().forEach(Session::releasePlayer) },
        )
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            val url = (call.argument<String>("url") ?: "").trim()
            when (call.method) {
                "prepareApply" -> {
                    val contentId = (call.argument<String>("contentId") ?: "").trim()
                    // Answers null when either argument is missing; otherwise it answers the
                    // cached file path after storing it, or null if the fetch produced no file.
                    if (contentId.isEmpty() || url.isEmpty()) {
                        result.success(null)
                    } else {
                        WallpaperVideoCache.ensureAsync(context.applicationContext, url) { file ->
                            file?.let {
                                WallpaperAssetLoader.persistLiveVideo(context.applicationContext, contentId, url, it.absolutePath)
                            }
                            result.success(file?.absolutePath)
                        }
                    }
                }
                "start" -> {
                    if (url.isEmpty()) {
                        result.success(null)
                        return@setMethodCallHandler
                    }
                    // Read as Number and widened, since the channel may deliver a Dart int as
                    // Integer or Long.
                    val requestId = call.argument<Number>("requestId")?.toLong()
                    val entry = textures.createSurfaceTexture()
                    val app = context.applicationContext
                    // The result is not answered here; the Session settles it later from its
                    // prepared listener or from close.
                    val session = Session(app, url, entry, Surface(entry.surfaceTexture()), requestId, result)
                    sessions[entry.id()] = session
                    requestId?.let { requests[it] = session }
                    Log.i(
                        "WallpaperVideoPreview",
                        "request texture=${entry.id()} request=$requestId owner=${WallpaperPlaybackOwnership.leases.owner}",
                    )
                    val cached = WallpaperVideoCache.existing(app, url)
                    // A cached file starts preparation synchronously; a miss waits for the fetch,
                    // and a null file from it switches the session to streaming.
                    if (cached != null) {
                        session.sourceReady(cached)
                    } else {
                        // Fetch into the cache, then hand the result to the session on the main thread.
                        WallpaperVideoCache.ensureAsync(app, url) { file -> main.post { session.sourceReady(file) } }
                    }
                }
                "warm" -> {
                    if (url.isNotEmpty() && warming.add(url)) {
                        val app = context.applicationContext
                        WallpaperVideoCache.ensureAsync(app, url) { warming.remove(url) }
                    }
                    result.success(null)
                }
                "cancel" -> {
                    // Closing settles the pending start with null when it has not yet been
                    // answered.
                    call.argument<Number>("requestId")?.toLong()?.let { requests[it]?.close() }
                    result.success(null)
                }
                "stop" -> {
                    call.argument<Number>("textureId")?.toLong()?.let { sessions[it]?.close() }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    fun detach(context: Context) {
        if (attachedContext.get() !== context) return
        sessions.values.toList().forEach(Session::close)
        attachedContext.clear()
        signal = null
    }

    /**
     * One texture and surface with at most one MediaPlayer at a time; the player can be released
     * and rebuilt as the lease comes and goes while the texture stays.
     */
    private class Session(
        val context: Context,
        val url: String,
        val entry: TextureRegistry.SurfaceTextureEntry,
        val surface: Surface,
        val requestId: Long?,
        val result: MethodChannel.Result,
    ) {
        private var player: MediaPlayer? = null
        // Bumped on every creation and release; player callbacks compare against it
        // and bail once superseded.
        private var generation = 0
        private var closed = false
        private var delivered = false
        private var file: File? = null
        /**
         * Stays false until sourceReady, so a lease grant that arrives during the fetch does not
         * build a player.
         */
        private var sourceKnown = false
        // Play straight from the URL instead of a cached file.
        private var streaming = false
        // A cached-file failure before delivery falls back to streaming once.
        private var fallbackUsed = false
        private var recoveries = 0

        fun sourceReady(file: File?) {
            if (closed) return
            this.file = file
            streaming = file == null
            sourceKnown = true
            prepareIfGranted()
        }

        fun prepareIfGranted() {
            // The player != null check makes repeated grants harmless, because an existing player
            // is kept.
            if (closed || !sourceKnown || player != null || !WallpaperPlaybackOwnership.leases.appGranted) return
            // Callbacks capture this generation; once releasePlayer bumps it, events from this
            // player are ignored.
            val current = generation + 1
            generation = current
            val player = MediaPlayer().also { this.player = it }
            var decodeFailed = false
            player.setOnErrorListener { _, what, extra ->
                fail(current, player, what, extra)
                // Returning true marks the error handled, so MediaPlayer does not go on to call a
                // completion listener.
                true
            }
            player.setOnInfoListener { _, what, extra ->
                if (!isCurrent(current, player)) return@setOnInfoListener false
                // Tell Flutter the first frame has been rendered.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    Log.i("WallpaperVideoPreview", "render texture=${entry.id()} audioSession=${player.audioSessionId}")
                    signal?.invokeMethod("rendered", hashMapOf("textureId" to entry.id().toInt()))
                }
                // Treat this info code with a negative extra as a decode failure.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING && extra < 0) {
                    fail(current, player, what, extra)
                }
                false
            }
            try {
                if (streaming) {
                    // Streaming sends the cache's User-Agent so the remote request matches the
                    // cache fetch.
                    player.setDataSource(context, Uri.parse(url), mapOf(
                        "User-Agent" to WallpaperVideoCache.USER_AGENT,
                        "Accept" to "*/*",
                    ))
                } else {
                    // streaming is false only when sourceReady received a non-null file, so file
                    // is set on this path.
                    player.setDataSource(file!!.absolutePath)
                }
                player.isLooping = true
                player.setVolume(0f, 0f)
                player.setSurface(surface)
                player.setOnPreparedListener(
                    MediaPlayer.OnPreparedListener { prepared ->
                        if (!isCurrent(current, player)) return@OnPreparedListener
                        // If the lease was lost during preparation, the player is left unstarted.
                        if (!WallpaperPlaybackOwnership.leases.appGranted) return@OnPreparedListener
                        // A reported size of 0x0 becomes 1x1, so the buffer size and the reply
                        // stay positive.
                        val width = prepared.videoWidth.coerceAtLeast(1)
                        val height = prepared.videoHeight.coerceAtLeast(1)
                        entry.surfaceTexture().setDefaultBufferSize(width, height)
                        prepared.start()
                        Log.i(
                            "WallpaperVideoPreview",
                            "prepared texture=${entry.id()} audioSession=${prepared.audioSessionId} active=${sessions.size}",
                        )
                        // Only the first successful prepare answers "start"; later rebuilds resume
                        // playback into the same texture without a reply.
                        if (!delivered) {
                            delivered = true
                            result.success(
                                hashMapOf<String, Any>(
                                    "textureId" to entry.id(),
                                    "width" to width,
                                    "height" to height,
                                ),
                            )
                        }
                    },
                )
                Log.i(
                    "WallpaperVideoPreview",
                    "prepare texture=${entry.id()} gen=$current audioSession=${player.audioSessionId} " +
                        "owner=${WallpaperPlaybackOwnership.leases.owner}",
                )
                player.prepareAsync()
            } catch (e: Exception) {
                decodeFailed = true
            }
            // what=-1, extra=0 marks a setup exception rather than a player-reported error.
            if (decodeFailed) fail(current, player, -1, 0)
        }

        private fun isCurrent(current: Int, player: MediaPlayer) =
            !closed && generation == current && this.player === player

        private fun fail(current: Int, player: MediaPlayer, what: Int, extra: Int) {
            // Errors from a superseded or closed player are dropped.
            if (!isCurrent(current, player)) return
            Log.e(
                "WallpaperVideoPreview",
                "decode failure texture=${entry.id()} what=$what extra=$extra recovery=$recoveries",
            )
            releasePlayer()
            // Example: a corrupt cached file fails before delivery, so the session switches to the
            // URL and prepares again at once; after delivery, or when already streaming, this path
            // is skipped.
            if (!delivered && !streaming && !fallbackUsed) {
                fallbackUsed = true
                streaming = true
                prepareIfGranted()
                return
            }
            // Rebuild at most twice, posted so it runs after the current callback.
            if (recoveries < 2 && WallpaperPlaybackOwnership.leases.appGranted) {
                recoveries++
                main.post {
                    // releasePlayer left generation at current + 1; any later create or release
                    // changes it, which drops this retry. recoveries is never reset, so the two
                    // retries cover the whole session.
                    if (!closed && generation == current + 1) prepareIfGranted()
                }
                return
            }
            // After delivery a failed player is only released, leaving the texture in place until
            // a later lease grant rebuilds it.
            if (!delivered) close()
        }

        fun releasePlayer() {
            // The bump also happens with no player, which invalidates any posted retry.
            generation++
            val old = player ?: return
            player = null
            Log.i("WallpaperVideoPreview", "release decoder texture=${entry.id()}")
            // Listeners are cleared first so the released player cannot call back into this
            // session.
            runCatching {
                old.setOnPreparedListener(null)
                old.setOnErrorListener(null)
                old.setOnInfoListener(null)
            }
            runCatching { old.release() }
        }

        fun close() {
            if (closed) return
            closed = true
            releasePlayer()
            sessions.remove(entry.id())
            // The request entry is removed only if it still points to this session, so a newer
            // start with the same requestId stays reachable.
            requestId?.let {
                if (requests[it] === this) requests.remove(it)
            }
            // The surface is released before the texture entry that backs it; failures are
            // swallowed so close always reaches the reply below.
            runCatching { surface.release() }
            runCatching { entry.release() }
            if (!delivered) {
                // Flutter futures must settle exactly once per request.
                delivered = true
                result.success(null)
            }
        }

    }
}
