/*
 * Computes per-glyph alpha and glow for an animated text effect at a given elapsed time, and maps
 * normalized design coordinates to canvas pixels. sample re-clamps speed and intensity, floors
 * negative time at zero and dispatches by type. Reveal and sweep loop over a cycle that grows with
 * the glyph count, breathe ignores the glyph index, and every other case returns full alpha with
 * no glow.
 */
package com.fh.fh_tpl.wallpaper

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

/**
 * BOLT 文字层动效与坐标解析。
 */
object BoltTextOverlayEffect {
    const val NONE = "none"
    const val REVEAL = "reveal"
    const val SWEEP = "sweep"
    const val BREATHE = "breathe"

    const val MIN_SPEED = 0.5f
    const val MAX_SPEED = 2f
    const val MIN_INTENSITY = 0.2f
    const val MAX_INTENSITY = 1f

    data class Sample(
        /** 字母可见度 0~1 */
        val alpha: Float,
        /** 发光增强 0~1 */
        val glow: Float,
    )

    fun sample(
        type: String,
        speed: Float,
        intensity: Float,
        filledIndex: Int,
        filledCount: Int,
        elapsedMs: Long,
    ): Sample {
        /**
         * A negative index or an empty glyph count gets the same neutral sample as "none".
         */
        if (type == NONE || filledCount <= 0 || filledIndex < 0) {
            return Sample(1f, 0f)
        }
        val clampedSpeed = speed.coerceIn(MIN_SPEED, MAX_SPEED)
        val clampedIntensity = intensity.coerceIn(MIN_INTENSITY, MAX_INTENSITY)
        val t = maxOf(0L, elapsedMs)
        return when (type) {
            REVEAL -> sampleReveal(clampedSpeed, filledIndex, filledCount, t)
            SWEEP -> sampleSweep(clampedSpeed, clampedIntensity, filledIndex, filledCount, t)
            BREATHE -> sampleBreathe(clampedSpeed, clampedIntensity, t)
            else -> Sample(1f, 0f)
        }
    }

    private fun sampleReveal(
        speed: Float,
        glyphIndex: Int,
        glyphCount: Int,
        elapsedMs: Long,
    ): Sample {
        // Speed 1, 3 glyphs: stagger 420, gap 280, cycle 1540 ms; at t=500 glyph 1 has phase 80 of
        // a 231 ms fade (420×0.55), so alpha ≈ 0.35, while glyph 2 is still hidden.
        val stagger = (420f / speed).toInt()
        val gap = (280f / speed).toInt()
        val cycle = glyphCount * stagger + gap
        val phase = (elapsedMs % cycle.toLong()).toInt() - glyphIndex * stagger
        val alpha = when {
            phase < 0 -> 0f
            phase >= stagger * 0.55f -> 1f
            else -> (phase / (stagger * 0.55f)).coerceIn(0f, 1f)
        }
        return Sample(alpha, 0f)
    }

    private fun sampleBreathe(speed: Float, intensity: Float, elapsedMs: Long): Sample {
        val period = (2200f / speed).toInt().coerceIn(400, 8000)
        val phase = (elapsedMs % period).toFloat() / period.toFloat()
        // Raised cosine: 0 at the period start and 1 halfway through, so alpha swings from 0.78 to
        // 0.78+0.22×intensity.
        val pulse = (0.5 - cos(phase * 2.0 * PI) * 0.5).toFloat()
        val alpha = 0.78f + 0.22f * intensity * pulse
        val glow = intensity * 0.28f * pulse
        return Sample(alpha, glow)
    }

    private fun sampleSweep(
        speed: Float,
        intensity: Float,
        glyphIndex: Int,
        glyphCount: Int,
        elapsedMs: Long,
    ): Sample {
        val stagger = (280f / speed).toInt()
        val tail = (200f / speed).toInt()
        val loop = glyphCount * stagger + tail
        // Highlight position in glyph units. Speed 1, 4 glyphs: loop 1320 ms; at t=420 beatAt is
        // 1.5, so glyphs 1 and 2 each glow 0.5×intensity.
        val beatAt = (elapsedMs % loop.toLong()).toFloat() / stagger.toFloat()
        val localDist = abs(beatAt - glyphIndex.toFloat())
        val glow = if (localDist >= 1f) 0f else (1f - localDist) * intensity
        return Sample(1f, glow)
    }

    /**
     * 将设计端归一化坐标转为画布像素。
     * square 坐标相对画布中心的正方形（边长取宽高较小者），其余相对完整画布。
     */
    fun resolve(
        x: Float,
        y: Float,
        width: Int,
        height: Int,
        space: String,
    ): Pair<Float, Float> {
        if (space != "square") {
            return x * width to y * height
        }
        // For 1080×1920 with y 0.18: side 1080, y = 960 − 0.32×1080 = 614.4.
        val side = minOf(width, height).toFloat()
        return (width / 2f + (x - 0.5f) * side) to (height / 2f + (y - 0.5f) * side)
    }
}
