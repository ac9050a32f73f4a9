/*
 * Serves one method-channel call, "saveToLibrary", that copies a local file into shared media
 * storage. attach stores the application context and installs the handler; the handler checks the
 * arguments, runs save on a new thread and posts the reply back through a main-looper Handler.
 * save first targets the image or video collection and, if that write throws, retries in
 * Downloads. writeMediaStore inserts a pending row, copies the bytes, then publishes the row. The
 * reply reports which place was used and the display name.
 */
package com.fh.fh_tpl.wallpaper

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File

object WallpaperLibraryBridge {
    private const val CHANNEL = "bolt.wallpaper/library"

    /**
     * Set by attach; the handler reads it at call time and fails the call while it is null.
     */
    private var app: Context? = null
    private val main = Handler(Looper.getMainLooper())

    fun attach(messenger: BinaryMessenger, host: Context) {
        // The application context is kept so this singleton does not hold on to the host.
        app = host.applicationContext
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method != "saveToLibrary") {
                result.notImplemented()
                return@setMethodCallHandler
            }
            // Missing or wrongly typed arguments become empty strings, which the check below
            // rejects; an empty mime is later replaced by image/jpeg.
            val args = call.arguments as? Map<*, *>
            val path = args?.get("path")?.toString().orEmpty()
            val name = args?.get("fileName")?.toString().orEmpty()
            val mime = args?.get("mime")?.toString().orEmpty()
            val context = app
            if (context == null || path.isBlank() || name.isBlank()) {
                result.error("save_failed", "壁纸保存失败", null)
                return@setMethodCallHandler
            }
            // The copy can be slow, so it runs off the main thread while the reply is posted back
            // to it.
            Thread {
                try {
                    val saved = save(context, path, name, mime.ifBlank { "image/jpeg" })
                    main.post {
                        result.success(
                            mapOf(
                                "place" to saved.place,
                                "displayName" to saved.displayName,
                            ),
                        )
                    }
                } catch (_: Exception) {
                    // Every failure, including both save attempts failing, gets the same error
                    // code and message.
                    main.post { result.error("save_failed", "壁纸保存失败", null) }
                }
            }.start()
        }
    }

    private data class Saved(val place: String, val displayName: String)

    private fun save(context: Context, path: String, fileName: String, mime: String): Saved {
        val source = File(path)
        /**
         * A missing source, a directory or a zero-byte file is rejected before any MediaStore row
         * is created.
         */
        if (!source.isFile || source.length() <= 0L) throw IllegalStateException("empty")
        /**
         * Any mime starting with "video/" goes to Movies; everything else goes to Pictures.
         */
        val video = mime.startsWith("video/")
        try {
            val uri = if (video) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }
            val location = if (video) {
                "${Environment.DIRECTORY_MOVIES}/BoltWallpapers"
            } else {
                "${Environment.DIRECTORY_PICTURES}/BoltWallpapers"
            }
            writeMediaStore(context, source, fileName, mime, uri, location)
            return Saved("gallery", fileName)
        } catch (_: Exception) {
            val uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val location = "${Environment.DIRECTORY_DOWNLOADS}/BoltWallpapers"
            writeMediaStore(context, source, fileName, mime, uri, location)
            return Saved("downloads", fileName)
        }
    }

    private fun writeMediaStore(
        context: Context,
        source: File,
        fileName: String,
        mime: String,
        collection: Uri,
        relativePath: String,
    ) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // IS_PENDING 1 hides the entry from other apps until the bytes are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: throw IllegalStateException("insert")
        try {
            resolver.openOutputStream(uri)?.use { output ->
                source.inputStream().use { it.copyTo(output) }
            } ?: throw IllegalStateException("stream")
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            // Setting IS_PENDING to 0 publishes the entry; zero rows updated counts as failure.
            if (resolver.update(uri, values, null, null) < 1) throw IllegalStateException("publish")
        } catch (error: Exception) {
            // Removes the half-written row before rethrowing, so the caller can retry elsewhere.
            resolver.delete(uri, null, null)
            throw error
        }
    }
}
