/*
 * Answers the Flutter-side widget host calls by reading Android widget state and forwarding pin
 * requests. Every reply goes back through the callback as Result.success, so failures show up only
 * in the payload: a status and error code, or an empty string. The launch route and the pin result
 * are read from MainActivity. A pin request is first resolved through BoltWidgetRegistry and then
 * handed to BoltWidgetPinHelper, whose own callback completes the reply.
 */
package com.fh.fh_tpl.pigeon_widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Build
import android.util.Log
import com.fh.fh_tpl.MainActivity
import com.fh.fh_tpl.WidgetCapability
import com.fh.fh_tpl.WidgetHostApi
import com.fh.fh_tpl.WidgetPinResult
import com.fh.fh_tpl.widgets.BoltWidgetPinHelper
import com.fh.fh_tpl.widgets.BoltWidgetRegistry

/**
 * 桌面小组件 Pigeon 宿主接口实现：
 * 查询能力、请求固定小组件、读取已安装实例，以及取出待处理的启动路由与固定结果。
 */
class WidgetPluginHostApiImpl(private val activity: Activity) : WidgetHostApi {

    /**
     * The value from MainActivity, which may be null, is passed back as is.
     */
    override fun consumePendingLaunchRoute(callback: (Result<String?>) -> Unit) {
        callback(Result.success(MainActivity.consumePendingLaunchRoute()))
    }

    override fun consumePinResult(callback: (Result<String?>) -> Unit) {
        callback(Result.success(MainActivity.consumePendingPinResult()))
    }

    /**
     * pinSupported is read from AppWidgetManager on each call rather than cached.
     */
    override fun checkWidgetCapabilities(callback: (Result<WidgetCapability>) -> Unit) {
        callback(Result.success(readCapabilities()))
    }

    override fun requestPinWidget(
        widgetId: String,
        callback: (Result<WidgetPinResult>) -> Unit,
    ) {
        // An id that does not parse, or whose style has no definition, ends here with
        // "reserved"/"not_registered", and the pin helper is never called.
        val request = BoltWidgetRegistry.parsePin(widgetId)
        val definition = request?.let { BoltWidgetRegistry.find(it.styleId) }
        if (request == null || definition == null) {
            callback(Result.success(WidgetPinResult(
                status = "reserved",
                widgetId = widgetId,
                errorCode = "not_registered",
                message = "该小组件尚未注册到系统桌面",
                pinSupported = readCapabilities().pinSupported,
            )))
            return
        }

        // The provider component is chosen by slot, while the label comes from the style
        // definition.
        val provider = BoltWidgetRegistry.component(activity, request.slot)
        BoltWidgetPinHelper.requestPin(
            activity = activity,
            widgetId = request.styleId,
            slot = request.slot,
            provider = provider,
            label = definition.label,
        ) { result ->
            Log.i(TAG, "requestPin widgetId=${request.styleId} slot=${request.slot} status=${result.status}")
            // The reply is sent only when the helper calls back, so its timing is set by the
            // helper.
            callback(Result.success(result))
        }
    }

    override fun listInstalledInstanceIds(
        widgetId: String,
        callback: (Result<String>) -> Unit,
    ) {
        callback(Result.success(readInstalledInstanceIds(widgetId)))
    }

    private fun readCapabilities(): WidgetCapability {
        val pinSupported = readPinAppWidgetSupported()
        // androidWidgetSupported is always true; only pin support varies.
        return WidgetCapability(
            androidSdkVersion = Build.VERSION.SDK_INT.toString(),
            androidWidgetSupported = true,
            pinSupported = pinSupported,
        )
    }

    private fun readPinAppWidgetSupported(): Boolean {
        val manager = AppWidgetManager.getInstance(activity)
        return manager.isRequestPinAppWidgetSupported
    }

    /**
     * Ids are joined with commas, so [3, 7] becomes "3,7". An exception returns "", the same reply
     * as having no instances.
     */
    private fun readInstalledInstanceIds(widgetId: String): String {
        return try {
            BoltWidgetRegistry.installedIds(activity, widgetId).joinToString(",")
        } catch (error: Exception) {
            Log.e(TAG, "listInstalledInstanceIds failed", error)
            ""
        }
    }

    /** 桌面不支持应用内固定时，提示用户手动添加的结果。 */
    private fun manualResult(
        widgetId: String,
        label: String,
        errorCode: String,
    ): WidgetPinResult =
        WidgetPinResult(
            status = "unsupported",
            widgetId = widgetId,
            errorCode = errorCode,
            message = "当前桌面不支持应用内直接添加。请长按桌面空白处，打开小组件/卡片，找到「$label」后添加到桌面。",
            pinSupported = false,
        )

    companion object {
        private const val TAG = "BoltWidgetHost"
    }
}
