package com.fh.fh_tpl.wallpaper

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Touch layer of the frames wallpaper: a tap toggles calm/awake where the content allows it
 * (pulse only), and taps and swipes leave short-lived rings drawn over the frames.
 */
class BoltWallpaperInteraction {
    private data class Ripple(val x: Float, val y: Float, val bornAtMs: Long, val tap: Boolean)

    var contentId: String = WallpaperAssetLoader.DEFAULT_LIVE_CONTENT_ID
        private set

    /** "calm" or "awake". */
    var state: String = STATE_CALM

    var canvasWidth = 0f
    var canvasHeight = 0f

    private var allowsToggle = false
    private val ripples = ArrayList<Ripple>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var downX = 0f
    private var downY = 0f
    private var lastSpawnX = 0f
    private var lastSpawnY = 0f
    private var isSwipe = false
    private var pointerActive = false

    val hasActiveEffects: Boolean get() = ripples.isNotEmpty()

    fun isAwake(): Boolean = state == STATE_AWAKE

    fun attach(contentId: String, allowsToggle: Boolean) {
        if (this.contentId != contentId) clearEffects()
        this.contentId = contentId
        this.allowsToggle = allowsToggle
    }

    fun pointerDown(x: Float, y: Float, timeMs: Long) {
        pointerActive = true
        isSwipe = false
        downX = x
        downY = y
        lastSpawnX = x
        lastSpawnY = y
    }

    fun pointerMove(x: Float, y: Float, timeMs: Long) {
        if (!pointerActive) return
        if (!isSwipe && distance(x - downX, y - downY) >= TAP_SLOP) isSwipe = true
        if (!isSwipe || distance(x - lastSpawnX, y - lastSpawnY) < SWIPE_GAP) return
        spawn(Ripple(x, y, timeMs, tap = false))
        lastSpawnX = x
        lastSpawnY = y
    }

    fun pointerUp(x: Float, y: Float, timeMs: Long) {
        // An up after cancel or clear, or at the end of a swipe, is not a tap.
        if (!pointerActive) return
        if (!isSwipe) {
            if (allowsToggle) state = if (isAwake()) STATE_CALM else STATE_AWAKE
            spawn(Ripple(x, y, timeMs, tap = true))
        }
        pointerActive = false
        isSwipe = false
    }

    fun pointerCancel() {
        pointerActive = false
        isSwipe = false
    }

    fun clearEffects() {
        ripples.clear()
        pointerCancel()
    }

    fun draw(canvas: Canvas, timeMs: Long) {
        ripples.removeAll { timeMs - it.bornAtMs >= EFFECT_MS }
        // Rings grow to a quarter of the shorter canvas side, or 120 px before the size is known.
        val width = if (canvasWidth > 0f) canvasWidth else canvas.width.toFloat()
        val height = if (canvasHeight > 0f) canvasHeight else canvas.height.toFloat()
        val maxRadius = min(width, height).takeIf { it > 0f }?.let { it * 0.25f } ?: 120f
        val color = if (isAwake()) Color.rgb(179, 136, 255) else Color.rgb(55, 221, 245)
        for (ripple in ripples) {
            val life = ((timeMs - ripple.bornAtMs).toFloat() / EFFECT_MS).coerceIn(0f, 1f)
            val radius = maxRadius * (if (ripple.tap) 1f else 0.35f) * (0.15f + 0.85f * life)
            paint.strokeWidth = if (ripple.tap) 6f else 3f
            paint.color = Color.argb((220 * (1f - life)).toInt(), Color.red(color), Color.green(color), Color.blue(color))
            canvas.drawCircle(ripple.x, ripple.y, radius, paint)
        }
    }

    private fun spawn(ripple: Ripple) {
        ripples.add(ripple)
        // Oldest first, so the oldest ring is dropped once the cap is reached.
        while (ripples.size > MAX_RIPPLES) ripples.removeAt(0)
    }

    private fun distance(dx: Float, dy: Float): Float = sqrt(dx * dx + dy * dy)

    companion object {
        const val STATE_CALM = "calm"
        const val STATE_AWAKE = "awake"
        private const val EFFECT_MS = 700L
        private const val TAP_SLOP = 14f
        private const val SWIPE_GAP = 28f
        private const val MAX_RIPPLES = 24
    }
}
