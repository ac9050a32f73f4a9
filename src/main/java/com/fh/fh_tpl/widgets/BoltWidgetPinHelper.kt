/*
 * Asks the launcher to pin a home-screen widget for a widgetId and slot, and reports the outcome
 * as a WidgetPinResult through a callback. requestPin picks a path. One brand kind gets a
 * manual-instructions result at once. Launchers without pin support get the system widget picker,
 * or instructions if that fails. Otherwise a pin request is sent with a broadcast PendingIntent
 * and an optional rendered preview. After a sent request, confirmPin compares the provider's
 * widget ids on the main looper against a snapshot taken before the request, binds any new ids
 * through BoltWidgetInstances, and otherwise falls back to a guide dialog or a "requested" result.
 * A pending record in BoltWidgetInstances is written before the request and cleared on the
 * rejection, success and cancel paths.
 */
package com.fh.fh_tpl.widgets

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.fh.fh_tpl.WidgetPinResult

object BoltWidgetPinHelper {

    private const val TAG = "BoltWidgetPin"
    /**
     * Action of the callback broadcast handed to the launcher; it is sent to the provider
     * component itself.
     */
    const val ACTION_PINNED = "com.fh.fh_tpl.widget.PINNED"
    /**
     * Host id for the AppWidgetHost that allocates widget ids for the picker intents.
     */
    private const val HOST_ID = 13124
    /**
     * First poll delay; used alone, or as the first of three cumulative delays.
     */
    private const val PIN_VERIFY_DELAY_MS = 800L

    /**
     * Each branch ends in one direct callback call or hands off to confirmPin. The call can be
     * synchronous or come later on the main thread.
     */
    fun requestPin(
        activity: Activity,
        widgetId: String,
        slot: BoltWidgetSlot,
        provider: ComponentName,
        label: String,
        callback: (WidgetPinResult) -> Unit,
    ) {
        // For this brand kind, no AppWidgetManager call is made. Because the status is
        // "unsupported", pinSupported comes out false, with errorCode vivo_pendant.
        if (BoltDesktopBrand.kind() == BoltDesktopBrand.Kind.VIVO) {
            BoltWidgetInstances.rememberPending(activity, widgetId, slot)
            BoltWidgetPoster.publishPickerPreview(activity, widgetId, slot)
            BoltWidgetRegistry.refreshInstalled(activity.applicationContext)
            callback(
                result(
                    widgetId,
                    "unsupported",
                    BoltDesktopBrand.manualMessage(activity, slot, label),
                    "vivo_pendant",
                ),
            )
            return
        }

        val manager = AppWidgetManager.getInstance(activity)
        // No pending record is written on this path; it ends in either a "requested" result from
        // the picker or a manual result with launcher_no_pin.
        if (!manager.isRequestPinAppWidgetSupported) {
            callback(
                if (openSystemWidgetPicker(activity, provider)) {
                    requested(
                        widgetId,
                        "已打开${BoltDesktopBrand.entryName()}选择器，请选择「${BoltDesktopBrand.slotTitle(activity, slot)}」。",
                    )
                } else {
                    manual(activity, widgetId, slot, label, "launcher_no_pin")
                },
            )
            return
        }

        // The snapshot must come before the request so an id the launcher adds afterwards counts
        // as new. For example, before {5, 7} and later {5, 7, 12} binds only 12.
        val beforeIds = manager.getAppWidgetIds(provider).toSet()
        BoltWidgetInstances.rememberPending(activity, widgetId, slot)
        BoltWidgetPoster.publishPickerPreview(activity, widgetId, slot)
        // The explicit component makes the broadcast reach the provider's own receiver.
        val callbackIntent = Intent(ACTION_PINNED).apply {
            component = provider
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider)
        }
        // On S and above the intent is mutable so the launcher can add the new widget's id to it;
        // below S it is immutable.
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
        val pinIntent = PendingIntent.getBroadcast(
            activity,
            (widgetId.hashCode() and 0xFF) + 1904,
            callbackIntent,
            pendingFlags,
        )
        val requestSent =
            try {
                val extras = Bundle()
                // A missing registry entry or a render exception leaves extras empty, and the
                // request is still sent without a preview.
                val preview = runCatching {
                    val entry = BoltWidgetRegistry.find(widgetId)
                    entry?.let { BoltWidgetRegistry.render(activity, it, 0) }
                }.getOrNull()
                if (preview != null) {
                    extras.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, preview)
                }
                // A false return from the launcher and a thrown exception are both treated as the
                // request not being sent.
                manager.requestPinAppWidget(provider, extras, pinIntent)
            } catch (e: Exception) {
                Log.w(TAG, "requestPinAppWidget failed id=$widgetId", e)
                false
            }

        // No confirmation will follow, so the pending record is dropped before falling back to the
        // picker or to a manual result with pin_request_rejected.
        if (!requestSent) {
            BoltWidgetInstances.clearPending(activity)
            callback(
                if (openSystemWidgetPicker(activity, provider)) {
                    requested(
                        widgetId,
                        "已打开${BoltDesktopBrand.entryName()}选择器，请选择「${BoltDesktopBrand.slotTitle(activity, slot)}」。",
                    )
                } else {
                    manual(activity, widgetId, slot, label, "pin_request_rejected")
                },
            )
            return
        }

        // For these two brand kinds, polling runs three checks and each outcome is also shown as a
        // toast; other kinds get a single check at 800 ms.
        val toastOnConfirm =
            BoltDesktopBrand.kind() == BoltDesktopBrand.Kind.HUAWEI ||
                BoltDesktopBrand.kind() == BoltDesktopBrand.Kind.HONOR
        val verifyDelays =
            if (toastOnConfirm) {
                listOf(PIN_VERIFY_DELAY_MS, 2_000L, 4_500L)
            } else {
                listOf(PIN_VERIFY_DELAY_MS)
            }
        confirmPin(
            activity,
            manager,
            provider,
            widgetId,
            slot,
            label,
            beforeIds,
            verifyDelays,
            toastOnConfirm,
            callback,
        )
    }

    /**
     * Each scheduled check ends in a callback, the next scheduled check, or the guide dialog.
     */
    private fun confirmPin(
        activity: Activity,
        manager: AppWidgetManager,
        provider: ComponentName,
        widgetId: String,
        slot: BoltWidgetSlot,
        label: String,
        beforeIds: Set<Int>,
        delays: List<Long>,
        showConfirmToast: Boolean,
        callback: (WidgetPinResult) -> Unit,
    ) {
        // Polls for newly added widget ids at each delay (delays are cumulative).
        fun check(index: Int) {
            // The delays are converted to gaps between checks. For [800, 2000, 4500] the waits are
            // 800, 1200 and 2500 ms, for 4500 ms in total.
            val delay = delays[index] - (delays.getOrNull(index - 1) ?: 0L)
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // Checked when the post fires: a finishing activity stops polling with an
                    // activity_finishing failure.
                    if (activity.isFinishing) {
                        callback(
                            result(
                                widgetId,
                                "failed",
                                "添加请求未完成，请稍后重试。",
                                "activity_finishing",
                            ),
                        )
                        return@postDelayed
                    }
                    // Every new id is bound to the same widgetId and slot, so several ids added in
                    // one window all map to this request.
                    val newIds = manager.getAppWidgetIds(provider)
                        .filter { it !in beforeIds }
                    if (newIds.isNotEmpty()) {
                        newIds.forEach {
                            BoltWidgetInstances.bind(activity.applicationContext, it, widgetId, slot)
                        }
                        // The widget is refreshed after binding so the new instances render this
                        // widget's content; the pending record is then cleared.
                        BoltWidgetRegistry.refresh(activity.applicationContext, widgetId)
                        BoltWidgetInstances.clearPending(activity)
                        if (showConfirmToast) {
                            Toast.makeText(
                                activity.applicationContext,
                                "已添加到桌面。",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        callback(result(widgetId, "pinned", "已添加到桌面。", null))
                        return@postDelayed
                    }
                    // The next check is scheduled from now, using the gap computed for its index.
                    if (index + 1 < delays.size) {
                        check(index + 1)
                        return@postDelayed
                    }
                    // Once the last check finds no new id, this brand kind gets the guide dialog
                    // instead of a result.
                    if (BoltDesktopBrand.kind() == BoltDesktopBrand.Kind.XIAOMI) {
                        showXiaomiGuide(activity, provider, widgetId, slot, label, callback)
                        return@postDelayed
                    }
                    // "requested" means only that the system dialog was shown; the user may still
                    // confirm later.
                    val message =
                        "已打开系统添加${BoltDesktopBrand.entryName()}，请按提示确认。确认后桌面会显示「${BoltDesktopBrand.slotTitle(activity, slot)}」。"
                    if (showConfirmToast) {
                        Toast.makeText(activity.applicationContext, message, Toast.LENGTH_LONG)
                            .show()
                    }
                    callback(
                        requested(
                            widgetId,
                            message,
                        ),
                    )
                },
                delay,
            )
        }
        check(0)
    }

    /**
     * The result is reported once, through settle, from whichever button or cancel happens first.
     */
    private fun showXiaomiGuide(
        activity: Activity,
        provider: ComponentName,
        widgetId: String,
        slot: BoltWidgetSlot,
        label: String,
        callback: (WidgetPinResult) -> Unit,
    ) {
        if (activity.isFinishing) {
            callback(
                result(
                    widgetId,
                    "failed",
                    "暂时无法添加小组件，请稍后再试。",
                    "activity_finishing",
                ),
            )
            return
        }
        // Ensures the callback fires only once across the dialog's buttons and cancel.
        var settled = false
        fun settle(result: WidgetPinResult) {
            if (settled) return
            settled = true
            callback(result)
        }
        AlertDialog.Builder(activity)
            .setTitle("添加桌面小组件")
            .setMessage(BoltDesktopBrand.manualMessage(activity, slot, label))
            .setPositiveButton("去设置") { dialog, _ ->
                openAppSettings(activity)
                dialog.dismiss()
                settle(
                    result(
                        widgetId,
                        "failed",
                        "请在权限中允许桌面快捷方式后，再回来添加。",
                        "shortcut_permission",
                    ),
                )
            }
            .setNegativeButton("打开选择器") { dialog, _ ->
                val opened = openSystemWidgetPicker(activity, provider)
                dialog.dismiss()
                settle(
                    if (opened) {
                        requested(
                            widgetId,
                            "已打开小部件选择器，请选择「${BoltDesktopBrand.slotTitle(activity, slot)}」。",
                        )
                    } else {
                        manual(activity, widgetId, slot, label, "picker_failed")
                    },
                )
            }
            .setNeutralButton("取消") { dialog, _ ->
                dialog.dismiss()
                // dismiss() does not fire the cancel listener, so this button clears the pending
                // record itself.
                BoltWidgetInstances.clearPending(activity)
                settle(result(widgetId, "failed", "本次添加已取消，可重新尝试。", "cancelled"))
            }
            .setOnCancelListener {
                BoltWidgetInstances.clearPending(activity)
                settle(result(widgetId, "failed", "本次添加已取消，可重新尝试。", "cancelled"))
            }
            .show()
    }

    /**
     * Returns true as soon as a startActivity call returns without throwing; whether the user
     * finishes picking is not known here.
     */
    private fun openSystemWidgetPicker(context: Context, provider: ComponentName): Boolean {
        return try {
            val host = AppWidgetHost(context.applicationContext, HOST_ID)
            val appWidgetId = host.allocateAppWidgetId()
            Intent(AppWidgetManager.ACTION_APPWIDGET_BIND).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.also { runCatching { context.startActivity(it) }.onFailure { e -> host.deleteAppWidgetId(appWidgetId); throw e } }
            true
        } catch (e: Exception) {
            Log.w(TAG, "open bind picker failed", e)
            // If the bind intent fails, its id is deleted, a second id is allocated and the generic
            // pick intent is tried. False only when both launches throw.
            try {
                val host = AppWidgetHost(context.applicationContext, HOST_ID)
                val appWidgetId = host.allocateAppWidgetId()
                Intent(AppWidgetManager.ACTION_APPWIDGET_PICK).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }.also { runCatching { context.startActivity(it) }.onFailure { e -> host.deleteAppWidgetId(appWidgetId); throw e } }
                true
            } catch (e: Exception) {
                Log.e(TAG, "open widget picker failed", e)
                false
            }
        }
    }

    /**
     * For this brand kind, a vendor permission editor is tried first; the generic app-details
     * screen is the fallback, and failures are only logged.
     */
    private fun openAppSettings(context: Context) {
        if (BoltDesktopBrand.kind() == BoltDesktopBrand.Kind.XIAOMI) {
            try {
                Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                    setClassName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity",
                    )
                    putExtra("extra_pkgname", context.packageName)
                }.also { context.startActivity(it) }
                // A successful vendor launch skips the generic screen.
                return
            } catch (e: Exception) {
                Log.w(TAG, "open miui permission editor failed", e)
            }
        }
        try {
            Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }.also { context.startActivity(it) }
        } catch (e: Exception) {
            Log.w(TAG, "open app settings failed", e)
        }
    }

    /**
     * With status "requested", pinSupported is true and errorCode is null.
     */
    private fun requested(widgetId: String, message: String) =
        result(widgetId, "requested", message, null)

    /**
     * Unlike result(), pinSupported is always false here and the message prepends the
     * unsupported-launcher notice.
     */
    private fun manual(
        context: Context,
        widgetId: String,
        slot: BoltWidgetSlot,
        label: String,
        errorCode: String,
    ) = WidgetPinResult(
        status = "unsupported",
        widgetId = widgetId,
        errorCode = errorCode,
        message =
            "当前桌面不支持应用内直接添加。${BoltDesktopBrand.manualMessage(context, slot, label)}",
        pinSupported = false,
    )

    /**
     * pinSupported is true for every status except "unsupported".
     */
    private fun result(widgetId: String, status: String, message: String, errorCode: String?) =
        WidgetPinResult(
            status = status,
            widgetId = widgetId,
            errorCode = errorCode,
            message = message,
            pinSupported = status != "unsupported",
        )
}
