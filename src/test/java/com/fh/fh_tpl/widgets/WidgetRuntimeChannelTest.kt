/*
 * Drives MainActivity's widget runtime and weather location channels from the Dart side through
 * DartEnd inside Robolectric, then checks the replies and their side effects. Each test gets a
 * fresh activity whose Flutter engine DartEnd wraps. runtime() serves calls that answer at once,
 * and later() serves calls whose reply comes only after an activity result or a background lookup.
 * Replies are read only after dart.idle() has drained pending work, so every assertion follows an
 * idle. CityGeocoder stands in for Geocoder so the place lookup succeeds without a real geocoding
 * service.
 */
package com.fh.fh_tpl.widgets

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.widget.ImageView
import com.fh.fh_tpl.DartEnd
import com.fh.fh_tpl.MainActivity
import com.fh.fh_tpl.R
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPausedLooper
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale

/** A geocoder that names the city at any point. */
@Implements(Geocoder::class)
class CityGeocoder {
    /**
     * Answers the listener form of getFromLocation at once with one Address whose locality has
     * spaces around it, so the place test can check that the returned city name has been trimmed.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(listOf(Address(Locale.CHINA).apply { adminArea = "上海市"; locality = " 上海 " }))

    companion object {
        @JvmStatic @Implementation fun isPresent() = true
    }
}

/** MainActivity's widget_runtime and weather_location channels as Dart calls them. */
@RunWith(RobolectricTestRunner::class)
class WidgetRuntimeChannelTest {
    /**
     * Runs before every test, so each one starts with WidgetHost set the same way.
     */
    @Before fun deliverAsAndroid() = WidgetHost.asAndroid()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test builds its own activity; setup() takes it
     * through create, start and resume, so its Flutter engine exists before DartEnd wraps it.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * The !! fails construction, and so the test, if the activity has no engine.
     */
    private val dart = DartEnd(controller.get().flutterEngine!!)

    private fun runtime(method: String, args: Any? = null) = dart.invoke(BoltWidgetRegistry.RUNTIME_CHANNEL, method, args)

    /** Invokes [method] and returns a reader of its reply, which may arrive later. */
    private fun later(channel: String, method: String): () -> Any? {
        // The "no reply" sentinel tells a missing reply apart from a null success. Errors are
        // stored as their code and notImplemented as that word, so each outcome can be compared as
        // one value.
        var reply: Any? = "no reply"
        MethodChannel(dart.messenger, channel).invokeMethod(method, null, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // One idle delivers whatever can be answered at once. The returned closure reads the
        // variable on each call, so a reply that arrives later still shows up.
        dart.idle()
        return { reply }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun savedConfigIsStoredAndRepaintsTheInstalledWidget() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(BoltStyledSmallWidgetProvider::class.java, R.layout.bolt_widget_poster)
        // Reads one pixel of the rendered background bitmap; native graphics mode gives real
        // pixels, so a color change can be seen.
        fun background() = (widgets.getViewFor(id).findViewById<ImageView>(R.id.bolt_widget_bg).drawable as BitmapDrawable)
            .bitmap.getPixel(10, 10)

        // Proves the widget does not already show the target color, so the last assertion can only
        // pass through a repaint.
        assertNotEquals(0xFFFF3366.toInt(), background())
        val values = mapOf("backgroundMode" to "color", "backgroundColor" to "#FF3366")
        // A successful save replies null and stores each value under widgetId_valueName, e.g.
        // clock_galaxy_small_backgroundMode.
        assertEquals(null, runtime("saveWidgetConfig", mapOf("widgetId" to "clock_galaxy_small", "values" to values)))
        assertEquals("color", app.getSharedPreferences(BoltWidgetRegistry.PREF_NAME, Context.MODE_PRIVATE)
            .getString("clock_galaxy_small_backgroundMode", null))
        // Idles before reading the pixel so that any repaint queued by the save has run.
        dart.idle()
        assertEquals(0xFFFF3366.toInt(), background())
    }

    @Test
    fun batteryAndDesktopGuideAnswerFromTheDevice() {
        // The sticky broadcast is what the battery calls read: level 45 of scale 50 gives 45 × 100
        // / 50 = 90 percent, and 315 tenths of a degree gives 31.5 °C. Status FULL yields full
        // true while charging stays false.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
        assertEquals(90, runtime("getBatteryPercent"))
        @Suppress("UNCHECKED_CAST")
        val snapshot = runtime("getBatterySnapshot") as Map<String, Any?>
        assertEquals(listOf(90, false, true, 31.5), listOf("percent", "charging", "full", "temperatureC").map(snapshot::get))

        // The manufacturer chooses the guide: the reply carries that brand, its entry label and
        // directPin false.
        ShadowBuild.setManufacturer("vivo")
        assertEquals(mapOf("brand" to "vivo", "entry" to "挂件", "directPin" to false), runtime("desktopAddGuide"))
        assertEquals("notImplemented", runtime("noSuchMethod"))
    }

    @Test
    fun pickedBackgroundComesBackThroughMainActivitysResult() {
        // The result is fed back through the shadow of the real activity, so MainActivity's own
        // result handling answers the channel.
        val activity = shadowOf(controller.get())
        val uri = Uri.parse("content://com.example.photos/images/sunset.jpg")
        // Registers content for the URI so the picked document can be opened and copied.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))

        // The first pick is cancelled and must reply null.
        val cancelled = later(BoltWidgetRegistry.RUNTIME_CHANNEL, "pickBackgroundImage")
        val first = activity.nextStartedActivityForResult
        // The picker is launched as ACTION_OPEN_DOCUMENT under PICK_BACKGROUND_REQUEST; the result
        // is matched by that request code.
        assertEquals(BoltWidgetRegistry.PICK_BACKGROUND_REQUEST to Intent.ACTION_OPEN_DOCUMENT, first.requestCode to first.intent.action)
        activity.receiveResult(first.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, cancelled())

        val picked = later(BoltWidgetRegistry.RUNTIME_CHANNEL, "pickBackgroundImage")
        // A second pick succeeds with the URI; the reply gives a display name and the path of a
        // local copy holding the same bytes.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        @Suppress("UNCHECKED_CAST")
        val answer = picked() as Map<String, String>
        assertEquals("sunset.jpg", answer["displayName"])
        assertArrayEquals(byteArrayOf(1, 2, 3), File(answer["path"]!!).readBytes())
    }

    @Test
    @Config(shadows = [CityGeocoder::class])
    fun resolvePlaceNeedsLocationPermissionThenNamesTheCity() {
        /** Waits for the lookup thread's reply to reach the main looper. */
        fun resolve(): Any? {
            val reply = later(BoltWeatherLocation.CHANNEL, "resolvePlace")
            // Up to 20 rounds: check for a reply, let the paused main looper wait up to 5 seconds
            // for a posted task, then idle DartEnd. If nothing arrives, the last read still
            // returns "no reply".
            repeat(20) {
                if (reply() != "no reply") return reply()
                (shadowOf(Looper.getMainLooper()) as ShadowPausedLooper).poll(5_000)
                dart.idle()
            }
            return reply()
        }
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // An enabled network provider with a last known fix gives the lookup a location without
        // waiting for updates.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 31.2304; longitude = 121.4737; time = 1_000L
        })
        // Without location permission, resolvePlace replies null.
        assertEquals(null, resolve())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        @Suppress("UNCHECKED_CAST")
        val place = resolve() as Map<String, Any?>
        // The location is longitude then latitude with two decimals: 121.4737 becomes 121.47 and
        // 31.2304 becomes 31.23.
        assertEquals("上海" to "121.47,31.23", place["city"] to place["location"])
        // A successful resolve also persists the place, and its updatedAt matches the stored
        // updatedAtMs.
        assertEquals(place["updatedAt"], BoltWeatherLocation.readPersisted(app)?.updatedAtMs)
    }
}
