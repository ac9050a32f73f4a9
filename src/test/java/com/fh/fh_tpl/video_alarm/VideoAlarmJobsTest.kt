/*
 * Exercises the video alarm bridge end to end from the Dart side of MainActivity's engine:
 * scheduling through AlarmManager, fired rings in VideoAlarmRingService, alerts in
 * VideoAlarmAlertService, notification actions, queued and durable rings, media picking and
 * probing, previews, tones and speech. Before each test, launch() clears process-wide alarm state,
 * grants notifications and exact alarms, makes every shadow player report a 3000 ms clip, and
 * subscribes to the events channel. Services are never started by the system here; tests take each
 * recorded start intent and build the service from it.
 */
package com.fh.fh_tpl.video_alarm

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import com.fh.fh_tpl.DartEnd
import com.fh.fh_tpl.MainActivity
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Duration

/** Process-wide state of the video alarm objects outlives a Robolectric test; this clears it. */
internal fun resetVideoAlarmState() {
    // get(null) and set(null, …) address static fields, which are read here by reflection past
    // their private access.
    fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    // Any durable store still held is closed before the field is cleared, so no open store carries
    // over into the next test.
    field(VideoAlarmDurableStore::class.java, "instance").apply { (get(null) as VideoAlarmDurableStore?)?.close() }.set(null, null)
    (field(VideoAlarmEventQueue::class.java, "delivered").get(null) as MutableSet<*>).clear()
    // Clears the bridge's held pending id, token and event sink, so a ring or listener from an
    // earlier test is not seen.
    listOf("pendingId", "pendingToken", "eventSink").forEach { field(VideoAlarmBridge::class.java, it).set(null, null) }
}

@RunWith(RobolectricTestRunner::class)
class VideoAlarmJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val players = mutableListOf<MediaPlayer>()
    private val events = mutableListOf<Any?>()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var dart: DartEnd

    @Before
    fun launch() {
        resetVideoAlarmState()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // MediaInfo(3000, 0) gives each clip a 3000 ms duration and no preparation delay. The
        // create listener records every player in creation order so tests can inspect them.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartEnd(controller.get().flutterEngine!!)
        // Each message the bridge sends on the events channel is decoded from its success envelope
        // into events.
        dart.messenger.setMessageHandler(VideoAlarmBridge.EVENTS) { message, _ ->
            message?.let { events += StandardMethodCodec.INSTANCE.decodeEnvelope(it) }
        }
        // Subscribes to the events channel the way an EventChannel listen call does.
        dart.invoke(VideoAlarmBridge.EVENTS, "listen")
    }

    private fun call(method: String, args: Any? = null) = dart.invoke(VideoAlarmBridge.CHANNEL, method, args)

    /** Calls as Dart does and returns a reader for an answer that may come later. */
    private fun later(method: String, args: Any? = null): () -> Any? {
        // "unanswered" marks a reply that has not arrived, since null is itself a valid answer.
        var answer: Any? = "unanswered"
        MethodChannel(dart.messenger, VideoAlarmBridge.CHANNEL).invokeMethod(method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            // An error reply is reduced to its code, which is what the tests compare.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return {
            // Runs what the bridge's worker threads post to the main thread until the answer comes.
            repeat(100) {
                dart.idle()
                if (answer != "unanswered") return@repeat
                Shadow.extract<ShadowPausedLooper>(Looper.getMainLooper()).poll(100)
            }
            answer
        }
    }

    private fun schedule(id: String, vararg extra: Pair<String, Any?>): Map<*, *> {
        // Every alarm is set to trigger a minute from now. The extra pairs come after the defaults
        // in mapOf, so a repeated key overrides its default.
        val at = System.currentTimeMillis() + 60_000
        return call("schedule", mapOf("id" to id, "name" to "Wake $id", "hour" to 7, "minute" to 30,
            "triggerAtMillis" to at, *extra)) as Map<*, *>
    }

    private fun startAlertService(id: String): VideoAlarmAlertService {
        call("startAlert", mapOf("id" to id))
        // startAlert only records a service start in the shadow; the test builds the alert service
        // from that intent and delivers it as start id 1.
        val start = shadowOf(app).nextStartedService
        assertEquals(id, start.getStringExtra("alarm_id"))
        return Robolectric.buildService(VideoAlarmAlertService::class.java, start).create().startCommand(0, 1).get()
    }

    private fun vibrator(): Vibrator = app.getSystemService(VibratorManager::class.java).defaultVibrator

    /**
     * True while the activity window still has FLAG_KEEP_SCREEN_ON set.
     */
    private fun keepsScreenOn() =
        controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /** Schedules a daily (or one-shot) alarm, lets AlarmManager fire it and delivers the ring service start. */
    private fun fire(id: String, oneShot: Boolean = false): Pair<VideoAlarmRingService, Long> {
        val kind = if (oneShot) "once" else "daily"
        // The reply's taskId has the form "<id>@<trigger millis>". For example, "b1@90000" gives
        // 90000, which then picks out the one armed alarm with that trigger time.
        val at = (schedule(id, "repeatKind" to kind, "oneShot" to oneShot)["taskId"] as String).substringAfter('@').toLong()
        val armed = alarms.scheduledAlarms.single { it.triggerAtTime == at }
        alarms.fireAlarm(armed)
        // Firing the alarm records a start of the ring service, which is taken from the shadow and
        // built with start id 1.
        val start = shadowOf(app).nextStartedService
        return Robolectric.buildService(VideoAlarmRingService::class.java, start).create().startCommand(0, 1).get() to at
    }

    @Test
    fun firedAlarmPostsTheRingNotificationAndItsTapHandsTheRingToDart() {
        val (service, at) = fire("a1")
        val posted = shadowOf(service).lastForegroundNotification
        assertEquals("Wake a1", posted.extras.getString(Notification.EXTRA_TITLE))
        // The repeating alarm is already armed for its next 07:30.
        val record = VideoAlarmStorage.find(app, "a1")!!
        // The expectation uses the scheduler's own rule from one second past now, and that trigger
        // must be the only armed alarm.
        assertEquals(VideoAlarmScheduler.nextTriggerMillis(record, System.currentTimeMillis() + 1_000),
            alarms.scheduledAlarms.single().triggerAtTime)
        val ring = mapOf("alarmId" to "a1", "fireToken" to "a1@$at", "triggerAtMillis" to at)

        // Delivering the notification's content intent to the running activity makes the bridge
        // emit the ring to the events listener. It also holds the ring for consumeLaunchRing,
        // which hands it out only once.
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        dart.idle()
        assertEquals(listOf(ring), events)
        assertEquals(ring, call("consumeLaunchRing"))
        assertNull(call("consumeLaunchRing"))
        // Completing by fire token succeeds once; a second completion of the same token reports
        // false.
        assertEquals(true, call("completePendingRing", mapOf("fireToken" to "a1@$at")))
        assertEquals(false, call("completePendingRing", mapOf("fireToken" to "a1@$at")))
        // The durable fired marker of the same fire was dropped too, so the ring is not handed out again.
        assertNull(call("consumePendingRing"))
    }

    @Test
    fun openingTheAppAfterAFireFindsTheDurableRingAndDeletingItsNotificationStopsTheRing() {
        val (service, at) = fire("a2")
        // Without any tap, consumePendingRing finds the fired ring once.
        assertEquals(mapOf("alarmId" to "a2", "fireToken" to "a2@$at", "triggerAtMillis" to at), call("consumePendingRing"))
        assertNull(call("consumePendingRing"))

        // Sending the notification's delete intent and running the main looper leads to a stop of
        // the ring service.
        shadowOf(service).lastForegroundNotification.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VideoAlarmRingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // A fired one-shot's row is already gone; deleting its notification still stops its ring.
        val (oneShot, _) = fire("a3", oneShot = true)
        assertNull(VideoAlarmDurableStore.get(app).find("a3"))
        shadowOf(oneShot).lastForegroundNotification.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VideoAlarmRingService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun queuedRingsAreClaimedRestoredAndCompletedThroughTheChannel() {
        // A ring enqueued directly with trigger time 1 is claimed by consumePendingRing. Restoring
        // it works only with its own token, and only while it is claimed and not yet completed.
        VideoAlarmEventQueue.enqueue(app, "q1", "q1@1", 1L)
        val ring = mapOf("alarmId" to "q1", "fireToken" to "q1@1", "triggerAtMillis" to 1L)
        assertEquals(ring, call("consumePendingRing"))
        assertNull(call("consumePendingRing"))
        assertEquals(false, call("restoreQueuedRing", mapOf("fireToken" to "other")))
        assertEquals(true, call("restoreQueuedRing", mapOf("fireToken" to "q1@1")))
        assertEquals(ring, call("consumePendingRing"))
        assertEquals(true, call("completePendingRing", mapOf("fireToken" to "q1@1")))
        assertEquals(false, call("restoreQueuedRing", mapOf("fireToken" to "q1@1")))
    }

    @Test
    fun scheduleIsRefusedForBadInputPastOneShotsAndMissingPermissions() {
        // A request without an id and a one-shot whose trigger time lies in the past are both
        // refused as invalid_schedule.
        assertEquals("invalid_schedule", (call("schedule", mapOf("name" to "no id")) as Map<*, *>)["errorCode"])
        val past = call("schedule", mapOf("id" to "p", "oneShot" to true, "triggerAtMillis" to 1_000L)) as Map<*, *>
        assertEquals(listOf(false, "invalid_schedule"), listOf(past["success"], past["errorCode"]))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals("exact_alarm_denied", schedule("x")["errorCode"])
        // Exact alarms are still denied here, yet the reply names notifications, so the
        // notification check comes first. No refused request arms an alarm or stores a record.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("notifications_disabled", schedule("n")["errorCode"])
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(VideoAlarmStorage.find(app, "x"))
    }

    @Test
    fun cancelDisarmsAndForgetsTheAlarm() {
        assertEquals(true, schedule("c1")["success"])
        assertEquals(1, alarms.scheduledAlarms.size)
        // Cancel both removes the armed alarm and deletes the stored record.
        assertEquals(true, (call("cancel", mapOf("id" to "c1")) as Map<*, *>)["success"])
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(VideoAlarmStorage.find(app, "c1"))
    }

    @Test
    fun alertPlaysTheVoicePackThenTheToneWithVibrationUntilStopped() {
        schedule("v1", "voiceEnabled" to true, "voicePackId" to "standard", "vibrateEnabled" to true)
        // Starting the alert with voice and vibration enabled creates one player for the voice
        // clip, vibrates and keeps the screen on.
        val service = startAlertService("v1")
        dart.idle()
        val note = shadowOf(service).lastForegroundNotification
        // The notification carries two actions; the snooze test sends the first as snooze and the
        // second as dismiss.
        assertEquals(listOf("贪睡", "关闭"), note.actions.map { it.title.toString() })
        assertTrue(shadowOf(vibrator()).isVibrating)
        assertTrue(keepsScreenOn())
        val voice = shadowOf(players.single())
        assertEquals(ShadowMediaPlayer.State.STARTED, voice.state)
        // When the voice clip ends, the alarm tone starts and loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val tone = shadowOf(players.last())
        assertEquals(listOf(2, true), listOf(players.size, players.last().isLooping))
        assertEquals(ShadowMediaPlayer.State.STARTED, tone.state)

        call("stopAlert")
        // stopAlert only sends an ACTION_STOP start. Handing it to the existing service as start
        // id 2 stops vibration, ends the tone player and clears the keep-screen-on flag.
        val stop = shadowOf(app).nextStartedService
        assertEquals(VideoAlarmAlertService.ACTION_STOP, stop.action)
        service.onStartCommand(stop, 0, 2)
        assertFalse(shadowOf(vibrator()).isVibrating)
        assertEquals(ShadowMediaPlayer.State.END, tone.state)
        assertFalse(keepsScreenOn())
    }

    @Test
    fun alertSpeaksTheVoiceTextThroughTts() {
        // With soundKind "none", no media player is created, and the text is spoken only after the
        // TTS engine reports a successful init.
        schedule("t1", "voiceEnabled" to true, "voiceText" to "起床了", "soundKind" to "none")
        startAlertService("t1")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("起床了", tts.lastSpokenText)
        assertTrue(players.isEmpty())
    }

    @Test
    fun aSecondAlarmStartedWhileOneRingsIsAnsweredWithTheRingingAlarmsNotification() {
        schedule("f1")
        schedule("f2")
        val service = startAlertService("f1")
        // The user swipes the ringing alarm's notification away, as Android 14 allows.
        val notes = app.getSystemService(NotificationManager::class.java)
        notes.cancel(VideoAlarmAlertService.NOTIFICATION_ID)
        call("startAlert", mapOf("id" to "f2"))
        // The second start is delivered to the running service. Instead of switching to f2, the
        // service reposts the notification of f1, the alarm still ringing.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        val shown = shadowOf(notes).getNotification(VideoAlarmAlertService.NOTIFICATION_ID)
        assertEquals("Wake f1", shown?.extras?.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun snoozeFromTheAlertNotificationReschedulesAndDismissEndsAOneShot() {
        schedule("s1", "snoozeMinutes" to 5)
        // Action 0 is snooze; sending it and running the looper queues a pending action and rearms
        // the alarm.
        val snooze = shadowOf(startAlertService("s1")).lastForegroundNotification.actions[0].actionIntent
        val before = System.currentTimeMillis()
        snooze.send()
        shadowOf(Looper.getMainLooper()).idle()
        val action = call("consumePendingAction") as Map<*, *>
        val nextAt = action["triggerAtMillis"] as Long
        assertEquals(listOf("snooze", "s1"), listOf(action["action"], action["alarmId"]))
        // With snoozeMinutes 5, the next trigger is 5 × 60,000 = 300,000 ms after the send, with
        // up to 5,000 ms of slack. For example, a send at 1,000,000 accepts 1,300,000 to
        // 1,305,000.
        assertTrue(nextAt - before - 5 * 60_000L in 0..5_000)
        assertNull(call("consumePendingAction"))
        assertEquals(nextAt, alarms.scheduledAlarms.single().triggerAtTime)
        // Snoozing also stops the alert through an ACTION_STOP start.
        assertEquals(VideoAlarmAlertService.ACTION_STOP, shadowOf(app).nextStartedService.action)

        schedule("d1", "oneShot" to true)
        // Action 1 is dismiss. For a one-shot it deletes the record and reports trigger time 0,
        // leaving s1's snoozed alarm as the only one armed.
        val dismiss = shadowOf(startAlertService("d1")).lastForegroundNotification.actions[1].actionIntent
        dismiss.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("action" to "dismiss", "alarmId" to "d1", "triggerAtMillis" to 0L), call("consumePendingAction"))
        assertNull(VideoAlarmStorage.find(app, "d1"))
        assertEquals(listOf(nextAt), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun aRepeatingAlarmsNextRingIsDismissedOnceFromItsAlert() {
        fire("r1")
        // The first ring goes unanswered; the next one is tapped and its alert dismissed.
        val next = alarms.scheduledAlarms.single()
        // Firing the rearmed alarm produces a second ring whose fire token carries the new trigger
        // time.
        alarms.fireAlarm(next)
        val ring = Robolectric.buildService(VideoAlarmRingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        controller.newIntent(shadowOf(shadowOf(ring).lastForegroundNotification.contentIntent).savedIntent)
        assertEquals("r1@${next.triggerAtTime}", (call("consumeLaunchRing") as Map<*, *>)["fireToken"])
        // Dismissing the alert started for that ring stops it with one ACTION_STOP, and no further
        // service start follows.
        shadowOf(startAlertService("r1")).lastForegroundNotification.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VideoAlarmAlertService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startNextQueuedAlertSkipsRingsWhoseAlarmIsGone() {
        schedule("n1")
        VideoAlarmEventQueue.enqueue(app, "gone", "gone@1", 1L)
        // The activity receives a ring for n1 while a ring for an alarm that was never stored is
        // already queued.
        controller.newIntent(VideoAlarmIntents.ringActivity(app, "n1", "n1@2"))
        // The call answers null and starts the alert service for n1 with its token. The ring for
        // the missing alarm is dropped, so neither restoring nor completing it succeeds.
        assertNull(call("startNextQueuedAlert"))
        val start = shadowOf(app).nextStartedService
        assertEquals(listOf("n1", "n1@2"), listOf(start.getStringExtra("alarm_id"), start.getStringExtra("fire_token")))
        assertEquals(false, call("restoreQueuedRing", mapOf("fireToken" to "gone@1")))
        assertEquals(false, call("completePendingRing", mapOf("fireToken" to "gone@1")))
    }

    @Test
    fun bootAndClockChangesReArmTheStoredAlarms() {
        val at = (schedule("b1")["taskId"] as String).substringAfter('@').toLong()
        val manager = app.getSystemService(AlarmManager::class.java)
        // For each broadcast, the armed alarm is cancelled first. A single alarm at the original
        // trigger time afterwards therefore shows the broadcast rearmed it; the action is the
        // assertion message.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            manager.cancel(alarms.scheduledAlarms.single().operation)
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(action, listOf(at), alarms.scheduledAlarms.map { it.triggerAtTime })
        }
    }

    @Test
    fun permissionRequestsAndCapabilitiesReportTheSystemState() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // With exact alarms denied, the request fails and opens the exact alarm settings screen
        // for this package. Denied notifications give their own code, and both show as false in
        // the capabilities.
        val exact = call("requestExactAlarmAccess") as Map<*, *>
        assertEquals(listOf(false, "exact_alarm_denied"), listOf(exact["success"], exact["errorCode"]))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.action)
        assertEquals("package:com.fh.fh_tpl", settings.dataString)
        assertEquals("notifications_denied", (call("requestNotifications") as Map<*, *>)["errorCode"])
        val caps = call("checkCapabilities") as Map<*, *>
        assertEquals(listOf(false, false), listOf(caps["exactAlarmGranted"], caps["notificationsGranted"]))

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Once exact alarms are allowed, the request succeeds without opening settings.
        assertEquals(true, (call("requestExactAlarmAccess") as Map<*, *>)["success"])
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(true, (call("checkCapabilities") as Map<*, *>)["exactAlarmGranted"])
    }

    @Test
    fun pickedMediaIsCopiedIntoAppStorageAndAnsweredThroughOnActivityResult() {
        val activity = shadowOf(controller.get())
        // The pick is answered only after the document picker returns a result, so the reply is
        // read later.
        val audio = later("pickAudio")
        val request = activity.nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "audio/*"), listOf(request.intent.action, request.intent.type))
        val picked = Uri.parse("content://media.test/audio/song.mp3")
        shadowOf(app.contentResolver).registerInputStream(picked, "tune".byteInputStream())
        // The returned content URI is copied into a file whose name ends with "_song.mp3", and the
        // reply carries that file's path with the same bytes.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        val copy = File((audio() as Map<*, *>)["uri"] as String)
        assertTrue(copy.name.endsWith("_song.mp3"))
        assertEquals("tune", copy.readText())

        val video = later("pickVideo")
        // A cancelled pick answers null.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(video())
    }

    @Test
    fun aPickedDocumentThatCannotBeReadAnswersThePickWithAnError() {
        val activity = shadowOf(controller.get())
        val audio = later("pickAudio")
        val picked = Uri.parse("content://media.test/audio/gone.mp3")
        // A stream that throws on its first read makes the copy fail, and the pick is answered
        // with the error code "pick_failed".
        shadowOf(app.contentResolver).registerInputStream(picked, object : InputStream() {
            override fun read(): Int = throw IOException("provider gone")
        })
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("pick_failed", audio())
    }

    @Test
    fun probeReportsPlayableVideosAndRejectsAudioAndImages() {
        // Writes a small file and registers metadata for its path as the retriever's data source:
        // a 5000 ms duration, the given MIME type and an audio flag.
        fun clip(name: String, mime: String): String {
            val file = File(app.cacheDir, name).apply { writeText("media") }
            val source = DataSource.toDataSource(file.absolutePath)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
            return file.absolutePath
        }
        val video = later("probeVideo", mapOf("uri" to clip("clip.mp4", "video/mp4"), "displayName" to "Clip"))() as Map<*, *>
        // A video MIME type yields a playable entry with duration, audio flag and display name. An
        // audio MIME type is reported missing, and so is an image URL with a query string for
        // which no metadata is registered.
        assertEquals(listOf(false, true, 5000, "Clip"),
            listOf(video["missing"], video["hasAudio"], video["durationMs"], video["displayName"]))
        val audio = later("probeVideo", mapOf("uri" to clip("voice.mp3", "audio/mpeg")))() as Map<*, *>
        assertEquals(true, audio["missing"])
        assertEquals(true, (later("probeVideo", mapOf("uri" to "https://x/a.JPG?w=1"))() as Map<*, *>)["missing"])
    }

    @Test
    fun previewPlaysOnATextureAndFollowsItsControls() {
        val file = File(app.cacheDir, "preview.mp4").apply { writeText("video") }
        val started = call("playPreview", mapOf("uri" to file.absolutePath, "volume" to 0.5)) as Map<*, *>
        // The started preview answers its texture id, size and looping flag, and its volume is
        // passed to the player.
        assertEquals(listOf(1L, 1, 1, true), listOf(started["textureId"], started["width"], started["height"], started["looping"]))
        val player = shadowOf(players.single())
        assertEquals(0.5f, player.leftVolume)
        assertEquals(mapOf("positionMs" to 0, "durationMs" to 3000, "playing" to true), call("getPreviewState"))
        call("pausePreview")
        assertEquals(false, (call("getPreviewState") as Map<*, *>)["playing"])
        call("resumePreview")
        // A volume of 2.0 leaves the player at 1.0.
        call("setPreviewVolume", mapOf("volume" to 2.0))
        assertEquals(listOf(true, 1f), listOf((call("getPreviewState") as Map<*, *>)["playing"], player.leftVolume))
        call("stopPreview")
        assertNull(call("getPreviewState"))
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        // A path with no file answers null.
        assertNull(call("playPreview", mapOf("uri" to File(app.cacheDir, "absent.mp4").absolutePath)))
    }

    @Test
    fun aPreviewStoppedOrReplacedWhilePreparingNeverStartsLate() {
        // A 500 ms preparation delay keeps each preview preparing long enough to be stopped or
        // replaced first.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 500) }
        val file = File(app.cacheDir, "slow.mp4").apply { writeText("video") }
        val stopped = later("playPreview", mapOf("uri" to file.absolutePath))
        call("stopPreview")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Stopping during preparation makes the pending call answer null and ends its player.
        assertNull(stopped())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)

        val older = later("playPreview", mapOf("uri" to file.absolutePath))
        val newer = later("playPreview", mapOf("uri" to file.absolutePath))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Of two previews started back to back, the older one answers null and is ended; only the
        // newer one starts and plays.
        assertNull(older())
        assertEquals(3L, (newer() as Map<*, *>)["textureId"])
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.drop(1).map { shadowOf(it).state })
        assertEquals(true, (call("getPreviewState") as Map<*, *>)["playing"])
    }

    @Test
    fun tonesAndVoicePacksPlayAndStop() {
        val tones = call("listTones") as List<*>
        // The tone list begins with "none" and "system_default", and an empty uri plays a looping
        // tone at the given volume.
        assertEquals(listOf("none", "system_default"), tones.take(2).map { (it as Map<*, *>)["id"] })
        call("playTone", mapOf("uri" to "", "volume" to 0.4))
        val tone = shadowOf(players.single())
        assertEquals(listOf(ShadowMediaPlayer.State.STARTED, true, 0.4f), listOf(tone.state, players.single().isLooping, tone.leftVolume))
        call("stopTone")
        assertEquals(ShadowMediaPlayer.State.END, tone.state)

        // playVoicePack answers true for a known pack and false for an unknown one.
        assertEquals(true, later("playVoicePack", mapOf("packId" to "standard"))())
        val voice = shadowOf(players.last())
        assertEquals(ShadowMediaPlayer.State.STARTED, voice.state)
        call("stopVoicePack")
        assertEquals(ShadowMediaPlayer.State.END, voice.state)
        assertEquals(false, later("playVoicePack", mapOf("packId" to "unknown"))())
    }

    @Test
    fun ttsStatusListsEnginesAndSpeakPreviewsTheText() {
        // With no TTS service registered, the status reports no engines; after one is added, its
        // label is listed.
        assertEquals(mapOf("available" to false, "engineCount" to 0, "engines" to emptyList<String>(), "kind" to "system"), call("ttsStatus"))
        val engine = ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.example.tts"; name = "Engine"; nonLocalizedLabel = "Demo TTS" }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine)
        assertEquals(listOf("Demo TTS"), (call("ttsStatus") as Map<*, *>)["engines"])

        // Blank text is refused at once. Real text is answered only after the engine init
        // succeeds, and stopSpeak shuts the engine down.
        assertEquals(false, call("speak", mapOf("text" to " ")))
        val spoken = later("speak", mapOf("text" to "早上好", "rate" to 2.0))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(true, spoken())
        assertEquals("早上好", tts.lastSpokenText)
        assertEquals(true, call("stopSpeak"))
        assertTrue(tts.isShutdown)
    }
}
