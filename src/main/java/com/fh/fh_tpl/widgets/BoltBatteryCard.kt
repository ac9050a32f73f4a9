/*
 * Draws a battery snapshot as a rounded card bitmap, 400×400 when compact and 640×280 otherwise.
 * render creates the bitmap and canvas, clips to the rounded bounds, paints the background and
 * optional artwork, then runs either the compact layout or the wide layout for the style. It then
 * lifts the clip and strokes the border. Every helper draws through the shared canvas and the
 * single Paint `ink`. Helpers that set a shader or STROKE style reset them afterwards, and each
 * one sets the color, size or width it needs before drawing. All layout coordinates are absolute
 * pixels for the chosen card size.
 */
package com.fh.fh_tpl.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface

/** 电池主题卡片绘制：按样式把电池数据画成一张位图。 */
class BoltBatteryCard(
    private val style: String,
    private val data: BoltBatterySnapshot,
    private val compact: Boolean,
) {

    /**
     * Shared by every helper; state set by one call (color, typeface, stroke cap) carries into the
     * next unless that call overwrites it.
     */
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Assigned at the start of render, so the helpers only work during a render call.
     */
    private lateinit var canvas: Canvas
    private val softWhite = 0xFFE1ECFF.toInt()
    private val violet = 0xFFC183FF.toInt()
    private val cyan = 0xFF66E7FF.toInt()
    /**
     * Fill fraction used by all gauges, e.g. percent 57 gives 0.57; a null percent gives 0, and
     * gauges also check data.percent for null before drawing fill.
     */
    private val progress = (data.percent ?: 0) / 100f
    private val width = if (compact) 400 else 640
    private val height = if (compact) 400 else 280
    private val radius = if (compact) 54f else 43f
    /**
     * Inset by 2 px so the 2.5 px border stroke drawn on these bounds stays inside the bitmap.
     */
    private val bounds = RectF(2f, 2f, width - 2f, height - 2f)

    fun render(artwork: Bitmap?, color: Int?, custom: Boolean): Bitmap {
        val source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(source)
        // The rounded clip gives the background, artwork and content rounded corners; the saved
        // checkpoint lets the clip be removed before the border is stroked.
        val clip = android.graphics.Path().apply { addRoundRect(bounds, radius, radius, android.graphics.Path.Direction.CW) }
        val checkpoint = canvas.save()
        canvas.clipPath(clip)
        // A null color falls back to the default navy background.
        canvas.drawColor(color ?: 0xFF10194C.toInt())
        artwork?.let { drawArtwork(it, custom) }
        // A translucent dark layer with alpha 0x66 goes over custom artwork, underneath all text
        // and gauges.
        if (custom) canvas.drawColor(0x66050C25)
        // An unmatched style leaves only the background, artwork and border.
        if (compact) drawCompact() else when (style) {
            "energy" -> energy()
            "ring" -> ring()
            "pet" -> pet()
            "status" -> status()
            "space" -> space()
            "fresh" -> fresh()
            "flip" -> flip()
            "monitor" -> monitor()
        }
        canvas.restoreToCount(checkpoint)
        // Runs after restoreToCount so the border is not cut by the rounded clip.
        frameStroke()
        return source
    }

    /**
     * Center-crops the image: the larger scale factor makes it cover the whole target area. For
     * example, a 1000×500 image on the 640×280 card scales by max(0.64, 0.56) = 0.64 to 640×320
     * and is placed at top −20. In compact energy, pet and space layouts without the custom flag,
     * it fills only the top 294 px, aligned left.
     */
    private fun drawArtwork(image: Bitmap, fit: Boolean) {
        val hero = compact && !fit && (style == "energy" || style == "pet" || style == "space")
        val targetHeight = if (hero) 294f else height.toFloat()
        val scale = maxOf(width / image.width.toFloat(), targetHeight / image.height)
        val scaledWidth = image.width * scale
        val scaledHeight = image.height * scale
        val left = when {
            hero -> 0f
            // Compact fresh without the custom flag aligns the image's right edge with the card.
            compact && !fit && style == "fresh" -> width - scaledWidth
            else -> (width - scaledWidth) / 2f
        }
        val top = (targetHeight - scaledHeight) / 2f
        val save = canvas.save()
        canvas.clipRect(0f, 0f, width.toFloat(), targetHeight)
        canvas.drawBitmap(image, null, RectF(left, top, left + scaledWidth, top + scaledHeight), ink)
        canvas.restoreToCount(save)
        // Fades the bottom of the hero image, from y 222 to 294, into the fixed navy 0xFF10194C,
        // not into the caller's background color.
        if (hero) gradientPanel(RectF(0f, 222f, width.toFloat(), targetHeight), 0f, 0x0010194C, 0xFF10194C.toInt(), true)
    }

    /**
     * Compact layouts on the 400×400 canvas; an unknown style draws nothing here.
     */
    private fun drawCompact() = when (style) {
        "ring" -> { drawProgressRing(RectF(40f, 40f, 360f, 360f), 24f); bolt(200f, 144f, 71f, violet); text(data.percentText, 200f, 243f, 77f, 254f, true) }
        "fresh" -> { freshBattery(RectF(49f, 128f, 135f, 272f)); text(data.percentText, 251f, 202f, 83f, 207f, true) }
        "energy", "space" -> text(data.percentText, 200f, 324f, 79f, 333f, true)
        "pet" -> { battery(RectF(37f, 294f, 190f, 354f), 3); text(data.percentText, 283f, 324f, 60f, 154f, true) }
        "monitor" -> { drawMonitorDial(RectF(42f, 47f, 358f, 363f), 18f); bolt(200f, 169f, 72f, violet); text(data.percentText, 200f, 255f, 74f, 258f, true) }
        "status" -> { battery(RectF(41f, 57f, 342f, 132f), 7); text(data.percentText, 200f, 205f, 83f, 320f, true); statusChip(data.statusText, RectF(32f, 281f, 195f, 349f)); metricChip(data.health ?: "待更新", RectF(205f, 281f, 368f, 349f), "leaf") }
        "flip" -> { drawFlipDigits(200f, 100f, 238f, 330f); statusChip(data.statusText, RectF(105f, 281f, 295f, 350f), true) }
        else -> Unit
    }

    /**
     * Draws the full dim track first, then the progress sweep from −90° (top) clockwise; for
     * example, 0.57 sweeps 205.2°. The violet-cyan-violet gradient begins and ends on the same
     * color, so the join has no visible seam.
     */
    private fun drawProgressRing(ring: RectF, stroke: Float) {
        arc(ring, 0f, 360f, stroke, 0x70647CB8)
        if (data.percent != null && progress > 0f) {
            val gradient = SweepGradient(ring.centerX(), ring.centerY(), intArrayOf(violet, cyan, violet), null)
            arc(ring, -90f, 360f * progress, stroke, cyan, gradient)
        }
    }

    /**
     * A charging value of null counts as not charging. The value falls back from estimateText to
     * an "unavailable" string while charging, or to statusText otherwise.
     */
    private fun drawEstimate(x: Float, labelY: Float, valueY: Float, width: Float) {
        text(if (data.charging == true) "预计充满" else "电池状态", x, labelY, 27f, width)
        val estimate = data.estimateText ?: if (data.charging == true) "估算暂不可用" else data.statusText
        text(estimate, x, valueY, 31f, width, true)
    }

    private fun energy() {
        text(data.percentText, 469f, 64f, 85f, 270f, true)
        drawEstimate(469f, 120f, 155f, 264f)
        statusChip(if (data.charging == true) "正在充电" else data.statusText, RectF(359f, 184f, 602f, 245f), true)
    }

    private fun ring() {
        drawProgressRing(RectF(71f, 34f, 291f, 254f), 18f)
        bolt(181f, 109f, 48f, violet)
        text(data.percentText, 181f, 181f, 63f, 180f, true)
        divider(349f, 49f, 226f)
        val estimate = data.estimateText
        // The label here also switches to the status label when data.full is set, unlike
        // drawEstimate.
        text(if (data.full || data.charging != true) "电池状态" else "预计充满", 494f, 73f, 31f, 240f)
        text(estimate ?: if (data.charging == true) "估算暂不可用" else data.statusText, 494f, 121f, 36f, 242f, true)
        statusChip(data.statusText, RectF(385f, 167f, 606f, 228f), true)
    }

    private fun pet() {
        // Reserves 143 px at the right of the battery, where the percent text at x 522 is drawn.
        battery(RectF(257f, 83f, 601f, 222f), 3, roomForPercent = 143f)
        text(data.percentText, 522f, 153f, 64f, 138f, true)
    }

    private fun status() {
        battery(RectF(53f, 48f, 412f, 134f), 7)
        text(data.percentText, 530f, 91f, 74f, 174f, true)
        statusChip(data.statusText, RectF(29f, 170f, 222f, 246f))
        metricChip(data.health ?: "待更新", RectF(241f, 170f, 415f, 246f), "leaf")
        metricChip(data.temperatureText, RectF(433f, 170f, 610f, 246f), "temp")
    }

    private fun space() = text(data.percentText, 445f, 140f, 87f, 260f, true)

    private fun fresh() {
        freshBattery(RectF(70f, 82f, 149f, 211f))
        text(data.percentText, 252f, 141f, 77f, 177f, true)
        divider(366f, 84f, 204f)
        text(if (data.charging == true) "预计充满" else "电池状态", 491f, 113f, 31f, 216f)
        text(data.estimateText ?: if (data.charging == true) "估算暂不可用" else data.statusText, 491f, 161f, 35f, 216f, true)
    }

    /**
     * Vertical battery with a cap above the body. The fill grows up from 6 px above the bottom:
     * compact body 128..272 at 0.5 gives (144 − 13) × 0.5 = 65.5 px, filling 200.5..266. The
     * outline and the bolt are drawn after the fill so they sit on top of it.
     */
    private fun freshBattery(body: RectF) {
        val centerX = body.centerX()
        panel(RectF(centerX - 15.5f, body.top - 11f, centerX + 15.5f, body.top + 4f), 5f, 0xFFD0FFE0.toInt())
        panel(body, 15f, 0x50346550)
        if (data.percent != null && progress > 0f) {
            val fillHeight = (body.height() - 13f) * progress
            gradientPanel(RectF(body.left + 6f, body.bottom - 6f - fillHeight, body.right - 6f, body.bottom - 6f), 10f, 0xFFB1FF83.toInt(), 0xFF20C890.toInt(), true)
        }
        strokePanel(body, 15f, 0xFFD0FFE0.toInt(), 4f)
        bolt(centerX + .5f, body.centerY() + 2.5f, 43f, 0xFFFFFFFF.toInt())
    }

    private fun flip() {
        drawFlipDigits(194f, 63f, 217f, 340f)
        divider(382f, 54f, 226f)
        statusChip(data.statusText, RectF(402f, 61f, 615f, 121f), true)
        drawEstimate(507f, 157f, 196f, 211f)
    }

    /**
     * One cell per character plus "%", and "--" when percent is null. For 85 there are 3 cells, so
     * a width of 340 with 8 px gaps gives (340 − 16) / 3 = 108 px per cell; 100 produces 4
     * narrower cells.
     */
    private fun drawFlipDigits(centerX: Float, top: Float, bottom: Float, totalWidth: Float) {
        val glyphs = (data.percent?.toString() ?: "--").map(Char::toString) + listOf("%")
        val gap = 8f
        val cellWidth = (totalWidth - gap * (glyphs.size - 1)) / glyphs.size
        var left = centerX - totalWidth / 2f
        glyphs.forEach { glyph ->
            val cell = RectF(left, top, left + cellWidth, bottom)
            gradientPanel(cell, 15f, 0xB7636BBB.toInt(), 0xCB20295F.toInt(), true)
            strokePanel(cell, 15f, 0x8FAABFFF.toInt(), 1.5f)
            // The dark line across the middle splits each cell into two halves.
            line(cell.left, cell.centerY(), cell.right, cell.centerY(), 0x8C101638.toInt(), 2f)
            text(glyph, cell.centerX(), cell.centerY() - 1f, if (glyph == "%") 73f else 104f, cellWidth - 10f, true)
            left += cellWidth + gap
        }
    }

    /**
     * Draws 25 segments, each 7.8° long and 10.6° apart, starting at 148° and ending near 410°.
     * Segment i lights when (i + 1) / 25 ≤ progress: at 0.5, indexes 0–11 light, because 13/25 =
     * 0.52 > 0.5. The first 13 segments use violet and the rest use cyan; BUTT caps keep gaps
     * between segments.
     */
    private fun drawMonitorDial(dial: RectF, stroke: Float) {
        repeat(25) { index ->
            val fraction = (index + 1) / 25f
            arc(dial, 148f + index * 10.6f, 7.8f, stroke, if (fraction <= progress) (if (index < 13) violet else cyan) else 0x664664AC, round = false)
        }
    }

    private fun monitor() {
        drawMonitorDial(RectF(43f, 44f, 286f, 287f), 16f)
        bolt(164f, 126f, 62f, violet)
        text(data.percentText, 164f, 206f, 61f, 192f, true)
        // Rows are 62 px tall and 74 px apart; the icon list must stay in the same order as these
        // three metrics.
        listOf("电池健康" to (data.health ?: "—"), "温度" to data.temperatureText, "电压" to data.voltageText)
            .forEachIndexed { index, metric ->
                val top = 32f + index * 74f
                val row = RectF(320f, top, 614f, top + 62f)
                gradientPanel(row, 25f, 0xB94F428E.toInt(), 0xB329457A.toInt())
                metricIcon(listOf("heart", "temp", "voltage")[index], 352f, row.centerY())
                text(metric.first, 421f, row.centerY(), 28f, 122f)
                text(metric.second, 558f, row.centerY(), 31f, 103f, true)
            }
    }

    /**
     * Segments are inset 12 px on each side and 13 px top and bottom, with 6 px gaps. Each
     * segment's fill is progress × segments − index, clamped to 0..1: with 7 segments at 0.5 this
     * gives 3.5, so segments 0–2 are full and segment 3 is half filled.
     */
    private fun battery(box: RectF, segments: Int, roomForPercent: Float = 0f) {
        // The terminal nub overlaps the body by 3 px and is drawn first, so the body covers its
        // inner edge.
        panel(RectF(box.right - 3f, box.centerY() - 21f, box.right + 11f, box.centerY() + 21f), 7f, cyan)
        gradientPanel(box, 22f, 0xF02A1C63.toInt(), 0xF0123265.toInt())
        strokePanel(box, 22f, 0xFFD2C5FF.toInt(), 3f)
        val usableLeft = box.left + 12f
        val usableWidth = box.width() - roomForPercent - 24f - (segments - 1) * 6f
        val unit = usableWidth / segments
        repeat(segments) { index ->
            val left = usableLeft + index * (unit + 6f)
            val cell = RectF(left, box.top + 13f, left + unit, box.bottom - 13f)
            panel(cell, 7f, 0x7B28487D)
            val filled = (progress * segments - index).coerceIn(0f, 1f)
            if (filled > 0f) {
                val lit = RectF(cell.left, cell.top, cell.left + unit * filled, cell.bottom)
                // The first (segments + 1) / 2 segments use warm colors: indexes 0–3 of 7, or 0–1
                // of 3.
                val warm = index < (segments + 1) / 2
                gradientPanel(lit, 6f, if (warm) 0xFFEEC6FF.toInt() else 0xFFC5F8FF.toInt(), if (warm) 0xFF9654FF.toInt() else 0xFF48CFFE.toInt(), true)
            }
        }
    }

    /**
     * Pill shape with radius equal to half the height. The text is shifted right and its maximum
     * width reduced to leave room for the bolt; in compact mode a null charging value replaces the
     * text with the placeholder.
     */
    private fun statusChip(value: String, box: RectF, light: Boolean = false) {
        gradientPanel(box, box.height() / 2, if (light) 0xECA26BFF.toInt() else 0xBB315EA1.toInt(), if (light) 0xED497AFF.toInt() else 0xBB242C68.toInt())
        bolt(box.left + if (compact) 26f else 43f, box.centerY(), if (compact) 28f else 37f, if (light) 0xFFFFFFFF.toInt() else cyan)
        text(if (compact && data.charging == null) "待更新" else value, box.centerX() + if (compact) 13f else 17f, box.centerY(), if (compact) 28f else 32f, box.width() - if (compact) 48f else 74f)
    }

    private fun metricChip(value: String, box: RectF, icon: String) {
        gradientPanel(box, box.height() / 2, 0xAAA51495.toInt(), 0xAA7B3B76.toInt())
        metricIcon(icon, box.left + if (compact) 24f else 36f, box.centerY())
        text(value, box.centerX() + if (compact) 14f else 16f, box.centerY(), 31f, box.width() - if (compact) 48f else 55f)
    }

    /**
     * Translates to (x, y) so each icon path is drawn around the origin. Only the leaf is filled;
     * the others are stroked, and an unknown kind draws nothing. The style goes back to FILL
     * afterwards, but the ROUND cap and join stay set on ink.
     */
    private fun metricIcon(kind: String, x: Float, y: Float) {
        val checkpoint = canvas.save()
        canvas.translate(x, y)
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = 4f
        ink.strokeCap = Paint.Cap.ROUND
        ink.strokeJoin = Paint.Join.ROUND
        when (kind) {
            "leaf" -> {
                ink.style = Paint.Style.FILL
                ink.color = 0xFF8DEA55.toInt()
                val leaf = android.graphics.Path().apply { moveTo(-10f, 12f); cubicTo(-22f, -3f, -7f, -13f, 17f, -16f); cubicTo(16f, 5f, 7f, 18f, -10f, 12f); close() }
                canvas.drawPath(leaf, ink)
                line(-14f, 16f, 8f, -8f, 0xFF4EAA30.toInt(), 2.5f)
            }
            "temp" -> {
                ink.color = 0xFFF9A3DF.toInt()
                val thermometer = android.graphics.Path().apply { moveTo(-5f, 4f); lineTo(-5f, -12f); quadTo(-5f, -17f, 0f, -17f); quadTo(5f, -17f, 5f, -12f); lineTo(5f, 4f); cubicTo(16f, 17f, -16f, 21f, -5f, 4f) }
                canvas.drawLine(0f, 10f, 0f, -5f, ink)
                canvas.drawPath(thermometer, ink)
            }
            "heart" -> {
                ink.color = 0xFFEEA4FF.toInt()
                val heart = android.graphics.Path().apply { moveTo(0f, 14f); cubicTo(-4f, 10f, -19f, 2f, -16f, -7f); cubicTo(-14f, -17f, -5f, -15f, 0f, -8f); cubicTo(5f, -15f, 14f, -17f, 16f, -7f); cubicTo(19f, 2f, 4f, 10f, 0f, 14f) }
                canvas.drawPath(heart, ink)
            }
            "voltage" -> {
                ink.color = cyan
                val line = android.graphics.Path().apply { moveTo(-17f, 1f); lineTo(-10f, 1f); lineTo(-5f, -12f); lineTo(2f, 12f); lineTo(7f, -5f); lineTo(12f, 1f); lineTo(17f, 1f) }
                canvas.drawPath(line, ink)
            }
        }
        ink.style = Paint.Style.FILL
        canvas.restoreToCount(checkpoint)
    }

    private fun frameStroke() {
        // Diagonal gradient from violet at the top-left to cyan at the bottom-right.
        ink.shader = LinearGradient(0f, 0f, width.toFloat(), height.toFloat(), violet, cyan, Shader.TileMode.CLAMP)
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = 2.5f
        canvas.drawRoundRect(bounds, radius, radius, ink)
        ink.shader = null
        ink.style = Paint.Style.FILL
    }

    private fun divider(x: Float, top: Float, bottom: Float) = line(x, top, x, bottom, 0x9DDDEBFF.toInt(), 2f)

    /**
     * Centers horizontally with Align.CENTER and vertically by subtracting half of (ascent +
     * descent), where ascent is negative. Oversized text is shrunk in proportion: a 300 px measure
     * with maxWidth 270 turns size 85 into 76.5.
     */
    private fun text(value: String, x: Float, y: Float, size: Float, maxWidth: Float, bold: Boolean = false) {
        ink.color = if (bold) 0xFFFFFFFF.toInt() else softWhite
        ink.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        ink.textAlign = Paint.Align.CENTER
        ink.textSize = size
        val measured = ink.measureText(value)
        if (measured > maxWidth) ink.textSize = size * maxWidth / measured
        ink.setShadowLayer(3f, 0f, 1f, 0xAC081339.toInt())
        canvas.drawText(value, x, y - (ink.ascent() + ink.descent()) / 2f, ink)
        ink.clearShadowLayer()
    }

    /**
     * A six-point lightning polygon whose width is 0.55 × height, drawn with a shadow of the same
     * color.
     */
    private fun bolt(x: Float, y: Float, boltHeight: Float, color: Int) {
        val boltWidth = boltHeight * .55f
        val path = android.graphics.Path().apply {
            moveTo(x + boltWidth * .18f, y - boltHeight * .5f)
            lineTo(x - boltWidth * .5f, y + boltHeight * .06f)
            lineTo(x - boltWidth * .05f, y + boltHeight * .06f)
            lineTo(x - boltWidth * .25f, y + boltHeight * .49f)
            lineTo(x + boltWidth * .5f, y - boltHeight * .12f)
            lineTo(x + boltWidth * .07f, y - boltHeight * .12f)
            close()
        }
        ink.color = color
        ink.setShadowLayer(5f, 0f, 0f, color)
        canvas.drawPath(path, ink)
        ink.clearShadowLayer()
    }

    /**
     * Relies on ink being in FILL style, which stroking helpers restore after use.
     */
    private fun panel(rect: RectF, radius: Float, color: Int) {
        ink.color = color
        canvas.drawRoundRect(rect, radius, radius, ink)
    }

    private fun gradientPanel(rect: RectF, radius: Float, start: Int, end: Int, vertical: Boolean = false) {
        ink.shader = LinearGradient(rect.left, rect.top, if (vertical) rect.left else rect.right, if (vertical) rect.bottom else rect.top, start, end, Shader.TileMode.CLAMP)
        // Opaque white keeps the paint's alpha from scaling the gradient's own alpha values.
        ink.color = 0xFFFFFFFF.toInt()
        canvas.drawRoundRect(rect, radius, radius, ink)
        ink.shader = null
    }

    private fun strokePanel(rect: RectF, radius: Float, color: Int, width: Float) {
        ink.color = color
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = width
        canvas.drawRoundRect(rect, radius, radius, ink)
        ink.style = Paint.Style.FILL
    }

    /**
     * Angles are in degrees, measured clockwise from 3 o'clock; useCenter is false, so only the
     * curved stroke is drawn.
     */
    private fun arc(
        rect: RectF,
        start: Float,
        sweep: Float,
        width: Float,
        color: Int,
        shader: Shader? = null,
        round: Boolean = true,
    ) {
        ink.color = color
        ink.shader = shader
        ink.style = Paint.Style.STROKE
        ink.strokeWidth = width
        ink.strokeCap = if (round) Paint.Cap.ROUND else Paint.Cap.BUTT
        canvas.drawArc(rect, start, sweep, false, ink)
        ink.shader = null
        ink.style = Paint.Style.FILL
    }

    /**
     * Style does not apply to lines; the current stroke cap of ink is used.
     */
    private fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float) {
        ink.color = color
        ink.strokeWidth = width
        canvas.drawLine(x1, y1, x2, y2, ink)
    }
}
