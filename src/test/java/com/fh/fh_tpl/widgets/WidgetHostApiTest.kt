/*
 * Robolectric tests of the pigeon WidgetHostApi that Dart calls on MainActivity's Flutter engine,
 * sent through DartEnd with the API's codec. Each call is a message on the channel named after the
 * method, and its reply is a list that holds one value. A pin request may answer late, so
 * requestPin sends the message, idles the main looper for ten simulated seconds and reads the
 * reply only when asked. The tests vary launcher pin support and the reported manufacturer. They
 * follow the results into installed widget ids, the pending style record, repaint broadcasts and
 * the route handed to Flutter after a tap.
 */
package com.fh.fh_tpl.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.fh.fh_tpl.DartEnd
import com.fh.fh_tpl.MainActivity
import com.fh.fh_tpl.R
import com.fh.fh_tpl.WidgetCapability
import com.fh.fh_tpl.WidgetHostApi
import com.fh.fh_tpl.WidgetPinResult
import io.flutter.plugin.common.BasicMessageChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A launcher that shows its own pin confirmation, which the user has not answered yet. */
@Implements(AppWidgetManager::class)
class UnansweredPinLauncher : ShadowAppWidgetManager() {
    /**
     * Returns true without ever sending the callback, so the request looks accepted but nothing
     * confirms it.
     */
    @Implementation
    public override fun requestPinAppWidget(provider: ComponentName, extras: Bundle?, callback: PendingIntent?) = true
}

/** The widget plugin's pigeon WidgetHostApi as Dart calls it on MainActivity's engine. */
@RunWith(RobolectricTestRunner::class)
class WidgetHostApiTest {
    @Before fun deliverAsAndroid() = WidgetHost.asAndroid()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity is built and set up when the test instance is created, and DartEnd then talks
     * to its engine.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = DartEnd(controller.get().flutterEngine!!)
    /**
     * The shadow manager, used to toggle pin support and to create widgets.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Sends a pigeon request for method with args and returns the decoded reply list.
     */
    private fun call(method: String, vararg args: Any?) =
        dart.pigeon("dev.flutter.pigeon.widget_plugin.WidgetHostApi.$method", WidgetHostApi.codec, args.toList())

    /** Sends requestPinWidget and lets the pin flow's checks run; the reply is read later, as it may come later. */
    private fun requestPin(id: String): () -> WidgetPinResult? {
        // Stays null until a reply arrives, which lets a test see that no answer has come yet.
        var reply: Any? = null
        BasicMessageChannel(dart.messenger, "dev.flutter.pigeon.widget_plugin.WidgetHostApi.requestPinWidget", WidgetHostApi.codec)
            .send(listOf(id)) { reply = (it as List<*>).single() }
        // Ten seconds of simulated time let the delayed steps of the pin flow run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        return { reply as WidgetPinResult? }
    }

    /**
     * Reads the reply at once, for flows that answer within the idled time.
     */
    private fun pin(id: String) = requestPin(id)()

    @Test
    fun capabilitiesReportTheLaunchersPinSupport() {
        widgets.setRequestPinAppWidgetSupported(true)
        // The last flag of WidgetCapability follows setRequestPinAppWidgetSupported.
        assertEquals(listOf(WidgetCapability("35", true, true)), call("checkWidgetCapabilities"))
        widgets.setRequestPinAppWidgetSupported(false)
        assertEquals(listOf(WidgetCapability("35", true, false)), call("checkWidgetCapabilities"))
    }

    @Test
    fun pinnedWidgetShowsItsStyleAndIsListedAndReported() {
        widgets.setRequestPinAppWidgetSupported(true)
        // The ::4x2 suffix pins the style into the wide slot provider, as the next check shows.
        val result = pin("clock_galaxy_small::4x2")
        assertEquals(WidgetPinResult("pinned", "clock_galaxy_small", null, "已添加到桌面。", true), result)

        val wide = AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, BoltStyledWideWidgetProvider::class.java))
        assertEquals(1, wide.size)
        assertEquals(listOf(wide[0].toString()), call("listInstalledInstanceIds", "clock_galaxy_small::4x2"))
        // A style with nothing placed lists an empty string.
        assertEquals(listOf(""), call("listInstalledInstanceIds", "clock_galaxy_wide"))
        // The launcher's PINNED callback left the pinned style for Flutter, once.
        assertEquals(listOf("clock_galaxy_small"), call("consumePinResult"))
        // A second consume returns null, and the pending record is gone.
        assertEquals(listOf(null), call("consumePinResult"))
        assertNull(BoltWidgetInstances.peekPending(app))
    }

    @Test
    fun unknownStyleIsReservedAndALauncherWithoutPinningGetsThePicker() {
        // A style missing from the registry is reserved with not_registered.
        assertEquals(
            WidgetPinResult("reserved", "no_such_style", "not_registered", "该小组件尚未注册到系统桌面", false),
            pin("no_such_style"),
        )
        // Pin support is not enabled in this test, so the result is requested and the system
        // picker opens for the small slot provider.
        val result = pin("weather_glass_small") as WidgetPinResult
        assertEquals("requested" to "已打开小组件选择器，请选择「桌面小组件 2×2」。", result.status to result.message)
        val picker = shadowOf(app).nextStartedActivity
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, picker.action)
        assertEquals(
            ComponentName(app, BoltStyledSmallWidgetProvider::class.java),
            picker.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName::class.java),
        )
    }

    @Test
    @Config(shadows = [UnansweredPinLauncher::class])
    fun unansweredPinIsRequestedElsewhereAndSettledOnceByTheXiaomiDialog() {
        widgets.setRequestPinAppWidgetSupported(true)
        // With the launcher that never answers, the first request ends as requested, not pinned.
        assertEquals("requested", (pin("clock_flip_wide") as WidgetPinResult).status)

        // From here the flow shows its own confirmation dialog, and each request waits for a
        // button.
        ShadowBuild.setManufacturer("Xiaomi")
        // Positive gives failed with shortcut_permission, negative gives requested with no code,
        // and neutral gives failed with cancelled.
        for ((button, expected) in listOf(
            DialogInterface.BUTTON_POSITIVE to ("failed" to "shortcut_permission"),
            DialogInterface.BUTTON_NEGATIVE to ("requested" to null),
            DialogInterface.BUTTON_NEUTRAL to ("failed" to "cancelled"),
        )) {
            val reply = requestPin("clock_flip_wide")
            // No reply comes before the dialog is answered.
            assertNull(reply())
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            dialog.getButton(button).performClick()
            // The dialog's cancel listener settles too; a second reply would make the messenger throw.
            dialog.cancel()
            // Flushes the reply to the Dart side before it is read.
            dart.idle()
            assertEquals(expected, reply()!!.let { it.status to it.errorCode })
        }
    }

    @Test
    fun vivoIsSentToItsWidgetListAndInstalledSlotWidgetsRepaint() {
        // Two slot widgets already on the home screen.
        val small = widgets.createWidget(BoltStyledSmallWidgetProvider::class.java, R.layout.bolt_widget_poster)
        val wide = widgets.createWidget(BoltStyledWideWidgetProvider::class.java, R.layout.bolt_widget_poster)
        // With this manufacturer the request is not pinned, and the result carries unsupported
        // with an error code.
        ShadowBuild.setManufacturer("vivo")
        val result = pin("weather_glass_wide")!!
        assertEquals("unsupported" to "vivo_pendant", result.status to result.errorCode)
        // associate keeps the last update for each provider class, so each provider maps to the
        // ids in its last update.
        val updates = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
            .associate { it.component!!.className to it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList() }
        assertEquals(
            mapOf(BoltStyledSmallWidgetProvider::class.java.name to listOf(small), BoltStyledWideWidgetProvider::class.java.name to listOf(wide)),
            updates,
        )
        // The style waits for the widget the user adds by hand, which is painted again at 0.5 s and 1.5 s.
        assertEquals(BoltWidgetInstances.Record("weather_glass_wide", BoltWidgetSlot.WIDE), BoltWidgetInstances.peekPending(app))
        shadowOf(app).clearBroadcastIntents()
        // A widget added by hand takes the pending style as it is created.
        val placed = widgets.createWidget(BoltStyledWideWidgetProvider::class.java, R.layout.bolt_widget_poster)
        assertEquals("weather_glass_wide", BoltWidgetInstances.styleOf(app, placed))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        val repaints = shadowOf(app).broadcastIntents.filter { it.component?.className == BoltStyledWideWidgetProvider::class.java.name }
        // Each repaint carries both wide ids, the earlier one and the new one.
        assertEquals(listOf(listOf(wide, placed), listOf(wide, placed)), repaints.map { it.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList() })
    }

    @Test
    fun tappingAPosterHandsItsRouteToFlutter() {
        val id = widgets.createWidget(BoltStyledSmallWidgetProvider::class.java, R.layout.bolt_widget_poster)
        // Clicking the root fires its PendingIntent, which Robolectric records as a started
        // activity.
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.bolt_widget_root).performClick()
        // Hands that intent to the running MainActivity as a new intent.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        // An unconfigured small slot shows clock_galaxy_small, so that style's detail route is
        // handed over, and only once.
        assertEquals(listOf("/tech-widgets/detail/clock_galaxy_small"), call("consumePendingLaunchRoute"))
        assertEquals(listOf(null), call("consumePendingLaunchRoute"))
    }
}
