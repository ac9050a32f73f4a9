/*
 * Keeps overlay config JSON in private SharedPreferences under a key built from the normalized
 * content id, and records the content and work ids from the last persist. persist writes all three
 * values in one asynchronous apply. clear removes one content's JSON and drops the active markers
 * only when they point at that content. readForContent parses the stored JSON or returns null when
 * none exists. Every path normalizes the id the same way so reads match writes.
 */
package com.fh.fh_tpl.wallpaper

import android.content.Context

/**
 * Persists the text overlay config, keyed per live wallpaper id.
 */
object BoltTextOverlayStore {
    const val PREFS_NAME = "bolt_text_overlay_prefs"
    private const val KEY_OVERLAY_PREFIX = "overlay_json_"
    private const val KEY_ACTIVE_CONTENT_ID = "active_content_id"
    private const val KEY_ACTIVE_WORK_ID = "active_work_id"

    fun persist(context: Context, contentId: String, overlayJson: String, workId: String) {
        val normalizedId = WallpaperAssetLoader.normalizeLiveContentId(contentId)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_OVERLAY_PREFIX + normalizedId, overlayJson)
            .putString(KEY_ACTIVE_CONTENT_ID, normalizedId)
            .putString(KEY_ACTIVE_WORK_ID, workId)
            .apply()
    }

    fun clear(context: Context, contentId: String) {
        val normalizedId = WallpaperAssetLoader.normalizeLiveContentId(contentId)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val edit = prefs.edit().remove(KEY_OVERLAY_PREFIX + normalizedId)
        // Clearing a different content id leaves the active content and work ids untouched.
        if (prefs.getString(KEY_ACTIVE_CONTENT_ID, null) == normalizedId) {
            edit.remove(KEY_ACTIVE_CONTENT_ID).remove(KEY_ACTIVE_WORK_ID)
        }
        edit.apply()
    }

    fun readForContent(context: Context, contentId: String): BoltTextOverlayConfig? {
        val normalizedId = WallpaperAssetLoader.normalizeLiveContentId(contentId)
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_OVERLAY_PREFIX + normalizedId, null) ?: return null
        // Returns parse's result directly, which may itself be null.
        return BoltTextOverlayConfig.parse(json)
    }
}
