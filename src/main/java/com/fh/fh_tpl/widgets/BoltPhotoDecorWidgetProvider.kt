/*
 * Builds photo-decor widget art by drawing user photos into polygon windows over a fixed frame
 * drawable, and falls back to the bare frame when no photo can be drawn. applyBackground reads the
 * configured photo paths and hands them to composePhotos. composePhotos paints the frame and then
 * calls drawPhoto once for each path that has a window. Every resulting bitmap passes through
 * stampAnniversaryDays, which changes only widgets whose id contains couple_anniversary. That
 * method recycles its receiver when it returns a copy, so callers keep only the returned bitmap.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import android.widget.RemoteViews
import com.fh.fh_tpl.R
import java.io.File
import kotlin.math.max
import kotlin.math.sqrt

/**
 * When hasSecondPhoto is true, the second window is filled from photoSecondPath; it defaults to
 * false.
 */
abstract class BoltPhotoDecorWidgetProvider(
    final override val widgetId: String,
    final override val layoutId: Int,
    private val artResourceId: Int,
    private val hasSecondPhoto: Boolean = false,
) : BoltBaseWidgetProvider() {
    override fun applyBackground(context: Context, views: RemoteViews) {
        // A photo path is read only when backgroundMode is "image"; any other mode, including the
        // "skin" default, yields an empty path.
        val photo = if (config(context, "backgroundMode", "skin") == "image") {
            config(context, "backgroundPath", "")
        } else ""
        val paths = if (hasSecondPhoto) listOf(photo, config(context, "photoSecondPath", "")) else listOf(photo)
        // composePhotos runs only if at least one path is non-blank, and a null result from it
        // selects the fallback frame below.
        val composed = paths.takeIf { values -> values.any(String::isNotBlank) }?.let { composePhotos(context, it) }
        // The art view is shown and the custom view hidden on both branches.
        views.setViewVisibility(R.id.bolt_photo_decor_art, View.VISIBLE)
        views.setViewVisibility(R.id.bolt_photo_decor_custom, View.GONE)
        if (composed == null) {
            val wide = widgetId.endsWith("_wide")
            // The size is chosen from the _wide suffix of widgetId: 560 by 280 for wide ids, 420
            // by 420 otherwise.
            val fallback = BoltWidgetBackground.decodeResource(
                context,
                artResourceId,
                if (wide) 560 else 420,
                if (wide) 280 else 420,
                false,
            )
            // If decoding returns null, the raw resource is set instead, so the anniversary stamp
            // is skipped.
            if (fallback != null) views.setImageViewBitmap(R.id.bolt_photo_decor_art, fallback.stampAnniversaryDays(context))
            else views.setImageViewResource(R.id.bolt_photo_decor_art, artResourceId)
            return
        }
        views.setImageViewBitmap(R.id.bolt_photo_decor_art, composed.stampAnniversaryDays(context))
    }

    private fun Bitmap.stampAnniversaryDays(context: Context): Bitmap {
        if (!widgetId.contains("couple_anniversary")) return this
        // The receiver is recycled once a distinct mutable copy exists, which is why callers must
        // use only the returned bitmap.
        val bitmap = copy(Bitmap.Config.ARGB_8888, true) ?: return this
        if (bitmap != this) recycle()
        val canvas = Canvas(bitmap)
        val dateTime = config(context, "date", "")
        // A blank date uses -364, which the next line turns into 365. Non-positive values become
        // -days + 1 (for example -9 gives 10 and 0 gives 1), and positive values show 0.
        val days = if (dateTime.isBlank()) -364L else daysUntil(dateTime)
        val count = if (days <= 0) -days + 1 else 0
        val wide = widgetId.endsWith("_wide")
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        // The box is placed as fractions of the bitmap size, so it follows the frame at any scale;
        // a 560 by 280 wide bitmap gives 198.8,145.6 to 310.8,207.2.
        val content = if (wide) RectF(width * 0.355f, height * 0.520f, width * 0.555f, height * 0.740f)
        else RectF(width * 0.300f, height * 0.755f, width * 0.640f, height * 0.915f)
        canvas.drawRoundRect(content, 8f, 8f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF8E4EC.toInt()
        })
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFC2185B.toInt()
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = content.height() * 0.720f
        }
        // drawText takes a baseline, so subtracting half of ascent plus descent from centerY
        // centres the digits vertically in the box.
        canvas.drawText(count.toString(), content.centerX(), content.centerY() - (paint.ascent() + paint.descent()) / 2f, paint)
        return bitmap
    }

    /**
     * Returns null when there are no windows for this widget id, the frame fails to decode, or no
     * photo was drawn.
     */
    private fun composePhotos(context: Context, photoPaths: List<String>): Bitmap? {
        val windows = BoltPhotoDecorWindows.forWidget(context, widgetId)
        if (windows.isEmpty()) return null
        val source = BitmapFactory.decodeResource(context.resources, artResourceId) ?: return null
        return try {
            // 保留原框体像素布局，只等比限制最终 RemoteViews Bitmap 的内存成本。
            val scale = minOf(1.0, sqrt(MAX_BITMAP_PIXELS.toDouble() / (source.width.toDouble() * source.height)))
            // coerceAtLeast(1) keeps createBitmap from receiving a zero dimension, which it
            // rejects.
            val outputWidth = (source.width * scale).toInt().coerceAtLeast(1)
            val outputHeight = (source.height * scale).toInt().coerceAtLeast(1)
            val output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
            var changed = false
            try {
                val canvas = Canvas(output)
                val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                // 先整张绘制固定框体，照片随后按窗口裁剪绘制在其上。
                canvas.drawBitmap(source, null, RectF(0f, 0f, outputWidth.toFloat(), outputHeight.toFloat()), paint)
                // Photos pair with windows by index. Paths without a window are skipped, and a
                // blank path leaves its window showing the frame.
                photoPaths.forEachIndexed { index, photoPath ->
                    val window = windows.getOrNull(index) ?: return@forEachIndexed
                    // drawPhoto is evaluated before || so it still runs when changed is already
                    // true, and a later failure cannot clear an earlier success.
                    if (photoPath.isNotBlank()) changed = drawPhoto(canvas, paint, window, photoPath) || changed
                }
                if (changed) output else null
            } finally {
                // If nothing was drawn, the output is not returned, so it is recycled here.
                if (!changed) output.recycle()
            }
        } finally {
            // The frame bitmap is always recycled after its pixels have been copied into output.
            source.recycle()
        }
    }

    /**
     * Window points are fractions of the canvas size. Returns true only when the file exists, the
     * polygon has non-empty bounds and the photo decodes.
     */
    private fun drawPhoto(canvas: Canvas, paint: Paint, window: List<PointF>, photoPath: String): Boolean {
        val photo = File(photoPath)
        if (!photo.isFile) return false
        val clipPath = Path().apply {
            // The window must hold at least one point, because first() throws on an empty list.
            moveTo(window.first().x * canvas.width, window.first().y * canvas.height)
            window.drop(1).forEach { point -> lineTo(point.x * canvas.width, point.y * canvas.height) }
            close()
        }
        val bounds = RectF()
        clipPath.computeBounds(bounds, true)
        if (bounds.isEmpty) return false
        val image = BoltWidgetBackground.decodeSampled(
            file = photo,
            reqW = bounds.width().toInt().coerceAtLeast(1),
            reqH = bounds.height().toInt().coerceAtLeast(1),
        ) ?: return false
        val saved = canvas.save()
        try {
            // 按 cover 方式缩放照片，居中后裁剪到窗口多边形内。
            val cover = max(bounds.width() / image.width, bounds.height() / image.height)
            val drawWidth = image.width * cover
            val drawHeight = image.height * cover
            val drawRect = RectF(
                bounds.centerX() - drawWidth / 2f,
                bounds.centerY() - drawHeight / 2f,
                bounds.centerX() + drawWidth / 2f,
                bounds.centerY() + drawHeight / 2f,
            )
            // The clip is applied after save(), so restoreToCount removes it; otherwise later
            // windows would also be clipped to this polygon.
            canvas.clipPath(clipPath)
            canvas.drawBitmap(image, null, drawRect, paint)
        } finally {
            canvas.restoreToCount(saved)
            // The decoded photo is recycled even if drawing throws.
            image.recycle()
        }
        return true
    }

    /**
     * At 4 bytes per ARGB_8888 pixel, the cap holds the composed bitmap to about 900,000 bytes.
     */
    private companion object {
        // 限制合成后位图的总像素。
        const val MAX_BITMAP_PIXELS = 225_000
    }
}
