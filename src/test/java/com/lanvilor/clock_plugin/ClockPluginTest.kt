/*
 * Robolectric tests that drive the clock plugin as registered by MainActivity, acting as Dart
 * through pigeon channel calls and as Android through alarm deliveries, service starts,
 * notification intents and the boot broadcast. Each test sets up MainActivity so its engine and
 * plugin exist, wraps the engine in DartEnd, and attaches an onAlarmFired listener that collects
 * events into fired. call sends a ClockHostApi message and returns the decoded reply list, fire
 * arms and delivers a trigger and then builds the ringing service it asked for, and stop hands
 * that service its STOP start. The exact-alarm grant is switched on before each test, and close
 * tears the activity down unless the test already did.
 */
package com.lanvilor.clock_plugin

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import com.fh.fh_tpl.DartEnd
import com.fh.fh_tpl.MainActivity
import com.lanvilor.clock_plugin.alarm.AlarmForegroundService
import com.lanvilor.clock_plugin.alarm.AlarmRingLaunchActivity
import com.lanvilor.clock_plugin.alarm.AlarmScheduler
import com.lanvilor.clock_plugin.alarm.AlarmStore
import com.lanvilor.clock_plugin.bg.AlarmService
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.FlutterCallbackInformation
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBuild

/** The clock plugin as MainActivity registers it, driven from the Dart end and Android's deliveries. */
@RunWith(RobolectricTestRunner::class)
class ClockPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use reads the shadow of the AlarmManager the
     * app currently returns; scheduledAlarms lists the armed triggers and fireAlarm delivers one.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var dart: DartEnd
    /**
     * Events in arrival order, from the main engine's messenger and from any background messenger
     * that listen is also attached to.
     */
    private val fired = mutableListOf<AlarmTriggerEvent>()

    @Before
    fun launch() {
        // With the grant on, scheduleAlarm can arm triggers; the scheduling and permission tests
        // switch it off to see refusal.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // setup takes the activity through its start-up lifecycle, so the engine exists and the
        // plugin is attached before any call.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The engine is non-null only between onCreate and onDestroy, so this must come after
        // setup.
        dart = DartEnd(main.get().flutterEngine!!)
        // Collects alarms that reach Dart while the app's engine is alive.
        listen(dart.messenger)
    }

    @After
    fun close() {
        // The background-isolate test destroys the activity itself, so the teardown is skipped
        // when it is already gone.
        if (!main.get().isDestroyed) main.pause().stop().destroy()
    }

    /** Dart's ClockFlutterApi.onAlarmFired handler on [messenger]. */
    private fun listen(messenger: BinaryMessenger) =
        BasicMessageChannel(messenger, "dev.flutter.pigeon.clock_plugin.ClockFlutterApi.onAlarmFired", ClockFlutterApi.codec)
            .setMessageHandler { message, reply ->
                fired += (message as List<*>)[0] as AlarmTriggerEvent
                // A one-element list holding null is pigeon's success reply for a void result, the
                // same shape the host's void calls return below.
                reply.reply(listOf(null))
            }

    /**
     * Sends all args as one list, or null when there are none, and returns the reply: [result] on
     * success, or a three-element error list that error reads.
     */
    private fun call(method: String, vararg args: Any?) = dart.pigeon(
        "dev.flutter.pigeon.clock_plugin.ClockHostApi.$method", ClockHostApi.codec, args.toList().ifEmpty { null },
    )

    /**
     * Every alarm is set for 7:30 with the title "Wake <id>"; with empty weekdays and no triggerAt
     * it is the daily kind, and AlarmInfo's equality lets getAlarms replies be compared to fresh
     * copies.
     */
    private fun alarm(id: Long, enabled: Boolean = true, weekdays: List<Long?> = emptyList(), triggerAt: Long? = null, snoozeTimes: Long = 3) =
        AlarmInfo(id, 7, 30, weekdays, triggerAt, "Wake $id", "up", enabled, snoozeTimes, 10, vibrate = true, playSound = true, callbackHandle = 99L)

    /**
     * Fires the armed trigger of [alarmId] (its PendingIntent reaches the manifest's receiver on the
     * main looper, as on Android) and starts the ringing service it asks for, once.
     */
    private fun fire(alarmId: Long, snooze: Boolean = false): ServiceController<AlarmForegroundService> {
        // Matches on alarm_id and from_snooze together, so a normal trigger and a snooze trigger
        // for the same id are told apart; first throws when none matches.
        alarms.fireAlarm(alarms.scheduledAlarms.first {
            val armed = shadowOf(it.operation).savedIntent
            armed.getLongExtra("alarm_id", -1) == alarmId && armed.getBooleanExtra("from_snooze", false) == snooze
        })
        // Lets the receiver's posted work run before the started service is read.
        dart.idle()
        val start = shadowOf(app).nextStartedService
        // The delivery must ask for exactly one service start.
        assertNull(shadowOf(app).peekNextStartedService())
        // Starts the service with the intent the receiver asked for, as start id 1.
        return Robolectric.buildService(AlarmForegroundService::class.java, start).create().startCommand(0, 1)
    }

    /** Hands the ringing [service] the STOP_ALARM_RING start that was asked for. */
    private fun stop(service: ServiceController<AlarmForegroundService>) = service
        .withIntent(shadowOf(app).nextStartedService.also { assertEquals(AlarmForegroundService.ACTION_STOP, it.action) }).startCommand(0, 2)

    /**
     * Reads the notification posted under the id the service derives from the alarm id; null once
     * it is cancelled.
     */
    private fun notification(alarmId: Long) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AlarmForegroundService.notificationId(alarmId))

    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

    /**
     * Pigeon errors come back as three elements, the first holding the code, which the tests
     * compare to exception class names.
     */
    private fun error(reply: List<Any?>?) = reply!!.also { assertEquals(3, it.size) }[0]

    @Test
    fun alarmsAreScheduledListedAndCancelled() {
        assertTrue((call("getPlatformVersion")!![0] as String).startsWith("Android "))
        val daily = alarm(1)
        assertEquals(listOf(null), call("scheduleAlarm", daily))
        // The armed time must equal the scheduler's own next trigger for this alarm computed from
        // now.
        assertEquals(AlarmScheduler.computeNextTriggerMillis(daily, System.currentTimeMillis()), alarms.scheduledAlarms.single().triggerAtTime)
        assertEquals(listOf(null), call("scheduleAlarm", alarm(2, enabled = false)))
        // The disabled alarm is stored, as getAlarms shows, but adds no armed trigger.
        assertEquals(1, alarms.scheduledAlarms.size)
        // The whole alarm comes back, callbackHandle included.
        assertEquals(listOf(listOf(daily, alarm(2, enabled = false))), call("getAlarms"))

        assertEquals(listOf(null), call("cancelAlarm", 1L))
        assertEquals(listOf(listOf(alarm(2, enabled = false))), call("getAlarms"))
        // cancelAlarm both drops the stored alarm and disarms its trigger.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        call("scheduleAlarm", alarm(3))
        // Alarm 3 is armed here, so this checks that cancelAllAlarms clears both the store and the
        // armed triggers.
        assertEquals(listOf(null), call("cancelAllAlarms"))
        assertEquals(listOf(emptyList<AlarmInfo>()), call("getAlarms"))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // A past fixed time is refused and not stored, nor is anything without the exact-alarm grant.
        assertEquals("IllegalArgumentException", error(call("scheduleAlarm", alarm(4, triggerAt = 1000L))))
        // The refused past-time alarm left nothing in storage.
        assertEquals(listOf(emptyList<AlarmInfo>()), call("getAlarms"))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // Without the exact-alarm grant the call fails and nothing is stored.
        assertEquals("SecurityException", error(call("scheduleAlarm", alarm(5))))
        assertEquals(listOf(emptyList<AlarmInfo>()), call("getAlarms"))
    }

    @Test
    fun firedAlarmRingsReachesDartAndItsNotificationOpensAndStops() {
        // Weekdays 1 through 7 make it repeat, so firing re-arms it rather than leaving nothing
        // armed.
        val everyDay = alarm(7, weekdays = (1L..7L).toList())
        call("scheduleAlarm", everyDay)
        val service = fire(7)
        assertEquals(7L, fired.single().alarmId)
        // The main engine is alive, so the event comes through the foreground path.
        assertEquals(TriggerSource.FOREGROUND, fired.single().source)
        assertFalse(fired.single().fromSnooze)
        // The weekday alarm is armed again for its next day.
        assertEquals(AlarmScheduler.computeNextTriggerMillis(everyDay, System.currentTimeMillis()), alarms.scheduledAlarms.single().triggerAtTime)
        assertTrue(vibrator.isVibrating)
        val ringing = notification(7)!!
        // android.title is the key of the notification's title extra.
        assertEquals("Wake 7", ringing.extras.getString("android.title"))

        // A tap opens AlarmRingLaunchActivity, which hands the id on to consumeLaunchAlarmId once.
        ringing.contentIntent.send()
        // The content intent starts an activity, which the shadow records rather than launching.
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(AlarmRingLaunchActivity::class.java.name, tap.component!!.className)
        Robolectric.buildActivity(AlarmRingLaunchActivity::class.java, tap).create()
        // Creating AlarmRingLaunchActivity starts MainActivity, which is handed to the existing
        // activity through newIntent.
        main.newIntent(shadowOf(app).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component!!.className) })
        assertEquals(listOf(7L), call("consumeLaunchAlarmId"))
        // The launch id is consumed by the first read; later reads give -1.
        assertEquals(listOf(-1L), call("consumeLaunchAlarmId"))

        // The close action (STOP_ALARM_RING) ends vibration, notification and service.
        ringing.actions[0].actionIntent.send()
        // The action only asks for a service start; stop delivers that start as start id 2.
        stop(service)
        assertFalse(vibrator.isVibrating)
        assertNull(notification(7))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun firedAlarmReachesDartThroughTheBackgroundIsolateWhenTheAppIsGone() {
        // One messenger per background engine that the dispatcher callback is run on.
        val background = mutableListOf<BinaryMessenger>()
        // Handle 4242 maps to callback information whose Dart function records its messenger and
        // listens for onAlarmFired there.
        FlutterCallbackInformation.register(4242L, FlutterCallbackInformation("callbackDispatcher", "", "package:clock/bg.dart") {
            background += it
            listen(it)
        })
        // The plugin keeps this handle to start the background engine later.
        assertEquals(listOf(null), call("registerBackgroundCallback", 4242L))
        call("scheduleAlarm", alarm(8))
        main.pause().stop().destroy()
        // With the activity destroyed the holder has no engine, so the next fire takes the job
        // path.
        assertNull(MainEngineHolder.engine)

        val service = fire(8)
        // The fire with no main engine enqueued exactly one job for AlarmService.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(ComponentName(app, AlarmService::class.java), job.service)
        // The job system's delivery of the enqueued work, on its worker thread: Robolectric's JobScheduler drops the work
        // item and runs no job. Flutter's loader refuses that thread, so the engine starts on the main looper.
        val work = Robolectric.buildService(AlarmService::class.java).create().get()
        // onHandleWork is protected, so it is reached by reflection.
        val handle = AlarmService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        // Each delivery runs on a fresh thread that is joined, as the job system's worker would
        // run it.
        val deliver = { Thread { handle.invoke(work, Intent().putExtra("alarm_id", 8L).putExtra("from_snooze", false)) }.apply { start(); join() } }
        // Two fires together, then a later one, all go through the one background engine.
        deliver()
        deliver()
        shadowOf(Looper.getMainLooper()).idle()
        // After two deliveries and an idle main looper, nothing has reached Dart yet.
        assertTrue(fired.isEmpty())
        // Advancing the main looper's clock by 500 ms lets delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        deliver()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, background.size)
        // All three fires reached Dart, through the single engine counted above.
        assertEquals(listOf(8L, 8L, 8L), fired.map { it.alarmId })
        assertEquals(TriggerSource.BACKGROUND_ISOLATE, fired.last().source)
        FlutterCallbackInformation.register(4242L, null)
        service.destroy()
    }

    @Test
    fun snoozeCountsDownFromSnoozeTimesAndStopResetsIt() {
        call("scheduleAlarm", alarm(9, snoozeTimes = 2))
        val service = fire(9)
        // Before any snooze the remaining count equals snoozeTimes.
        assertEquals(listOf(2L), call("getSnoozeRemaining", 9L))
        val before = System.currentTimeMillis()
        // snoozeAlarm returns the count left after this snooze: 2 becomes 1.
        assertEquals(listOf(1L), call("snoozeAlarm", 9L))
        // The 10 s interval is raised to the 30 s floor, armed as a snooze trigger.
        val snooze = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getBooleanExtra("from_snooze", false) }
        // The snooze trigger lies 30 s after a moment inside the call, e.g. a call at time t arms
        // no earlier than t + 30000.
        assertTrue(snooze.triggerAtTime - 30_000L in before..System.currentTimeMillis())
        // Snoozing silences the ring until the snooze trigger fires.
        stop(service)
        assertFalse(vibrator.isVibrating)
        // Fires the snooze trigger and destroys its service at once.
        fire(9, snooze = true).destroy()
        assertTrue(fired.last().fromSnooze)
        assertEquals(listOf(0L), call("snoozeAlarm", 9L))
        // Once the count reaches 0, further snoozes keep answering 0.
        assertEquals(listOf(0L), call("snoozeAlarm", 9L))
        assertEquals(listOf(0L), call("getSnoozeRemaining", 9L))

        assertEquals(listOf(null), call("stopAlarmRinging", 9L))
        // stopAlarmRinging restores the full count of 2 and disarms the pending snooze trigger.
        assertEquals(listOf(2L), call("getSnoozeRemaining", 9L))
        assertTrue(alarms.scheduledAlarms.none { shadowOf(it.operation).savedIntent.getBooleanExtra("from_snooze", false) })

        call("scheduleAlarm", alarm(10, snoozeTimes = 0))
        // With snoozeTimes 0 the alarm cannot snooze and the answer is -1.
        assertEquals(listOf(-1L), call("snoozeAlarm", 10L))
        assertEquals(listOf(-1L), call("getSnoozeRemaining", 404L))
        // For an unknown id the remaining count is -1, but snoozing it is an error.
        assertEquals("IllegalArgumentException", error(call("snoozeAlarm", 404L)))
    }

    @Test
    fun stopAlarmRingingStopsOnlyTheAlarmThatRings() {
        call("scheduleAlarm", alarm(11))
        val service = fire(11)
        call("stopAlarmRinging", 12L)
        // Stopping alarm 12, which is not ringing, asks for no service start and alarm 11 keeps
        // vibrating.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(vibrator.isVibrating)
        call("stopAlarmRinging", 11L)
        stop(service)
        assertFalse(vibrator.isVibrating)
        assertNull(notification(11))
    }

    @Test
    fun permissionsAreCheckedAndRequested() {
        // The five flags are compared by position; switching the exact grant off and the battery
        // exemption on flips the first and fourth, as the later check shows.
        assertEquals(listOf(PermissionStatus(true, true, true, false, true)), call("checkPermissions"))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // While not granted the request answers false and opens the grant screen.
        assertEquals(listOf(false), call("requestExactAlarmPermission"))
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)
        assertEquals(listOf(false), call("requestIgnoreBatteryOptimization"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(listOf(true), call("requestIgnoreBatteryOptimization"))
        // Once exempt the request answers true and opens the general battery-optimization list
        // instead.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(listOf(PermissionStatus(false, true, true, true, true)), call("checkPermissions"))

        call("requestNotificationPermission")
        // The notification permission is requested from the activity.
        assertTrue(android.Manifest.permission.POST_NOTIFICATIONS in shadowOf(main.get()).lastRequestedPermission.requestedPermissions)
        // A settings screen opens only where one resolves.
        assertEquals(listOf(false), call("openNotificationSettings"))
        resolve(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        assertEquals(listOf(true), call("openNotificationSettings"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun bootRearmsTheEnabledAlarms() {
        // Saved straight to the store, so nothing is armed until boot.
        AlarmStore(app).saveAlarms(listOf(alarm(20), alarm(21, enabled = false)))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        dart.idle()
        // Only the enabled alarm 20 was re-armed.
        assertEquals(20L, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent.getLongExtra("alarm_id", -1))
    }

    /**
     * Registers a settings activity for the action and optional data so that resolving it
     * succeeds.
     */
    private fun resolve(action: String, data: Uri? = null) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(action, data),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = action } },
    )

    /** Installs [order]'s screens from last to first: each time the earliest installed one opens. */
    private fun assertOrder(manufacturer: String, order: List<ComponentName>) {
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setBrand(manufacturer.lowercase())
        // Before any vendor screen is installed, AUTO_START falls back to the general settings
        // screen, which the calling test made resolvable.
        assertEquals(listOf(true), call("openOemSetting", OemSettingKind.AUTO_START))
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Installing from last to first means each new screen is the earliest present; for HONOR
        // the third opens, then the second, then the first.
        for (screen in order.reversed()) {
            shadowOf(app.packageManager).addActivityIfNotPresent(screen)
            assertEquals(listOf(true), call("openOemSetting", OemSettingKind.AUTO_START))
            assertEquals(manufacturer, screen, shadowOf(app).nextStartedActivity.component)
        }
    }

    @Test
    fun oemStatusAndEachVendorsFallbackOrder() {
        ShadowBuild.setManufacturer("Xiaomi")
        val status = call("getOemEnhancementStatus")!![0] as OemEnhancementStatus
        // Xiaomi reports its own label next to the raw manufacturer string.
        assertEquals("小米" to "Xiaomi", status.vendorLabel to status.manufacturerRaw)
        assertEquals(listOf(OemSettingKind.AUTO_START, OemSettingKind.BATTERY, OemSettingKind.LOCK_SCREEN), status.items.map { it.kind })
        // Nothing resolves here but the battery screens, which need no resolving.
        assertEquals(listOf(false, true, false), status.items.map { it.canOpen })
        // Nothing resolves for the lock-screen item, so it does not open.
        assertEquals(listOf(false), call("openOemSetting", OemSettingKind.LOCK_SCREEN))
        assertEquals(listOf(true), call("openOemSetting", OemSettingKind.BATTERY))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        // Makes the general settings screen resolvable for the AUTO_START fallback in assertOrder.
        resolve(Settings.ACTION_SETTINGS)
        assertOrder("Xiaomi", listOf(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")))
        val honor = "com.hihonor.systemmanager"
        assertOrder("HONOR", listOf(
            ComponentName(honor, "$honor.startupmgr.ui.StartupNormalAppListActivity"),
            ComponentName(honor, "$honor.optimize.bootstart.BootStartActivity"),
            ComponentName(honor, "$honor.appcontrol.activity.StartupAppControlActivity"),
        ))
        // Huawei tries its own manager before Honor's.
        val huawei = "com.huawei.systemmanager"
        ShadowBuild.setManufacturer("HUAWEI")
        ShadowBuild.setBrand("huawei")
        call("openOemSetting", OemSettingKind.AUTO_START)
        // Honor's screens installed earlier stay present, so Huawei opens Honor's first screen
        // until its own is installed.
        assertEquals("$honor.startupmgr.ui.StartupNormalAppListActivity", shadowOf(app).nextStartedActivity.component!!.className)
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(huawei, "$huawei.startupmgr.ui.StartupNormalAppListActivity"))
        call("openOemSetting", OemSettingKind.AUTO_START)
        assertEquals("$huawei.startupmgr.ui.StartupNormalAppListActivity", shadowOf(app).nextStartedActivity.component!!.className)

        assertOrder("OPPO", listOf(
            ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            ComponentName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
        ))
        assertOrder("vivo", listOf(
            ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        ))
        assertOrder("samsung", listOf(
            ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
            ComponentName("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        ))
        assertOrder("Meizu", listOf(ComponentName("com.meizu.safe", "com.meizu.safe.security.SHOW_APPSEC")))
        // An unknown vendor gets the generic screens only, in their order.
        ShadowBuild.setManufacturer("Fairphone")
        ShadowBuild.setBrand("fairphone")
        // Removes the general fallback so only the generic screens can answer.
        shadowOf(app.packageManager).removeResolveInfosForIntent(Intent(Settings.ACTION_SETTINGS), "com.android.settings")
        resolve(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
        call("openOemSetting", OemSettingKind.BACKGROUND)
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        resolve(Settings.ACTION_APPLICATION_SETTINGS)
        call("openOemSetting", OemSettingKind.BACKGROUND)
        // The applications settings screen comes before the manage-applications screen once both
        // resolve.
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // This app's details screen, which the unknown vendor's guide names, comes before them all.
        resolve(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        call("openOemSetting", OemSettingKind.BACKGROUND)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
