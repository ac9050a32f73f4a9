/*
 * Checks that WidgetHostApi's pigeon codec carries its data classes and errors intact. A fixed
 * in-test implementation is set up directly on a bare FlutterEngine rather than through
 * MainActivity, so only the channel and codec are exercised.
 */
package com.fh.fh_tpl

import org.robolectric.RuntimeEnvironment
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetHostApiCodecTest {
    private val prefix = "dev.flutter.pigeon.widget_plugin.WidgetHostApi."

    @Test
    fun capabilityAndPinResultCrossTheMessengerIntact() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        val capability = WidgetCapability("35", androidWidgetSupported = true, pinSupported = false)
        val pinned = WidgetPinResult("requested", "clock_v4", null, "ok", true)
        // requestPinWidget succeeds only for the pinned result's widget id; any other id fails
        // with a WidgetPluginFlutterError whose message and details carry that id.
        WidgetHostApi.setUp(engine.dartExecutor.binaryMessenger, object : WidgetHostApi {
            override fun checkWidgetCapabilities(callback: (Result<WidgetCapability>) -> Unit) =
                callback(Result.success(capability))
            override fun requestPinWidget(widgetId: String, callback: (Result<WidgetPinResult>) -> Unit) =
                if (widgetId == pinned.widgetId) callback(Result.success(pinned))
                else callback(Result.failure(WidgetPluginFlutterError("unknown", "no $widgetId", widgetId)))
            override fun consumePendingLaunchRoute(callback: (Result<String?>) -> Unit) = callback(Result.success(null))
            override fun consumePinResult(callback: (Result<String?>) -> Unit) = callback(Result.success(null))
            override fun listInstalledInstanceIds(widgetId: String, callback: (Result<String>) -> Unit) =
                callback(Result.success(""))
        })
        val dart = DartEnd(engine)

        // A success reply is a one-element list holding the value, decoded back into an equal data
        // class.
        assertEquals(listOf(capability), dart.pigeon(prefix + "checkWidgetCapabilities", WidgetHostApi.codec))
        assertEquals(listOf(pinned), dart.pigeon(prefix + "requestPinWidget", WidgetHostApi.codec, listOf("clock_v4")))
        // A failure reply is the list of code, message and details, so the id "x" yields
        // "unknown", "no x" and "x".
        assertEquals(listOf("unknown", "no x", "x"), dart.pigeon(prefix + "requestPinWidget", WidgetHostApi.codec, listOf("x")))
        // A null success still comes back as a one-element list.
        assertEquals(listOf(null), dart.pigeon(prefix + "consumePendingLaunchRoute", WidgetHostApi.codec))
    }
}
