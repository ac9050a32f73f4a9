/*
 * Sets a widget's background from its stored config and provides bitmap decoding and scaling
 * helpers. apply reads the mode, image path and color for a widget id. "image" decodes a
 * downsampled file into the background ImageView, "color" shows a solid color through that
 * ImageView, and any other mode, or a failed image load, falls back to the skin drawable via
 * reset. Each branch clears the root view's background first so only the ImageView layer shows,
 * and paints the root view instead when setting the ImageView throws. decodeResource pairs with
 * cover or fit to produce a bitmap of a requested size.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.widget.RemoteViews
import com.fh.fh_tpl.R
import java.io.File

/**
 * 桌面小组件背景应用器
 * 统一处理皮肤背景、自定义图片、单色纯色
 */
object BoltWidgetBackground {

    /**
     * 应用背景到小组件 RemoteViews
     * @param rootViewId 根布局 ID
     * @param imageViewId 背景 ImageView ID
     */
    fun apply(
        context: Context,
        widgetId: String,
        views: RemoteViews,
        imageViewId: Int,
        rootViewId: Int,
    ) {
        val mode = BoltWidgetRegistry.getConfig(context, widgetId, "backgroundMode", "skin")
        val path = BoltWidgetRegistry.getConfig(context, widgetId, "backgroundPath", "")
        val hexColor = BoltWidgetRegistry.getConfig(context, widgetId, "backgroundColor", "")

        when (mode) {
            "image" -> {
                if (path.isNotBlank() && File(path).exists()) {
                    // The file is decoded to at most about twice 720 on each side. If decoding
                    // returns null, the code falls through to reset.
                    decodeSampled(File(path), 720, 720)?.let { bitmap ->
                        try {
                            views.setInt(rootViewId, "setBackgroundColor", Color.TRANSPARENT)
                            views.setInt(imageViewId, "setBackgroundColor", Color.TRANSPARENT)
                            views.setImageViewBitmap(imageViewId, bitmap)
                            views.setViewVisibility(imageViewId, View.VISIBLE)
                            return
                        } catch (_: Exception) {
                            // On failure the root view gets the fixed fallback color instead of
                            // the skin drawable.
                            views.setInt(rootViewId, "setBackgroundColor", Color.parseColor("#0B1026"))
                            return
                        }
                    }
                }
                reset(views, imageViewId, rootViewId)
            }
            "color" -> {
                val color = parseColorOrDefault(hexColor)
                try {
                    views.setInt(rootViewId, "setBackgroundColor", Color.TRANSPARENT)
                    // A freshly created 1x1 bitmap is fully transparent, so the ImageView's
                    // background color is what shows.
                    views.setImageViewBitmap(
                        imageViewId,
                        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
                    )
                    views.setInt(imageViewId, "setBackgroundColor", color)
                    views.setViewVisibility(imageViewId, View.VISIBLE)
                } catch (_: Exception) {
                    views.setInt(rootViewId, "setBackgroundColor", color)
                }
            }
            else -> {
                // 其他模式（如 "skin"）沿用皮肤默认背景
                reset(views, imageViewId, rootViewId)
            }
        }
    }

    /**
     * Shows the skin drawable on the ImageView. If that throws, it tries the drawable on the root
     * view, and as a last step the fixed fallback color.
     */
    private fun reset(views: RemoteViews, imageViewId: Int, rootViewId: Int) {
        try {
            views.setInt(rootViewId, "setBackgroundColor", Color.TRANSPARENT)
            views.setImageViewBitmap(
                imageViewId,
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888),
            )
            views.setInt(imageViewId, "setBackgroundResource", R.drawable.bolt_neon_clock_bg)
            views.setViewVisibility(imageViewId, View.VISIBLE)
        } catch (_: Exception) {
            try {
                views.setInt(rootViewId, "setBackgroundResource", R.drawable.bolt_neon_clock_bg)
            } catch (_: Exception) {
                views.setInt(rootViewId, "setBackgroundColor", Color.parseColor("#0B1026"))
            }
        }
    }

    internal fun parseColorOrDefault(hex: String): Int {
        return try {
            val cleaned = hex.trim().removePrefix("#")
            val length = cleaned.length
            // Only six or eight hex digits after an optional "#" are accepted, so "fff" falls
            // back. Non-hex characters make parseColor throw, which also falls back.
            if (length != 6 && length != 8) return Color.parseColor("#0B1026")
            Color.parseColor("#$cleaned")
        } catch (_: Exception) {
            Color.parseColor("#0B1026")
        }
    }

    /** 从资源 ID 解码 Bitmap，默认居中裁剪适配目标尺寸（类似 scaleType=centerCrop），否则等比缩放 */
    internal fun decodeResource(context: Context, resId: Int, reqW: Int, reqH: Int, cover: Boolean = true): Bitmap? {
        if (resId == 0 || reqW <= 0 || reqH <= 0) return null
        return try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeResource(context.resources, resId, options)
            if (options.outWidth <= 0 || options.outHeight <= 0) return null
            var sampleSize = 1
            // Doubles the sample size while a further halving would still be at least the target
            // size, aiming to keep the decoded bitmap no smaller than requested. For example,
            // 2000x1000 for 400x300 stops at 2, giving 1000x500.
            while (options.outWidth / (sampleSize * 2) >= reqW &&
                options.outHeight / (sampleSize * 2) >= reqH) {
                sampleSize *= 2
            }
            val decodeOpts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val raw = BitmapFactory.decodeResource(context.resources, resId, decodeOpts) ?: return null
            val result = if (cover) cover(raw, reqW, reqH) else fit(raw, reqW, reqH)
            // raw is recycled only when cover or fit built a new bitmap, since either may return
            // raw itself.
            if (result != raw) raw.recycle()
            result
        } catch (_: Exception) {
            null
        }
    }

    private fun cover(source: Bitmap, reqW: Int, reqH: Int): Bitmap {
        if (source.width == reqW && source.height == reqH) return source
        // The larger ratio fills the target and crops the overflow evenly. For example, 1000x500
        // into 400x300 uses 0.6, drawing 600x300 from x = -100 to 500.
        val scale = maxOf(reqW.toFloat() / source.width, reqH.toFloat() / source.height)
        val drawWidth = source.width * scale
        val drawHeight = source.height * scale
        val output = Bitmap.createBitmap(reqW, reqH, Bitmap.Config.ARGB_8888)
        Canvas(output).drawBitmap(
            source,
            null,
            RectF(
                (reqW - drawWidth) / 2f,
                (reqH - drawHeight) / 2f,
                (reqW + drawWidth) / 2f,
                (reqH + drawHeight) / 2f,
            ),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        return output
    }

    private fun fit(source: Bitmap, reqW: Int, reqH: Int): Bitmap {
        val scale = minOf(reqW.toFloat() / source.width, reqH.toFloat() / source.height)
        // Never upscales: a ratio of 0.99 or more keeps the source. For example, 1000x500 into
        // 400x300 uses 0.4 and yields 400x200.
        if (scale >= 0.99f) return source
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    /** 加载并缩放图片，避免 OOM */
    internal fun decodeSampled(file: File, reqW: Int, reqH: Int): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)

            var sampleSize = 1
            // Halves until both sides are at most twice the target. For example, a 4000x3000 file
            // against 720 stops at 4, decoding about 1000x750.
            while (options.outWidth / sampleSize > reqW * 2 ||
                options.outHeight / sampleSize > reqH * 2
            ) {
                sampleSize *= 2
            }

            val finalOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            BitmapFactory.decodeFile(file.absolutePath, finalOptions)
        } catch (_: Exception) {
            null
        }
    }
}
