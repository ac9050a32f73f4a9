/*
 * Answers "capture" calls on a Flutter method channel with the path of a JPEG cover frame taken
 * from a video url. attach registers the handler, which does the work on a two-thread pool and
 * posts success or error back on the main thread. capture reuses a cover already on disk, or else
 * gets the video through WallpaperVideoCache.ensure, falling back to reading the url directly. It
 * then takes one frame and writes it as a JPEG named from the url hash.
 */
package com.fh.fh_tpl.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.HashMap
import java.util.concurrent.Executors

object WallpaperVideoFrameExtractor {
    const val CHANNEL = "bolt.wallpaper/video_frame"

    private val executor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /**
     * Any other method name gets notImplemented, and a missing or blank url replies null rather
     * than an error. The background job keeps the application context, not the context passed in.
     */
    fun attach(messenger: BinaryMessenger, context: Context) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method != "capture") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            val url = call.argument<String>("url").orEmpty().trim()
            if (url.isEmpty()) {
                result.success(null)
                return@setMethodCallHandler
            }
            val appContext = context.applicationContext
            executor.execute {
                try {
                    val path = capture(appContext, url)
                    main.post { result.success(path) }
                } catch (e: Exception) {
                    main.post { result.error("capture_failed", e.message, null) }
                }
            }
        }
    }

    private fun capture(context: Context, url: String): String {
        val dir = File(context.cacheDir, "bolt_video_covers").apply { if (!exists()) mkdirs() }
        val out = File(dir, "${url.hashCode().toUInt()}.jpg")
        // A cover over 1024 bytes is returned without opening the video.
        if (out.exists() && out.length() > 1024L) return out.absolutePath

        // Prefer the locally cached video; fall back to the remote URL.
        val mediaSource = runCatching { WallpaperVideoCache.ensure(context, url).absolutePath }
            .getOrElse { url }

        val retriever = MediaMetadataRetriever()
        try {
            // A remote source is opened with an empty header map; a local path uses the path
            // overload.
            if (mediaSource.startsWith("http://") || mediaSource.startsWith("https://")) {
                retriever.setDataSource(mediaSource, HashMap())
            } else {
                retriever.setDataSource(mediaSource)
            }
            // First tries the sync frame nearest 1 second (1_000_000 µs), then the frame closest
            // to the start; if both return null, the caller gets "capture_failed".
            val bitmap = retriever.getFrameAtTime(
                1_000_000L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: throw IllegalStateException("no video frame")

            // Each capture writes a file of its own and renames it into place, so two captures of
            // one url never write the same file and no caller gets a half-written cover.
            val part = File.createTempFile(out.name, ".part", dir)
            part.outputStream().use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)) {
                    // If compression fails, the bitmap is freed and the temp file deleted before
                    // throwing.
                    bitmap.recycle()
                    part.delete()
                    throw IllegalStateException("compress frame failed")
                }
            }
            bitmap.recycle()
            part.renameTo(out)
            return out.absolutePath
        } finally {
            // Runs on every path, including throws, so the retriever is always released.
            retriever.release()
        }
    }
}
