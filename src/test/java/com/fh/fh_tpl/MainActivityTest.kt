/*
 * Launches MainActivity under Robolectric with an optional launch route. From the Dart side of its
 * engine, it checks that a widget host API is answering and that each route arriving by intent is
 * handed out exactly once.
 */
package com.fh.fh_tpl

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The route extra is added only when a route is given; setup() takes the activity through
     * create, start and resume.
     */
    private fun launch(route: String?) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .apply { route?.let { putExtra(MainActivity.EXTRA_LAUNCH_ROUTE, it) } },
    ).setup()

    @Test
    fun launchConfiguresEngineAndHandsOverTheLaunchRoute() {
        val controller = launch("/tech-widgets/gallery")
        // configureFlutterEngine registered the parts on this engine's messenger.
        val dart = DartEnd(controller.get().flutterEngine!!)
        val reply = dart.pigeon("dev.flutter.pigeon.widget_plugin.WidgetHostApi.checkWidgetCapabilities", WidgetHostApi.codec)
        assertTrue(reply!!.single() is WidgetCapability)
        assertEquals("/tech-widgets/gallery", MainActivity.consumePendingLaunchRoute())
        assertNull(MainActivity.consumePendingLaunchRoute())

        // A route that arrives with a later intent becomes pending again and can be consumed once
        // more.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_LAUNCH_ROUTE, "/tech-widgets/detail/7"))
        assertEquals("/tech-widgets/detail/7", MainActivity.consumePendingLaunchRoute())
        controller.pause().stop().destroy()
    }
}
