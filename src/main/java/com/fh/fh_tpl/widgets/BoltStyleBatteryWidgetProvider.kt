/*
 * Draws a themed battery card bitmap as the widget background and builds an accessibility
 * description for it. applyBackground reads a battery snapshot and the widget's background config.
 * It picks a user image, a solid color or the bundled artwork, renders the card through
 * BoltBatteryCard, and puts both the bitmap and the description on the RemoteViews. Subclasses fix
 * the id, style, artwork, label and compact flag, while all of them share one layout.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import com.fh.fh_tpl.R
import java.io.File

abstract class BoltStyleBatteryWidgetProvider(
    final override val widgetId: String,
    private val style: String,
    private val artwork: Int,
    private val label: String,
    private val compact: Boolean = false,
) : BoltBaseWidgetProvider() {
    final override val layoutId = R.layout.bolt_battery_style_v1

    override fun applyBackground(context: Context, views: RemoteViews) {
        val snapshot = BoltBatterySnapshot.read(context)
        val mode = config(context, "backgroundMode", "skin")
        // Image mode uses the saved file only when the path is non-blank and names an existing
        // file. The requested decode size is 400x400 when compact and 640x280 otherwise.
        val customImage: Bitmap? = if (mode == "image") {
            val customPath = config(context, "backgroundPath", "")
            File(customPath).takeIf { customPath.isNotBlank() && it.isFile }?.let { file ->
                BoltWidgetBackground.decodeSampled(
                    file,
                    if (compact) 400 else 640,
                    if (compact) 400 else 280,
                )
            }
        } else null
        val solidColor = mode.takeIf { it == "color" }?.let {
            BoltWidgetBackground.parseColorOrDefault(config(context, "backgroundColor", ""))
        }
        // The bundled artwork is the fallback whenever neither a custom image nor a color was
        // produced. This covers skin mode and image mode with a missing file.
        val defaultImage = if (customImage == null && solidColor == null) {
            BoltWidgetBackground.decodeResource(
                context,
                artwork,
                if (compact) 480 else 640,
                if (compact) 480 else 280,
                false,
            )
        } else null
        val sourceImage = customImage ?: defaultImage
        // The source bitmap is recycled in finally, even when rendering throws. It must not be
        // used after render returns.
        val card = try {
            BoltBatteryCard(style, snapshot, compact).render(
                artwork = sourceImage,
                color = solidColor,
                custom = customImage != null,
            )
        } finally {
            sourceImage?.recycle()
        }
        views.setImageViewBitmap(R.id.bolt_widget_bg, card)
        val percentText = snapshot.percent?.let { "电量 $it%" } ?: "电量待更新"
        val chargingEstimate = snapshot.estimateText?.let { "预计${it}充满" }
        // Health and temperature lines appear only for the monitor and status styles, and voltage
        // only for monitor. Null parts are left out of the joined description.
        val details = if (style == "monitor" || style == "status") {
            snapshot.health?.let { "电池健康 $it" }
        } else null
        val temperature = if (style == "monitor" || style == "status") {
            snapshot.temperatureC?.let { "温度 ${snapshot.temperatureText}" }
        } else null
        val voltage = if (style == "monitor") {
            snapshot.voltageV?.let { "电压 ${snapshot.voltageText}" }
        } else null
        val description = listOfNotNull(
            label,
            percentText,
            snapshot.statusText,
            chargingEstimate,
            details,
            temperature,
            voltage,
        ).joinToString("，")
        views.setContentDescription(R.id.bolt_widget_root, description)
    }
}
