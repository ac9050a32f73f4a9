/*
 * Acts as a catalogue of home-screen widget styles and the bridge between the Flutter side and
 * those widgets. A fixed list of entries pairs each style id with its own provider class and
 * label; parsePin turns a requested id into a style and a size slot, component maps that slot to
 * one of three shared styled providers, and render draws a style through its own provider.
 * Per-widget settings live in one SharedPreferences file under "<widgetId>_<key>" names, and
 * saving them sends update broadcasts to every placed instance of that style, one per slot.
 * attachRuntimeChannel must run first: it stores the activity and picker launcher that the
 * image-pick flow later needs, and the picker's outcome must be routed back through
 * handleActivityResult or deliverBackgroundPick, which copies the chosen image into app storage
 * and answers the waiting Flutter call.
 */
package com.fh.fh_tpl.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.provider.OpenableColumns
import android.widget.RemoteViews
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object BoltWidgetRegistry {
    /**
     * Name of the method channel; calls arrive only on a channel created with this exact name.
     */
    const val RUNTIME_CHANNEL = "com.fh.fh_tpl/widget_runtime"
    /**
     * Single preferences file shared by saveConfig and getConfig.
     */
    const val PREF_NAME = "bolt_widget_configs"
    /**
     * Request code that handleActivityResult uses to recognise the picker's result among other
     * activity results.
     */
    const val PICK_BACKGROUND_REQUEST = 27201

    /**
     * find scans this list in order and returns the first id that matches, so the order decides
     * which entry wins if an id were listed twice.
     */
    private val entries = listOf(
        Entry("neon_clock", BoltNeonClockWidgetProvider::class.java, "霓虹时钟"),
        Entry("tech_battery", BoltBatteryWidgetProvider::class.java, "科技电量"),
        Entry("birthday", BoltBirthdayWidgetProvider::class.java, "生日倒计时"),
        Entry("photo_wall_small", BoltPhotoSmallWidgetProvider::class.java, "照片墙"),
        Entry("photo_wall_large", BoltPhotoLargeWidgetProvider::class.java, "照片墙大"),
        Entry("blessing", BoltBlessingWidgetProvider::class.java, "祈福"),
        Entry("weather", BoltWeatherWidgetProvider::class.java, "天气预报"),
        Entry("star_clock", BoltStarClockWidgetProvider::class.java, "星愿时钟"),
        Entry("dragon", BoltDragonWidgetProvider::class.java, "龙龙吉祥"),
        Entry("anniversary", BoltAnniversaryWidgetProvider::class.java, "纪念日"),
        Entry("countdown", BoltCountdownWidgetProvider::class.java, "倒计时间"),
        Entry("album_star", BoltAlbumStarWidgetProvider::class.java, "桌面相册"),
        Entry("album_film", BoltAlbumFilmWidgetProvider::class.java, "桌面相册大"),
        Entry("duck_small", BoltDuckSmallWidgetProvider::class.java, "3D大黄鸭"),
        Entry("duck_wide", BoltDuckWideWidgetProvider::class.java, "3D大黄鸭大"),
        Entry("wreath", BoltWreathWidgetProvider::class.java, "花环相框"),
        Entry("distance", BoltDistanceWidgetProvider::class.java, "千里一线牵"),
        Entry("clock_galaxy_small", BoltGalaxySmallClockWidgetProvider::class.java, "星河时钟 2×2"),
        Entry("clock_galaxy_wide", BoltGalaxyWideClockWidgetProvider::class.java, "星河时钟 4×2"),
        Entry("clock_flip_small", BoltFlipSmallClockWidgetProvider::class.java, "翻页时钟 2×2"),
        Entry("clock_flip_wide", BoltFlipWideClockWidgetProvider::class.java, "翻页时钟 4×2"),
        Entry("clock_cute_small", BoltCuteSmallClockWidgetProvider::class.java, "萌趣时钟 2×2"),
        Entry("clock_cute_wide", BoltCuteWideClockWidgetProvider::class.java, "萌趣时钟 4×2"),
        Entry("clock_simple_small", BoltSimpleSmallClockWidgetProvider::class.java, "简约时钟 2×2"),
        Entry("clock_simple_wide", BoltSimpleWideClockWidgetProvider::class.java, "简约时钟 4×2"),
        Entry("clock_weather_small", BoltWeatherSmallClockWidgetProvider::class.java, "天气时钟 2×2"),
        Entry("clock_weather_wide", BoltWeatherWideClockWidgetProvider::class.java, "天气时钟 4×2"),
        Entry("weather_dawn_small", BoltDawnSmallWeatherWidgetProvider::class.java, "晨曦天气 2×2"),
        Entry("weather_dawn_wide", BoltDawnWideWeatherWidgetProvider::class.java, "晨曦天气 4×2"),
        Entry("weather_sakura_small", BoltSakuraSmallWeatherWidgetProvider::class.java, "夜樱天气 2×2"),
        Entry("weather_sakura_wide", BoltSakuraWideWeatherWidgetProvider::class.java, "夜樱天气 4×2"),
        Entry("weather_glass_small", BoltGlassSmallWeatherWidgetProvider::class.java, "玻璃天气 2×2"),
        Entry("weather_glass_wide", BoltGlassWideWeatherWidgetProvider::class.java, "玻璃天气 4×2"),
        Entry("weather_pet_small", BoltPetSmallWeatherWidgetProvider::class.java, "萌宠天气 2×2"),
        Entry("weather_pet_wide", BoltPetWideWeatherWidgetProvider::class.java, "萌宠天气 4×2"),
        Entry("weather_tech_small", BoltTechSmallWeatherWidgetProvider::class.java, "科技天气 2×2"),
        Entry("weather_tech_wide", BoltTechWideWeatherWidgetProvider::class.java, "科技天气 4×2"),
        Entry("weather_rain_small", BoltRainSmallWeatherWidgetProvider::class.java, "雨景天气 2×2"),
        Entry("weather_rain_wide", BoltRainWideWeatherWidgetProvider::class.java, "雨景天气 4×2"),
        Entry("photo_decor_cream_small", BoltCreamSmallPhotoDecorWidgetProvider::class.java, "奶油花边相框 2×2"),
        Entry("photo_decor_cream_wide", BoltCreamWidePhotoDecorWidgetProvider::class.java, "奶油花边相框 4×2"),
        Entry("photo_decor_polaroid_small", BoltPolaroidSmallPhotoDecorWidgetProvider::class.java, "拍立得相册 2×2"),
        Entry("photo_decor_polaroid_wide", BoltPolaroidWidePhotoDecorWidgetProvider::class.java, "拍立得相册 4×2"),
        Entry("photo_decor_film_small", BoltFilmSmallPhotoDecorWidgetProvider::class.java, "胶片回忆 2×2"),
        Entry("photo_decor_film_wide", BoltFilmWidePhotoDecorWidgetProvider::class.java, "胶片回忆 4×2"),
        Entry("photo_decor_garden_small", BoltGardenSmallPhotoDecorWidgetProvider::class.java, "花园写真 2×2"),
        Entry("photo_decor_garden_wide", BoltGardenWidePhotoDecorWidgetProvider::class.java, "花园写真 4×2"),
        Entry("photo_decor_pet_small", BoltPetSmallPhotoDecorWidgetProvider::class.java, "萌宠贴纸 2×2"),
        Entry("photo_decor_pet_wide", BoltPetWidePhotoDecorWidgetProvider::class.java, "萌宠贴纸 4×2"),
        Entry("photo_decor_couple_heart_small", BoltCoupleHeartSmallPhotoDecorWidgetProvider::class.java, "爱心相框 2×2"),
        Entry("photo_decor_couple_heart_wide", BoltCoupleHeartWidePhotoDecorWidgetProvider::class.java, "爱心相框 4×2"),
        Entry("photo_decor_couple_anniversary_small", BoltCoupleAnniversarySmallPhotoDecorWidgetProvider::class.java, "恋爱纪念日 2×2"),
        Entry("photo_decor_couple_anniversary_wide", BoltCoupleAnniversaryWidePhotoDecorWidgetProvider::class.java, "恋爱纪念日 4×2"),
        Entry("photo_decor_couple_polaroid_small", BoltCouplePolaroidSmallPhotoDecorWidgetProvider::class.java, "双人拍立得 2×2"),
        Entry("photo_decor_couple_polaroid_wide", BoltCouplePolaroidWidePhotoDecorWidgetProvider::class.java, "双人拍立得 4×2"),
        Entry("photo_decor_couple_moon_small", BoltCoupleMoonSmallPhotoDecorWidgetProvider::class.java, "月下告白 2×2"),
        Entry("photo_decor_couple_moon_wide", BoltCoupleMoonWidePhotoDecorWidgetProvider::class.java, "月下告白 4×2"),
        Entry("photo_decor_couple_film_small", BoltCoupleFilmSmallPhotoDecorWidgetProvider::class.java, "甜蜜回忆 2×2"),
        Entry("photo_decor_couple_film_wide", BoltCoupleFilmWidePhotoDecorWidgetProvider::class.java, "甜蜜回忆 4×2"),
        Entry("photo_decor_couple_sakura_small", BoltCoupleSakuraSmallPhotoDecorWidgetProvider::class.java, "樱花恋曲 2×2"),
        Entry("photo_decor_couple_sakura_wide", BoltCoupleSakuraWidePhotoDecorWidgetProvider::class.java, "樱花恋曲 4×2"),
        Entry("battery_energy_wide", BoltEnergyBatteryWidgetProvider::class.java, "充电能量 4×2"),
        Entry("battery_ring_wide", BoltRingBatteryWidgetProvider::class.java, "环形电量 4×2"),
        Entry("battery_pet_wide", BoltPetBatteryWidgetProvider::class.java, "萌宠电量 4×2"),
        Entry("battery_status_wide", BoltStatusBatteryWidgetProvider::class.java, "状态电量 4×2"),
        Entry("battery_space_wide", BoltSpaceBatteryWidgetProvider::class.java, "星空电量 4×2"),
        Entry("battery_fresh_wide", BoltFreshBatteryWidgetProvider::class.java, "清新电量 4×2"),
        Entry("battery_flip_wide", BoltFlipBatteryWidgetProvider::class.java, "翻页电量 4×2"),
        Entry("battery_monitor_wide", BoltMonitorBatteryWidgetProvider::class.java, "电池监测 4×2"),
        Entry("battery_energy_compact", BoltEnergyCompactBatteryWidgetProvider::class.java, "充电能量 2×2"),
        Entry("battery_ring_compact", BoltRingCompactBatteryWidgetProvider::class.java, "环形电量 2×2"),
        Entry("battery_pet_compact", BoltPetCompactBatteryWidgetProvider::class.java, "萌宠电量 2×2"),
        Entry("battery_status_compact", BoltStatusCompactBatteryWidgetProvider::class.java, "状态电量 2×2"),
        Entry("battery_space_compact", BoltSpaceCompactBatteryWidgetProvider::class.java, "星空电量 2×2"),
        Entry("battery_fresh_compact", BoltFreshCompactBatteryWidgetProvider::class.java, "清新电量 2×2"),
        Entry("battery_flip_compact", BoltFlipCompactBatteryWidgetProvider::class.java, "翻页电量 2×2"),
        Entry("battery_monitor_compact", BoltMonitorCompactBatteryWidgetProvider::class.java, "电池监测 2×2"),
        Entry("date_sakura_small", BoltSakuraSmallDateWidgetProvider::class.java, "星夜花景 2×2"),
        Entry("date_sakura_wide", BoltSakuraWideDateWidgetProvider::class.java, "星夜花景 4×2"),
        Entry("date_flip_small", BoltFlipSmallDateWidgetProvider::class.java, "翻页日历 2×2"),
        Entry("date_flip_wide", BoltFlipWideDateWidgetProvider::class.java, "翻页日历 4×2"),
        Entry("date_pet_small", BoltPetSmallDateWidgetProvider::class.java, "萌宠手账 2×2"),
        Entry("date_pet_wide", BoltPetWideDateWidgetProvider::class.java, "萌宠手账 4×2"),
        Entry("date_crystal_small", BoltCrystalSmallDateWidgetProvider::class.java, "琉璃水晶 2×2"),
        Entry("date_crystal_wide", BoltCrystalWideDateWidgetProvider::class.java, "琉璃水晶 4×2"),
        Entry("date_hourglass_small", BoltHourglassSmallDateWidgetProvider::class.java, "时光沙漏 2×2"),
        Entry("date_hourglass_wide", BoltHourglassWideDateWidgetProvider::class.java, "时光沙漏 4×2"),
        Entry("date_calendar_small", BoltCalendarSmallDateWidgetProvider::class.java, "月历视图 2×2"),
        Entry("date_calendar_wide", BoltCalendarWideDateWidgetProvider::class.java, "月历视图 4×2"),
        Entry("date_retro_small", BoltRetroSmallDateWidgetProvider::class.java, "复古日历 2×2"),
        Entry("date_retro_wide", BoltRetroWideDateWidgetProvider::class.java, "复古日历 4×2"),
        Entry("date_sunrise_small", BoltSunriseSmallDateWidgetProvider::class.java, "日出极简 2×2"),
        Entry("date_sunrise_wide", BoltSunriseWideDateWidgetProvider::class.java, "日出极简 4×2"),
        Entry("fun_countdown_small", BoltFunCountdownSmallWidgetProvider::class.java, "倒数日 2×2"),
        Entry("fun_countdown_wide", BoltFunCountdownWideWidgetProvider::class.java, "倒数日 4×2"),
        Entry("fun_mood_small", BoltFunMoodSmallWidgetProvider::class.java, "心情打卡 2×2"),
        Entry("fun_mood_wide", BoltFunMoodWideWidgetProvider::class.java, "心情打卡 4×2"),
        Entry("fun_pet_small", BoltFunPetSmallWidgetProvider::class.java, "萌宠陪伴 2×2"),
        Entry("fun_pet_wide", BoltFunPetWideWidgetProvider::class.java, "萌宠陪伴 4×2"),
        Entry("fun_habit_small", BoltFunHabitSmallWidgetProvider::class.java, "习惯养成 2×2"),
        Entry("fun_habit_wide", BoltFunHabitWideWidgetProvider::class.java, "习惯养成 4×2"),
        Entry("fun_quote_small", BoltFunQuoteSmallWidgetProvider::class.java, "趣味语录 2×2"),
        Entry("fun_quote_wide", BoltFunQuoteWideWidgetProvider::class.java, "趣味语录 4×2"),
    )

    /**
     * Channel call waiting for a picker outcome; pickBackgroundImage sets it, and
     * deliverBackgroundPick clears it before replying so each call gets at most one answer.
     */
    @Volatile
    private var pickResult: MethodChannel.Result? = null

    /**
     * Activity whose content resolver deliverBackgroundPick uses to take the URI grant and copy
     * the image; set in attachRuntimeChannel.
     */
    @Volatile
    private var hostActivity: Activity? = null

    /**
     * Starts the picker intent on the host's behalf; while it is null, pickBackgroundImage fails
     * at once with an error.
     */
    @Volatile
    private var launchPicker: ((Intent) -> Unit)? = null

    data class Entry(
        val widgetId: String,
        val provider: Class<out AppWidgetProvider>,
        val label: String,
    ) {
        /**
         * Chooses the default slot in parsePin: "photo_wall_large" and "duck_wide" count as wide
         * by suffix, "album_film" by exact match, and "battery_ring_compact" is not wide.
         */
        val wide: Boolean
            get() = widgetId.endsWith("_wide") || widgetId.endsWith("_large") || widgetId == "album_film"
    }

    /**
     * Parsed form of a pin string; styleId is the id with any "::<size>" suffix removed.
     */
    data class PinRequest(
        val styleId: String,
        val slot: BoltWidgetSlot,
    )

    fun getEntries(): List<Entry> = entries

    fun find(widgetId: String): Entry? = entries.firstOrNull { it.widgetId == widgetId }

    // Format: "<widgetId>::<size>"; unknown sizes fall back to the entry's natural slot.
    fun parsePin(raw: String): PinRequest? {
        // substringBefore returns the whole string when "::" is absent, so a bare "weather" still
        // resolves as an id.
        val id = raw.substringBefore("::")
        val entry = find(id) ?: return null
        // Passing "" as the missing-delimiter value makes a bare id yield an empty tag instead of
        // repeating the id. For example, "weather::4x2" gives WIDE, "weather" falls to the default
        // and gives SMALL, and "album_film::9x9" gives WIDE because that entry is wide.
        val tag = raw.substringAfter("::", "")
        val slot = when (tag) {
            "2x2" -> BoltWidgetSlot.SMALL
            "4x2" -> BoltWidgetSlot.WIDE
            "4x4" -> BoltWidgetSlot.LARGE
            else -> if (entry.wide) BoltWidgetSlot.WIDE else BoltWidgetSlot.SMALL
        }
        return PinRequest(id, slot)
    }

    /**
     * Every style placed at a given size shares one provider component, no matter which entry
     * class the style has. A broadcast addressed here reaches only the provider for that slot.
     */
    fun component(context: Context, slot: BoltWidgetSlot): ComponentName {
        val cls = when (slot) {
            BoltWidgetSlot.LARGE -> BoltStyledLargeWidgetProvider::class.java
            BoltWidgetSlot.WIDE -> BoltStyledWideWidgetProvider::class.java
            BoltWidgetSlot.SMALL -> BoltStyledSmallWidgetProvider::class.java
        }
        return ComponentName(context, cls)
    }

    /**
     * Returns an empty array for an unknown style without asking BoltWidgetInstances.
     */
    fun installedIds(context: Context, widgetId: String): IntArray {
        // A pinned id's "::<size>" suffix is dropped, as in parsePin.
        val styleId = widgetId.substringBefore("::")
        find(styleId) ?: return IntArray(0)
        return BoltWidgetInstances.idsFor(context, styleId)
    }

    fun render(context: Context, entry: Entry, appWidgetId: Int): RemoteViews {
        // Builds the provider reflectively through its no-argument constructor, which throws if a
        // listed class lacks one.
        val provider = entry.provider.getDeclaredConstructor().newInstance()
        // Styles whose provider is not a BoltBaseWidgetProvider are all drawn with the neon clock
        // layout.
        return if (provider is BoltBaseWidgetProvider) {
            provider.render(context, appWidgetId)
        } else {
            BoltNeonClockWidgetProvider.buildViews(context, appWidgetId)
        }
    }

    fun readBatteryPercent(context: Context): Int {
        // Registering a null receiver for this sticky broadcast returns the last battery intent
        // without subscribing to updates. A null result means no reading, which is reported as 0.
        val intent = context.applicationContext.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ) ?: return 0
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Scales the raw level to a percentage. Level 45 with scale 50 gives 90, and a scale of 0
        // is raised to 1 so the division cannot fail.
        return level * 100 / scale.coerceAtLeast(1)
    }

    fun saveConfig(context: Context, widgetId: String, values: Map<String, String>) {
        // Every key is prefixed with the widget id, so settings for different styles share one
        // file without sharing names.
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
        for ((key, value) in values) {
            prefs.putString("${widgetId}_$key", value)
        }
        // apply writes to disk asynchronously but updates the in-memory preferences immediately,
        // so providers woken by the refresh below already read the new values.
        prefs.apply()
        refresh(context, widgetId)
    }

    /**
     * Returns defaultValue when the prefixed key has never been saved; the elvis operator also
     * covers a null stored string.
     */
    fun getConfig(context: Context, widgetId: String, key: String, defaultValue: String): String {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString("${widgetId}_$key", defaultValue) ?: defaultValue
    }

    fun refreshInstalled(context: Context) {
        context.applicationContext.pushInstalledWidgets()
    }

    /**
     * Instances are grouped by slot because each slot is served by a different provider component,
     * and each broadcast can name only one component.
     */
    fun refresh(context: Context, widgetId: String) {
        val bySlot = BoltWidgetInstances.matching(context, widgetId)
            .groupBy { it.second }
        for ((slot, pairs) in bySlot) {
            val ids = pairs.map { it.first }.toIntArray()
            if (ids.isEmpty()) continue
            // The explicit component limits this update to the provider for that slot, and the ids
            // limit it to the instances of this style.
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                component = this@BoltWidgetRegistry.component(context, slot)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            context.sendBroadcast(intent)
        }
    }

    fun attachRuntimeChannel(
        messenger: BinaryMessenger,
        activity: Activity,
        launchPicker: (Intent) -> Unit,
    ) {
        // Stored before the handler is registered, so a pick request arriving on the channel can
        // already find the launcher and activity.
        hostActivity = activity
        this.launchPicker = launchPicker
        MethodChannel(messenger, RUNTIME_CHANNEL).setMethodCallHandler { call, result ->
            val ctx = activity.applicationContext
            when (call.method) {
                "saveWidgetConfig" -> {
                    // A missing widgetId becomes the empty string, so its keys are saved with a
                    // bare "_" prefix.
                    val widgetId = call.argument<String>("widgetId").orEmpty()
                    @Suppress("UNCHECKED_CAST")
                    val rawValues = call.argument<Map<Any?, Any?>>("values").orEmpty()
                    // Keys and values are stringified for SharedPreferences; numbers become their
                    // text, and a null value becomes the string "null".
                    val values = rawValues.entries.associate { (k, v) -> k.toString() to v.toString() }
                    saveConfig(ctx, widgetId, values)
                    result.success(null)
                }
                "getBatteryPercent" -> result.success(readBatteryPercent(ctx))
                "getBatterySnapshot" -> result.success(BoltBatterySnapshot.read(ctx).toChannelMap())
                "desktopAddGuide" -> result.success(BoltDesktopBrand.guide())
                "pickBackgroundImage" -> pickBackgroundImage(activity, result)
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Returns false for any other request code so the caller can pass that result on; otherwise it
     * consumes the result here.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != PICK_BACKGROUND_REQUEST) return false
        deliverBackgroundPick(resultCode, data)
        return true
    }

    fun deliverBackgroundPick(resultCode: Int, data: Intent?) {
        // With no pending call there is nobody to answer, so a stray result is ignored.
        val channelResult = pickResult ?: return
        // Cleared before any reply so a second delivery cannot answer the same call twice.
        pickResult = null
        val owner = hostActivity ?: return
        val uri = data?.data
        // Cancelling the picker, or getting no URI back, answers null rather than an error.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            channelResult.success(null)
            return
        }
        // Persisting the grant is best effort; the image is copied locally anyway.
        runCatching {
            // The persistable grant only works because the picker intent requested
            // FLAG_GRANT_PERSISTABLE_URI_PERMISSION; any exception here is swallowed so the copy
            // still runs.
            owner.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        try {
            // The copy comes first, so a failed copy reports pick_failed even when the name could
            // be read. A missing display name falls back to the copied file's generated name.
            val file = copyImage(owner, uri)
            val name = queryName(owner, uri)
            channelResult.success(
                mapOf(
                    "path" to file.absolutePath,
                    "displayName" to (name ?: file.name),
                ),
            )
        } catch (e: Exception) {
            // Any failure while copying or querying, including an empty copy, becomes this one
            // error code for the Flutter side.
            channelResult.error(
                "pick_failed",
                "保存所选照片失败，请重试或更换图片",
                null,
            )
        }
    }

    private fun pickBackgroundImage(activity: Activity, result: MethodChannel.Result) {
        val picker = launchPicker
        if (picker == null) {
            result.error("pick_failed", "选图未就绪，请重启应用后重试", null)
            return
        }
        // If an earlier pick is still pending, it is answered with null before being replaced, so
        // no caller is left waiting forever.
        pickResult?.success(null)
        pickResult = result
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the choice to image documents that
        // can be opened as streams, which copyImage relies on.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        // If the launcher throws, the pending call is cleared and gets an error at once instead of
        // waiting for a result that will never come.
        runCatching { picker(intent) }
            .onFailure {
                pickResult = null
                result.error("pick_failed", "无法打开相册，请稍后重试", null)
            }
    }

    private fun copyImage(context: Context, uri: Uri): File {
        // mkdirs is harmless when the folder already exists and creates it on first use.
        val dir = File(context.filesDir, "tech_widget_bg").apply { mkdirs() }
        // A random UUID per pick means a new image never overwrites an earlier one; the name
        // always ends in .jpg, whatever the source format.
        val target = File(dir, "bg_${UUID.randomUUID()}.jpg")
        // A null stream from the resolver is turned into an IllegalStateException via error(),
        // which deliverBackgroundPick catches.
        val input = context.contentResolver.openInputStream(uri)
            ?: error("image_copy_empty")
        input.use { input ->
            FileOutputStream(target).use { output ->
                input.copyTo(output)
                output.flush()
            }
        }
        // Rejects a zero-length copy so an empty source counts as a failure instead of a usable
        // background.
        if (!target.exists() || target.length() <= 0L) {
            error("image_copy_empty")
        }
        return target
    }

    /**
     * Returns the first row's DISPLAY_NAME, which may itself be null. With no cursor or no rows,
     * it falls back to the URI's last path segment, and deliverBackgroundPick replaces a null
     * result with the file name.
     */
    private fun queryName(context: Context, uri: Uri): String? {
        val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0)
        }
        return uri.lastPathSegment
    }
}
