/*
 * Draws a text overlay config onto a Canvas one element at a time, giving each glyph its own
 * opacity from an animated effect. The host stores a config with updateConfig and then calls draw
 * each frame with the viewport size and elapsed time. draw samples the effect for every glyph by
 * its index across all elements. drawElement then picks a layout (bubble, ring, vertical or
 * wrapped plain text) and passes it the per-glyph alpha bytes. One TextPaint, the bubble paints, a
 * StringBuilder and a FontMetrics are reused on every call, so each layout routine sets the text
 * size, alignment and alpha it needs before drawing.
 */
package com.fh.fh_tpl.wallpaper

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Canvas renderer for [BoltTextOverlayConfig].
 *
 * Animated effects need a periodic redraw, which the host drives via [needsAnimation].
 */
class BoltTextOverlayPainter {
    /**
     * The config that draw renders; while it is null, draw returns without drawing anything.
     */
    private var cachedConfig: BoltTextOverlayConfig? = null

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val bubbleFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bubbleStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val lineBuilder = StringBuilder()
    private val fontMetrics = Paint.FontMetrics()

    fun updateConfig(config: BoltTextOverlayConfig?) {
        cachedConfig = config
    }

    fun clear() {
        cachedConfig = null
    }

    /** True when the current config has an animated effect and needs periodic redraws. */
    fun needsAnimation(): Boolean = cachedConfig?.needsAnimation == true

    fun draw(canvas: Canvas, width: Int, height: Int, elapsedMs: Long = 0L) {
        val config = cachedConfig ?: return
        val viewportW = width.takeIf { it > 0 } ?: return
        val viewportH = height.takeIf { it > 0 } ?: return
        // Sizes scale against a short side of 390 units. For example, on a 1080 × 2340 view the
        // density is about 2.77, so a fontSize of 20 draws at about 55 px.
        val density = minOf(viewportW, viewportH) / 390f
        val totalGlyphs = config.elements.sumOf { it.glyphs.size }
        // Count of glyphs in the elements already handled, which offsets each glyph's index into
        // the global sequence.
        var filled = 0

        for (element in config.elements) {
            // Each glyph samples the effect at its place among all the elements' glyphs, so reveal
            // and sweep run letter by letter, one element after another.
            val samples = element.glyphs.indices.map { glyphIndex ->
                BoltTextOverlayEffect.sample(
                    config.effectType,
                    config.effectSpeed,
                    config.effectIntensity,
                    filled + glyphIndex,
                    totalGlyphs,
                    elapsedMs,
                )
            }
            filled += element.glyphs.size
            drawElement(canvas, viewportW, viewportH, density, config, element, samples)
        }
    }

    private fun drawElement(
        canvas: Canvas,
        viewW: Int,
        viewH: Int,
        density: Float,
        config: BoltTextOverlayConfig,
        element: BoltTextOverlayElement,
        samples: List<BoltTextOverlayEffect.Sample>,
    ) {
        // The element as a whole (whether it is drawn, its bubble) takes its most visible and most
        // glowing glyph's values.
        val sample = BoltTextOverlayEffect.Sample(
            samples.maxOfOrNull { it.alpha } ?: 0f,
            samples.maxOfOrNull { it.glow } ?: 0f,
        )
        // Skips elements whose brightest glyph is near invisible; an element with no glyphs also
        // lands here because both maxima default to 0.
        if (sample.alpha <= 0.01f) return

        // Element opacity and effect alpha multiply into one byte that replaces the color's own
        // alpha. For example, 0.5 × 0.8 × 255 gives 102. Each glyph gets its own from its sample.
        val alphaByte = ((element.opacity * sample.alpha * 255f).toInt()).coerceIn(0, 255)
        textPaint.color = (alphaByte shl 24) or (element.color and 0x00FFFFFF)
        val alphas = samples.map { ((element.opacity * it.alpha * 255f).toInt()).coerceIn(0, 255) }
        // Sets the element's size before layout; drawBubble may shrink it, and baselineFor reads
        // whatever size is current.
        textPaint.textSize = element.fontSize * density
        textPaint.typeface = if (element.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

        // The pair returned by resolve is the element's center in viewport pixels, built from its
        // x, y and coordSpace.
        val (cx, cy) = BoltTextOverlayEffect.resolve(element.x, element.y, viewW, viewH, element.coordSpace)

        // Any layoutMode other than the three named ones falls back to wrapped plain text.
        when (element.layoutMode) {
            "bubble" -> drawBubble(canvas, viewW, viewH, density, cx, cy, element, sample, alphas)
            "ring" -> drawRing(canvas, cx, cy, minOf(viewW, viewH) * RING_RADIUS_FACTOR, element.glyphs, alphas)
            "vertical" -> drawVertical(canvas, cx, cy, element.glyphs, alphas)
            else -> drawPlain(canvas, viewW, cx, cy, config, element, alphas)
        }
    }

    /**
     * Ascent is negative and descent positive, so with ascent −40 and descent 10 the baseline is
     * centerY + 15, which centers the glyph box on centerY. The result depends on the current
     * textPaint size.
     */
    private fun baselineFor(centerY: Float): Float {
        textPaint.getFontMetrics(fontMetrics)
        return centerY - (fontMetrics.ascent + fontMetrics.descent) / 2f
    }

    private fun drawBubble(
        canvas: Canvas,
        viewW: Int,
        viewH: Int,
        density: Float,
        cx: Float,
        cy: Float,
        element: BoltTextOverlayElement,
        sample: BoltTextOverlayEffect.Sample,
        alphas: List<Int>,
    ) {
        // The radius is 7.5% of the short side, so a 1080 px wide view gets 81 px.
        val radius = minOf(viewW, viewH) * BUBBLE_RADIUS_FACTOR

        val glow = sample.glow.coerceIn(0f, 1f)
        val opacity = (element.opacity * sample.alpha).coerceIn(0f, 1f)
        val fillAlpha = (opacity * 0.48f * 255f).toInt().coerceIn(0, 255)
        // The fill is black with alpha only; at full opacity it gets 0.48 × 255 = 122.
        bubbleFill.color = fillAlpha shl 24
        canvas.drawCircle(cx, cy, radius, bubbleFill)

        // Glow: a colored, blurred ring under the subtle white rim.
        if (glow > 0.02f) {
            val glowAlpha = (glow * opacity * 0.3f * 255f).toInt().coerceIn(0, 255)
            bubbleStroke.color = (glowAlpha shl 24) or (element.color and 0x00FFFFFF)
            bubbleStroke.strokeWidth = (1.5f + glow * 2f) * density
            bubbleStroke.maskFilter = BlurMaskFilter((4f + glow * 5f) * density, BlurMaskFilter.Blur.NORMAL)
            canvas.drawCircle(cx, cy, radius, bubbleStroke)
            // Removed here so the rim drawn next is a sharp line and not blurred.
            bubbleStroke.maskFilter = null
        }

        val rimAlpha = (opacity * 0.18f * 255f).toInt().coerceIn(0, 255)
        bubbleStroke.color = (rimAlpha shl 24) or 0x00FFFFFF
        bubbleStroke.strokeWidth = 0.8f * density
        canvas.drawCircle(cx, cy, radius, bubbleStroke)

        val glyphs = element.glyphs
        if (glyphs.isEmpty()) return

        // Square the text must fit into; with a radius of 81 px it is 113.4 px wide.
        val boxSize = radius * BUBBLE_BOX_FACTOR
        val maxFont = textPaint.textSize
        var bestFont = 0f
        var bestCharsPerRow = glyphs.size
        // Pick the row count giving the largest font that still fits the box.
        for (rows in 1..minOf(MAX_BUBBLE_LINES, glyphs.size)) {
            val charsPerRow = ceil(glyphs.size.toDouble() / rows).toInt()
            val fontForW = boxSize / charsPerRow
            val fontForH = boxSize / (rows * GLYPH_STEP)
            val fitFont = minOf(maxFont, minOf(fontForW, fontForH))
            // Each glyph's width is taken as one font size. With 5 glyphs, a 113.4 box and a 55
            // max font: 1 row allows 22.7, 2 rows of 3 allow 37.8, 3 rows of 2 allow 32.9, so 2
            // rows win. A gain must exceed 0.01, so ties keep the fewer rows.
            if (fitFont > bestFont + 0.01f) {
                bestFont = fitFont
                bestCharsPerRow = charsPerRow
            }
        }
        textPaint.textSize = bestFont
        // Glyphs are drawn one by one from each row's start; alignShift is the share of the row's
        // width that lies left of drawX.
        textPaint.textAlign = Paint.Align.LEFT
        val alignShift = when (element.align) {
            "left" -> 0f
            "right" -> 1f
            else -> 0.5f
        }
        val drawX = when (element.align) {
            "left" -> cx - boxSize / 2f
            "right" -> cx + boxSize / 2f
            else -> cx
        }
        // Ceiling division; for 5 glyphs at 3 per row this gives 2 rows.
        val totalRows = (glyphs.size + bestCharsPerRow - 1) / bestCharsPerRow
        val stepY = bestFont * GLYPH_STEP
        // Starts half the block's height above cy so the rows are centered on it.
        var y = cy - (totalRows - 1) * stepY / 2f
        var i = 0
        while (i < glyphs.size) {
            lineBuilder.setLength(0)
            val end = minOf(i + bestCharsPerRow, glyphs.size)
            for (k in i until end) lineBuilder.append(glyphs[k])
            var x = drawX - textPaint.measureText(lineBuilder, 0, lineBuilder.length) * alignShift
            val baseline = baselineFor(y)
            for (k in i until end) {
                // Changing only alpha keeps the element's RGB set in drawElement.
                textPaint.alpha = alphas[k]
                canvas.drawText(glyphs[k], x, baseline, textPaint)
                x += textPaint.measureText(glyphs[k])
            }
            y += stepY
            i += bestCharsPerRow
        }
    }

    private fun drawPlain(
        canvas: Canvas,
        viewW: Int,
        cx: Float,
        cy: Float,
        config: BoltTextOverlayConfig,
        element: BoltTextOverlayElement,
        alphas: List<Int>,
    ) {
        textPaint.textAlign = Paint.Align.LEFT
        // Wrap width is a fraction of the viewport width, kept at least 1 px because StaticLayout
        // needs a positive width.
        val wrap = (viewW.toFloat() * config.textWidth).toInt().coerceAtLeast(1)
        val layoutAlign = when (element.align) {
            "left" -> Layout.Alignment.ALIGN_NORMAL
            "right" -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_CENTER
        }
        textPaint.getFontMetrics(fontMetrics)
        val lineHeight = (fontMetrics.descent - fontMetrics.ascent).coerceAtLeast(1f)
        // Converts lineSpacing, a multiple of font size, into a multiplier of natural line height
        // and clamps it. For example, 1.2 × 50 / 58 gives about 1.03.
        val spacingMultiplier = (config.lineSpacing * textPaint.textSize / lineHeight).coerceIn(0.8f, 2.0f)
        // Each glyph is colored with its own alpha.
        val text = SpannableString(element.text)
        // Span ranges come from summing glyph lengths, so they line up with element.text only when
        // the glyphs concatenate to it in order.
        var start = 0
        for ((i, glyph) in element.glyphs.withIndex()) {
            val color = (alphas[i] shl 24) or (element.color and 0x00FFFFFF)
            text.setSpan(ForegroundColorSpan(color), start, start + glyph.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start += glyph.length
        }
        val layout = StaticLayout.Builder
            .obtain(text, 0, text.length, textPaint, wrap)
            .setAlignment(layoutAlign)
            .setLineSpacing(0f, spacingMultiplier)
            .setMaxLines(4)
            .setIncludePad(false)
            .build()

        // Places the wrap box so that cx is its left edge, right edge or center, matching the
        // layout alignment.
        val left = when (element.align) {
            "left" -> cx
            "right" -> cx - wrap
            else -> cx - wrap / 2f
        }
        val top = cy - layout.height / 2f
        // StaticLayout draws from the origin, so the canvas is translated to the box's top-left
        // and restored afterwards.
        canvas.save()
        canvas.translate(left, top)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun drawVertical(canvas: Canvas, cx: Float, cy: Float, chars: List<String>, alphas: List<Int>) {
        if (chars.isEmpty()) return
        textPaint.textAlign = Paint.Align.CENTER
        val stepY = textPaint.textSize * GLYPH_STEP
        // Centers the column on cy, with stepY between glyph centers.
        var y = cy - (chars.size - 1) * stepY / 2f
        for ((i, ch) in chars.withIndex()) {
            textPaint.alpha = alphas[i]
            canvas.drawText(ch, cx, baselineFor(y), textPaint)
            y += stepY
        }
    }

    private fun drawRing(canvas: Canvas, cx: Float, cy: Float, radius: Float, chars: List<String>, alphas: List<Int>) {
        if (chars.isEmpty() || radius <= 1f) return
        textPaint.textAlign = Paint.Align.CENTER
        // Glyphs are spaced evenly around the circle starting from the top at −π/2. Because screen
        // y points down, they run clockwise: with 4 glyphs they land at top, right, bottom and
        // left.
        val step = (2.0 * PI / chars.size).toFloat()
        var angle = -PI.toFloat() / 2f
        for ((i, ch) in chars.withIndex()) {
            textPaint.alpha = alphas[i]
            val px = cx + cos(angle.toDouble()).toFloat() * radius
            val py = cy + sin(angle.toDouble()).toFloat() * radius
            canvas.save()
            // Rotating by angle + 90° leaves the top glyph upright and turns each other glyph so
            // its top faces away from the center.
            canvas.rotate(Math.toDegrees(angle.toDouble()).toFloat() + 90f, px, py)
            canvas.drawText(ch, px, baselineFor(py), textPaint)
            canvas.restore()
            angle += step
        }
    }

    /**
     * Layout constants: the radius factors are fractions of the viewport's short side, and
     * GLYPH_STEP is line pitch as a multiple of font size.
     */
    private companion object {
        const val BUBBLE_RADIUS_FACTOR = 0.075f
        const val MAX_BUBBLE_LINES = 3
        const val BUBBLE_BOX_FACTOR = 1.4f
        const val RING_RADIUS_FACTOR = 0.28f
        const val GLYPH_STEP = 1.15f
    }
}
