/*
 * Robolectric tests that run each widget family through the path Android uses: a config is saved,
 * instances are placed, and an explicit broadcast goes to the provider, after which the shadow
 * AppWidgetManager holds the drawn view. The checks cover manifest declarations, weather text with
 * its stale-cache fallback, clock backgrounds, forecast rows and battery descriptions. They also
 * cover the update a power broadcast forwards to slot instances, redraws on time broadcasts, photo
 * frames and plain text cards. Expected values are computed from the current clock, locale and
 * zone, so they hold at any run time.
 */
package com.fh.fh_tpl.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.view.View
import android.widget.ProgressBar
import com.fh.fh_tpl.R
import com.fh.fh_tpl.widgets.WidgetHost.app
import com.fh.fh_tpl.widgets.WidgetHost.bitmap
import com.fh.fh_tpl.widgets.WidgetHost.colorOf
import com.fh.fh_tpl.widgets.WidgetHost.deliver
import com.fh.fh_tpl.widgets.WidgetHost.place
import com.fh.fh_tpl.widgets.WidgetHost.render
import com.fh.fh_tpl.widgets.WidgetHost.text
import com.fh.fh_tpl.widgets.WidgetHost.view
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * NATIVE graphics mode gives real pixels for the getPixel checks on backgrounds, icons and photo
 * frames.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetFamiliesTest {
    /**
     * Before each test, limits delivery to the provider each broadcast names.
     */
    @Before fun deliverAsAndroid() = WidgetHost.asAndroid()

    /**
     * JUnit builds a fresh instance for each test, so each test has one timestamp, shared by the
     * saved weather times and the expected status text.
     */
    private val now = System.currentTimeMillis()
    /**
     * Formats a time in the default locale and zone, the way the expected status line shows it.
     */
    private fun hhmm(time: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(time))

    @Test
    fun everyRegisteredWidgetIsDeclaredAndRendersItsLayoutOnUpdate() {
        val pm = app.packageManager
        // For every registry entry, finds its receiver in the manifest, checks that the
        // appwidget-provider meta-data names a layout as initialLayout, then checks that a
        // rendered instance's root has a click listener.
        for (entry in BoltWidgetRegistry.getEntries()) {
            val info = pm.getReceiverInfo(ComponentName(app, entry.provider), PackageManager.GET_META_DATA)
            val xml = info.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
            // The parser starts before the document, so it must reach the appwidget-provider start
            // tag before its attributes can be read.
            while (xml.name != "appwidget-provider") xml.next()
            // getAttributeResourceValue returns 0 when the attribute is missing, and
            // getResourceTypeName then throws, which fails the entry.
            assertEquals(entry.widgetId, "layout", app.resources.getResourceTypeName(xml.getAttributeResourceValue(ANDROID, "initialLayout", 0)))
            val root = render(entry.provider)
            assertTrue(entry.widgetId, root.hasOnClickListeners())
        }
    }

    @Test
    fun weatherClockShowsSavedWeatherAndFillsThePersistedPlace() {
        // The update time is now, so the weather counts as fresh and is drawn as saved.
        val fresh = render(BoltWeatherWideClockWidgetProvider::class.java, mapOf(
            "weather_city" to "上海", "weather_temp" to "21", "weather_condition" to "多云",
            "weather_humidity" to "55", "weather_updated_at" to now.toString(),
        ))
        assertEquals(listOf("上海", "21°", "多云", "湿度 55%", "${hhmm(now)}更新"), listOf(
            R.id.clock_v4_weather_city, R.id.clock_v4_weather_temp, R.id.clock_v4_weather_condition,
            R.id.clock_v4_weather_humidity, R.id.clock_v4_weather_status,
        ).map { fresh.text(it) })
        assertEquals(View.VISIBLE, fresh.findViewById<View>(R.id.clock_v4_weather_humidity).visibility)

        // Three-hour-old weather is stale: the place BoltWeatherLocation persisted fills the city.
        val old = now - 3 * 3_600_000L
        // The persisted place carries a name, a location string and a time.
        BoltWeatherLocation.persist(app, BoltWeatherLocation.Place("杭州", "120.15,30.28", now))
        val small = render(BoltWeatherSmallClockWidgetProvider::class.java, mapOf(
            "weather_city" to "上海", "weather_temp" to "18", "weather_updated_at" to old.toString(),
        ))
        // Rendering stale weather copied the persisted place into this style's config under
        // weather_city and weather_location.
        assertEquals("杭州", BoltWidgetRegistry.getConfig(app, "clock_weather_small", "weather_city", ""))
        assertEquals("120.15,30.28", BoltWidgetRegistry.getConfig(app, "clock_weather_small", "weather_location", ""))
        assertEquals("杭州", small.text(R.id.clock_v4_weather_city))
        // Stale weather is labelled as cached, with the time it was updated.
        assertEquals("缓存 · ${hhmm(old)}更新", small.text(R.id.clock_v4_weather_status))
    }

    @Test
    fun clockBackgroundFollowsTheSavedMode() {
        // With no config, the clock draws its skin drawable.
        val skin = render(BoltGalaxySmallClockWidgetProvider::class.java)
        assertEquals(colorOf(R.drawable.bolt_clock_galaxy_small_v4), skin.bitmap(R.id.bolt_widget_bg).getPixel(5, 5))
        // The color background mode replaces the skin with a plain ColorDrawable of the saved
        // colour.
        val colored = render(BoltFlipWideClockWidgetProvider::class.java, mapOf("backgroundMode" to "color", "backgroundColor" to "#FF0000"))
        assertEquals(Color.RED, (colored.findViewById<View>(R.id.bolt_widget_bg).background as ColorDrawable).color)
    }

    @Test
    fun weatherV1ShowsNowAndForecast() {
        // The ISO form with offset in which the hourly entries are written.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        // Three hourly points, one, two and three hours ahead.
        val hours = (1..3).map { now + it * 3_600_000L }
        // Temperatures run 20, 21, 22 by position, and every hour has the same rain condition.
        val hourly = hours.joinToString(",", "[", "]") { """{"time":"${iso.format(Date(it))}","temp":${20 + hours.indexOf(it)},"condition":"小雨"}""" }
        val view = render(BoltTechSmallWeatherWidgetProvider::class.java, mapOf(
            "weather_city" to "北京", "weather_temp" to "23", "weather_condition" to "晴", "weather_humidity" to "40",
            "weather_wind" to "3级", "weather_updated_at" to now.toString(), "weather_hourly" to hourly,
        ))
        // The hour labels are expected in Asia/Shanghai whatever the device zone, so the expected
        // label uses that zone.
        val label = SimpleDateFormat("HH时", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
        // Current values come first, then a now column with the current temperature, then forecast
        // column 0 labelled with its hour at 20° and column 2 at 22°.
        assertEquals(listOf("北京", "23°", "晴", "湿度 40%", "风力 3级", "现在", "23°", label.format(Date(hours[0])), "20°", "22°"), listOf(
            R.id.weather_v1_city, R.id.weather_v1_temp, R.id.weather_v1_condition, R.id.weather_v1_humidity, R.id.weather_v1_wind,
            R.id.weather_v1_now_label, R.id.weather_v1_now_temp, R.id.weather_v1_forecast_day_0, R.id.weather_v1_forecast_temp_0,
            R.id.weather_v1_forecast_temp_2,
        ).map { view.text(it) })
        // The condition 晴 selects the sun icon, and the hourly rain condition selects the rain
        // icon for forecast column 1.
        assertEquals(colorOf(R.drawable.bolt_weather_icon_sun_v1), view.bitmap(R.id.weather_v1_icon).getPixel(0, 0))
        assertEquals(colorOf(R.drawable.bolt_weather_icon_rain_v1), view.bitmap(R.id.weather_v1_forecast_icon_1).getPixel(0, 0))
        // The air view is hidden; no config for it was saved.
        assertEquals(View.GONE, view.findViewById<View>(R.id.weather_v1_air).visibility)
        assertEquals(colorOf(R.drawable.bolt_weather_tech_small_v1), view.bitmap(R.id.bolt_widget_bg).getPixel(5, 5))

        // Without hourly data the row shows the days, with no "now" column.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date(now))
        val daily = render(BoltRainWideWeatherWidgetProvider::class.java, mapOf(
            "weather_daily" to """[{"date":"$today","tempMax":25,"tempMin":18,"condition":"阴"}]""",
        ))
        // No weather_updated_at was saved, so the status shows the waiting text.
        assertEquals("等待天气数据", daily.text(R.id.weather_v1_status))
        // A daily entry shows max over min: 25 and 18 become "25°/18°".
        assertEquals("25°/18°", daily.text(R.id.weather_v1_forecast_temp_0))
        assertEquals(View.GONE, daily.findViewById<View>(R.id.weather_v1_now_column).visibility)
        // Only one day was given, so the second forecast column is hidden.
        assertEquals(View.GONE, daily.findViewById<View>(R.id.weather_v1_forecast_column_1).visibility)
    }

    @Test
    fun batteryWidgetsShowTheStickyBatteryState() {
        // 5,400,001 ms is just over 90 minutes and the description says 1 hour 31 minutes, so the
        // remaining time is rounded up to the next whole minute.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setChargeTimeRemaining(5_400_001L)
        // Level 40 of scale 50 gives 80%. Temperature 315 is in tenths of a degree, giving 31.5°C,
        // and voltage 4200 in millivolts gives 4.20V.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 4200))
        assertEquals("电池监测，电量 80%，充电中，预计1小时31分钟充满，电池健康 良好，温度 31.5°C，电压 4.20V",
            render(BoltMonitorBatteryWidgetProvider::class.java).contentDescription)
        // The compact pet style describes only level, status and time to full.
        assertEquals("萌宠电量，电量 80%，充电中，预计1小时31分钟充满", render(BoltPetCompactBatteryWidgetProvider::class.java).contentDescription)

        val legacy = render(BoltBatteryWidgetProvider::class.java)
        assertEquals("80%", legacy.text(R.id.bolt_widget_value))
        assertEquals(80, legacy.findViewById<ProgressBar>(R.id.bolt_widget_progress).progress)
        // A power broadcast re-renders the slot instances that show the legacy battery style.
        val slot = place(BoltStyledSmallWidgetProvider::class.java).single()
        // Binds this small slot to tech_battery, the legacy battery style the power broadcast
        // looks for.
        BoltWidgetInstances.bind(app, slot, "tech_battery", BoltWidgetSlot.SMALL)
        // deliver also asserts that the legacy provider declares ACTION_POWER_CONNECTED in the
        // manifest.
        deliver(BoltBatteryWidgetProvider::class.java, Intent(Intent.ACTION_POWER_CONNECTED))
        // The legacy provider answers with an APPWIDGET_UPDATE addressed to the styled small
        // provider that carries only the bound slot's id.
        val update = shadowOf(app).broadcastIntents.last { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(BoltStyledSmallWidgetProvider::class.java.name, update.component?.className)
        assertEquals(listOf(slot), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        // The slot now shows the percentage, so the forwarded update was drawn.
        assertEquals("80%", view(slot)!!.text(R.id.bolt_widget_value))
    }

    @Test
    fun timeBroadcastsRedrawEveryPlacedDateAndFunInstance() {
        val date = BoltDateSnapshot.from()
        // Each row gives a provider, the broadcast that must redraw it, and the content
        // description expected afterwards.
        for ((cls, action, description) in listOf(
            Triple(BoltSakuraSmallDateWidgetProvider::class.java, Intent.ACTION_TIME_CHANGED, "星夜花景，${date.year}年${date.fullDate}，${date.weekday}"),
            Triple(BoltCalendarWideDateWidgetProvider::class.java, Intent.ACTION_TIMEZONE_CHANGED, "月历视图，${date.year}年${date.fullDate}，${date.weekday}"),
            Triple(BoltFunPetWideWidgetProvider::class.java, Intent.ACTION_DATE_CHANGED, "萌宠陪伴，点击查看提醒"),
        )) {
            // Two undrawn instances, so a non-null view with the description shows that the
            // broadcast drew every placed id.
            val ids = place(cls, 2)
            deliver(cls, Intent(action))
            ids.forEach { assertEquals(description, view(it)!!.contentDescription) }
        }
        // The countdown description includes the saved title.
        assertEquals("倒数日，考试", render(BoltFunCountdownWideWidgetProvider::class.java, mapOf("title" to "考试")).contentDescription)
    }

    @Test
    fun photoDecorClipsSavedPhotosIntoTheFrameWindows() {
        val frame = colorOf(R.drawable.bolt_photo_decor_couple_heart_small_v1)
        val skin = render(BoltCoupleHeartSmallPhotoDecorWidgetProvider::class.java).bitmap(R.id.bolt_photo_decor_art)
        // Without photos, the art is the frame itself.
        assertEquals(frame, skin.getPixel(2, 2))

        // backgroundPath and photoSecondPath point to solid green and blue PNG files, one for each
        // window.
        val view = render(BoltCoupleHeartSmallPhotoDecorWidgetProvider::class.java, mapOf(
            "backgroundMode" to "image", "backgroundPath" to photo("a", Color.GREEN), "photoSecondPath" to photo("b", Color.BLUE),
        ))
        val art = view.bitmap(R.id.bolt_photo_decor_art)
        // windows.json puts the two windows side by side in the upper part of the frame.
        assertEquals(listOf(Color.GREEN, Color.BLUE, frame, frame), listOf(
            art.getPixel(art.width * 28 / 100, art.height * 4 / 10), art.getPixel(art.width * 72 / 100, art.height * 4 / 10),
            art.getPixel(1, art.height * 4 / 10), art.getPixel(art.width / 2, art.height * 9 / 10),
        ))
        assertEquals(View.GONE, view.findViewById<View>(R.id.bolt_photo_decor_custom).visibility)
    }

    @Test
    fun textWidgetsShowTheirConfig() {
        // The saved count appears as the value text.
        assertEquals("7", render(BoltBlessingWidgetProvider::class.java, mapOf("count" to "7")).text(R.id.bolt_widget_value))
        val dragon = render(BoltDragonWidgetProvider::class.java)
        // With no config, the dragon card shows its default title and value.
        assertEquals(listOf("龙龙吉祥", "点击打开"), listOf(dragon.text(R.id.bolt_widget_title), dragon.text(R.id.bolt_widget_value)))
        val today = Calendar.getInstance()
        // The duck card's title is today's date, formatted in the default locale.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(today.time),
            render(BoltDuckWideWidgetProvider::class.java).text(R.id.bolt_widget_title))
        val weekdays = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
        val weather = render(BoltWeatherWidgetProvider::class.java)
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so minus one indexes today. The plain
        // value mod 7 indexes tomorrow: Saturday, 7, wraps to 0, which is Sunday.
        assertEquals(weekdays[today.get(Calendar.DAY_OF_WEEK) - 1], weather.text(R.id.bolt_weather_day_1))
        assertEquals(weekdays[today.get(Calendar.DAY_OF_WEEK) % 7], weather.text(R.id.bolt_weather_day_2))
        assertNotNull(render(BoltNeonClockWidgetProvider::class.java).findViewById(R.id.bolt_neon_clock_time))
    }

    /**
     * Writes a 30×30 PNG of one colour to the app's files dir and returns its path for the photo
     * config. The same name overwrites the earlier file.
     */
    private fun photo(name: String, color: Int): String {
        val file = File(app.filesDir, "$name.png")
        val bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    private companion object {
        /**
         * Namespace for reading android: attributes from the provider XML.
         */
        const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
