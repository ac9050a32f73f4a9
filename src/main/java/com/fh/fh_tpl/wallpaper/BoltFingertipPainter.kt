/*
 * Turns pointer events into short-lived sprites kept in one list, then draws each frame either as
 * vector shapes chosen by the sprite kind or as a downscaled user bitmap. pointerDown, pointerMove
 * and pointerUp tell a tap from a swipe by distance from the down point, and call spawn, which
 * appends sprites and trims the oldest past a cap scaled by count. draw holds the instance lock,
 * removes expired sprites through tick, and maps each sprite's age to a life value from 0 to 1
 * that drives fade, motion and scale. updateConfig, also locked, clamps the config and decodes the
 * bitmap again only when the sprite path changes; dispose releases it. One Paint, Path and RectF
 * are reused by every draw method.
 */
package com.fh.fh_tpl.wallpaper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Procedural fingertip overlay drawn onto a Canvas: taps and swipes spawn
 * short-lived sprites, or an uploaded bitmap when a sprite path is set.
 */
class BoltFingertipPainter(private val density: Float = 1f) {
    /**
     * Spawn-time parameters that never change after creation; the drawn position, size and alpha
     * come from these plus life. vx and vy are the full burst travel in pixels, reached at life 1,
     * and are zero for every non-burst sprite.
     */
    data class Sprite(
        val x: Float,
        val y: Float,
        val bornAtMs: Long,
        val kind: String,
        val angle: Float,
        val scale: Float,
        val phase: Float,
        /** Set for tap (non-swipe) butterfly sprites; enlarges and brightens them. */
        val tapBoost: Boolean = false,
        val vx: Float = 0f,
        val vy: Float = 0f,
    )

    /**
     * Replaced whole by updateConfig with clamped values, and read by both spawn and draw.
     */
    private var config = BoltFingertipStore.Config()
    /**
     * Kept in spawn order, oldest first, which the trim at the end of spawn relies on.
     */
    private val sprites = ArrayList<Sprite>(32)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Position and time of the last swipe spawn, used to throttle swipe spawns.
     */
    private var lastSpawnX = 0f
    private var lastSpawnY = 0f
    private var lastSpawnAt = 0L
    /**
     * Origin for the tap-slop test in pointerMove.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Latched once movement passes TAP_SLOP, and stays set until up, cancel or clear.
     */
    private var isSwipe = false
    private var pointerActive = false

    /**
     * Null after dispose, so the next updateConfig always compares unequal and decodes again.
     */
    private var loadedSpritePath: String? = null
    private var spriteBitmap: Bitmap? = null
    /**
     * Separate from fill, so the alpha set for bitmaps does not carry into vector drawing.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val bitmapDest = RectF()

    @Synchronized
    fun updateConfig(next: BoltFingertipStore.Config) {
        config = next.clamp()
        // An unchanged path keeps the decoded bitmap. On a change, live sprites are cleared first
        // so none is drawn with the image from the previous path.
        if (loadedSpritePath != config.spritePath) {
            clear()
            releaseSpriteBitmap()
            loadedSpritePath = config.spritePath
            // A blank path leaves spriteBitmap null, and draw falls back to vector shapes.
            if (config.spritePath.isNotBlank()) {
                spriteBitmap = decodeSprite(config.spritePath)
            }
        }
    }

    @Synchronized
    fun dispose() {
        clear()
        releaseSpriteBitmap()
        loadedSpritePath = null
    }

    private fun releaseSpriteBitmap() {
        spriteBitmap?.let {
            if (!it.isRecycled) it.recycle()
        }
        spriteBitmap = null
    }

    private fun decodeSprite(filePath: String): Bitmap? {
        return try {
            // This first pass reads only the image dimensions and allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(filePath, bounds)
            // Zero or negative bounds mean the file could not be read as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            val maxDim = 512
            // Halve until the longest side, rounded up, fits within maxDim.
            while ((Math.max(bounds.outWidth, bounds.outHeight).toLong() + sample - 1) / sample > maxDim) {
                sample *= 2
            }
            BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
                // Disables density scaling, so the size depends only on inSampleSize.
                inScaled = false
            })
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Stays true until tick or clear removes the last sprite.
     */
    val hasActiveEffects: Boolean get() = sprites.isNotEmpty()

    /**
     * Keeps the config and the bitmap; only sprites and gesture state are reset.
     */
    fun clear() {
        sprites.clear()
        pointerActive = false
        isSwipe = false
    }

    fun pointerDown(x: Float, y: Float, timeMs: Long) {
        pointerActive = true
        isSwipe = false
        downX = x
        downY = y
        // Swipe spawn spacing is measured from the down point until the first swipe spawn.
        lastSpawnX = x
        lastSpawnY = y
    }

    fun pointerMove(x: Float, y: Float, timeMs: Long) {
        // Ignored when no down is active or when the config rules out swipes.
        if (!pointerActive || !config.allowsSwipe()) return
        val dx = x - downX
        val dy = y - downY
        // Example: from a down at (0,0), a move to (10,10) covers about 14.14, which is at least
        // 14, so the gesture becomes a swipe.
        if (!isSwipe && sqrt(dx * dx + dy * dy) >= TAP_SLOP) {
            isSwipe = true
        }
        if (!isSwipe) return
        val sx = x - lastSpawnX
        val sy = y - lastSpawnY
        val dist = sqrt(sx * sx + sy * sy)
        // With count 1 the gap is 28 px and the wait is 90 ms; with count 1.6 they drop to 17.5 px
        // and 56 ms. A spawn needs the gap covered or the wait elapsed, not both.
        val gap = SWIPE_MIN / config.count.coerceIn(0.5f, 1.6f)
        if (dist < gap && timeMs - lastSpawnAt < (90f / config.count.coerceIn(0.5f, 1.6f)).toLong()) return
        spawn(x, y, timeMs, swipe = true)
        lastSpawnX = x
        lastSpawnY = y
        lastSpawnAt = timeMs
    }

    fun pointerUp(x: Float, y: Float, timeMs: Long) {
        if (!pointerActive) return
        // A tap spawns at the release point, and only when the gesture never became a swipe.
        if (!isSwipe && config.allowsTap()) {
            spawn(x, y, timeMs, swipe = false)
        }
        pointerActive = false
        isSwipe = false
    }

    /**
     * Ends the gesture without spawning anything.
     */
    fun pointerCancel() {
        pointerActive = false
        isSwipe = false
    }

    fun tick(timeMs: Long) {
        // A sprite is removed once its age reaches durationMs, so life never stays at 1 for a
        // drawn frame.
        sprites.removeAll { timeMs - it.bornAtMs >= config.durationMs }
    }

    fun draw(canvas: Canvas, timeMs: Long) {
        synchronized(this) {
            tick(timeMs)
            for (sprite in sprites) {
            // Example: with durationMs 1000 and age 250, life is 0.25; a negative age clamps to 0.
            val life = ((timeMs - sprite.bornAtMs).toFloat() / config.durationMs).coerceIn(0f, 1f)
            // With a sprite path set, every sprite draws as the bitmap whatever its kind; only
            // burst sprites keep their outward travel. Without a usable bitmap the sprite is
            // skipped but kept.
            if (config.spritePath.isNotBlank()) {
                val bitmap = spriteBitmap?.takeIf { !it.isRecycled } ?: continue
                if (sprite.kind == "fingertip_burst_spark") {
                    drawUploadedBurst(canvas, bitmap, sprite, life)
                } else {
                    drawUploaded(canvas, bitmap, sprite, life)
                }
                continue
            }
            // Any kind not listed draws as a paw.
            when (sprite.kind) {
                "fingertip_bunny_bounce" -> drawBunny(canvas, sprite, life)
                "fingertip_butterfly_glow" -> drawButterfly(canvas, sprite, life, timeMs)
                "fingertip_burst_spark" -> drawBurst(canvas, sprite, life)
                else -> drawPaw(canvas, sprite, life)
            }
        }
        }
    }

    private fun spawn(x: Float, y: Float, timeMs: Long, swipe: Boolean) {
        // Example: count 1 gives 28, count 0.4 gives 11, and count 1.6 gives 44, which is clamped
        // back to 28.
        val cap = (MAX_SPRITES * config.count.coerceIn(0.4f, 1.6f)).toInt().coerceIn(6, MAX_SPRITES)
        val isButterfly = config.effectId == "fingertip_butterfly_glow"
        val isBurst = config.effectId == "fingertip_burst_spark"
        val dabs = when {
            isBurst && swipe -> 4
            // Example: count 1 gives 8 sparks and count 1.5 gives 12.
            isBurst -> (8f * config.count.coerceIn(0.8f, 1.5f)).toInt().coerceIn(8, 12)
            swipe && config.effectId == "fingertip_bunny_bounce" -> 1
            swipe -> 2
            isButterfly -> 3
            else -> 1
        }
        repeat(dabs) { i ->
            val ox: Float
            val oy: Float
            val angle: Float
            var vx = 0f
            var vy = 0f
            if (isBurst) {
                // Sparks start at the touch point and fly outward around a circle.
                val θ = (2 * PI * i / dabs).toFloat() + (if (i % 2 == 0) 0.07f else -0.05f)
                // The radius is the total outward travel, scaled by size and density.
                val radius = (if (swipe) 72f else 132f) * config.size * density
                vx = cos(θ.toDouble()).toFloat() * radius
                vy = sin(θ.toDouble()).toFloat() * radius
                ox = 0f
                oy = 0f
                angle = θ
            } else if (swipe) {
                // Two offset dabs per swipe step; bunny swipes use only dabs = 1, so only the i =
                // 0 offset applies to them.
                ox = if (i == 0) -10f else 12f
                oy = if (i == 0) -8f else 10f
                angle = if (i == 0) -0.25f else 0.3f
            } else if (isButterfly) {
                // One butterfly at the tap point, two offset to either side.
                when (i) {
                    1 -> {
                        ox = -15f
                        oy = -9f
                        angle = -0.22f
                    }
                    2 -> {
                        ox = 13f
                        oy = 8f
                        angle = 0.28f
                    }
                    else -> {
                        ox = 0f
                        oy = 0f
                        angle = 0f
                    }
                }
            } else {
                ox = 0f
                oy = 0f
                angle = 0f
            }
            sprites.add(
                Sprite(
                    x = x + ox,
                    y = y + oy,
                    bornAtMs = timeMs,
                    kind = config.effectId,
                    angle = angle,
                    scale = config.size * when {
                        // Burst scales cycle 0.55, 0.77 and 0.99 across the spark indices.
                        isBurst -> 0.55f + (i % 3) * 0.22f
                        swipe -> 0.85f
                        isButterfly -> 1.22f
                        else -> 1f
                    },
                    phase = (timeMs % 1000L) / 1000f + i * 0.17f,
                    tapBoost = !swipe && isButterfly,
                    vx = vx,
                    vy = vy,
                ),
            )
        }
        // Drops the oldest sprites first until the count is back under the cap.
        while (sprites.size > cap) sprites.removeAt(0)
    }

    private fun drawUploaded(canvas: Canvas, bitmap: Bitmap, sprite: Sprite, life: Float) {
        // The bitmap's longest side is fitted to 72 dp times scale, shrinking to 75% by the end of
        // life.
        val baseSize = 72f * density * sprite.scale * (1f - life * 0.25f)
        val maxDim = maxOf(bitmap.width, bitmap.height)
        val scale = baseSize / maxDim
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        // A sideways sway peaking mid-life, while the translate below lifts the sprite 50 dp over
        // its life.
        val bob = sin(life * PI + sprite.phase).toFloat() * 12f * density
        val rot = sprite.angle + sin(life * PI * 2 + sprite.phase).toFloat() * 0.12f
        bitmapPaint.alpha = ((1f - life) * 255).toInt().coerceIn(0, 255)
        bitmapDest.set(-w / 2f, -h / 2f, w / 2f, h / 2f)
        canvas.save()
        canvas.translate(sprite.x + bob, sprite.y - life * 50f * density)
        canvas.rotate(Math.toDegrees(rot.toDouble()).toFloat())
        canvas.drawBitmap(bitmap, null, bitmapDest, bitmapPaint)
        canvas.restore()
    }

    private fun drawUploadedBurst(canvas: Canvas, bitmap: Bitmap, sprite: Sprite, life: Float) {
        // Covers 75% of the travel by life 0.5, matching the vector burst.
        val eased = 1f - (1f - life) * (1f - life)
        // Shrinks to half size by the end, faster than drawUploaded.
        val baseSize = 72f * density * sprite.scale * (1f - life * 0.5f)
        val maxDim = maxOf(bitmap.width, bitmap.height)
        val scale = baseSize / maxDim
        val w = bitmap.width * scale
        val h = bitmap.height * scale
        bitmapPaint.alpha = ((1f - life) * 255).toInt().coerceIn(0, 255)
        bitmapDest.set(-w / 2f, -h / 2f, w / 2f, h / 2f)
        canvas.save()
        canvas.translate(sprite.x + sprite.vx * eased, sprite.y + sprite.vy * eased)
        canvas.rotate(Math.toDegrees((sprite.angle + life * 1.6f).toDouble()).toFloat())
        canvas.drawBitmap(bitmap, null, bitmapDest, bitmapPaint)
        canvas.restore()
    }

    /**
     * Four-pointed star over a soft halo, with a bright white core.
     */
    private fun drawBurst(canvas: Canvas, sprite: Sprite, life: Float) {
        // Quadratic ease-out for the outward travel.
        val eased = 1f - (1f - life) * (1f - life)
        // Fades slowly at first: life 0.5 still gives alpha 0.75.
        val alpha = (1f - life * life).coerceIn(0f, 1f)
        val palettes = intArrayOf(
            Color.rgb(255, 224, 138),
            Color.rgb(255, 115, 196),
            Color.rgb(55, 221, 245),
            Color.rgb(120, 92, 255),
        )
        // Example: phase 0.3 gives index 1; phases above 1 wrap through the modulo.
        val color = palettes[(sprite.phase * 4).toInt() % palettes.size]
        canvas.save()
        canvas.translate(sprite.x + sprite.vx * eased, sprite.y + sprite.vy * eased)
        canvas.rotate(Math.toDegrees((sprite.angle + life * 2.2f).toDouble()).toFloat())
        // Scale runs from 1.15 at birth down to 0.45 at life 1.
        val s = sprite.scale * (1.15f - life * 0.7f)
        canvas.scale(s, s)

        // fill is shared by every draw method, so style and shader are reset before use.
        fill.style = Paint.Style.FILL
        fill.shader = null
        fill.color = Color.argb((90 * alpha).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        canvas.drawCircle(0f, 0f, 10f, fill)

        path.reset()
        // Star outline with tips at 14 units and narrow notches at (±3.2, ±2.2) between them.
        path.moveTo(0f, -14f)
        path.lineTo(3.2f, -2.2f)
        path.lineTo(14f, 0f)
        path.lineTo(3.2f, 2.2f)
        path.lineTo(0f, 14f)
        path.lineTo(-3.2f, 2.2f)
        path.lineTo(-14f, 0f)
        path.lineTo(-3.2f, -2.2f)
        path.close()
        fill.color = Color.argb((242 * alpha).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        canvas.drawPath(path, fill)

        fill.color = Color.argb((230 * alpha).toInt(), 255, 255, 255)
        canvas.drawCircle(0f, 0f, 2.4f, fill)
        canvas.restore()
    }

    private fun drawPaw(canvas: Canvas, sprite: Sprite, life: Float) {
        // Shrinks from 1.1 at birth to 0.85 at the end.
        val shrink = 0.85f + (1f - life) * 0.25f
        // Uses whatever style fill already has, since this method does not set it.
        fill.color = Color.argb((190 * (1f - life)).toInt(), 55, 221, 245)
        canvas.save()
        canvas.translate(sprite.x, sprite.y)
        canvas.rotate(Math.toDegrees(sprite.angle.toDouble()).toFloat())
        canvas.scale(shrink * sprite.scale, shrink * sprite.scale)
        canvas.drawCircle(0f, 6f, 7f, fill)
        canvas.drawCircle(-9f, -4f, 4.2f, fill)
        canvas.drawCircle(-3f, -9f, 4.2f, fill)
        canvas.drawCircle(4f, -9f, 4.2f, fill)
        canvas.drawCircle(10f, -3f, 4.2f, fill)
        canvas.restore()
    }

    private fun drawBunny(canvas: Canvas, sprite: Sprite, life: Float) {
        // Rises along an arc that peaks 10 units up at life 0.5 and returns to the spawn point.
        val bounce = sin(life * PI).toFloat() * 10f
        val alpha = 1f - life * life
        val s = sprite.scale * (0.9f + sin(life * PI).toFloat() * 0.2f)
        canvas.save()
        canvas.translate(sprite.x, sprite.y - bounce)
        canvas.scale(s, s)
        fill.color = Color.argb((230 * alpha).toInt(), 255, 183, 222)
        canvas.drawOval(RectF(-7f, -18f, -2f, -4f), fill)
        canvas.drawOval(RectF(2f, -18f, 7f, -4f), fill)
        fill.color = Color.argb((230 * alpha).toInt(), 255, 115, 196)
        canvas.drawCircle(0f, 0f, 10f, fill)
        fill.color = Color.argb((255 * alpha).toInt(), 255, 255, 255)
        canvas.drawCircle(-3.5f, -1f, 1.6f, fill)
        canvas.drawCircle(3.5f, -1f, 1.6f, fill)
        canvas.restore()
    }

    private fun drawButterfly(canvas: Canvas, sprite: Sprite, life: Float, timeMs: Long) {
        // Tapped butterflies fade more slowly and end at alpha 0.12 instead of 0.
        val tapFade = if (sprite.tapBoost) 0.88f else 1f
        val alpha = (1f - life * life * tapFade).coerceIn(0f, 1f)
        // Flapping follows the wall clock rather than life, with a period of about 565 ms, offset
        // by phase.
        val wingFlap = sin((timeMs / 90.0) + sprite.phase * PI * 2.0).toFloat() * 0.42f
        val drift = -18f * life
        val tapScale = if (sprite.tapBoost) 1.38f else 1.28f
        val s = sprite.scale * tapScale * (0.88f + (1f - life) * 0.18f)
        canvas.save()
        canvas.translate(sprite.x, sprite.y + drift)
        canvas.rotate(Math.toDegrees((sprite.angle * 0.35f).toDouble()).toFloat())
        canvas.scale(s, s)

        fill.style = Paint.Style.FILL
        fill.shader = null
        val glowR = if (sprite.tapBoost) 18f else 14f
        fill.color = Color.argb(((if (sprite.tapBoost) 48 else 28) * alpha).toInt(), 120, 92, 255)
        canvas.drawCircle(0f, 0f, glowR, fill)
        fill.color = Color.argb(((if (sprite.tapBoost) 72 else 44) * alpha).toInt(), 179, 136, 255)
        canvas.drawCircle(0f, 0f, glowR * 0.62f, fill)
        // The gradient is rebuilt every call because the alpha is part of its colors.
        fill.shader = LinearGradient(
            -20f, -6f, 20f, 8f,
            intArrayOf(
                Color.argb((250 * alpha).toInt(), 120, 92, 255),
                Color.argb((240 * alpha).toInt(), 179, 136, 255),
                Color.argb((235 * alpha).toInt(), 55, 221, 245),
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP,
        )
        // Each wing is a closed pair of quadratic curves whose upper control point moves with
        // wingFlap; it is filled here and stroked again below with the same geometry.
        path.reset()
        path.moveTo(0f, 0f)
        path.quadTo(-20f, -12f - wingFlap * 9f, -9f, 9f)
        path.quadTo(-16f, 5f, 0f, 0f)
        canvas.drawPath(path, fill)
        path.reset()
        path.moveTo(0f, 0f)
        path.quadTo(20f, -12f - wingFlap * 9f, 9f, 9f)
        path.quadTo(16f, 5f, 0f, 0f)
        canvas.drawPath(path, fill)
        // The shader must be cleared, or the outline stroke would use the gradient instead of the
        // flat color.
        fill.shader = null
        fill.style = Paint.Style.STROKE
        fill.strokeWidth = if (sprite.tapBoost) 1.7f else 1.35f
        fill.color = Color.argb(((if (sprite.tapBoost) 224 else 178) * alpha).toInt(), 232, 222, 255)
        path.reset()
        path.moveTo(0f, 0f)
        path.quadTo(-20f, -12f - wingFlap * 9f, -9f, 9f)
        path.quadTo(-16f, 5f, 0f, 0f)
        canvas.drawPath(path, fill)
        path.reset()
        path.moveTo(0f, 0f)
        path.quadTo(20f, -12f - wingFlap * 9f, 9f, 9f)
        path.quadTo(16f, 5f, 0f, 0f)
        canvas.drawPath(path, fill)
        // Restored to FILL for the body, dot and later draw calls.
        fill.style = Paint.Style.FILL
        fill.color = Color.argb((250 * alpha).toInt(), 255, 255, 255)
        canvas.drawRoundRect(RectF(-1.8f, -7f, 1.8f, 7f), 2f, 2f, fill)
        fill.color = Color.argb(((if (sprite.tapBoost) 148 else 107) * alpha).toInt(), 55, 221, 245)
        // A small dot below the body that drifts 7 units further down over the sprite's life.
        canvas.drawCircle(0f, 11f + life * 7f, if (sprite.tapBoost) 2.4f else 2f, fill)
        canvas.restore()
    }

    companion object {
        /**
         * MAX_SPRITES is the upper bound for the cap in spawn. SWIPE_MIN and TAP_SLOP are raw
         * pixel distances and are not multiplied by density.
         */
        private const val MAX_SPRITES = 28
        private const val SWIPE_MIN = 28f
        private const val TAP_SLOP = 14f
        private const val BURST = "fingertip_burst_spark"
    }
}
