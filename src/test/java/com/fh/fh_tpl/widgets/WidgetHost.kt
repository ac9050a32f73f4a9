package com.fh.fh_tpl.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Acts as the launcher's AppWidgetManager and as Android delivering broadcasts: an explicit broadcast
 * reaches the manifest receiver it names, after [asAndroid] has fixed Robolectric's delivery.
 */
object WidgetHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)
    private var nextId = 100

    /**
     * Run before each widget test. Robolectric registers every manifest receiver and hands a broadcast to each whose
     * filter matches its action even when the broadcast names another component, so one provider's APPWIDGET_UPDATE
     * was drawn by all of them and a sticky BATTERY_CHANGED reached the manifest. On Android a provider gets the
     * broadcasts sent to it, and the app sends it only such; with its filter emptied Robolectric matches it by class alone.
     */
    fun asAndroid() = shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is AppWidgetProvider }
        .forEach { it.intentFilter = IntentFilter() }

    fun deliver(cls: Class<*>, intent: Intent) {
        val declared = app.packageManager.queryBroadcastReceivers(Intent(intent.action), 0).map { it.activityInfo.name }
        assertTrue("${cls.simpleName} declared for ${intent.action}", cls.name in declared)
        app.sendBroadcast(intent.setComponent(ComponentName(app, cls)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Places [count] instances of [cls] on the home screen, without rendering them. */
    fun place(cls: Class<*>, count: Int = 1): IntArray = IntArray(count) { nextId++ }.onEach {
        shadowOf(manager).bindAppWidgetId(it, ComponentName(app, cls))
    }

    /** Saves [config] as saveWidgetConfig does, places one instance and sends APPWIDGET_UPDATE. */
    fun render(cls: Class<*>, config: Map<String, String> = emptyMap()): View {
        BoltWidgetRegistry.getEntries().firstOrNull { it.provider == cls }?.let {
            if (config.isNotEmpty()) BoltWidgetRegistry.saveConfig(app, it.widgetId, config)
        }
        val id = place(cls).single()
        deliver(cls, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return view(id)!!
    }

    fun view(id: Int): View? = shadowOf(manager).getViewFor(id)

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun View.bitmap(id: Int): Bitmap = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

    /** The colour of a solid placeholder drawable. */
    fun colorOf(drawable: Int): Int = BitmapFactory.decodeResource(app.resources, drawable).getPixel(0, 0)
}
