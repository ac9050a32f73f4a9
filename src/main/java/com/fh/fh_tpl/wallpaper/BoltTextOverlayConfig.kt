/*
 * Parses a JSON string into a text overlay configuration. It returns null unless schemaVersion is
 * exactly 2, at least one element survives filtering, and no exception escapes. Each element is
 * read with defaults, has its position, font size and opacity clamped, and is skipped when
 * disabled or blank after trimming. Top-level width, spacing, effect speed and intensity are
 * clamped too, the last two to bounds from BoltTextOverlayEffect, which uses them when sampling.
 */
package com.fh.fh_tpl.wallpaper

import org.json.JSONArray
import org.json.JSONObject

/**
 * BOLT 文字层配置（schema v2：独立浮层文字元素）。
 */
data class BoltTextOverlayConfig(
    val schemaVersion: Int,
    val workId: String,
    val contentId: String,
    val elements: List<BoltTextOverlayElement>,
    val textWidth: Float = DEFAULT_TEXT_WIDTH,
    val lineSpacing: Float = DEFAULT_LINE_SPACING,
    /** none / reveal / sweep / breathe */
    val effectType: String = BoltTextOverlayEffect.NONE,
    val effectSpeed: Float = 1.0f,
    val effectIntensity: Float = 0.55f,
) {
    /**
     * True for any non-empty type other than "none", including names sample does not recognize,
     * which it then draws at full alpha with no glow.
     */
    val needsAnimation: Boolean
        get() = effectType != BoltTextOverlayEffect.NONE && effectType.isNotEmpty()

    companion object {
        const val DEFAULT_TEXT_WIDTH = 0.85f
        const val DEFAULT_LINE_SPACING = 1.3f

        fun parse(raw: String): BoltTextOverlayConfig? {
            return try {
                val json = JSONObject(raw)
                val schemaVersion = json.optInt("schemaVersion", 0)
                // A missing field reads as 0, so unversioned JSON is rejected too.
                if (schemaVersion != 2) return null

                val arr = json.optJSONArray("elements") ?: JSONArray()
                val elements = mutableListOf<BoltTextOverlayElement>()
                for (i in 0 until arr.length()) {
                    val el = arr.optJSONObject(i) ?: continue
                    val text = el.optString("text", "").trim()
                    if (text.isEmpty() || !el.optBoolean("enabled", true)) continue
                    // The fallback id uses the raw array index, so skipped entries still count:
                    // the third entry becomes "el_2".
                    val id = el.optString("id", "el_$i")
                    // Anchors are kept off the edges, e.g. x 1.0 becomes 0.92 and y 0.05 becomes
                    // 0.18.
                    val x = el.optDouble("x", 0.5).toFloat().coerceIn(0.08f, 0.92f)
                    val y = el.optDouble("y", 0.5).toFloat().coerceIn(0.18f, 0.90f)
                    val fontSize = el.optDouble("fontSize", 28.0).toFloat().coerceIn(14f, 48f)
                    val color = el.optInt("color", 0xFFF4F6FF.toInt())
                    val opacity = el.optDouble("opacity", 1.0).toFloat().coerceIn(0.15f, 1f)
                    // Only the exact string "bold" sets bold; any other weight is regular.
                    val bold = el.optString("fontWeight", "regular") == "bold"
                    val align = el.optString("textAlign", "center")
                    val layoutMode = el.optString("layoutMode", "plain")
                    // These strings pass through unchecked; resolve treats every coordSpace other
                    // than "square" as full canvas.
                    val coordSpace = el.optString("coordSpace", "canvas")
                    elements.add(
                        BoltTextOverlayElement(
                            id = id,
                            text = text,
                            x = x,
                            y = y,
                            fontSize = fontSize,
                            color = color,
                            opacity = opacity,
                            bold = bold,
                            align = align,
                            layoutMode = layoutMode,
                            coordSpace = coordSpace,
                        ),
                    )
                }
                // A config with nothing to draw is reported as null rather than with an empty
                // list.
                if (elements.isEmpty()) return null

                // Not checked against the known effect names.
                val effectType = json.optString("effectType", BoltTextOverlayEffect.NONE)
                BoltTextOverlayConfig(
                    schemaVersion = schemaVersion,
                    workId = json.optString("workId", ""),
                    contentId = WallpaperAssetLoader.normalizeLiveContentId(
                        json.optString("contentId", "bolt_live_pulse"),
                    ),
                    elements = elements,
                    textWidth = json.optDouble("textWidth", DEFAULT_TEXT_WIDTH.toDouble())
                        .toFloat()
                        .coerceIn(0.55f, 0.94f),
                    lineSpacing = json.optDouble("lineSpacing", DEFAULT_LINE_SPACING.toDouble())
                        .toFloat()
                        .coerceIn(1f, 1.8f),
                    effectType = effectType,
                    effectSpeed = json.optDouble("effectSpeed", 1.0).toFloat().coerceIn(BoltTextOverlayEffect.MIN_SPEED, BoltTextOverlayEffect.MAX_SPEED),
                    effectIntensity = json.optDouble("effectIntensity", 0.55).toFloat().coerceIn(BoltTextOverlayEffect.MIN_INTENSITY, BoltTextOverlayEffect.MAX_INTENSITY),
                )
            } catch (_: Exception) {
                // Malformed JSON rejected by the JSONObject constructor lands here and becomes
                // null, the same as a wrong version.
                null
            }
        }
    }
}
