package com.fh.fh_tpl.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Acts as the launcher's AppWidgetManager and as Android delivering broadcasts: the receiver is
 * resolved from the manifest by the broadcast's action and gets it with a pending result (goAsync).
 */
object WidgetHost {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)
    private var nextId = 100

    fun deliver(cls: Class<*>, intent: Intent) {
        val declared = app.packageManager.queryBroadcastReceivers(Intent(intent.action), PackageManager.GET_META_DATA)
            .filter { it.activityInfo.name == cls.name }
        assertEquals("${cls.simpleName} declared for ${intent.action}", 1, declared.size)
        val receiver = Class.forName(declared[0].activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver
        app.registerReceiver(receiver, IntentFilter(intent.action), Context.RECEIVER_NOT_EXPORTED)
        app.sendBroadcast(intent.setComponent(ComponentName(app, cls)))
        shadowOf(Looper.getMainLooper()).idle()
        app.unregisterReceiver(receiver)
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
