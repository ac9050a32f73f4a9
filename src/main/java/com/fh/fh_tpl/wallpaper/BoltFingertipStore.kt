/*
 * Keeps a single fingertip-effect configuration as one JSON string in SharedPreferences, so each
 * persist replaces the previous one. Reading parses that string back, using the constructor
 * defaults for missing fields, and clamps the values. Persisting also switches the selected live
 * content to this effect. Background images are copied into filesDir/fingertip_backgrounds under
 * timestamped names, and the copy methods return the new absolute path or null.
 */
package com.fh.fh_tpl.wallpaper

import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONObject

/**
 * 功能说明：手指魔法配置持久化，全局只保留"最后应用"的一份配置，新应用覆盖旧配置。
 */
object BoltFingertipStore {

    /**
     * Both read and persist must use this file name and the key below, or a read returns the
     * defaults.
     */
    const val PREFS = "bolt_fingertip_prefs"
    const val KEY_CONFIG_JSON = "applied_config_json"

    /** 应用配置时写入的当前激活 liveContent id。 */
    const val CONTENT_ID = "bolt_fingertip_magic"

    /**
     * 最后一次应用的手指魔法参数集。
     */
    data class Config(
        val effectId: String = "fingertip_paw_trail",
        val size: Float = 1f,
        val count: Float = 1f,
        val durationMs: Int = 900,
        val trigger: String = "both",
        val backgroundKind: String = "gradient",
        val backgroundValue: String = "",
        val workId: String = "",
        val spritePath: String = "",
    ) {
        /**
         * Only "tap", "swipe" and "both" enable anything; any other trigger string leaves both tap
         * and swipe disabled.
         */
        fun allowsTap(): Boolean = trigger == "tap" || trigger == "both"
        fun allowsSwipe(): Boolean = trigger == "swipe" || trigger == "both"
        /**
         * Pulls values into range, for example size 2.0 becomes 1.6 and durationMs 200 becomes
         * 400, while trigger and the string fields are kept as they are.
         */
        fun clamp(): Config = copy(
            size = size.coerceIn(0.6f, 1.6f),
            count = count.coerceIn(0.4f, 1.6f),
            durationMs = durationMs.coerceIn(400, 1800),
        )

        fun toJson(): String = JSONObject().apply {
            put("effectId", effectId)
            // Floats are written as doubles, and fromJson reads them back with optDouble and
            // converts them to Float.
            put("size", size.toDouble())
            put("count", count.toDouble())
            put("durationMs", durationMs)
            put("trigger", trigger)
            put("backgroundKind", backgroundKind)
            put("backgroundValue", backgroundValue)
            put("workId", workId)
            put("spritePath", spritePath)
        }.toString()

        companion object {
            fun fromJson(raw: String?): Config {
                // A null or blank string yields the defaults, which already sit inside the clamp
                // ranges.
                if (raw.isNullOrBlank()) return Config()
                return try {
                    val json = JSONObject(raw)
                    // Each missing key falls back to the same default as the constructor, and
                    // clamp fixes out-of-range stored values.
                    Config(
                        effectId = json.optString("effectId", "fingertip_paw_trail"),
                        size = json.optDouble("size", 1.0).toFloat(),
                        count = json.optDouble("count", 1.0).toFloat(),
                        durationMs = json.optInt("durationMs", 900),
                        trigger = json.optString("trigger", "both"),
                        backgroundKind = json.optString("backgroundKind", "gradient"),
                        backgroundValue = json.optString("backgroundValue", ""),
                        workId = json.optString("workId", ""),
                        spritePath = json.optString("spritePath", ""),
                    ).clamp()
                } catch (_: Exception) {
                    // Malformed JSON yields the whole default config, never a partly parsed one.
                    Config()
                }
            }
        }
    }

    /** 持久化最后应用配置，并切换 live_content 到手指魔法。 */
    fun persist(context: Context, config: Config) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The config is clamped before it is serialized, so stored JSON is always in range;
        // apply() writes in the background.
        prefs.edit().putString(KEY_CONFIG_JSON, config.clamp().toJson()).apply()
        // The config is written before live content is switched to CONTENT_ID.
        WallpaperAssetLoader.persistSelectedLiveContent(context, CONTENT_ID)
    }

    /** 读取最后应用配置；未持久化过则返回默认配置。 */
    fun read(context: Context): Config {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Config.fromJson(prefs.getString(KEY_CONFIG_JSON, null))
    }

    /**
     * 把外部 content Uri 指向的背景图复制到本应用私有目录，返回路径字符串；失败时返回 null。
     */
    fun persistBackgroundUri(context: Context, uri: Uri): String? {
        return try {
            val dir = File(context.filesDir, "fingertip_backgrounds").apply { mkdirs() }
            val target = File(dir, "bg_${System.currentTimeMillis()}.jpg")
            // If the resolver returns no stream, the function returns null instead of a path.
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } ?: return null
            target.absolutePath
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 把已有文件复制一份到本应用私有背景目录，返回新路径；源文件不存在或复制失败时返回 null。
     */
    fun persistBackgroundFile(context: Context, path: String): String? {
        return try {
            val source = File(path)
            if (!source.exists()) return null
            val dir = File(context.filesDir, "fingertip_backgrounds").apply { mkdirs() }
            // Adding the source name keeps two copies made in the same millisecond apart, and
            // overwrite replaces any file that already has this name.
            val target = File(dir, "bg_${System.currentTimeMillis()}_${source.name}")
            source.copyTo(target, overwrite = true)
            target.absolutePath
        } catch (_: Exception) {
            null
        }
    }
}
