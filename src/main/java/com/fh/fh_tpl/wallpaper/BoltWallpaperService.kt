/*
 * Shows the selected live content on the wallpaper surface in one of three ways: a looping, muted
 * MediaPlayer video, a list of decoded bitmap frames cycled by a main-looper Handler, or a
 * fingertip mode where a painter draws touch effects over its own background. loadFramesIfNeeded
 * reads the selection and picks the path, and the visibility and surface callbacks start or stop
 * the draw loop and release or rebuild the player. Video needs a grant from the lease callbacks
 * registered in onCreate, a visible engine and a valid surface. videoGeneration makes callbacks
 * from released players ignore themselves, and retries are capped by MAX_VIDEO_RECOVER.
 */
package com.fh.fh_tpl.wallpaper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import java.io.File
import kotlin.math.abs

class BoltWallpaperService : WallpaperService() {

    /**
     * Each call builds a new engine, so a preview and the home-screen instance keep separate state
     * and register separately under their own identity hash.
     */
    override fun onCreateEngine(): Engine = BoltEngine()

    inner class BoltEngine : WallpaperService.Engine() {
        // Bound to the main looper, so the draw loop and recovery posts run in order with each
        // other; every repost first removes drawRunnable, which keeps at most one draw pending.
        private val handler = Handler(Looper.getMainLooper())
        // Bitmaps owned by this engine and freed only in recycleFrames; frameIndex must stay below
        // its size.
        private val frames = mutableListOf<Bitmap>()
        // Reused for each draw and set to the full canvas before a bitmap is scaled into it.
        private val dest = Rect()

        private var visible = false
        private var frameIndex = 0
        // Id of the content whose frames, video or fingertip setup is current; recycleFrames
        // clears it, which forces the next load to decode again.
        private var loadedContentId: String? = null
        private var loadedOverlayContentId: String? = null
        // Uptime in ms of the last frame step, so frames advance by elapsed time, not by how often
        // the loop runs.
        private var lastFrameAdvanceAt = 0L
        private var lastOffsetX = 0f
        // Paired with loadedContentId, this stops a failed decode from being retried on every
        // visibility change for the same content.
        private var loadFailed = false
        private var videoMode = false
        // Remembered source so ensureVideoPlayback can rebuild the player without reading the
        // setting again; stopVideo clears it.
        private var videoPlayablePath: String? = null
        private var videoPlayer: MediaPlayer? = null
        // True only from a current player's onPrepared until releaseVideoPlayerOnly;
        // safeStartVideo and the fast path in startVideo depend on it.
        private var videoPrepared = false
        private var videoPreparing = false
        // Marks that the player must be recreated at the next chance: grant, visibility or surface
        // creation.
        private var videoNeedsRebuild = false
        // Set and cleared only by the lease callbacks; no video starts while it is false.
        private var videoGranted = false
        private var surfaceAvailable = false

        private val interaction = BoltWallpaperInteraction()
        private val textOverlayPainter = BoltTextOverlayPainter()
        // 指尖实时模式状态
        private var fingertipMode = false
        private val fingertipPainter =
            BoltFingertipPainter(resources.displayMetrics.density)
        // At most one background applies; drawFingertipFrame prefers a live bitmap over this
        // color.
        private var fingertipBgColor: Int? = null
        private var fingertipBackground: Bitmap? = null
        // draw 间隔埋点
        private var lastDrawAt = 0L
        // These three accumulate 40 draw intervals, then are logged and reset by
        // recordDrawInterval.
        private var intervalSum = 0L
        private var intervalCount = 0
        private var intervalMax = 0L

        // Bumped on every player release; async callbacks capture it and drop their work once it
        // has moved on.
        private var videoGeneration = 0
        // Counts posted recoveries; reset when the engine becomes visible, the surface is created,
        // the content changes or video stops.
        private var videoRecoverAttempts = 0
        // True while one recovery post is pending, so a burst of errors posts only once.
        private var recoveryScheduled = false
        // Kept to detect size changes and to label surfaceDiag output.
        private var lastSurfaceWidth = 0
        private var lastSurfaceHeight = 0

        // Self-reposting draw loop; it ends because a hidden engine returns before reposting, and
        // every restart removes the old callback first.
        private val drawRunnable = object : Runnable {
            override fun run() {
                if (!visible) return
                drawFrame()
                // Picks the next delay: 16 ms while any touch effect runs, 50 ms while the text
                // overlay animates or fingertip mode idles, otherwise the frame delay. Example:
                // calm frames with a static overlay repost every 110 ms.
                val interval = if ((fingertipMode && fingertipPainter.hasActiveEffects) ||
                    interaction.hasActiveEffects
                ) {
                    DRAW_MS
                } else if (textOverlayPainter.needsAnimation() || fingertipMode) {
                    EFFECT_DRAW_MS
                } else {
                    currentFrameDelay()
                }
                handler.postDelayed(this, interval)
            }
        }

        // Enables offset and touch delivery, registers grant and revoke callbacks with the
        // playback lease, then loads content before any surface exists.
        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            setOffsetNotificationsEnabled(true)
            setTouchEventsEnabled(true)
            Log.i(TAG, "engine created touchEnabled=true offsetsEnabled=true")
            WallpaperPlaybackOwnership.leases.register(
                engineDiagId(),
                isPreview,
                {
                    // Resumes video only if it can be shown now; otherwise a later visibility or
                    // surface callback reaches ensureVideoPlayback.
                    videoGranted = true
                    if (visible && surfaceAvailable && (videoMode || videoPlayablePath != null || videoNeedsRebuild)) {
                        ensureVideoPlayback()
                    }
                },
                {
                    // Releases the player but keeps videoMode and the path, so the rebuild flag
                    // lets the next grant recreate it.
                    videoGranted = false
                    if (videoMode || videoPlayer != null) {
                        videoNeedsRebuild = true
                        releaseVideoPlayerOnly()
                    }
                },
            )
            // For video this only records the source, because startVideo defers while the engine
            // has no surface or is not visible.
            loadFramesIfNeeded()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            // Only a hidden-to-visible transition resets the budget, so each showing gets fresh
            // recovery attempts.
            if (visible && !this.visible) videoRecoverAttempts = 0
            this.visible = visible
            // The lease hears visible only when a surface also exists.
            WallpaperPlaybackOwnership.leases.visible(engineDiagId(), visible && surfaceAvailable)
            Log.i(
                TAG,
                "onVisibilityChanged visible=$visible content=${interaction.contentId} " +
                    "eng=${engineDiagId()} prep=$videoPrepared rebuild=$videoNeedsRebuild " +
                    "recover=$videoRecoverAttempts surf=${surfaceDiag()}",
            )
            if (visible) {
                loadFramesIfNeeded()
                // Video content goes through the player; otherwise the overlay config is reread on
                // every showing and the draw loop restarts at once.
                if (videoMode || videoPlayablePath != null || videoNeedsRebuild) {
                    ensureVideoPlayback()
                } else {
                    loadTextOverlayIfNeeded(force = true)
                    handler.removeCallbacks(drawRunnable)
                    handler.post(drawRunnable)
                }
            } else {
                // Hiding stops drawing and frees the player but marks a rebuild; lastDrawAt is
                // reset so the hidden gap is not logged as a draw interval.
                handler.removeCallbacks(drawRunnable)
                if (videoMode || videoPlayer != null) {
                    videoNeedsRebuild = true
                    releaseVideoPlayerOnly()
                }
                interaction.clearEffects()
                fingertipPainter.clear()
                lastDrawAt = 0L
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            Log.i(TAG, "onSurfaceCreated eng=${engineDiagId()} surf=${surfaceDiag()}")
            surfaceAvailable = true
            // The host sends no new visibility when it recreates the surface of a shown wallpaper,
            // so the visibility that onSurfaceDestroyed cleared is taken back from it.
            visible = isVisible
            WallpaperPlaybackOwnership.leases.visible(engineDiagId(), visible)
            // A new surface gets a fresh retry budget.
            videoRecoverAttempts = 0
            if (videoMode || videoPlayablePath != null || videoNeedsRebuild) {
                // The old player was released with the old surface, so any video content must be
                // rebuilt onto this one.
                videoNeedsRebuild = true
                ensureVideoPlayback()
            } else {
                loadFramesIfNeeded()
                if (visible) {
                    handler.removeCallbacks(drawRunnable)
                    handler.post(drawRunnable)
                }
            }
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            // The interaction receives the pixel size of the new surface; sizeChanged is only
            // logged.
            interaction.canvasWidth = width.toFloat()
            interaction.canvasHeight = height.toFloat()
            val sizeChanged = width != lastSurfaceWidth || height != lastSurfaceHeight
            lastSurfaceWidth = width
            lastSurfaceHeight = height
            Log.i(
                TAG,
                "onSurfaceChanged canvas=${width}x$height visible=$visible sizeChanged=$sizeChanged " +
                    "eng=${engineDiagId()} prep=$videoPrepared surf=${surfaceDiag()}",
            )
            // Video is re-ensured on any size or format change while visible, so a player lost or
            // flagged earlier is rebuilt.
            if ((videoMode || videoPlayer != null || videoNeedsRebuild) && visible) {
                ensureVideoPlayback()
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            surfaceAvailable = false
            WallpaperPlaybackOwnership.leases.visible(engineDiagId(), false)
            // Clearing visible stops the draw loop, and recoveries need surfaceAvailable, so
            // nothing touches the surface after this. onSurfaceCreated restores visible.
            visible = false
            handler.removeCallbacks(drawRunnable)
            // The player is freed before super.onSurfaceDestroyed, so it drops the surface first;
            // the rebuild flag lets onSurfaceCreated recreate it.
            if (videoMode || videoPlayer != null) {
                videoNeedsRebuild = true
                releaseVideoPlayerOnly()
            }
            interaction.clearEffects()
            fingertipPainter.clear()
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            // Unregistering first keeps lease callbacks from touching state that the following
            // steps free.
            WallpaperPlaybackOwnership.leases.unregister(engineDiagId())
            visible = false
            handler.removeCallbacks(drawRunnable)
            interaction.clearEffects()
            fingertipPainter.dispose()
            textOverlayPainter.clear()
            loadedOverlayContentId = null
            stopVideo()
            recycleFrames()
            recycleFingertipBackground()
            super.onDestroy()
        }

        override fun onOffsetsChanged(
            xOffset: Float,
            yOffset: Float,
            xOffsetStep: Float,
            yOffsetStep: Float,
            xPixelOffset: Int,
            yPixelOffset: Int,
        ) {
            // Only a jump above 0.02 in xOffset counts as a page swipe. Example: 0.25 to 0.5
            // cancels effects, while a 0.01 jitter does not; lastOffsetX is always updated, so
            // each check compares with the previous callback.
            if (abs(xOffset - lastOffsetX) > 0.02f) {
                Log.i(TAG, "onOffsetsChanged cancel effects xOffset=$xOffset last=$lastOffsetX")
                interaction.pointerCancel()
                interaction.clearEffects()
                // 主屏横向切屏视为当前指尖手势取消，下一枚需要新的 DOWN
                fingertipPainter.pointerCancel()
                fingertipPainter.clear()
            }
            lastOffsetX = xOffset
        }

        override fun onTouchEvent(event: MotionEvent) {
            val now = SystemClock.uptimeMillis()
            Log.i(TAG, "onTouch action=${event.actionMasked} x=${event.x} y=${event.y} vis=$visible")
            // Fingertip mode takes every touch; the interaction sees none while it is on.
            if (fingertipMode) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> fingertipPainter.pointerDown(event.x, event.y, now)
                    MotionEvent.ACTION_MOVE -> fingertipPainter.pointerMove(event.x, event.y, now)
                    MotionEvent.ACTION_UP -> fingertipPainter.pointerUp(event.x, event.y, now)
                    MotionEvent.ACTION_CANCEL -> fingertipPainter.pointerCancel()
                }
            } else {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> interaction.pointerDown(event.x, event.y, now)
                    MotionEvent.ACTION_MOVE -> interaction.pointerMove(event.x, event.y, now)
                    MotionEvent.ACTION_UP -> {
                        val prevState = interaction.state
                        interaction.pointerUp(event.x, event.y, now)
                        // Persists the state only when this release changed it, so plain taps
                        // cause no writes.
                        if (interaction.state != prevState) {
                            WallpaperAssetLoader.persistInteractionState(
                                applicationContext, interaction.contentId, interaction.state,
                            )
                        }
                    }
                    MotionEvent.ACTION_CANCEL -> interaction.pointerCancel()
                }
            }
            // Redraws at once and restarts the loop, so the next delay reflects effects this touch
            // just started.
            if (visible) {
                handler.removeCallbacks(drawRunnable)
                handler.post(drawRunnable)
            }
        }

        private fun currentFrameDelay(): Long {
            // Example: 70 ms per frame while the interaction is awake, 110 ms when calm.
            return if (interaction.isAwake()) FRAME_DELAY_AWAKE_MS else FRAME_DELAY_CALM_MS
        }

        // Order matters: fingertip check first, then fingertip teardown, then video source,
        // interaction state and finally frames, each path releasing what the others hold.
        private fun loadFramesIfNeeded() {
            val contentId = WallpaperAssetLoader.readSelectedLiveContent(applicationContext)

            // 指尖实时模式：独立渲染管线，不进入 frames / Video 流程
            if (WallpaperAssetLoader.isFingertipContent(contentId)) {
                loadFingertipMode(contentId)
                return
            }
            fingertipMode = false
            fingertipPainter.dispose()
            recycleFingertipBackground()

            // Built-in content never uses a video source, even if one is saved.
            val liveVideoSource = if (!WallpaperAssetLoader.isBuiltInLiveContent(contentId)) {
                WallpaperAssetLoader.readLiveVideoSource(applicationContext)
            } else {
                null
            }
            interaction.attach(contentId, WallpaperAssetLoader.allowsToggle(contentId))
            // Restores the interaction state persisted by onTouchEvent for this content.
            interaction.state = WallpaperAssetLoader.readInteractionState(applicationContext, contentId)

            if (liveVideoSource != null) {
                // A pending rebuild is passed on so startVideo does not take its reuse fast path.
                startVideo(contentId, liveVideoSource, forceRebuild = videoNeedsRebuild)
                return
            }

            stopVideo()

            // Same content already decoded, or already failed: only the overlay is refreshed.
            if (loadedContentId == contentId && (frames.isNotEmpty() || loadFailed)) {
                loadTextOverlayIfNeeded()
                return
            }

            // recycleFrames clears loadFailed and loadedContentId, so both are set again below.
            recycleFrames()
            try {
                frames.addAll(
                    WallpaperAssetLoader.decodeLiveFrames(applicationContext, contentId),
                )
                loadedContentId = contentId
            } catch (e: Exception) {
                // On failure frames stay empty, so drawFrame paints only the fill, overlay and
                // interaction.
                loadFailed = true
                loadedContentId = contentId
                Log.e(TAG, "failed to load live wallpaper frames for $contentId", e)
            }
            loadTextOverlayIfNeeded(force = true)
        }

        /** 切换到指尖实时模式：准备画笔与背景，复用 Engine 既有 visible 驱动绘制循环 */
        private fun loadFingertipMode(contentId: String) {
            // Video and frames are released first; the fingertip path uses neither.
            stopVideo()
            recycleFrames()

            fingertipMode = true
            // Set after recycleFrames, which would otherwise clear it.
            loadedContentId = contentId

            val config = BoltFingertipStore.read(applicationContext)
            fingertipPainter.updateConfig(config)

            // The old background is freed and the color reset, so only the current config's kind
            // applies; an unknown kind leaves both null and the gradient is drawn.
            recycleFingertipBackground()
            fingertipBgColor = null
            when (config.backgroundKind) {
                "color" ->
                    fingertipBgColor = parseColorOrNull(config.backgroundValue)
                "asset" -> {
                    // A failed decode leaves the background null, which falls back to the
                    // gradient.
                    runCatching {
                        fingertipBackground = WallpaperAssetLoader.decodeAsset(
                            applicationContext,
                            config.backgroundValue,
                        )
                    }
                }
                "file" -> {
                    val file = File(config.backgroundValue)
                    if (file.exists()) {
                        // decodeFile returns null for a file it cannot decode, which also falls
                        // back.
                        fingertipBackground = BitmapFactory.decodeFile(file.absolutePath)
                    }
                }
            }

            Log.i(
                TAG,
                "fingertip mode effect=${config.effectId} bg=${config.backgroundKind}",
            )
        }

        private fun parseColorOrNull(raw: String): Int? {
            // Accepts 6 or 8 hex digits with an optional leading '#'. Example: "#FF8800" becomes
            // "FF8800", six digits, parsed; "F80" has three and gives null; bad digits make
            // parseColor throw, also null.
            val hex = raw.trim().removePrefix("#")
            return try {
                when (hex.length) {
                    6, 8 -> Color.parseColor("#$hex")
                    else -> null
                }
            } catch (e: Exception) {
                null
            }
        }

        private fun recycleFingertipBackground() {
            // Skips an already recycled bitmap, then drops the reference so draws fall back.
            fingertipBackground?.takeIf { !it.isRecycled }?.recycle()
            fingertipBackground = null
        }

        private fun ensureVideoPlayback() {
            // Does nothing unless granted, visible and on a valid surface, or while a prepare is
            // still running.
            if (!videoGranted || !visible || !surfaceAvailable || !surfaceHolder.surface.isValid || videoPreparing) {
                return
            }
            if (videoNeedsRebuild || videoPlayer == null || !videoPrepared) {
                // Once attempts reach MAX_VIDEO_RECOVER and no recovery is pending, rebuilds stop
                // until the budget is reset.
                if (videoNeedsRebuild && videoRecoverAttempts >= MAX_VIDEO_RECOVER && !recoveryScheduled) return
                val contentId = loadedContentId ?: WallpaperAssetLoader.readSelectedLiveContent(applicationContext)
                // Without a remembered or saved source there is nothing to play.
                val source = videoPlayablePath ?: WallpaperAssetLoader.readLiveVideoSource(applicationContext) ?: return
                startVideo(contentId, source, forceRebuild = true)
                return
            }
            if (visible) safeStartVideo()
        }

        private fun safeStartVideo() {
            val player = videoPlayer ?: return
            if (!videoPrepared || !videoGranted || !visible) return
            try {
                if (!player.isPlaying) player.start()
            } catch (e: IllegalStateException) {
                // A player in a wrong state is flagged and a recovery is scheduled instead of the
                // exception escaping.
                Log.w(TAG, "safeStartVideo illegal state, arm rebuild", e)
                videoNeedsRebuild = true
                scheduleVideoRecover()
            }
        }

        private fun safePauseVideo() {
            val player = videoPlayer ?: return
            if (!videoPrepared) return
            try {
                if (player.isPlaying) player.pause()
            } catch (e: IllegalStateException) {
                // Only flags a rebuild; the next ensureVideoPlayback recreates the player.
                videoNeedsRebuild = true
            }
        }

        private fun scheduleVideoRecover() {
            // Example: attempts go 0 to 1 to 2; a third failure posts nothing.
            if (recoveryScheduled || videoRecoverAttempts >= MAX_VIDEO_RECOVER || !visible || !surfaceAvailable) return
            videoRecoverAttempts += 1
            recoveryScheduled = true
            val gen = videoGeneration
            handler.post {
                // The captured generation cancels the retry if a rebuild or release happened
                // since; the flag is cleared either way.
                if (gen == videoGeneration && visible && surfaceAvailable) ensureVideoPlayback()
                recoveryScheduled = false
            }
        }

        private fun startVideo(contentId: String, source: String, forceRebuild: Boolean = false) {
            // New content gets a fresh retry budget.
            if (loadedContentId != contentId) videoRecoverAttempts = 0
            if (videoNeedsRebuild && videoRecoverAttempts >= MAX_VIDEO_RECOVER && !recoveryScheduled) return
            // Without grant, visibility or a valid surface, only the intent is recorded; the
            // rebuild flag lets later callbacks finish the start.
            if (!videoGranted || !visible || !surfaceAvailable || !surfaceHolder.surface.isValid) {
                loadedContentId = contentId
                videoPlayablePath = source
                videoNeedsRebuild = true
                return
            }

            // A prepare for the same content is already running unless a rebuild is forced.
            if (videoPreparing && !forceRebuild && loadedContentId == contentId) return

            // Fast path: the current player is prepared and healthy, so it is only resumed; a
            // failure falls through to a full rebuild.
            if (videoMode && !forceRebuild && loadedContentId == contentId && videoPlayer != null &&
                videoPrepared && !videoNeedsRebuild
            ) {
                val surfaceValid = surfaceHolder.surface != null && surfaceHolder.surface.isValid
                if (surfaceValid) {
                    try {
                        if (visible) safeStartVideo()
                        return
                    } catch (e: IllegalStateException) {
                        videoNeedsRebuild = true
                    }
                } else {
                    videoNeedsRebuild = true
                }
            }

            handler.removeCallbacks(drawRunnable)
            // Computed before recycleFrames, which clears loadedContentId.
            val contentChanged = loadedContentId != contentId
            recycleFrames()
            if (contentChanged) videoRecoverAttempts = 0
            // Releasing bumps videoGeneration, so listeners of the old player ignore themselves.
            releaseVideoPlayerOnly()
            loadedContentId = contentId
            // Remote sources play only from a cached file, null if not cached yet; local paths are
            // used as they are.
            val playablePath = when {
                source.startsWith("http://") || source.startsWith("https://") ->
                    WallpaperVideoCache.existing(applicationContext, source)?.absolutePath
                else -> source
            }
            if (playablePath == null) {
                val generation = videoGeneration
                // The download result is dropped if a release or rebuild happened since, or the
                // content changed; on success startVideo re-enters with the local file.
                WallpaperVideoCache.ensureAsync(applicationContext, source) { cached ->
                    if (generation != videoGeneration) return@ensureAsync
                    if (cached != null && loadedContentId == contentId) {
                        startVideo(contentId, cached.absolutePath, forceRebuild = true)
                    } else if (cached == null && loadedContentId == contentId) {
                        loadFailed = true
                        Log.e(TAG, "video download failed for $contentId")
                    }
                }
                return
            }
            videoPlayablePath = playablePath
            videoMode = true
            videoNeedsRebuild = false
            videoPrepared = false
            // Every listener of this player compares against this captured generation.
            val generation = videoGeneration
            val player = MediaPlayer()

            try {
                // Returning true marks the error as handled; stale players stop there, current
                // ones are released and a recovery is scheduled.
                player.setOnErrorListener { _, what, extra ->
                    Log.e(
                        TAG,
                        "video live wallpaper failed content=$contentId what=$what extra=$extra " +
                            "eng=${engineDiagId()} gen=$generation/$videoGeneration",
                    )
                    if (generation != videoGeneration) return@setOnErrorListener true
                    videoNeedsRebuild = true
                    releaseVideoPlayerOnly()
                    scheduleVideoRecover()
                    true
                }

                // Only logs; returning false leaves the info unhandled.
                player.setOnInfoListener { _, what, extra ->
                    if (generation != videoGeneration) return@setOnInfoListener false
                    when (what) {
                        MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                            Log.i(
                                TAG,
                                "video rendering start content=$contentId " +
                                    "eng=${engineDiagId()} surf=${surfaceDiag()}",
                            )
                        }
                        MediaPlayer.MEDIA_INFO_VIDEO_NOT_PLAYING -> {
                            Log.w(TAG, "video info=$what extra=$extra eng=${engineDiagId()}")
                        }
                    }
                    false
                }

                player.setDataSource(playablePath)
                // Plays on a loop with both channels muted.
                player.isLooping = true
                player.setVolume(0f, 0f)
                // The surface is attached before prepare so frames render to it.
                surfaceHolder.surface?.let { surface ->
                    if (surface.isValid) player.setSurface(surface)
                }
                player.setOnPreparedListener { mediaPlayer ->
                    if (generation != videoGeneration) {
                        runCatching { mediaPlayer.release() }
                        return@setOnPreparedListener
                    }
                    val surfaceReady = surfaceAvailable && surfaceHolder.surface != null &&
                        surfaceHolder.surface.isValid
                    // Conditions may have changed during the async prepare; if so the player is
                    // dropped and a rebuild is flagged.
                    if (!videoGranted || !visible || !surfaceReady) {
                        videoNeedsRebuild = true
                        releaseVideoPlayerOnly()
                        return@setOnPreparedListener
                    }
                    videoPreparing = false
                    videoPrepared = true
                    videoPlayer = mediaPlayer
                    Log.i(
                        TAG,
                        "video prepared content=$contentId eng=${engineDiagId()} gen=$generation " +
                            "surf=${surfaceDiag()} visible=$visible audioSession=${mediaPlayer.audioSessionId}",
                    )
                    if (visible) safeStartVideo()
                }
                // Set just before prepareAsync, and the player is stored at once so a release
                // during prepare can reach it.
                videoPreparing = true
                player.prepareAsync()
                videoPlayer = player
            } catch (e: Exception) {
                // On a setup failure the player is released, video mode is left and a bounded
                // recovery is scheduled.
                videoPreparing = false
                runCatching { player.release() }
                videoPlayer = null
                videoMode = false
                videoNeedsRebuild = true
                loadFailed = true
                Log.e(TAG, "failed to start video live wallpaper for $contentId", e)
                scheduleVideoRecover()
            }
        }

        private fun releaseVideoPlayerOnly() {
            // Bumping first invalidates pending callbacks; videoMode and the path stay, so a
            // rebuild can reuse them.
            videoGeneration += 1
            videoPrepared = false
            videoPreparing = false
            val player = videoPlayer
            videoPlayer = null
            runCatching { player?.release() }
        }

        private fun stopVideo() {
            // Forgets the video entirely, unlike releaseVideoPlayerOnly.
            videoMode = false
            videoPlayablePath = null
            videoNeedsRebuild = false
            videoPrepared = false
            videoRecoverAttempts = 0
            releaseVideoPlayerOnly()
        }

        // Hex identity hash of this engine, used as the lease key and in logs.
        private fun engineDiagId(): String = Integer.toHexString(System.identityHashCode(this))

        private fun surfaceDiag(): String {
            val surface = surfaceHolder.surface
            val valid = surface != null && surface.isValid
            // Example output: "1080x2400/valid=true".
            return "${lastSurfaceWidth}x${lastSurfaceHeight}/valid=$valid"
        }

        private fun loadTextOverlayIfNeeded(force: Boolean = false) {
            val contentId = loadedContentId ?: WallpaperAssetLoader.readSelectedLiveContent(applicationContext)
            // Rereads the overlay store only when forced or when the content id differs from the
            // last read.
            if (!force && loadedOverlayContentId == contentId) return
            textOverlayPainter.updateConfig(
                BoltTextOverlayStore.readForContent(applicationContext, contentId),
            )
            loadedOverlayContentId = contentId
        }

        private fun drawFrame() {
            // In video mode the player owns the surface, so no canvas is locked.
            if (videoMode) return

            val holder = surfaceHolder
            val canvas: Canvas = try {
                holder.lockCanvas()
            } catch (e: Exception) {
                Log.e(TAG, "drawFrame failed", e)
                return
            } ?: return

            try {
                if (fingertipMode) {
                    drawFingertipFrame(canvas)
                } else {
                    canvas.drawColor(Color.rgb(16, 32, 56))

                    if (frames.isNotEmpty()) {
                        val now = SystemClock.uptimeMillis()
                        // Frames step by elapsed time, so a 16 ms loop during effects still
                        // advances them only every 70 or 110 ms. Example: with 12 frames, index 11
                        // wraps to 0.
                        if (now - lastFrameAdvanceAt >= currentFrameDelay()) {
                            frameIndex = (frameIndex + 1) % frames.size
                            lastFrameAdvanceAt = now
                        }

                        dest.set(0, 0, canvas.width, canvas.height)
                        canvas.drawBitmap(frames[frameIndex], null, dest, null)

                        // A translucent tint is laid over the frame while the interaction is
                        // awake.
                        if (interaction.isAwake()) {
                            canvas.drawColor(Color.argb(36, 120, 92, 255))
                        }
                    }
                    textOverlayPainter.draw(
                        canvas,
                        canvas.width,
                        canvas.height,
                        SystemClock.elapsedRealtime(),
                    )
                    interaction.draw(canvas, SystemClock.uptimeMillis())
                }
                // Only draws that finish without an exception are timed.
                recordDrawInterval()
            } catch (e: Exception) {
                Log.e(TAG, "drawFrame failed", e)
                return
            } finally {
                try {
                    holder.unlockCanvasAndPost(canvas)
                } catch (e: Exception) {
                    Log.e(TAG, "unlockCanvasAndPost failed", e)
                }
            }
        }

        /** 指尖实时模式：自有背景（纯色/素材/文件）+ 指尖特效画笔，不叠加交互/文字 */
        private fun drawFingertipFrame(canvas: Canvas) {
            val background = fingertipBackground
            val bgColor = fingertipBgColor
            // Priority is a live bitmap, then a color, then the gradient.
            when {
                background != null && !background.isRecycled -> {
                    dest.set(0, 0, canvas.width, canvas.height)
                    canvas.drawBitmap(background, null, dest, null)
                }
                bgColor != null -> canvas.drawColor(bgColor)
                else -> {
                    // 无背景时的深色渐变底
                    val paint = Paint().apply {
                        // Vertical gradient over the canvas height with stops at 0, 0.55 and 1.
                        shader = LinearGradient(
                            0f, 0f, 0f, canvas.height.toFloat(),
                            intArrayOf(
                                Color.rgb(21, 32, 68),
                                Color.rgb(11, 16, 38),
                                Color.rgb(26, 16, 64),
                            ),
                            floatArrayOf(0f, 0.55f, 1f),
                            Shader.TileMode.CLAMP,
                        )
                    }
                    canvas.drawRect(
                        0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint,
                    )
                }
            }
            // Touch effects are drawn last, over the background.
            fingertipPainter.draw(canvas, SystemClock.uptimeMillis())
        }

        private fun recordDrawInterval() {
            val now = SystemClock.elapsedRealtime()
            val last = lastDrawAt
            // A zero lastDrawAt, as after hiding, means the first draw sets a baseline without
            // counting.
            if (last > 0) {
                val delta = now - last
                intervalSum += delta
                intervalCount += 1
                if (delta > intervalMax) intervalMax = delta
                // Example: 40 intervals summing to 2000 ms log avg=50ms, then the counters reset.
                if (intervalCount >= 40) {
                    Log.i(
                        TAG,
                        "drawInterval avg=${intervalSum / intervalCount}ms max=${intervalMax}ms " +
                            "anim=${textOverlayPainter.needsAnimation()} " +
                            "canvas=${interaction.canvasWidth.toInt()}x${interaction.canvasHeight.toInt()}",
                    )
                    intervalSum = 0L
                    intervalCount = 0
                    intervalMax = 0L
                }
            }
            lastDrawAt = now
        }

        private fun recycleFrames() {
            frames.forEach { if (!it.isRecycled) it.recycle() }
            frames.clear()
            // Also clears loadFailed and loadedContentId, so callers that keep the content set
            // them again afterwards.
            loadFailed = false
            loadedContentId = null
        }
    }

    companion object {
        private const val TAG = "BoltWallpaperService"
        /**
         * Frame delays in ms for calm and awake states; EFFECT_DRAW_MS and DRAW_MS set the loop
         * rate, 16 ms being about 60 draws per second; MAX_VIDEO_RECOVER caps recovery posts per
         * budget.
         */
        private const val FRAME_DELAY_CALM_MS = 110L
        private const val FRAME_DELAY_AWAKE_MS = 70L
        private const val EFFECT_DRAW_MS = 50L
        private const val DRAW_MS = 16L
        private const val MAX_VIDEO_RECOVER = 2
    }
}
