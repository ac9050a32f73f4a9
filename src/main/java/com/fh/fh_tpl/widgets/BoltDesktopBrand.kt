/*
 * Sorts the device into a launcher family by matching fixed substrings against the lowercased
 * manufacturer and brand, then derives launcher wording from that family. The result is not
 * cached. entryName's default argument, guide and manualMessage each call kind() again. guide
 * packs the family name, its entry word and a pin flag into a map. manualMessage wraps the slot's
 * resource title and the caller's style label in per-family instruction text.
 */
package com.fh.fh_tpl.widgets

import android.content.Context
import android.os.Build
import com.fh.fh_tpl.R
import java.util.Locale

internal object BoltDesktopBrand {
    enum class Kind {
        VIVO, XIAOMI, OPPO, HUAWEI, HONOR, SAMSUNG, OTHER,
    }

    fun kind(): Kind {
        val value = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        // Branches are tested top to bottom and the first match wins, so a device reporting both
        // "huawei" and "honor" becomes HONOR, and a realme or oneplus device becomes OPPO.
        return when {
            "vivo" in value || "iqoo" in value -> Kind.VIVO
            "xiaomi" in value || "redmi" in value || "poco" in value -> Kind.XIAOMI
            "oppo" in value || "realme" in value || "oneplus" in value -> Kind.OPPO
            "honor" in value -> Kind.HONOR
            "huawei" in value -> Kind.HUAWEI
            "samsung" in value -> Kind.SAMSUNG
            else -> Kind.OTHER
        }
    }

    fun entryName(kind: Kind = kind()): String = when (kind) {
        Kind.VIVO -> "挂件"
        Kind.XIAOMI -> "小部件"
        Kind.OPPO -> "插件"
        Kind.HUAWEI -> "窗口小工具"
        Kind.HONOR -> "服务卡片"
        Kind.SAMSUNG, Kind.OTHER -> "小组件"
    }

    fun guide(): Map<String, Any> {
        val kind = kind()
        // Brand is the enum name in lower case, for example "xiaomi". directPin is false only for
        // VIVO, which matches the VIVO message routing users to the desktop instead of a shortcut.
        return mapOf(
            "brand" to kind.name.lowercase(),
            "entry" to entryName(kind),
            "directPin" to (kind != Kind.VIVO),
        )
    }

    fun slotTitle(context: Context, slot: BoltWidgetSlot): String = when (slot) {
        BoltWidgetSlot.SMALL -> context.getString(R.string.bolt_widget_slot_small_name)
        BoltWidgetSlot.WIDE -> context.getString(R.string.bolt_widget_slot_wide_name)
        BoltWidgetSlot.LARGE -> context.getString(R.string.bolt_widget_slot_large_name)
    }

    fun manualMessage(context: Context, slot: BoltWidgetSlot, styleLabel: String): String {
        val title = slotTitle(context, slot)
        // Only the XIAOMI text leaves out styleLabel. Every other branch inserts both title and
        // styleLabel.
        return when (kind()) {
            Kind.VIVO -> "vivo 从桌面「挂件」添加，不使用应用快捷方式。请长按桌面空白处，点「挂件」，选择「$title」。添加后会显示「$styleLabel」。"
            Kind.XIAOMI -> "若系统没有弹出确认，请允许「桌面快捷方式」，或长按桌面空白处，打开「小部件」，选择「$title」。"
            Kind.OPPO -> "请长按桌面空白处，点「插件」，选择「$title」。添加后会显示「$styleLabel」。"
            Kind.HUAWEI -> "请长按桌面空白处，点「窗口小工具」，选择「$title」。添加后会显示「$styleLabel」。"
            Kind.HONOR -> "请长按桌面空白处，点「服务卡片」，选择「$title」。添加后会显示「$styleLabel」。"
            Kind.SAMSUNG -> "请长按桌面空白处，点「小组件」，选择「$title」。添加后会显示「$styleLabel」。"
            Kind.OTHER -> "请长按桌面空白处，打开小组件，选择「$title」。添加后会显示「$styleLabel」。"
        }
    }
}
