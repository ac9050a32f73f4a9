/*
 * Downloads remote videos into the app cache and returns the local file, checking the first bytes
 * so that error pages and empty bodies are not kept. existing checks and reuses a cached file, and
 * deletes it if the check fails. ensure locks per url, then reuses a cached file or runs
 * downloadOnce up to three times. downloadOnce reaches the server through open, which follows
 * redirects by hand, streams into a ".part" file and moves it into place once it passes.
 * ensureAsync runs ensure on a two-thread pool and posts the result to the main thread.
 */
package com.fh.fh_tpl.wallpaper

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object WallpaperVideoCache {
    const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 12; Mobile) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    private val io = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * Returns the cached file only if it exists, is over 1024 bytes and passes looksLikeVideo. A
     * file that fails the check is deleted, so the next ensure downloads it again. Files over 32
     * KiB pass even without a known header.
     */
    fun existing(context: Context, url: String): File? {
        val file = fileFor(context, url)
        if (!file.exists() || file.length() <= 1024L) return null
        if (!looksLikeVideo(file, probeLarge = file.length() > 32 * 1024L)) {
            file.delete()
            return null
        }
        return file
    }

    fun ensure(context: Context, url: String): File {
        // One lock per URL so concurrent callers don't download the same file twice.
        val lock = locks.getOrPut(url) { Any() }
        synchronized(lock) {
            // The check runs inside the lock, so a caller that waited while another thread
            // downloaded the same url returns that file instead of fetching it again.
            existing(context, url)?.let { return it }

            var lastError: Exception? = null
            // Makes at most three attempts, sleeping 400 ms after the first failure and 800 ms
            // after the second, with no sleep after the last. The last exception is rethrown.
            for (attempt in 0 until 3) {
                try {
                    return downloadOnce(context, url)
                } catch (e: Exception) {
                    lastError = e
                    if (attempt < 2) Thread.sleep(400L * (attempt + 1))
                }
            }
            throw lastError ?: IllegalStateException("video download failed")
        }
    }

    /**
     * Fills "<dest>.part" and moves it onto dest only after every check passes, so dest never
     * holds a rejected or partial body. It throws on a non-2xx status, a text, HTML or JSON
     * content type, a short body or an unknown header.
     */
    private fun downloadOnce(context: Context, url: String): File {
        val dest = fileFor(context, url)
        val part = File(dest.absolutePath + ".part")
        if (part.exists()) part.delete()

        val conn = open(url)
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("video http $code")
            }
            // A missing content type becomes empty and passes the filter.
            val contentType = conn.contentType?.lowercase(Locale.ROOT).orEmpty()
            if (contentType.startsWith("text/") ||
                contentType.contains("html") ||
                contentType.contains("json")
            ) {
                throw IllegalStateException("video content type $contentType")
            }

            conn.inputStream.use { input ->
                part.outputStream().use { output ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                }
            }

            // The length is compared only when the server sent one; an unknown length (-1) skips
            // the check.
            val expected = conn.contentLengthLong
            if (expected > 0L && part.length() < expected) {
                part.delete()
                throw IllegalStateException("truncated video cache")
            }
        } finally {
            conn.disconnect()
        }

        if (part.length() <= 1024L || !looksLikeVideo(part, probeLarge = isLargeFile(part))) {
            part.delete()
            throw IllegalStateException("empty or invalid video cache")
        }

        // If renameTo fails, the bytes are copied over dest and the part file is removed.
        if (!part.renameTo(dest)) {
            part.copyTo(dest, overwrite = true)
            part.delete()
        }
        return dest
    }

    /**
     * Follows redirects itself for at most five requests, resolving a relative Location against
     * the current URL. It returns the first connection whose code is outside 300..399, still open,
     * and the caller disconnects it. Five 302s in a row end in "video redirect limit".
     */
    private fun open(rawUrl: String): HttpURLConnection {
        var current = rawUrl
        repeat(5) {
            val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 90_000
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Accept", "*/*")
                // Asking for the identity encoding keeps the body uncompressed, so the written
                // byte count is comparable to Content-Length.
                setRequestProperty("Accept-Encoding", "identity")
            }
            val code = conn.responseCode
            if (code !in 300..399) return conn

            val location = conn.getHeaderField("Location").orEmpty()
            conn.disconnect()
            if (location.isEmpty()) throw IllegalStateException("video redirect without location")
            current = URL(URL(current), location).toString()
        }
        throw IllegalStateException("video redirect limit")
    }

    private fun isLargeFile(file: File): Boolean = file.length() > 32 * 1024L

    private fun looksLikeVideo(file: File, probeLarge: Boolean): Boolean {
        val head = ByteArray(12)
        // One read may fill fewer than 12 bytes; an empty file gives -1 and fails the n < 4 test.
        val n = file.inputStream().use { it.read(head) }
        if (n < 4) return false

        // Reject text payloads that start like HTML or JSON.
        val b0 = head[0].toInt()
        if (b0 == 0x3c || b0 == 0x7b || b0 == 0x5b) return false

        // MP4/MOV "ftyp" box, Matroska/WebM (1A 45) or RIFF container.
        if (n >= 8 && head[4] == 'f'.code.toByte() && head[5] == 't'.code.toByte() &&
            head[6] == 'y'.code.toByte() && head[7] == 'p'.code.toByte()
        ) {
            return true
        }
        if (b0 == 0x1a && head[1] == 0x45.toByte()) return true
        if (b0 == 0x52 && head[1] == 0x49.toByte()) return true
        // A file with an unrecognised header is accepted only when the caller asked to probe a
        // large file.
        return probeLarge
    }

    /**
     * The name is the url's hashCode read as unsigned, so a hash of -1 becomes 4294967295.mp4.
     * Urls with equal hashes share one file. The directory is created on demand.
     */
    fun fileFor(context: Context, url: String): File {
        val dir = File(context.cacheDir, "bolt_video_files").apply { if (!exists()) mkdirs() }
        return File(dir, "${url.hashCode().toUInt()}.mp4")
    }

    /**
     * On a cache hit, the callback runs at once on the calling thread. Otherwise it runs on the
     * main thread after the download, with null if ensure threw.
     */
    fun ensureAsync(context: Context, url: String, callback: (File?) -> Unit) {
        val cached = existing(context, url)
        if (cached != null) {
            callback(cached)
            return
        }
        io.execute {
            val file = runCatching { ensure(context, url) }.getOrNull()
            main.post { callback(file) }
        }
    }
}
