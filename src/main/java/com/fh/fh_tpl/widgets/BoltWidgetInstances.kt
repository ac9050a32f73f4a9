/*
 * Keeps a per-widget choice of style id and slot in one private SharedPreferences file, next to a
 * short-lived pending choice and a last-used style for each slot. rememberPending records what the
 * user picked; claim later resolves a new widget id by trying its existing record, then the
 * pending choice, then the slot's last style, then a built-in default, and binds the winner.
 * record, matching and idsFor read the bindings back, and forget drops one. Instance keys are
 * plain integers, so the numeric-key check in matching separates them from the pending and last_
 * keys.
 */
package com.fh.fh_tpl.widgets

import android.content.Context

/**
 * 记录每个已添加的桌面小组件实例：widgetId → styleId（外观字符串 id）+ 档位。
 *
 * store：一个 SharedPreferences（`bolt_widget_instances`）。
 *  - id 本身是数字，不会和固定 key 冲突，所以外观字符串和 pending 信息直接放在同一个文件。
 *  - 键：widgetId.toString() → "外观id|档位"（由 bind/claim 写入）
 *  - 键 `pending_pin`        → "外观id|档位|记录时间戳"，表示"用户刚刚挑了这个外观、还没被认领"。
 *    `claim()` 拿它把新冒出来的那个 widget id 认下来；超过 [PENDING_TTL_MS] 视为过期自动丢弃。
 *  - 键 `last_<档位>`         → 该档位上次用的外观；没有 pending 时 [claim] 复用它，
 *    都没有才落到默认外观。
 */
object BoltWidgetInstances {

    /** 一个实例绑定的外观 id 和档位。 */
    data class Record(val styleId: String, val slot: BoltWidgetSlot)

    private const val PREF = "bolt_widget_instances"
    private const val PENDING_KEY = "pending_pin"
    /**
     * 10 × 60 × 1000 = 600000 ms, so a pending choice stays claimable for ten minutes after
     * rememberPending stores it.
     */
    private const val PENDING_TTL_MS = 10 * 60 * 1000L

    /** 绑定/更新一个 widget id 的外观和档位。 */
    fun bind(context: Context, appWidgetId: Int, styleId: String, slot: BoltWidgetSlot) {
        // Stores "style|SLOT" under the decimal widget id; for example, style clock_galaxy_wide in
        // WIDE becomes "clock_galaxy_wide|WIDE" under key "42".
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(appWidgetId.toString(), "$styleId|${slot.name}")
            .commit()
    }

    /** 记一个待认领的外观：之后由 claim 认走。 */
    fun rememberPending(context: Context, styleId: String, slot: BoltWidgetSlot) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(PENDING_KEY, "$styleId|${slot.name}|${System.currentTimeMillis()}")
            // 同档最近一次选用的外观，没有 pending 时 claim 优先沿用它。
            .putString(lastKey(slot), styleId)
            .commit()
    }

    /** 该档位上一次被选用过的外观；没有记录或为空时返回 null。 */
    fun lastChoice(context: Context, slot: BoltWidgetSlot): String? =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(lastKey(slot), null)
            ?.takeIf { it.isNotEmpty() }

    private fun lastKey(slot: BoltWidgetSlot) = "last_${slot.name}"

    /**
     * Removes only the pending entry; the last_ choices written with it stay in place.
     */
    fun clearPending(context: Context) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().remove(PENDING_KEY).commit()
    }

    /** 查看 pending（是否存在且未过期）。过期时清掉并返回 null，格式不对也返回 null。 */
    fun peekPending(context: Context): Record? {
        val raw = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(PENDING_KEY, null) ?: return null
        val parts = raw.split('|')
        // A usable entry needs at least a non-empty style, a slot name and a timestamp.
        if (parts.size < 3 || parts[0].isEmpty()) return null
        val ts = parts[2].toLongOrNull() ?: return null
        // Stored at t, a read at t+600000 is still valid, and a read at t+600001 clears the entry.
        if (System.currentTimeMillis() - ts > PENDING_TTL_MS) {
            clearPending(context); return null
        }
        // An unknown slot name returns null but leaves the entry stored, unlike the expiry path.
        val slot = runCatching { BoltWidgetSlot.valueOf(parts[1]) }.getOrNull() ?: return null
        return Record(parts[0], slot)
    }

    /** 默认外观 id（WIDE 用宽版，SMALL/LARGE 用小版）。全局 fallback。 */
    fun defaultStyleId(slot: BoltWidgetSlot): String = when (slot) {
        BoltWidgetSlot.WIDE -> "clock_galaxy_wide"
        BoltWidgetSlot.SMALL, BoltWidgetSlot.LARGE -> "clock_galaxy_small"
    }

    /**
     * 认领一个新冒出来的 widget id：
     *  1. 已经记录过且外观仍存在 → 原样返回。
     *  2. 否则用 pending（若存在且**同档位**且外观存在）— 用户刚挑的样式优先级最高。
     *  3. 否则复用"该档位上次用的外观"（若仍存在）。
     *  4. 否则落到全局默认外观。
     * 后三种路径都会 bind，确保 [record] 之后 ≠ null。
     */
    fun claim(context: Context, appWidgetId: Int, slot: BoltWidgetSlot): Record {
        // An existing binding is kept only while the registry still knows its style; otherwise the
        // id falls through and is rebound below.
        record(context, appWidgetId)?.takeIf { BoltWidgetRegistry.find(it.styleId) != null }?.let { return it }
        val pending = peekPending(context)
        // claim does not clear pending, so every new widget of the same slot claimed within the
        // TTL receives the same style.
        val pendingStyle = pending?.takeIf { it.slot == slot }?.styleId
            ?.takeIf { BoltWidgetRegistry.find(it) != null }
        if (pendingStyle != null) {
            bind(context, appWidgetId, pendingStyle, slot)
            return Record(pendingStyle, slot)
        }
        val last = lastChoice(context, slot)?.takeIf { BoltWidgetRegistry.find(it) != null }
        // With no last choice for WIDE, this falls to clock_galaxy_wide.
        val style = last ?: defaultStyleId(slot)
        bind(context, appWidgetId, style, slot)
        return Record(style, slot)
    }

    fun record(context: Context, appWidgetId: Int): Record? {
        val raw = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(appWidgetId.toString(), null) ?: return null
        val style = raw.substringBefore('|').takeIf { it.isNotEmpty() } ?: return null
        // A value without '|' yields the default "SMALL", and an unknown name also maps to SMALL,
        // so a stored style always produces a Record.
        val slotName = raw.substringAfter('|', "SMALL")
        val slot = runCatching { BoltWidgetSlot.valueOf(slotName) }.getOrDefault(BoltWidgetSlot.SMALL)
        return Record(style, slot)
    }

    /** 读某个实例当前绑定的外观 id；未绑定返回 null。 */
    fun styleOf(context: Context, appWidgetId: Int): String? = record(context, appWidgetId)?.styleId

    /** 列出所有绑定到 [styleId] 的实例 id + 各自档位。 */
    fun matching(context: Context, styleId: String): List<Pair<Int, BoltWidgetSlot>> {
        // Reads every entry; pending_pin and last_ keys drop out because toIntOrNull fails on
        // them.
        val all = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).all
        return all.mapNotNull { (key, v) ->
            val id = key.toIntOrNull() ?: return@mapNotNull null
            val raw = v as? String ?: return@mapNotNull null
            // The style before the first '|' must equal styleId exactly.
            if (raw.substringBefore('|') != styleId) return@mapNotNull null
            val slot = runCatching { BoltWidgetSlot.valueOf(raw.substringAfter('|', "SMALL")) }
                .getOrDefault(BoltWidgetSlot.SMALL)
            id to slot
        }
    }

    /** 同上但只要 id。 */
    fun idsFor(context: Context, styleId: String): IntArray =
        matching(context, styleId).map { it.first }.toIntArray()

    /**
     * Removes only this id's binding, using apply rather than commit; the slot's last_ choice is
     * kept.
     */
    fun forget(context: Context, appWidgetId: Int) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .remove(appWidgetId.toString())
            .apply()
    }
}
