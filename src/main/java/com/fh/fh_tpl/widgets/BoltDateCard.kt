/*
 * Draws a date card bitmap in one of several named layout families, either square or wide. render
 * clips to a rounded rectangle, fills a base color, scales any artwork to cover the card and dims
 * it for custom or solid backgrounds, then picks drawSmall or drawWide and finally strokes a
 * gradient border outside the clip. All helpers draw through the one shared Paint ink and the
 * canvas that render sets, so they only work during render and must set the color, shader or alpha
 * they need before drawing. A family name with no matching branch draws no date text.
 */
package com.fh.fh_tpl.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

internal class BoltDateCard(
    private val family: String,
    private val wide: Boolean,
    private val date: BoltDateSnapshot,
) {
    /**
     * Wide cards are laid out in an 800×400 space and drawn into a 600×300 bitmap through the 0.75
     * scale (800×0.75=600, 400×0.75=300); square cards use 400×400 at scale 1.
     */
    private val width = if (wide) 800f else 400f
    private val height = 400f
    private val radius = if (wide) 51f else 54f
    /**
     * The 3-unit stroke at the end of render is centered on these bounds, so it reaches 1.5 units
     * past them and still stays inside the bitmap.
     */
    private val inset = 3f
    /**
     * Shared by every helper; color, shader, style, alpha, text size and shadow carry over between
     * calls unless a helper resets them.
     */
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val white = 0xFFF6F2FF.toInt()
    private val inkBlue = 0xFF151949.toInt()
    private val inkBrown = 0xFF522711.toInt()
    /**
     * Assigned at the start of each render; reading it before the first render throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var canvas: Canvas

    fun render(artwork: Bitmap?, solid: Int?, custom: Boolean): Bitmap {
        val bitmap = if (wide) {
            Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        }
        canvas = Canvas(bitmap)
        if (wide) canvas.scale(0.75f, 0.75f)

        val bounds = RectF(inset, inset, width - inset, height - inset)
        val clip = Path().apply { addRoundRect(bounds, radius, radius, Path.Direction.CW) }
        // Saving before the clip lets restoreToCount below drop the clip, so the border is stroked
        // unclipped.
        val saved = canvas.save()
        canvas.clipPath(clip)
        canvas.drawColor(solid ?: 0xFF101A54.toInt())
        if (artwork != null) {
            // Cover scaling: a 1000×500 image on a square card gives max(0.4, 0.8)=0.8, so it is
            // drawn 800×400 from x=-200 to 600 and the overflow is clipped.
            val scale = maxOf(width / artwork.width, height / artwork.height)
            val draw = RectF(
                (width - artwork.width * scale) / 2,
                (height - artwork.height * scale) / 2,
                (width + artwork.width * scale) / 2,
                (height + artwork.height * scale) / 2,
            )
            canvas.drawBitmap(artwork, null, draw, ink)
        }
        // Darken custom or solid backgrounds so the white text stays legible
        if (custom || solid != null) canvas.drawColor(0x66050C25)
        // Only stock artwork, with no custom image and no solid color, makes pet and retro switch
        // to dark ink.
        val stock = artwork != null && !custom && solid == null
        if (wide) drawWide(stock) else drawSmall(stock)
        canvas.restoreToCount(saved)

        // Border pass; the gradient runs corner to corner across the logical card size.
        ink.strokeWidth = 3f
        ink.style = Paint.Style.STROKE
        ink.shader = LinearGradient(
            5f, 5f, width, height,
            intArrayOf(0xFF73D9FF.toInt(), 0xFFE2D6FF.toInt(), 0xFF8963FD.toInt()),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(bounds, radius, radius, ink)
        // Resetting shader and style matters because the next render reuses ink and every fill and
        // text call assumes FILL.
        ink.shader = null
        ink.style = Paint.Style.FILL
        return bitmap
    }

    private fun drawSmall(stock: Boolean) {
        // Coordinates are in the 400×400 space; each branch centers its strings on x and y with a
        // maximum width.
        when (family) {
            "flip" -> {
                flip(date.monthText, RectF(50f, 111f, 193f, 265f))
                flip(date.dayText, RectF(207f, 111f, 350f, 265f))
                text(date.weekday, 200f, 310f, 49f, 192f)
            }
            "pet" -> {
                val color = if (stock) inkBlue else white
                text(date.shortDate, 196f, 258f, 90f, 275f, color, true)
                text(date.weekday, 196f, 325f, 43f, 147f, color)
            }
            "sunrise" -> {
                text(date.shortDate, 200f, 156f, 106f, 319f, bold = true)
                text(date.weekday, 200f, 250f, 46f, 159f)
            }
            "crystal" -> {
                text(date.shortDate, 200f, 185f, 81f, 260f, bold = true)
                text(date.weekday, 200f, 258f, 45f, 145f)
            }
            "sakura" -> {
                text(date.shortDate, 200f, 181f, 103f, 320f, bold = true)
                pill(date.weekday, 200f, 289f, 168f, 59f)
            }
            "hourglass" -> {
                text(date.shortDate, 278f, 190f, 66f, 205f, bold = true)
                text(date.weekday, 278f, 258f, 43f, 134f)
            }
            "calendar", "retro" -> {
                // Brown ink only for retro on stock artwork; calendar always uses white.
                val color = if (family == "retro" && stock) inkBrown else white
                // The month is not zero-padded here, e.g. 3 gives "3月".
                text("${date.month}月", 200f, 107f, 47f, 202f, color, true)
                text(date.dayText, 200f, 217f, 127f, 200f, color, true)
                text(date.weekday, 200f, 308f, 46f, 148f, color)
            }
        }
    }

    private fun drawWide(stock: Boolean) {
        // Coordinates are in the 800×400 space; calendar shows a month grid here instead of the
        // stacked square layout.
        when (family) {
            "flip" -> {
                text(date.yearMonth, 281f, 84f, 54f, 401f)
                flip(date.monthText, RectF(127f, 129f, 277f, 292f))
                flip(date.dayText, RectF(297f, 129f, 447f, 292f))
                divider(530f, 143f, 282f, white)
                text(date.weekday, 632f, 209f, 58f, 155f)
            }
            "pet" -> {
                val color = if (stock) inkBlue else white
                text(date.yearMonth, 333f, 114f, 53f, 361f, color, true)
                text(date.fullDate, 294f, 244f, 97f, 424f, color, true)
                divider(520f, 194f, 291f, color)
                text(date.weekday, 591f, 243f, 53f, 117f, color, true)
            }
            "sunrise" -> wideDate(272f, 510f, 610f, 187f)
            "crystal" -> {
                text(date.yearMonth, 409f, 103f, 52f, 347f)
                text(date.fullDate, 406f, 230f, 94f, 346f, bold = true)
                divider(589f, 197f, 284f, white)
                text(date.weekday, 675f, 240f, 49f, 136f)
            }
            "sakura" -> wideDate(304f, 556f, 632f, 223f)
            "retro" -> {
                text(date.yearMonth, 306f, 96f, 52f, 420f)
                text(date.fullDate, 298f, 227f, 110f, 428f, bold = true)
                val badge = RectF(531f, 177f, 666f, 266f)
                fill(badge, 12f, 0x55392B65)
                // Outlines the badge, then returns to FILL, which text() and fill() rely on.
                ink.style = Paint.Style.STROKE
                ink.strokeWidth = 2.5f
                ink.color = 0xCCFFE0B1.toInt()
                canvas.drawRoundRect(badge, 12f, 12f, ink)
                ink.style = Paint.Style.FILL
                text(date.weekday, badge.centerX(), badge.centerY(), 50f, 114f)
            }
            "calendar" -> monthGrid()
            "hourglass" -> wideDate(211f, 405f, 457f, 223f)
        }
    }

    /**
     * Places the year-month 118 units above the date and a rule spanning 45 units above and below
     * it, with the weekday to the right of the rule.
     */
    private fun wideDate(centerX: Float, ruleX: Float, weekdayX: Float, dateY: Float) {
        text(date.yearMonth, centerX, dateY - 118f, 53f, 375f)
        // The width limit is twice the smaller gap from the center to x=28 or to 17 units short of
        // the rule; for sunrise, min(244, 221)=221 gives 442.
        text(date.fullDate, centerX, dateY, 107f, 2 * minOf(centerX - 28f, ruleX - centerX - 17f), bold = true)
        divider(ruleX, dateY - 45f, dateY + 45f, white)
        text(date.weekday, weekdayX, dateY, 55f, 129f)
    }

    private fun monthGrid() {
        text(date.yearMonth, 191f, 92f, 48f, 303f)
        text(date.fullDate, 191f, 198f, 83f, 320f, bold = true)
        text(date.weekday, 191f, 279f, 50f, 178f)
        divider(376f, 69f, 333f, white)
        // Header columns are 53 units apart starting at x=427, so the seventh sits at 745.
        repeat(7) { text(BoltDateSnapshot.weekdays[it], 427f + 53f * it, 72f, 26f, 43f) }
        // Six rows cover every month: starting on Saturday (offset 6) with 31 days ends at cell
        // 36, which is row 5.
        repeat(6) { row ->
            repeat(7) { column ->
                val value = date.dateAt(row, column) ?: return@repeat
                val x = 427f + 53f * column
                val y = 117f + 39f * row
                // Today's circle is drawn before its number so the text sits on top of it.
                if (value == date.day) {
                    ink.color = 0xFF9164EF.toInt()
                    canvas.drawCircle(x, y, 18f, ink)
                }
                text("$value", x, y, 26f, 43f, bold = value == date.day)
            }
        }
    }

    /**
     * Draws a flip tile: gradient box, number at 69% of the box height, a fold line across the
     * middle and two small tabs on the side edges.
     */
    private fun flip(value: String, box: RectF) {
        ink.shader = LinearGradient(
            box.left, box.top, box.right, box.bottom,
            intArrayOf(0xFFFEF3FF.toInt(), 0xFFC6B9F8.toInt(), 0xFFF1E3FF.toInt()),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(box, 24f, 24f, ink)
        ink.shader = null
        // For the square 143×154 boxes this asks for size 106.26 with at most 129 units of width.
        text(value, box.centerX(), box.centerY(), box.height() * 0.69f, box.width() - 14f, inkBlue, true)
        ink.color = 0x5038287A
        ink.strokeWidth = 2f
        canvas.drawLine(box.left + 3f, box.centerY(), box.right - 3f, box.centerY(), ink)
        fill(RectF(box.left + 1f, box.centerY() - 6f, box.left + 9f, box.centerY() + 6f), 2f, 0xFF7574C7.toInt())
        fill(RectF(box.right - 9f, box.centerY() - 6f, box.right - 1f, box.centerY() + 6f), 2f, 0xFF7574C7.toInt())
    }

    /**
     * A corner radius of half the height gives fully round ends.
     */
    private fun pill(value: String, x: Float, y: Float, w: Float, h: Float) {
        val box = RectF(x - w / 2f, y - h / 2f, x + w / 2f, y + h / 2f)
        ink.shader = LinearGradient(
            box.left, box.top, box.right, box.bottom,
            intArrayOf(0xFFD28DF5.toInt(), 0xFF755BEF.toInt()),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(box, h / 2f, h / 2f, ink)
        ink.shader = null
        text(value, x, y, 41f, w - 22f, bold = true)
    }

    private fun divider(x: Float, top: Float, bottom: Float, color: Int) {
        ink.color = color
        // Alpha is set after the color because setting color also replaces alpha; it is put back
        // to 255 afterwards.
        ink.alpha = 168
        ink.strokeWidth = 2.5f
        canvas.drawLine(x, top, x, bottom, ink)
        ink.alpha = 255
    }

    private fun fill(rect: RectF, corner: Float, color: Int) {
        ink.color = color
        canvas.drawRoundRect(rect, corner, corner, ink)
    }

    /**
     * Draws value centered on x and y, shrinking the size so it fits maxWidth; width grows with
     * text size, so size 100 measuring 500 against 400 becomes 80. Since ascent is negative,
     * subtracting half of ascent plus descent lowers the baseline so the glyphs center on y.
     */
    private fun text(value: String, x: Float, y: Float, size: Float, maxWidth: Float, color: Int = white, bold: Boolean = false) {
        ink.color = color
        ink.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        ink.textAlign = Paint.Align.CENTER
        ink.textSize = size
        val measured = ink.measureText(value)
        if (measured > maxWidth) ink.textSize = size * maxWidth / measured
        // Only white text gets the dark drop shadow.
        if (color == white) ink.setShadowLayer(4f, 0f, 2f, 0xCC0B0E36.toInt())
        // Center the text vertically on y
        canvas.drawText(value, x, y - (ink.ascent() + ink.descent()) / 2f, ink)
        // Cleared so the shadow does not carry over to later shapes drawn with ink.
        ink.clearShadowLayer()
    }
}
