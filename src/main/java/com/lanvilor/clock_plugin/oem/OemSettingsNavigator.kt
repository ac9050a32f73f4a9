/*
 * Builds the list of settings shortcuts shown for the detected phone vendor, and opens one of them
 * on request. getStatus detects the vendor, picks a fixed set of guide rows for it, and marks each
 * row openable by checking whether any candidate intent resolves. open rebuilds the same candidate
 * list and starts the first one that works, so list order is priority order. Each candidate list
 * is the vendor's own component intents followed by generic Settings intents. Battery rows skip
 * this path: they always report openable and open through BatteryOptimizationHelper. No state is
 * kept, and each call detects the vendor again.
 */
package com.lanvilor.clock_plugin.oem

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.lanvilor.clock_plugin.BatteryOptimizationHelper
import com.lanvilor.clock_plugin.OemEnhancementStatus
import com.lanvilor.clock_plugin.OemSettingItem
import com.lanvilor.clock_plugin.OemSettingKind

internal object OemSettingsNavigator {

    /**
     * The status carries the vendor's display name next to the raw Build.MANUFACTURER, which
     * orEmpty turns into an empty string when null.
     */
    fun getStatus(context: Context): OemEnhancementStatus {
        val vendor = OemVendorDetector.detect()
        val items = buildGuideItems(context, vendor)
        return OemEnhancementStatus(vendor.displayName, Build.MANUFACTURER.orEmpty(), items)
    }

    /**
     * Returns true as soon as one candidate starts. It returns false only when no candidate
     * resolves or every start throws.
     */
    fun open(context: Context, kind: OemSettingKind): Boolean {
        if (kind == OemSettingKind.BATTERY) {
            return BatteryOptimizationHelper.requestOrOpenSettings(context)
        }
        val vendor = OemVendorDetector.detect()
        for (intent in resolveIntents(context, vendor, kind)) {
            if (tryStart(context, intent)) return true
        }
        return false
    }

    /**
     * The kinds listed here decide which rows the UI shows for each vendor. The label, description
     * and keyword strings are user-facing text. HUAWEI and HONOR get no BACKGROUND row, even
     * though huaweiIntents handles that kind.
     */
    private fun buildGuideItems(context: Context, vendor: OemVendor): List<OemSettingItem> {
        val defs = when (vendor) {
            OemVendor.XIAOMI -> listOf(
                guide(OemSettingKind.AUTO_START, "自启动管理", "允许本应用在后台自启动", "自启动"),
                guide(OemSettingKind.BATTERY, "电池优化（系统）", "Android 标准「忽略电池优化」对话框；MIUI 额外省电请自行在手机管家中设置", "电池优化"),
                guide(OemSettingKind.LOCK_SCREEN, "锁屏显示", "允许锁屏上显示通知/闹钟", "锁屏"),
            )
            OemVendor.HUAWEI, OemVendor.HONOR -> listOf(
                guide(OemSettingKind.AUTO_START, "应用启动管理", "在列表中找到本应用 → 关闭「自动管理」→ 在「手动管理」弹窗中打开：允许自启动、允许关联启动、允许后台活动 → 确定", "应用启动管理"),
                guide(OemSettingKind.BATTERY, "电池优化（系统）", "标准 API 跳转；亦可手动：设置搜索「电池优化」，或 权限管理 → ⋮ → 特殊访问权限", "电池优化"),
            )
            OemVendor.OPPO, OemVendor.ONEPLUS -> listOf(
                guide(OemSettingKind.AUTO_START, "自启动", "允许本应用自启动", "自启动"),
                guide(OemSettingKind.BATTERY, "电池优化（系统）", "Android 标准忽略电池优化 API", "电池优化"),
                guide(OemSettingKind.BACKGROUND, "后台冻结", "关闭后台冻结或对本应用开启「允许应用后台行为」", "耗电"),
            )
            OemVendor.VIVO -> listOf(
                guide(OemSettingKind.AUTO_START, "自启动", "允许本应用自启动", "自启动"),
                guide(OemSettingKind.BATTERY, "电池优化（系统）", "Android 标准忽略电池优化 API", "电池优化"),
                guide(OemSettingKind.BACKGROUND, "后台管理", "允许后台运行", "后台"),
            )
            OemVendor.SAMSUNG -> listOf(
                guide(OemSettingKind.BATTERY, "电池优化（系统）", "Android 标准忽略电池优化 API", "电池优化"),
                guide(OemSettingKind.AUTO_START, "后台限制", "关闭对本应用的后台限制", "后台"),
            )
            OemVendor.MEIZU -> listOf(
                guide(OemSettingKind.AUTO_START, "后台管理", "允许后台运行", "自启动"),
                guide(OemSettingKind.BATTERY, "电池优化（系统）", "Android 标准忽略电池优化 API", "电池优化"),
            )
            OemVendor.UNKNOWN -> listOf(
                guide(OemSettingKind.AUTO_START, "应用详情", "在应用信息中手动开启自启动、后台等（因机型而异）", "自启动"),
                guide(OemSettingKind.BATTERY, "电池优化（系统）", "Android 标准忽略电池优化 API", "电池优化"),
            )
        }
        return defs.map { def ->
            val available = if (def.kind == OemSettingKind.BATTERY) {
                true
            } else {
                // This uses the same candidate list that open walks, generic fallbacks included. A
                // row can therefore be openable even when no vendor screen is installed.
                resolveIntents(context, vendor, def.kind).any { isResolvable(context, it) }
            }
            OemSettingItem(
                kind = def.kind,
                label = def.label,
                description = def.description,
                canOpen = available,
                searchHint = def.searchHint,
            )
        }
    }

    /**
     * A null keyword gives a null hint. Otherwise the keyword is placed inside a fixed sentence
     * that tells the user to search Settings for it.
     */
    private fun guide(
        kind: OemSettingKind,
        label: String,
        description: String,
        searchKeyword: String? = null,
    ): GuideDef = GuideDef(
        kind = kind,
        label = label,
        description = description,
        searchHint = searchKeyword?.let { "若无法自动打开，请到「设置」顶部搜索「$it」" },
    )

    /**
     * Candidates are the vendor's intents first, then the fallbacks. For example, XIAOMI with
     * LOCK_SCREEN gives 1 vendor intent plus 4 fallbacks, so 5 candidates. UNKNOWN gets only the
     * fallbacks.
     */
    private fun resolveIntents(context: Context, vendor: OemVendor, kind: OemSettingKind): List<Intent> {
        val pkg = context.packageName
        val oem = when (vendor) {
            OemVendor.XIAOMI -> xiaomiIntents(kind, pkg)
            OemVendor.HUAWEI -> huaweiIntents(context, kind, preferHonor = false)
            OemVendor.HONOR -> huaweiIntents(context, kind, preferHonor = true)
            OemVendor.OPPO, OemVendor.ONEPLUS -> oppoIntents(kind)
            OemVendor.VIVO -> vivoIntents(kind)
            OemVendor.SAMSUNG -> samsungIntents(kind)
            OemVendor.MEIZU -> meizuIntents(kind)
            OemVendor.UNKNOWN -> emptyList()
        }
        return oem + fallbackIntents(context, kind)
    }

    /**
     * Each kind maps to explicit activities in the vendor's security or power apps. Kinds not
     * listed get none and rely on the fallbacks.
     */
    private fun xiaomiIntents(kind: OemSettingKind, pkg: String): List<Intent> = when (kind) {
        OemSettingKind.AUTO_START -> listOf(
            componentIntent(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        )
        OemSettingKind.BATTERY -> listOf(
            Intent().apply {
                component = ComponentName(
                    "com.miui.powerkeeper",
                    "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
                )
                // Adds this app's package name under the key package_name.
                putExtra("package_name", pkg)
            },
            componentIntent(
                "com.miui.securitycenter",
                "com.miui.powercenter.PowerSettings",
            ),
        )
        OemSettingKind.LOCK_SCREEN -> listOf(
            componentIntent(
                "com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity",
            ),
        )
        else -> emptyList()
    }

    /** 荣耀与华为共用 systemmanager 实现，包名前缀通常为 com.huawei.* 或 com.hihonor.* */
    private fun huaweiIntents(context: Context, kind: OemSettingKind, preferHonor: Boolean): List<Intent> {
        val pkg = context.packageName
        // Only manager packages that are actually installed are kept, in preference order. Every
        // intent below is built from them.
        val managers = installedHuaweiManagers(context, preferHonor)
        // With no manager installed this returns empty, so resolveIntents falls back to the
        // generic Settings intents alone.
        if (managers.isEmpty()) return emptyList()

        // Home intents come from each manager's launch intent and do not depend on the guessed
        // class names below.
        val homeIntents = huaweiPhoneManagerHomeIntents(context, managers)
        val startupList = managers.map { mgr ->
            componentIntent(mgr, "$mgr.startupmgr.ui.StartupNormalAppListActivity")
        }
        val bootStart = managers.map { mgr ->
            componentIntent(mgr, "$mgr.optimize.bootstart.BootStartActivity")
        }
        // Each manager adds 6 per-app intents (3 extra keys × 2 activities). With both managers
        // installed, AUTO_START yields up to 2 home + 2 list + 2 boot-start + 12 per-app = 18
        // vendor candidates.
        val perApp = managers.flatMap { mgr -> huaweiPerAppStartupIntents(mgr, pkg) }

        // Every intent above is built on each call, but only AUTO_START and BACKGROUND return
        // them.
        return when (kind) {
            OemSettingKind.AUTO_START, OemSettingKind.BACKGROUND -> {
                // 先打开手机管家首页，再尝试应用启动管理列表/详情。
                homeIntents + startupList + bootStart + perApp
            }
            else -> emptyList()
        }
    }

    private fun huaweiPhoneManagerHomeIntents(context: Context, managers: List<String>): List<Intent> {
        val pm = context.packageManager
        // getLaunchIntentForPackage returns null for a package with no launcher entry, and
        // mapNotNull drops those managers.
        return managers.mapNotNull { mgr ->
            pm.getLaunchIntentForPackage(mgr)?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    /**
     * The results alternate between the control and list activities for each key. The order is
     * control+packageName, list+packageName, control+package, and so on, because senders cannot
     * know which extra key a screen reads.
     */
    private fun huaweiPerAppStartupIntents(mgrPkg: String, appPkg: String): List<Intent> {
        val control = "$mgrPkg.appcontrol.activity.StartupAppControlActivity"
        val startupList = "$mgrPkg.startupmgr.ui.StartupNormalAppListActivity"
        val keys = listOf("packageName", "package", "app_package")
        val out = mutableListOf<Intent>()
        for (key in keys) {
            out.add(Intent().apply {
                component = ComponentName(mgrPkg, control)
                putExtra(key, appPkg)
            })
            out.add(Intent().apply {
                component = ComponentName(mgrPkg, startupList)
                putExtra(key, appPkg)
            })
        }
        return out
    }

    private fun installedHuaweiManagers(context: Context, preferHonor: Boolean): List<String> {
        // Filtering keeps this order, so the preferred brand's manager is tried first.
        val ordered = if (preferHonor) {
            listOf("com.hihonor.systemmanager", "com.huawei.systemmanager")
        } else {
            listOf("com.huawei.systemmanager", "com.hihonor.systemmanager")
        }
        return ordered.filter { isPackageInstalled(context, it) }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package. Any exception here counts
     * as not installed.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: Exception) {
        false
    }

    /**
     * Three package variants of the same startup list are tried in turn. BATTERY and BACKGROUND
     * share the power screens.
     */
    private fun oppoIntents(kind: OemSettingKind): List<Intent> = when (kind) {
        OemSettingKind.AUTO_START -> listOf(
            componentIntent(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            ),
            componentIntent(
                "com.oppo.safe",
                "com.oppo.safe.permission.startup.StartupAppListActivity",
            ),
            componentIntent(
                "com.oplus.safecenter",
                "com.oplus.safecenter.permission.startup.StartupAppListActivity",
            ),
        )
        OemSettingKind.BATTERY, OemSettingKind.BACKGROUND -> listOf(
            componentIntent(
                "com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity",
            ),
            componentIntent(
                "com.oplus.battery",
                "com.oplus.battery.ui.BatteryOptimizationActivity",
            ),
        )
        else -> emptyList()
    }

    /**
     * AUTO_START tries the permission manager first, then the secure app. BATTERY and BACKGROUND
     * share the power screens.
     */
    private fun vivoIntents(kind: OemSettingKind): List<Intent> = when (kind) {
        OemSettingKind.AUTO_START -> listOf(
            componentIntent(
                "com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
            ),
            componentIntent(
                "com.iqoo.secure",
                "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager",
            ),
        )
        OemSettingKind.BATTERY, OemSettingKind.BACKGROUND -> listOf(
            componentIntent(
                "com.vivo.abe",
                "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity",
            ),
            componentIntent(
                "com.iqoo.powersaving",
                "com.iqoo.powersaving.PowerSavingManagerActivity",
            ),
        )
        else -> emptyList()
    }

    private fun samsungIntents(kind: OemSettingKind): List<Intent> = when (kind) {
        // AUTO_START maps to the battery screen, which matches the Samsung guide row that points
        // users to background limits.
        OemSettingKind.AUTO_START, OemSettingKind.BATTERY -> listOf(
            componentIntent(
                "com.samsung.android.lool",
                "com.samsung.android.sm.battery.ui.BatteryActivity",
            ),
            componentIntent(
                "com.samsung.android.sm",
                "com.samsung.android.sm.ui.battery.BatteryActivity",
            ),
        )
        else -> emptyList()
    }

    private fun meizuIntents(kind: OemSettingKind): List<Intent> = when (kind) {
        // AUTO_START and BACKGROUND share one screen, and BATTERY uses a separate per-app power
        // screen.
        OemSettingKind.AUTO_START, OemSettingKind.BACKGROUND -> listOf(
            componentIntent(
                "com.meizu.safe",
                "com.meizu.safe.security.SHOW_APPSEC",
            ),
        )
        OemSettingKind.BATTERY -> listOf(
            componentIntent(
                "com.meizu.safe",
                "com.meizu.safe.powerui.PowerAppPermissionActivity",
            ),
        )
        else -> emptyList()
    }

    private fun fallbackIntents(context: Context, kind: OemSettingKind): List<Intent> {
        val pkg = context.packageName
        return when (kind) {
            // The general battery optimization list comes before the per-app request dialog.
            OemSettingKind.BATTERY -> listOf(
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    // The package: URI scopes the request or details screen to this app.
                    data = Uri.parse("package:$pkg")
                },
            )
            // This app's details screen, which the generic guide names, comes before the lists.
            else -> listOf(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$pkg")
                },
                Intent(Settings.ACTION_SETTINGS),
                Intent(Settings.ACTION_APPLICATION_SETTINGS),
                Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS),
            )
        }
    }

    /**
     * The intent has only an explicit component and no action, so it resolves only if that exact
     * activity exists on the device.
     */
    private fun componentIntent(pkg: String, cls: String): Intent = Intent().apply {
        component = ComponentName(pkg, cls)
    }

    /**
     * A null from resolveActivity means nothing on the device can handle the intent, so starting
     * it would fail.
     */
    private fun isResolvable(context: Context, intent: Intent): Boolean =
        context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null

    private fun tryStart(context: Context, intent: Intent): Boolean {
        // The per-app battery request intent skips the resolvability check and is started
        // directly. If it fails, the catch below turns that into false.
        if (intent.action != Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS &&
            !isResolvable(context, intent)
        ) {
            return false
        }
        return try {
            // NEW_TASK is needed because the context may not be an Activity. The flag is added to
            // the caller's intent object itself.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Holds a row's static text before buildGuideItems works out canOpen and turns it into an
     * OemSettingItem.
     */
    private data class GuideDef(
        val kind: OemSettingKind,
        val label: String,
        val description: String,
        val searchHint: String?,
    )
}
