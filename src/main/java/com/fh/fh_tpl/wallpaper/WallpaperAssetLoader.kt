/*
 * Keeps the live-wallpaper selection in one SharedPreferences file and turns it into frame bitmaps
 * or a video source for rendering. Content ids first pass through normalizeLiveContentId, so short
 * aliases and full ids hit the same key in every check, frame list and per-id interaction-state
 * entry. A selection is either one of three built-in ids or a video id whose URL and local path
 * are stored together. persistSelectedLiveContent clears the video keys when a built-in id is
 * chosen, and readSelectedLiveContent falls back to the default when the stored id matches neither
 * kind. decodeAsset tries an absolute file first, then several asset lookup keys, before failing.
 */
package com.fh.fh_tpl.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.flutter.FlutterInjector
import java.io.File
import java.io.IOException

object WallpaperAssetLoader {
    const val PREFS_NAME = "bolt_wallpaper_prefs"
    const val KEY_SELECTED_LIVE_CONTENT_ID = "selected_live_content_id"
    const val KEY_SELECTED_LIVE_VIDEO_CONTENT_ID = "selected_live_video_content_id"
    const val KEY_SELECTED_LIVE_VIDEO_URL = "selected_live_video_url"
    const val KEY_SELECTED_LIVE_VIDEO_PATH = "selected_live_video_path"
    const val KEY_INTERACTION_STATE_PREFIX = "interaction_state_"
    const val DEFAULT_LIVE_CONTENT_ID = "bolt_live_pulse"

    const val STATIC_ASSET = "assets/wallpapers/demo_static.png"
    const val ANDROID_STATIC_ASSET = "wallpapers/demo_static.png"

    /**
     * Six frame paths per animation, indexes 0 through 5; liveFrameAssets exposes only the pulse
     * set.
     */
    private val pulseFrames = (0..5).map { "wallpapers/demo_live_$it.png" }
    private val orbitFrames = (0..5).map { "wallpapers/demo_orbit_$it.png" }
    val liveFrameAssets: List<String> = pulseFrames

    /**
     * Aliases such as "live_orbit" map to their full id, while any other value is only trimmed and
     * null becomes an empty string, so the result is never null.
     */
    fun normalizeLiveContentId(contentId: String?): String {
        return when (contentId) {
            "bolt_live_pulse", "live_pulse" -> "bolt_live_pulse"
            "bolt_live_orbit", "live_orbit" -> "bolt_live_orbit"
            "bolt_fingertip_magic", "fingertip_magic" -> "bolt_fingertip_magic"
            else -> contentId?.trim().orEmpty()
        }
    }

    fun isBuiltInLiveContent(contentId: String?): Boolean {
        val normalized = normalizeLiveContentId(contentId)
        return normalized == "bolt_live_pulse" ||
            normalized == "bolt_live_orbit" ||
            normalized == "bolt_fingertip_magic"
    }

    fun isFingertipContent(contentId: String?): Boolean =
        normalizeLiveContentId(contentId) == "bolt_fingertip_magic"

    /**
     * Built-in ids pass without a context; any other id is accepted only when a context is given
     * and hasVideoSource finds it as the saved video.
     */
    fun isKnownLiveContent(contentId: String?, context: Context? = null): Boolean {
        if (isBuiltInLiveContent(contentId)) return true
        return context != null && hasVideoSource(context, contentId)
    }

    /**
     * 视频壁纸持久化与解析：URL 与本地文件路径作为同一状态一起持久化与读取。
     */
    fun hasVideoSource(context: Context, contentId: String?): Boolean {
        val normalizedId = contentId?.trim().orEmpty()
        if (normalizedId.isEmpty()) return false

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the single saved video id counts: if "clipA" was persisted and "clipB" is asked,
        // this returns false even though a URL is stored.
        if (prefs.getString(KEY_SELECTED_LIVE_VIDEO_CONTENT_ID, "") != normalizedId) return false
        val path = prefs.getString(KEY_SELECTED_LIVE_VIDEO_PATH, "").orEmpty()
        val url = prefs.getString(KEY_SELECTED_LIVE_VIDEO_URL, "").orEmpty()
        return path.isNotEmpty() || url.isNotEmpty()
    }

    /**
     * Sets the selected id and the video id to the same trimmed value, so readSelectedLiveContent
     * later accepts it through hasVideoSource. A null path is stored as an empty string, which
     * readLiveVideoSource treats as absent.
     */
    fun persistLiveVideo(context: Context, contentId: String, url: String, path: String?) {
        val normalizedId = contentId.trim()
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_LIVE_CONTENT_ID, normalizedId)
            .putString(KEY_SELECTED_LIVE_VIDEO_CONTENT_ID, normalizedId)
            .putString(KEY_SELECTED_LIVE_VIDEO_URL, url.trim())
            .putString(KEY_SELECTED_LIVE_VIDEO_PATH, path.orEmpty())
            .apply()
    }

    /** 读取当前生效视频源：本地文件（确认存在）> URL > null */
    fun readLiveVideoSource(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val path = prefs.getString(KEY_SELECTED_LIVE_VIDEO_PATH, "").orEmpty()
        // A path whose file no longer exists is skipped, falling through to the URL.
        if (path.isNotEmpty() && File(path).exists()) return path
        val url = prefs.getString(KEY_SELECTED_LIVE_VIDEO_URL, "").orEmpty()
        return if (url.isNotEmpty()) url else null
    }

    /** 按 contentId 选帧：orbit 走 orbit 动画，其余默认 pulse */
    fun liveFrameAssetsFor(contentId: String?): List<String> =
        if (normalizeLiveContentId(contentId) == "bolt_live_orbit") orbitFrames else pulseFrames

    /** 持久化新选中的壁纸；通用壁纸不使用相册自定义视频。 */
    fun persistSelectedLiveContent(context: Context, contentId: String) {
        val normalizedId = normalizeLiveContentId(contentId)
        val editor = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SELECTED_LIVE_CONTENT_ID, normalizedId)

        // For a non-built-in id the old video keys are kept, so that id is known later only if it
        // equals the saved video id.
        if (isBuiltInLiveContent(normalizedId)) {
            editor
                .remove(KEY_SELECTED_LIVE_VIDEO_CONTENT_ID)
                .remove(KEY_SELECTED_LIVE_VIDEO_URL)
                .remove(KEY_SELECTED_LIVE_VIDEO_PATH)
        }
        editor.apply()
    }

    /** 仅 pulse 壁纸支持切换状态 */
    fun allowsToggle(contentId: String?): Boolean =
        normalizeLiveContentId(contentId) == "bolt_live_pulse"

    /**
     * 按 contentId 存交互状态名。
     */
    fun persistInteractionState(context: Context, contentId: String, state: String) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_INTERACTION_STATE_PREFIX + normalizeLiveContentId(contentId), state)
            .apply()
    }

    /**
     * Returns "calm" when no state was stored under the normalized id.
     */
    fun readInteractionState(context: Context, contentId: String): String =
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_INTERACTION_STATE_PREFIX + normalizeLiveContentId(contentId), "calm")
            ?: "calm"

    fun readSelectedLiveContent(context: Context): String {
        val storedId = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED_LIVE_CONTENT_ID, DEFAULT_LIVE_CONTENT_ID)
        // A stored id that is neither built-in nor the current video id is replaced by the
        // default.
        return if (isKnownLiveContent(storedId, context)) {
            normalizeLiveContentId(storedId)
        } else {
            DEFAULT_LIVE_CONTENT_ID
        }
    }

    fun decodeAsset(
        context: Context,
        assetPath: String,
    ): Bitmap {
        val file = File(assetPath)
        // Absolute paths that exist, such as downloaded files, are decoded from disk and never
        // looked up in assets.
        if (file.isAbsolute && file.exists()) {
            // The return inside also exits decodeAsset with a usable bitmap; a zero-sized one is
            // recycled before throwing so its memory is released.
            return BitmapFactory.decodeFile(file.absolutePath)?.also { bitmap ->
                if (bitmap.width > 0 && bitmap.height > 0) return bitmap
                bitmap.recycle()
                throw IOException("invalid bitmap size for $assetPath")
            } ?: throw IOException("decodeFile returned null for $assetPath")
        }

        // linkedSetOf keeps the try order and drops duplicates; for "wallpapers/demo_static.png"
        // removePrefix changes nothing, so that string is tried once.
        val lookupCandidates = linkedSetOf(
            flutterLookupKey(assetPath),
            assetPath,
            assetPath.removePrefix("assets/"),
        )

        var lastError: Exception? = null
        for (candidate in lookupCandidates) {
            try {
                context.assets.open(candidate).use { input ->
                    return BitmapFactory.decodeStream(input)?.also { bitmap ->
                        if (bitmap.width > 0 && bitmap.height > 0) {
                            return bitmap
                        }
                        bitmap.recycle()
                        throw IOException("invalid bitmap size for $candidate")
                    } ?: throw IOException("decodeStream returned null for $candidate")
                }
            } catch (error: Exception) {
                // Each failure is kept so the final exception carries the last candidate's cause.
                lastError = error
            }
        }

        throw IOException("unable to decode wallpaper asset: $assetPath", lastError)
    }

    /**
     * 返回 contentId 对应的逐帧 Bitmap 列表（指尖无逐帧，返回空）。
     * 每帧独占 Bitmap，可独立 recycle。
     */
    fun decodeLiveFrames(context: Context, contentId: String? = null): List<Bitmap> {
        // A null contentId means the persisted selection is used.
        val id = contentId ?: readSelectedLiveContent(context)
        if (!isBuiltInLiveContent(id)) {
            throw IOException("unknown live wallpaper content: $id")
        }
        // Fingertip content has no frame assets, so an empty list is returned rather than an
        // error.
        if (isFingertipContent(id)) return emptyList()
        // Frames come back in index order, and any frame that fails to decode makes the whole call
        // throw.
        return liveFrameAssetsFor(id).map { decodeAsset(context, it) }
    }

    /**
     * If the Flutter loader call throws, the raw path is used as the lookup key.
     */
    private fun flutterLookupKey(assetPath: String): String =
        try {
            FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(assetPath)
        } catch (_: Exception) {
            assetPath
        }
}
