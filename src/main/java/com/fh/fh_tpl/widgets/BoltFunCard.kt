/*
 * Renders one fun-widget card into a new bitmap: a rounded panel drawn in 480x240 or 240x240
 * logical units, scaled onto a 600x300 or 400x400 bitmap, with optional background art and then
 * content for the chosen family. render assigns the shared canvas that every drawing helper uses,
 * so the helpers only work once render has started. Content comes from the string values map, with
 * JSON logs keyed by BoltFunDate day keys and optional custom texts. When no custom text is given,
 * built-in texts rotate by day ordinal. The paint and textPaint objects are shared and mutated by
 * each helper, so helpers set the color, style and size they need before drawing.
 */
package com.fh.fh_tpl.widgets

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import com.fh.fh_tpl.R

import java.util.Calendar

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

class BoltFunCard(
    private val family: String,
    private val wide: Boolean,
    private val now: Calendar,
    private val values: Map<String, String>,
) {
    /**
     * Logical drawing size; render scales the canvas so the wide 600x300 bitmap gets 1.25 on both
     * axes and the small 400x400 bitmap gets 400/240, about 1.67.
     */
    private val width = if (wide) 480f else 240f
    private val height = 240f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Assigned at the start of render; calling a helper before any render throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var canvas: Canvas

    private val white = 0xFFF7F2FF.toInt()
    private val muted = 0xFFBDC2E6.toInt()
    private val purple = 0xFFF2B9FF.toInt()
    private val cyan = 0xFFB6F3F3.toInt()
    private val paperInk = 0xFF291841.toInt()
    /**
     * Computed once from now; used as the lookup key for today's entries in the mood and habit
     * logs.
     */
    private val today = BoltFunDate.key(now)

    /**
     * A missing key and a blank value both yield the fallback.
     */
    private fun value(key: String, fallback: String = ""): String = values[key].orEmpty().ifBlank { fallback }
    /**
     * Parses a JSON object of day key to int; a non-integer entry becomes -1, which the mood index
     * check and the habit clamp later reject, and malformed JSON gives an empty map.
     */
    private fun log(key: String): Map<String, Int> = try {
        val json = JSONObject(value(key, "{}"))
        json.keys().asSequence().associateWith { json.optInt(it, -1) }
    } catch (e: Exception) {
        emptyMap()
    }

    /**
     * Any family not listed, including "quote", falls to the quote text; the countdown text uses
     * the same title fallback that the countdown face shows.
     */
    val description: String
        get() = when (family) {
            "pet" -> "萌宠陪伴，点击查看提醒"
            "mood" -> "心情打卡，点击记录今天的心情"
            "habit" -> "习惯养成，点击更新今日习惯"
            "countdown" -> "倒数日，${value("title", "周末")}"
            else -> "趣味语录，点击查看语录"
        }

    /**
     * Fills with solid or the default dark color, then center-crops art: a 300x100 image on the
     * 240x240 panel gets scale max(0.8, 2.4) = 2.4 and is drawn 720x240 at x = -240. defaultImage
     * is true only for built-in art without a solid color, and some texts then switch to dark ink.
     * An unknown family draws only the background and border.
     */
    fun render(resources: Resources, art: Bitmap?, solid: Int?, custom: Boolean): Bitmap {
        val bitmap = Bitmap.createBitmap(if (wide) 600 else 400, if (wide) 300 else 400, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap).apply { scale(bitmap.width / this@BoltFunCard.width, bitmap.height / this@BoltFunCard.height) }
        val corner = 30f
        val panel = RectF(2f, 2f, width - 2f, height - 2f)
        val clip = Path().apply { addRoundRect(panel, corner, corner, Path.Direction.CW) }
        val save = canvas.save()
        canvas.clipPath(clip)
        canvas.drawColor(solid ?: 0xFF111844.toInt())
        art?.let {
            val scale = maxOf(width / it.width, height / it.height)
            val drawWidth = it.width * scale
            val drawHeight = it.height * scale
            val x = (width - drawWidth) / 2f
            val y = (height - drawHeight) / 2f
            canvas.drawBitmap(it, null, RectF(x, y, x + drawWidth, y + drawHeight), paint)
        }
        val defaultImage = solid == null && !custom && art != null
        // A translucent dark wash over custom or solid backgrounds, drawn before the content so
        // text sits on top of it.
        if (solid != null || custom) canvas.drawColor(0x55020A25)
        when (family) {
            "pet" -> pet()
            "mood" -> mood(resources)
            "habit" -> habit(defaultImage)
            "quote" -> quote()
            "countdown" -> countdown(defaultImage)
        }
        // The border is stroked after the clip is removed because the stroke is centered on the
        // panel edge and its outer half would otherwise be cut.
        canvas.restoreToCount(save)
        paint.style = Paint.Style.STROKE
        paint.alpha = 255
        paint.strokeWidth = 1.8f
        paint.shader = LinearGradient(0f, 0f, width, height, intArrayOf(0xFF75DEFF.toInt(), 0xFFDDB9FF.toInt(), 0xFF785CFF.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(panel, corner, corner, paint)
        // Resets the shared paint so a later render starts from FILL with no shader.
        paint.shader = null
        paint.style = Paint.Style.FILL
        return bitmap
    }

    private fun font(size: Float, color: Int, bold: Boolean = false) {
        textPaint.color = color
        textPaint.textSize = size
        textPaint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Fits value into the box: it builds an end-ellipsized layout with maxLines and retries with
     * one line fewer while the layout is taller than the box. It stops at one line, then centers
     * the result vertically and clips it to the box. With maxLines 3, size 28 and height 99, a
     * too-tall three-line layout is retried at two lines. The width parameter shadows the card
     * width.
     */
    private fun text(
        value: String,
        left: Float,
        top: Float,
        width: Int,
        height: Float,
        size: Float,
        color: Int = white,
        bold: Boolean = false,
        maxLines: Int = 1,
        align: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
    ) {
        font(size, color, bold)
        // Single-line mode flattens line breaks so they don't cut the text short.
        val content = if (maxLines == 1) value.replace('\n', ' ').replace('\r', ' ') else value
        var lines = maxLines
        var layout: StaticLayout
        do {
            layout = StaticLayout.Builder.obtain(content, 0, content.length, textPaint, width)
                .setAlignment(align)
                .setIncludePad(false)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setMaxLines(lines)
                .build()
            // Decremented after building, so the loop's lines > 0 check leaves the last built
            // layout at one line at minimum.
            lines -= 1
        } while (layout.height > height && lines > 0)
        val save = canvas.save()
        canvas.clipRect(left, top, left + width, top + height)
        canvas.translate(left, top + (height - layout.height) / 2f)
        layout.draw(canvas)
        canvas.restoreToCount(save)
    }

    /**
     * Days are the ordinal difference, shown as absolute value: target ordinal 10 with today at 13
     * gives remaining -3, drawn as "已过" and 3.
     */
    private fun countdown(defaultImage: Boolean) {
        val target = BoltFunDate.parse(value("targetDate")) ?: BoltFunDate.weekend(now)
        val remaining = BoltFunDate.ordinal(target) - BoltFunDate.ordinal(now)
        val days = abs(remaining).toString()
        val prefix = if (remaining < 0) "已过" else "还有"
        val title = value("title", "周末")
        val contentLeft = if (wide) 34f else 15f
        val contentWidth = if (wide) 286 else 210
        // In the small card the title box is 171 units wide, narrower than the 210 used for the
        // number row.
        text("距离${title}", contentLeft, if (wide) 32f else 22f, if (wide) contentWidth else 171, 36f, 28f, muted)
        countdownValue(prefix, days, contentLeft, contentWidth.toFloat())
        if (wide) text("好好休息\n看看电影\n吃顿好饭", 344f, 51f, 120, 104f, 28f, if (defaultImage) paperInk else white, maxLines = 3)
    }

    /**
     * Draws prefix, number and the 天 suffix on one baseline at 116, centered in width. The number
     * font shrinks in proportion when the digits do not fit: if 150 units are available and the
     * digits measure 200 at size 57, the size becomes 42.75. The 16 units of padding go as 8
     * before the number and 8 after it.
     */
    private fun countdownValue(prefix: String, days: String, left: Float, width: Float) {
        font(26f, muted)
        val prefixWidth = textPaint.measureText(prefix)
        val daySuffixWidth = textPaint.measureText("天")
        val spacing = 8f
        val horizontalPadding = spacing * 2
        var numberSize = if (wide) 62f else 57f
        font(numberSize, purple, bold = true)
        val availableWidth = width - prefixWidth - daySuffixWidth - horizontalPadding
        val numberWidth = textPaint.measureText(days)
        // Proportional scaling relies on text width growing linearly with font size.
        if (numberWidth > availableWidth) numberSize = numberSize * availableWidth / numberWidth
        font(numberSize, purple, bold = true)
        val scaledNumberWidth = textPaint.measureText(days)
        val totalContentWidth = prefixWidth + scaledNumberWidth + daySuffixWidth + horizontalPadding
        var x = left + (width - totalContentWidth) / 2f
        font(26f, muted)
        canvas.drawText(prefix, x, 116f, textPaint)
        x += prefixWidth
        font(numberSize, purple, bold = true)
        canvas.drawText(days, x + spacing, 116f, textPaint)
        x = x + scaledNumberWidth + horizontalPadding
        font(26f, muted)
        canvas.drawText("天", x, 116f, textPaint)
    }

    /**
     * The small card shows today's label and face, or a prompt if there is none; the wide card
     * shows one face per day of the week. Out-of-range log values count as not recorded.
     */
    private fun mood(resources: Resources) {
        val moodLog = log("moodLog")
        val mood = moodLog[today]?.takeIf { it in moodLabels.indices }
        if (!wide) {
            text("今日心情", 18f, 14f, 204, 35f, 27f, muted)
            if (mood == null) {
                text("等你记录", 18f, 53f, 204, 42f, 31f, 0xFFFFE5AB.toInt(), bold = true)
            } else {
                text(moodLabels[mood], 65f, 53f, 65, 42f, 31f, 0xFFFFE5AB.toInt(), bold = true)
                // The decoded face is recycled in finally even if drawing fails; a null decode is
                // skipped by drawMoodFace.
                val face = BitmapFactory.decodeResource(resources, moodFaceResources[mood])
                try {
                    drawMoodFace(face, 136f, 56f, 37f)
                } finally {
                    face?.recycle()
                }
            }
            return
        }
        text("本周心情", 24f, 18f, 280, 39f, 30f, bold = true, align = Layout.Alignment.ALIGN_NORMAL)
        val days = BoltFunDate.week(now).map(BoltFunDate::key)
        val moods = days.map { moodLog[it]?.takeIf { value -> value in moodLabels.indices } }
        // One bitmap is decoded per distinct mood, and null maps to the empty face, so a week with
        // three different states decodes three bitmaps.
        val bitmaps = moods.distinct().associateWith {
            BitmapFactory.decodeResource(resources, it?.let(moodFaceResources::get) ?: R.drawable.bolt_fun_mood_face_empty)
        }
        try {
            days.forEachIndexed { index, day ->
                val left = 27f + index * 61f
                // Today's column gets a translucent highlight behind its label and face.
                if (day == today) {
                    paint.color = 0x444E69CC
                    canvas.drawRoundRect(RectF(left + 2f, 68f, left + 59f, 172f), 15f, 15f, paint)
                }
                // weekLabels is indexed by position in the list returned by BoltFunDate.week.
                text(weekLabels[index], left, 74f, 61, 32f, 28f, if (day == today) purple else muted)
                drawMoodFace(bitmaps[moods[index]], left + 7.5f, 113f, 46f)
            }
        } finally {
            bitmaps.values.forEach { it?.recycle() }
        }
        val recorded = moods.count { it != null }
        text("已记录 $recorded/7 天", 75f, 177f, 330, 38f, 28f, muted)
    }

    /**
     * Alpha is reset because the shared paint may have been left translucent.
     */
    private fun drawMoodFace(face: Bitmap?, left: Float, top: Float, size: Float) {
        if (face == null) return
        paint.alpha = 255
        canvas.drawBitmap(face, null, RectF(left, top, left + size, top + size), paint)
    }

    private fun habit(defaultImage: Boolean) {
        val habitLog = log("habitLog")
        // Each bit of today's entry marks one of the four habits as done.
        val mask = (habitLog[today] ?: 0).coerceIn(0, 15)
        // Mask 5 (binary 0101) marks habits 0 and 2, so done is 2 and the small ring sweeps 180
        // degrees; a -1 entry clamps to 0 and anything above 15 clamps to all four.
        val done = Integer.bitCount(mask)
        if (!wide) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 6f
            paint.strokeCap = Paint.Cap.ROUND
            paint.color = 0x88595092.toInt()
            canvas.drawCircle(120f, 115f, 77f, paint)
            paint.color = 0xFFB69AFF.toInt()
            // The arc starts at the top and sweeps 90 degrees per completed habit.
            canvas.drawArc(RectF(43f, 38f, 197f, 192f), -90f, done * 360f / 4f, false, paint)
            paint.style = Paint.Style.FILL
            paint.strokeCap = Paint.Cap.BUTT
            text("今日打卡", 50f, 72f, 140, 37f, 28f, muted)
            text("$done/4", 50f, 112f, 140, 48f, 42f, purple, true)
            return
        }
        // Names from the habitNames JSON array override the built-in labels by index; missing
        // positions keep the label, entries past the fourth are ignored, and an unparsable value
        // keeps all labels.
        val names = try {
            val array = JSONArray(value("habitNames", "[]"))
            habitLabels.mapIndexed { index, fallback -> array.optString(index, fallback) }
        } catch (e: Exception) {
            habitLabels
        }
        text("今日习惯", 23f, 18f, 248, 38f, 30f, bold = true, align = Layout.Alignment.ALIGN_NORMAL)
        names.forEachIndexed { index, name ->
            val top = 62f + index * 36f
            // Bit n of the mask belongs to the nth name, matching the order of habitLabels.
            val checked = mask and (1 shl index) != 0
            checkbox(25f, top + 7f, checked)
            text(name, 58f, top, 183, 34f, 28f, align = Layout.Alignment.ALIGN_NORMAL)
        }
        val streak = BoltFunDate.streak(habitLog, now)
        val streakColor = if (defaultImage) paperInk else white
        text("连续", 275f, 132f, 94, 33f, 28f, streakColor)
        // Drops to a smaller font once the streak reaches three digits.
        text("$streak 天", 275f, 162f, 94, 35f, if (streak >= 100) 28f else 30f, streakColor, true)
    }

    /**
     * Draws a 19-unit outlined box and, when checked, a check path with the same cyan stroke, then
     * restores FILL for later fills.
     */
    private fun checkbox(left: Float, top: Float, checked: Boolean) {
        paint.color = cyan
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        canvas.drawRoundRect(RectF(left, top, left + 19f, top + 19f), 3f, 3f, paint)
        if (checked) {
            val check = Path().apply {
                moveTo(left + 4f, top + 10f)
                lineTo(left + 8f, top + 14f)
                lineTo(left + 15f, top + 5f)
            }
            canvas.drawPath(check, paint)
        }
        paint.style = Paint.Style.FILL
    }

    private fun pet() {
        val messages = if (wide) widePetMessages else smallPetMessages
        // floorMod keeps the index non-negative even for a negative ordinal; ordinal 10 with four
        // messages picks index 2.
        val message = messages[Math.floorMod(BoltFunDate.ordinal(now), messages.size.toLong()).toInt()]
        // A non-blank petMessage replaces the rotating message.
        val text = value("petMessage", message)
        if (wide) {
            text("小猫提醒", 202f, 37f, 242, 37f, 28f, purple)
            text(text, 202f, 78f, 242, 99f, 28f, maxLines = 3)
        } else {
            text(text, 22f, 10f, 196, 67f, 28f, maxLines = 2)
        }
    }

    private fun quote() {
        val quotes = if (wide) wideQuotes else smallQuotes
        val quote = quotes[Math.floorMod(BoltFunDate.ordinal(now), quotes.size.toLong()).toInt()]
        // Uses the same day rotation as pet; a non-blank quoteText replaces it.
        val text = value("quoteText", quote)
        if (wide) text(text, 30f, 42f, 292, 130f, 29f, maxLines = 3)
        else text(text, 26f, 41f, 188, 132f, 28f, maxLines = 4)
    }

    companion object {
        private val moodLabels = listOf("开心", "平静", "满足", "心动", "低落", "疲惫", "期待")
        /**
         * Indexed by the same mood value as moodLabels, so both lists need the same order and
         * length.
         */
        private val moodFaceResources = intArrayOf(
            R.drawable.bolt_fun_mood_face_0,
            R.drawable.bolt_fun_mood_face_1,
            R.drawable.bolt_fun_mood_face_2,
            R.drawable.bolt_fun_mood_face_3,
            R.drawable.bolt_fun_mood_face_4,
            R.drawable.bolt_fun_mood_face_5,
            R.drawable.bolt_fun_mood_face_6,
        )
        private val weekLabels = listOf("一", "二", "三", "四", "五", "六", "日")
        private val habitLabels = listOf("喝水", "运动", "阅读", "早睡")
        private val smallPetMessages = listOf("累了就休息吧♡", "我一直都在♡", "记得喝水♡", "给你个拥抱♡")
        private val widePetMessages = listOf(
            "累了就休息吧～\n你已经很努力啦！",
            "喵～我一直都在哦♡",
            "记得喝水，\n也要照顾好自己。",
            "今天也值得\n一个温柔的拥抱。",
        )
        /**
         * Broken into shorter lines than wideQuotes to suit the narrower small box, which allows
         * four lines.
         */
        private val smallQuotes = listOf(
            "先做一个\n快乐的人，\n再做一个\n厉害的人！",
            "生活不一定\n很酷，\n但一定要有趣！",
            "慢慢来，\n一切都会\n好起来。",
            "把今天过好，\n就是给明天\n的礼物。",
        )
        private val wideQuotes = listOf(
            "先做一个快乐的人，\n再做一个厉害的人！",
            "生活不一定很酷，\n但一定要有趣！",
            "慢慢来，\n一切都会好起来。",
            "把今天过好，\n就是给明天的礼物。",
        )
    }
}
