/*
 * Bridges wallpaper requests from a host API to Android's WallpaperManager for one Activity, and
 * answers every request through its callback as a WallpaperApplyResult with a status string,
 * optional error code, message, wallpaper type and target. Static wallpapers are decoded by
 * WallpaperAssetLoader and set directly with setBitmap. Live wallpapers only record the chosen
 * content id and open the system preview for BoltWallpaperService, so they come back as pending
 * until getCurrentLiveWallpaperStatus is queried. Text overlays are parsed with
 * BoltTextOverlayConfig and then written or cleared through BoltTextOverlayStore. readCapabilities
 * gates both the static apply and the live preview. Each callback here receives Result.success,
 * even for caught exceptions, so callers must read the status field rather than rely on
 * Result.failure.
 */
package com.fh.fh_tpl.pigeon_wallpaper

import android.app.Activity
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import com.fh.fh_tpl.WallpaperApplyResult
import com.fh.fh_tpl.WallpaperCapability
import com.fh.fh_tpl.WallpaperHostApi
import com.fh.fh_tpl.wallpaper.BoltTextOverlayConfig
import com.fh.fh_tpl.wallpaper.BoltTextOverlayStore
import com.fh.fh_tpl.wallpaper.BoltWallpaperService
import com.fh.fh_tpl.wallpaper.WallpaperAssetLoader
import java.io.IOException

/**
 * Holds the Activity that serves as the Context for WallpaperManager, asset loading, the package
 * manager, overlay storage and startActivity, so each call depends on that activity still being
 * usable.
 */
class WallpaperPluginHostApiImpl(
    private val activity: Activity,
) : WallpaperHostApi {
    /**
     * Status, type and target strings go across the bridge unchanged; TYPE_LIVE and TARGET_LIVE
     * share the value "live" but fill separate result fields.
     */
    companion object {
        private const val TYPE_STATIC = "static"
        private const val TYPE_LIVE = "live"
        private const val TARGET_HOME = "home"
        private const val TARGET_LOCK = "lock"
        private const val TARGET_LIVE = "live"
        private const val STATUS_SUCCESS = "success"
        private const val STATUS_PENDING = "pending"
        private const val STATUS_UNSUPPORTED = "unsupported"
        private const val STATUS_FAILED = "failed"
    }

    /**
     * Any exception while probing the device is turned into a capability where every flag is false
     * but the real SDK version is kept, so the caller always gets a value instead of an error.
     */
    override fun checkWallpaperCapabilities(
        callback: (Result<WallpaperCapability>) -> Unit,
    ) {
        try {
            callback(Result.success(readCapabilities()))
        } catch (_: Exception) {
            callback(
                Result.success(
                    WallpaperCapability(
                        platformVersion = Build.VERSION.SDK_INT.toString(),
                        wallpaperSupported = false,
                        setWallpaperAllowed = false,
                        liveWallpaperPreviewSupported = false,
                        lockScreenSupported = false,
                    )
                )
            )
        }
    }

    override fun applyStaticWallpaper(
        assetPath: String,
        target: String,
        callback: (Result<WallpaperApplyResult>) -> Unit,
    ) {
        // Only the exact, case-sensitive string "lock" selects the lock screen; "Lock", "both" or
        // an empty string all fall back to home.
        val normalizedTarget = if (target == TARGET_LOCK) TARGET_LOCK else TARGET_HOME

        try {
            // The checks run in a fixed order: wallpaper support first, then the per-user
            // permission, then lock support, so the first failing condition decides the reported
            // error code.
            val capability = readCapabilities()
            if (!capability.wallpaperSupported) {
                callback(
                    Result.success(
                        result(
                            status = STATUS_UNSUPPORTED,
                            errorCode = "wallpaper_unsupported",
                            message = "当前设备不支持壁纸设置",
                            wallpaperType = TYPE_STATIC,
                            target = normalizedTarget,
                        )
                    )
                )
                return
            }

            if (!capability.setWallpaperAllowed) {
                callback(
                    Result.success(
                        result(
                            status = STATUS_FAILED,
                            errorCode = "set_wallpaper_not_allowed",
                            message = "当前资料用户不允许设置壁纸",
                            wallpaperType = TYPE_STATIC,
                            target = normalizedTarget,
                        )
                    )
                )
                return
            }

            if (normalizedTarget == TARGET_LOCK && !capability.lockScreenSupported) {
                callback(
                    Result.success(
                        result(
                            status = STATUS_UNSUPPORTED,
                            errorCode = "lock_unsupported",
                            message = "当前设备不支持独立锁屏壁纸",
                            wallpaperType = TYPE_STATIC,
                            target = normalizedTarget,
                        )
                    )
                )
                return
            }

            // The target becomes the single flag passed to setBitmap, so home and lock are never
            // set in one call here.
            val wmFlags = when (normalizedTarget) {
                TARGET_LOCK -> WallpaperManager.FLAG_LOCK
                else -> WallpaperManager.FLAG_SYSTEM
            }

            // The bitmap is decoded before any system call, so an IOException raised here is
            // reported as io_or_decode and the current wallpaper stays untouched.
            val bitmap = WallpaperAssetLoader.decodeAsset(activity, assetPath)
            try {
                // A null crop hint applies the whole bitmap, and true marks the wallpaper as
                // allowed in backups.
                WallpaperManager.getInstance(activity).setBitmap(
                    bitmap,
                    null,
                    true,
                    wmFlags
                )
            } finally {
                // Runs whether setBitmap succeeds or throws, so the decoded bitmap is released in
                // both cases; the isRecycled check keeps recycle from being called on an already
                // released bitmap.
                if (!bitmap.isRecycled) {
                    bitmap.recycle()
                }
            }

            // The message names the lock screen or the desktop according to the normalized target,
            // not the raw input.
            callback(
                Result.success(
                    result(
                        status = STATUS_SUCCESS,
                        errorCode = null,
                        message = "已通过 WallpaperManager.setBitmap 直接设置${
                            if (normalizedTarget == TARGET_LOCK) "锁屏" else "桌面"
                        }壁纸",
                        wallpaperType = TYPE_STATIC,
                        target = normalizedTarget,
                    )
                )
            )
        } catch (exception: SecurityException) {
            callback(
                Result.success(
                    result(
                        status = STATUS_FAILED,
                        errorCode = "permission_denied",
                        message = exception.message ?: "缺少 SET_WALLPAPER 权限",
                        wallpaperType = TYPE_STATIC,
                        target = normalizedTarget,
                    )
                )
            )
        } catch (exception: IOException) {
            callback(
                Result.success(
                    result(
                        status = STATUS_FAILED,
                        errorCode = "io_or_decode",
                        message = exception.message ?: "壁纸资源读取或解码失败",
                        wallpaperType = TYPE_STATIC,
                        target = normalizedTarget,
                    )
                )
            )
        } catch (exception: Exception) {
            callback(
                Result.success(
                    result(
                        status = STATUS_FAILED,
                        errorCode = "system_error",
                        message = exception.message ?: exception::class.java.simpleName,
                        wallpaperType = TYPE_STATIC,
                        target = normalizedTarget,
                    )
                )
            )
        }
    }

    /**
     * Without a content id, the preview opens for "bolt_live_pulse".
     */
    override fun openLiveWallpaperPreview(
        callback: (Result<WallpaperApplyResult>) -> Unit,
    ) {
        openLiveWallpaperPreviewForContent(
            "bolt_live_pulse",
            callback,
        )
    }

    override fun openLiveWallpaperPreviewForContent(
        contentId: String,
        callback: (Result<WallpaperApplyResult>) -> Unit,
    ) {
        try {
            // The content id is checked before the device capabilities, so an unmapped id reports
            // asset_missing even on a device that has no live preview.
            if (!WallpaperAssetLoader.isKnownLiveContent(contentId, activity)) {
                callback(
                    Result.success(
                        result(
                            status = STATUS_FAILED,
                            errorCode = "asset_missing",
                            message = "动态壁纸 ContentId 未映射到原生素材：$contentId",
                            wallpaperType = TYPE_LIVE,
                            target = TARGET_LIVE,
                        )
                    )
                )
                return
            }

            val capability = readCapabilities()
            // The resolved intent in readCapabilities is built the same way as the one launched
            // below, so this flag says whether that exact launch can find a handler.
            if (!capability.liveWallpaperPreviewSupported) {
                callback(
                    Result.success(
                        result(
                            status = STATUS_UNSUPPORTED,
                            errorCode = "live_preview_unsupported",
                            message = "当前设备没有动态壁纸系统预览入口",
                            wallpaperType = TYPE_LIVE,
                            target = TARGET_LIVE,
                        )
                    )
                )
                return
            }

            // The selection is stored before the preview is opened; if startActivity then throws,
            // the stored id stays changed while the result reports a failure.
            WallpaperAssetLoader.persistSelectedLiveContent(activity, contentId)

            // Asks the system picker to preview this app's BoltWallpaperService instead of showing
            // the general list.
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
                putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(activity, BoltWallpaperService::class.java)
                )
            }

            activity.startActivity(intent)
            // Opening the preview proves nothing about the outcome, since the user may still
            // cancel, so this returns pending with awaiting_user_confirmation and the message asks
            // the caller to check the current status afterwards.
            callback(
                Result.success(
                    result(
                        status = STATUS_PENDING,
                        errorCode = "awaiting_user_confirmation",
                        message = "已打开系统动态壁纸预览（${WallpaperAssetLoader.normalizeLiveContentId(contentId)}）。用户确认前不能视为设置成功，请返回后查询当前壁纸状态。",
                        wallpaperType = TYPE_LIVE,
                        target = TARGET_LIVE,
                    )
                )
            )
        } catch (exception: SecurityException) {
            callback(
                Result.success(
                    result(
                        status = STATUS_FAILED,
                        errorCode = "permission_denied",
                        message = exception.message ?: "无法打开动态壁纸预览",
                        wallpaperType = TYPE_LIVE,
                        target = TARGET_LIVE,
                    )
                )
            )
        } catch (exception: Exception) {
            callback(
                Result.success(
                    result(
                        status = STATUS_FAILED,
                        errorCode = "system_error",
                        message = exception.message ?: exception::class.java.simpleName,
                        wallpaperType = TYPE_LIVE,
                        target = TARGET_LIVE,
                    )
                )
            )
        }
    }

    /**
     * Unlike the preview, this validates with isBuiltInLiveContent, which takes no Context, so the
     * set of ids it accepts can differ from those the preview accepts.
     */
    override fun persistTextOverlay(
        contentId: String,
        overlayJson: String,
        workId: String,
        callback: (Result<WallpaperApplyResult>) -> Unit,
    ) {
        try {
            if (!WallpaperAssetLoader.isBuiltInLiveContent(contentId)) {
                callback(
                    Result.success(
                        result(
                            status = STATUS_FAILED,
                            errorCode = "asset_missing",
                            message = "文字叠加仅支持已映射的动态壁纸 ContentId：$contentId",
                            wallpaperType = TYPE_LIVE,
                            target = TARGET_LIVE,
                        )
                    )
                )
                return
            }

            val parsed = BoltTextOverlayConfig.parse(overlayJson)
            // An unparsable config or one with zero elements is rejected before anything is
            // written, so the stored overlay for that id stays as it was.
            if (parsed == null || parsed.elements.isEmpty()) {
                callback(
                    Result.success(
                        result(
                            status = STATUS_FAILED,
                            errorCode = "overlay_invalid",
                            message = "文字配置无效或为空，未写入原生",
                            wallpaperType = TYPE_LIVE,
                            target = TARGET_LIVE,
                        )
                    )
                )
                return
            }

            // The original overlayJson string is stored rather than a re-serialized parse, and a
            // blank workId such as "" or "  " is replaced by the workId read from the JSON.
            BoltTextOverlayStore.persist(
                context = activity,
                contentId = contentId,
                overlayJson = overlayJson,
                workId = workId.ifBlank { parsed.workId },
            )

            // Success here only means the config was stored; the message states outright that it
            // does not mean the system wallpaper was set.
            callback(
                Result.success(
                    result(
                        status = STATUS_SUCCESS,
                        errorCode = null,
                        message = "文字配置已写入原生（${WallpaperAssetLoader.normalizeLiveContentId(contentId)}）。这不等于系统壁纸设置成功。",
                        wallpaperType = TYPE_LIVE,
                        target = TARGET_LIVE,
                    )
                )
            )
        } catch (exception: Exception) {
            callback(
                Result.success(
                    result(
                        status = STATUS_FAILED,
                        errorCode = "overlay_persist_failed",
                        message = exception.message ?: exception::class.java.simpleName,
                        wallpaperType = TYPE_LIVE,
                        target = TARGET_LIVE,
                    )
                )
            )
        }
    }

    /**
     * The content id is passed to the store without any mapping check, so clearing works for any
     * string and reports success unless the store throws.
     */
    override fun clearTextOverlay(
        contentId: String,
        callback: (Result<WallpaperApplyResult>) -> Unit,
    ) {
        try {
            BoltTextOverlayStore.clear(activity, contentId)
            callback(
                Result.success(
                    result(
                        status = STATUS_SUCCESS,
                        errorCode = null,
                        message = "已清除该 ContentId 的文字叠加配置",
                        wallpaperType = TYPE_LIVE,
                        target = TARGET_LIVE,
                    )
                )
            )
        } catch (exception: Exception) {
            callback(
                Result.success(
                    result(
                        status = STATUS_FAILED,
                        errorCode = "overlay_clear_failed",
                        message = exception.message ?: exception::class.java.simpleName,
                        wallpaperType = TYPE_LIVE,
                        target = TARGET_LIVE,
                    )
                )
            )
        }
    }

    /**
     * Never reports success: both the match and the mismatch branches return pending, because an
     * active service does not prove which content it shows.
     */
    override fun getCurrentLiveWallpaperStatus(
        callback: (Result<WallpaperApplyResult>) -> Unit,
    ) {
        try {
            val wallpaperManager = WallpaperManager.getInstance(activity)
            val info = wallpaperManager.wallpaperInfo
            val serviceComponent = info?.component
            val currentServiceClass = serviceComponent?.className
            val appServiceClass = BoltWallpaperService::class.java.name
            // Both the class name and the package must match, so a service with the same class
            // name in another app is not counted as this app's wallpaper.
            if (
                currentServiceClass == appServiceClass &&
                serviceComponent?.packageName == activity.packageName
            ) {
                // The stored selection is echoed only for display; it is whatever the last preview
                // call persisted, not what the system confirms is shown.
                val selectedContentId = WallpaperAssetLoader.readSelectedLiveContent(activity)
                callback(
                    Result.success(
                        result(
                            status = STATUS_PENDING,
                            errorCode = "service_active_content_unconfirmed",
                            message = "当前系统动态壁纸已是本应用服务。本地记录素材 $selectedContentId 不能当作该 ContentId 已成功应用，请到桌面核对实际画面。",
                            wallpaperType = TYPE_LIVE,
                            target = TARGET_LIVE,
                        )
                    )
                )
            } else {
                // WallpaperManager reports null info when the current wallpaper is not a live one,
                // giving the first message; any other live wallpaper is named by its service
                // class, for example a different app's service yields not_applied with that class
                // name.
                callback(
                    Result.success(
                        result(
                            status = STATUS_PENDING,
                            errorCode = "not_applied",
                            message = if (info == null) {
                                "当前不是动态壁纸，或尚未完成本应用动态壁纸确认"
                            } else {
                                "当前动态壁纸不是本应用服务：${info.component.className}"
                            },
                            wallpaperType = TYPE_LIVE,
                            target = TARGET_LIVE,
                        )
                    )
                )
            }
        } catch (exception: Exception) {
            callback(
                Result.success(
                    result(
                        status = STATUS_FAILED,
                        errorCode = "system_error",
                        message = exception.message ?: exception::class.java.simpleName,
                        wallpaperType = TYPE_LIVE,
                        target = TARGET_LIVE,
                    )
                )
            )
        }
    }

    /**
     * Probes the device on every call rather than caching, so results follow permission or policy
     * changes between requests.
     */
    private fun readCapabilities(): WallpaperCapability {
        val wallpaperManager = WallpaperManager.getInstance(activity)
        val wallpaperSupported = wallpaperManager.isWallpaperSupported
        val setWallpaperAllowed = wallpaperManager.isSetWallpaperAllowed

        val livePreviewIntent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
            putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(activity, BoltWallpaperService::class.java)
            )
        }
        // A non-null resolveActivity means at least one installed activity can handle the live
        // wallpaper picker with this app's component.
        val liveWallpaperPreviewSupported =
            livePreviewIntent.resolveActivity(activity.packageManager) != null

        // Lock screen support is not queried separately; it follows the general wallpaper permission.
        val lockScreenSupported = wallpaperSupported && setWallpaperAllowed

        return WallpaperCapability(
            platformVersion = Build.VERSION.SDK_INT.toString(),
            wallpaperSupported = wallpaperSupported,
            setWallpaperAllowed = setWallpaperAllowed,
            liveWallpaperPreviewSupported = liveWallpaperPreviewSupported,
            lockScreenSupported = lockScreenSupported,
        )
    }

    /**
     * Every default is null, but each caller here passes all five fields explicitly.
     */
    private fun result(
        status: String,
        errorCode: String? = null,
        message: String? = null,
        wallpaperType: String? = null,
        target: String? = null,
    ): WallpaperApplyResult {
        return WallpaperApplyResult(
            status = status,
            errorCode = errorCode,
            message = message,
            wallpaperType = wallpaperType,
            target = target,
        )
    }
}
