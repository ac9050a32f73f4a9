/*
 * Bridges Flutter's method and event channels to the native alarm side. After attach has run with
 * the host activity and engine, this singleton routes channel calls to scheduling, alert control,
 * media picking, metadata probing, texture-backed video preview, tone and voice-pack playback, and
 * text-to-speech preview. Fired rings arrive through onAlarmFired or captureLaunchExtras, are held
 * in the volatile pending fields, and are pushed to Flutter as events on the main thread; Flutter
 * later drains them with consumePendingRing or consumeLaunchRing. Shared mutable fields hold the
 * activity, texture registry, outstanding pick, preview session and players. Timeouts and real
 * outcomes are guarded so each Flutter result is answered once.
 */
package com.fh.fh_tpl.video_alarm

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.Surface
import android.view.WindowManager
import androidx.core.app.NotificationManagerCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.io.File
import java.util.Locale
import java.util.UUID

object VideoAlarmBridge {
    /**
     * Names under which attach registers the method channel and the event stream; the Dart side
     * has to use the same strings to reach them.
     */
    const val CHANNEL = "bolt.video_alarm/bridge"
    const val EVENTS = "bolt.video_alarm/events"
    /**
     * Intent extra keys that captureLaunchExtras reads to learn which alarm and fire token
     * launched the activity; it removes them after reading, so the same intent object handled
     * again is ignored.
     */
    const val EXTRA_RING_ID = "bolt_video_alarm_id"
    const val EXTRA_RING_TOKEN = "bolt_video_alarm_token"

    /**
     * Request codes passed to startActivityForResult; handleActivityResult claims only results
     * that carry one of these two.
     */
    private const val PICK_VIDEO = 27111
    private const val PICK_AUDIO = 27112
    /**
     * Main-looper handler used to post event-sink deliveries, which may be triggered from any
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by attach; while textures is still null, startPreview rejects every request.
     */
    private var activity: Activity? = null
    private var textures: TextureRegistry? = null
    /**
     * The Flutter result of the single outstanding pick; a new pick answers the old one with null
     * first, and handleActivityResult takes and clears it. pickKind records whether that pick is
     * for audio or video.
     */
    private var pickResult: MethodChannel.Result? = null
    private var pickKind = "video"
    /**
     * preview is set only once a player has prepared and started; previewPlayer is set as soon as
     * a player is created, so the prepared listener can tell whether its player is still the
     * current attempt.
     */
    private var preview: PreviewSession? = null
    private var previewPlayer: MediaPlayer? = null
    /**
     * Shared by playTone and voice-pack playback, so stopTone silences whichever of the two is
     * currently held.
     */
    private var tonePlayer: MediaPlayer? = null
    private var previewTts: TextToSpeech? = null

    /**
     * Written from alarm-firing and launch paths and read by channel calls on other threads, hence
     * volatile; pendingAt of 0 means no trigger time was supplied.
     */
    @Volatile private var pendingId: String? = null
    @Volatile private var pendingToken: String? = null
    @Volatile private var pendingAt = 0L
    /**
     * Non-null only between onListen and onCancel; emitRingEvent drops events while it is null, so
     * the pending fields and stored queue remain the only record of the ring.
     */
    @Volatile var eventSink: EventChannel.EventSink? = null

    /**
     * Must be called with the live activity; calling it again replaces the stored activity and
     * registry and installs fresh channel handlers. Method-channel handlers run on the platform
     * main thread, so the synchronous media calls below block it.
     */
    fun attach(messenger: BinaryMessenger, host: Activity, engine: FlutterEngine) {
        activity = host
        textures = engine.renderer
        // The sink is replaced on every listen and cleared on cancel, so events only reach the
        // most recent listener.
        EventChannel(messenger, EVENTS).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
                VideoAlarmLog.i("flutter_listen")
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            val app = host.applicationContext
            when (call.method) {
                "schedule" -> {
                    // Non-map arguments become an empty map, which yields a blank id and a zero
                    // trigger time and therefore the invalid_schedule answer below.
                    val args = asMap(call.arguments)
                    val record = recordFrom(args)
                    // Invalid input is answered as a success-shaped map with success false rather
                    // than an error, so Dart reads the same shape as a real schedule outcome.
                    if (record.id.isBlank() || record.triggerAtMillis <= 0L) {
                        result.success(
                            mapOf(
                                "success" to false,
                                "errorCode" to "invalid_schedule",
                                "message" to "定时参数无效",
                            ),
                        )
                        return@setMethodCallHandler
                    }
                    result.success(scheduleMap(VideoAlarmScheduler.schedule(app, record)))
                }
                "cancel" -> {
                    // Cancel always answers success, even for a blank id where nothing is
                    // cancelled.
                    val id = call.argument<String>("id").orEmpty()
                    if (id.isNotBlank()) VideoAlarmScheduler.cancel(app, id)
                    result.success(
                        mapOf(
                            "success" to true,
                            "taskId" to "",
                            "message" to "已取消",
                        ),
                    )
                }
                "consumePendingRing" -> result.success(consumePending(app))
                "restoreQueuedRing" -> {
                    val token = call.argument<String>("fireToken").orEmpty()
                    result.success(VideoAlarmEventQueue.restoreQueued(app, token))
                }
                "consumeLaunchRing" -> result.success(consumeLaunchRing(app))
                "startAlert" -> {
                    val id = call.argument<String>("id").orEmpty()
                    // stopRinging runs before the lookup, so it is called even when the id has no
                    // stored record; an unknown id still gets a null success.
                    VideoAlarmDurable.stopRinging(app, id)
                    val record = VideoAlarmStorage.find(app, id)
                    if (record != null) {
                        // The ring at the queue's head carries its own fire token; the record
                        // keeps the one it was scheduled with, which a repeating alarm's later
                        // rings no longer match.
                        val token = VideoAlarmEventQueue.peekHead(app)?.takeIf { it.alarmId == id }?.fireToken
                        VideoAlarmAlertService.start(app, record, token ?: record.fireToken)
                        // Lock-screen and keep-screen-on flags are set only when a record was
                        // found and the alert service was started.
                        keepScreenOn(host, true)
                    }
                    result.success(null)
                }
                "startNextQueuedAlert" -> {
                    VideoAlarmAlertService.startNextQueued(app)
                    result.success(null)
                }
                "stopAlert" -> {
                    // Tears down the alert service, the tone or voice-pack player, the preview
                    // session and speech preview, then clears the lock-screen flags, so one call
                    // silences a ring started by any of these paths.
                    VideoAlarmDurable.stopRinging(app, "")
                    VideoAlarmAlertService.stop(app)
                    stopTone()
                    stopPreview()
                    stopSpeak()
                    keepScreenOn(host, false)
                    result.success(null)
                }
                "playVoicePack" -> {
                    // Speech preview is stopped here; the previous tone or voice pack is stopped
                    // inside playVoicePackAsync on the main thread.
                    stopSpeak()
                    playVoicePackAsync(app, call.argument<String>("packId").orEmpty(), result)
                }
                "stopVoicePack" -> {
                    // Voice packs are handed to tonePlayer once playing, so stopping the tone also
                    // stops a playing voice pack.
                    stopTone()
                    result.success(null)
                }
                "completePendingRing" -> {
                    result.success(VideoAlarmStorage.completePending(app, call.argument<String>("fireToken").orEmpty()))
                }
                "requestNotifications" -> {
                    // Only reports the current setting; no permission prompt is shown from here.
                    val enabled = NotificationManagerCompat.from(host).areNotificationsEnabled()
                    result.success(
                        mapOf(
                            "success" to enabled,
                            "errorCode" to if (enabled) "" else "notifications_denied",
                            "message" to if (enabled) "已授予通知权限" else "未授予通知权限，锁屏提醒可能不可见",
                        ),
                    )
                }
                "consumePendingAction" -> result.success(VideoAlarmStorage.consumePendingAction(app))
                "listTones" -> result.success(listTones(app))
                "requestExactAlarmAccess" -> {
                    // When exact alarms are not allowed, the system settings screen for this
                    // package is opened. The answer still reflects the state before the user acts
                    // there, so a later check is needed to see any change.
                    val granted = VideoAlarmScheduler.canExact(host)
                    if (!granted) {
                        // A failure to open the settings screen is swallowed; the call still
                        // answers with the denied map.
                        runCatching {
                            host.startActivity(
                                VideoAlarmScheduler.exactSettingsIntent().apply {
                                    data = Uri.parse("package:${host.packageName}")
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                },
                            )
                        }
                    }
                    result.success(
                        mapOf(
                            "success" to granted,
                            "errorCode" to if (granted) "" else "exact_alarm_denied",
                            "message" to if (granted) "已具备精确闹钟权限" else "请在系统设置中允许精确闹钟",
                        ),
                    )
                }
                "pickVideo" -> pickMedia(host, result, "video")
                "pickAudio" -> pickMedia(host, result, "audio")
                "probeVideo" -> {
                    // probeAsync moves metadata retrieval off the main thread and always answers
                    // within 8 s.
                    val uri = call.argument<String>("uri") ?: ""
                    val label = call.argument<String>("displayName").orEmpty()
                    VideoAlarmLog.i("probe", VideoAlarmLog.uri(uri))
                    probeAsync(app, uri, label, result)
                }
                "playPreview" -> {
                    val uri = call.argument<String>("uri") ?: ""
                    // Defaults to 0.8 when absent; startPreview clamps the value to 0..1 unless
                    // muted.
                    val volume = (call.argument<Number>("volume"))?.toFloat() ?: 0.8f
                    val muted = call.argument<Boolean>("muted") == true
                    val alarmUsage = call.argument<Boolean>("alarmUsage") == true
                    startPreview(app, uri, volume, muted, alarmUsage, result)
                }
                "stopPreview" -> {
                    stopPreview()
                    result.success(null)
                }
                "pausePreview" -> {
                    // Pause and resume act only on an installed session; while a player is still
                    // preparing they do nothing.
                    preview?.player?.pause()
                    result.success(null)
                }
                "resumePreview" -> {
                    preview?.player?.start()
                    result.success(null)
                }
                "setPreviewVolume" -> {
                    val volume = (call.argument<Number>("volume"))?.toFloat() ?: 0.8f
                    // Example: 1.4 becomes 1.0 and -0.2 becomes 0.0 before both channels are set.
                    val clamped = volume.coerceIn(0f, 1f)
                    preview?.player?.setVolume(clamped, clamped)
                    result.success(null)
                }
                "getPreviewState" -> {
                    val player = preview?.player
                    // Null tells Dart that no preview session is installed, including while one is
                    // still preparing.
                    if (player == null) result.success(null)
                    else result.success(
                        mapOf(
                            "positionMs" to player.currentPosition,
                            "durationMs" to player.duration,
                            "playing" to player.isPlaying,
                        ),
                    )
                }
                "playTone" -> {
                    val uri = call.argument<String>("uri") ?: ""
                    // playTone prepares synchronously on the main thread and fails silently, so
                    // this always answers null.
                    val volume = (call.argument<Number>("volume"))?.toFloat() ?: 1f
                    playTone(app, uri, volume)
                    result.success(null)
                }
                "stopTone" -> {
                    stopTone()
                    result.success(null)
                }
                "checkCapabilities" -> result.success(capabilities(host))
                "ttsStatus" -> result.success(ttsStatus(host))
                "speak" -> {
                    val text = call.argument<String>("text") ?: ""
                    // speakPreview later clamps the rate to 0.5..1.5; for example 2.0 is spoken at
                    // 1.5.
                    val rate = (call.argument<Number>("rate"))?.toFloat() ?: 1f
                    speakPreview(host, text, rate, result)
                }
                "stopSpeak" -> {
                    stopSpeak()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Never claims a permission result: it returns false for every request code.
     */
    fun handlePermissionResult(requestCode: Int, grantResults: IntArray): Boolean = false

    /**
     * Returns true for both pick request codes even when no result is waiting, so the activity
     * treats those results as handled; any other code returns false.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != PICK_VIDEO && requestCode != PICK_AUDIO) return false
        // The waiting result is taken and cleared in one step, so a second delivery for the same
        // pick cannot answer it again.
        val result = pickResult.also { pickResult = null }
        val kind = pickKind
        val host = activity
        if (result == null || host == null) return true
        // A cancelled picker, or a result without a URI, is answered with null rather than an
        // error.
        if (resultCode != Activity.RESULT_OK || data?.data == null) {
            result.success(null)
            return true
        }
        val uri = data.data!!
        // A persistable grant can fail when the provider does not offer one; the failure is
        // ignored because the content is copied into app storage next.
        runCatching {
            host.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The alarm then refers to the app-private copy instead of the picked URI; a copy failure
        // answers pick_failed.
        val local = try {
            copyUri(host, uri, if (kind == "audio") "audio" else "video")
        } catch (e: Exception) {
            result.error("pick_failed", e.message, null)
            return true
        }
        // Audio answers the local path as both id and uri; video gets the same map probeVideo
        // would return, computed in place on this thread rather than through probeAsync.
        if (kind == "audio") {
            result.success(mapOf("id" to local.absolutePath, "title" to local.name, "uri" to local.absolutePath))
        } else {
            result.success(probe(host, local.absolutePath, local.name))
        }
        return true
    }

    /**
     * Overwrites any earlier values, so only the latest ring is held in memory until
     * consumePending clears it.
     */
    fun rememberPending(id: String, token: String, triggerAt: Long) {
        pendingId = id
        pendingToken = token
        pendingAt = triggerAt
    }

    /**
     * Records the fired ring in memory, but announces the queue's head ring when one exists. It
     * then starts the ring activity unless the host activity is focused and not finishing.
     */
    fun onAlarmFired(context: Context, id: String, token: String, triggerAt: Long) {
        rememberPending(id, token, triggerAt)
        val app = context.applicationContext
        // 队列头优先
        val head = VideoAlarmEventQueue.peekHead(app)
        // Example: with a queue head for alarm A, token t1, and this fire for alarm B, token t2,
        // the event and activity carry A/t1 while the pending fields hold B/t2.
        val activeId = head?.alarmId ?: id
        val activeToken = head?.fireToken ?: token
        val activeAt = head?.triggerAtMillis ?: triggerAt
        emitRingEvent(activeId, activeToken, activeAt)
        val host = activity
        // A focused, unfinished activity is already listening for the event just posted, so no
        // activity launch is attempted.
        if (host != null && !host.isFinishing && host.hasWindowFocus()) {
            VideoAlarmLog.i("flutter_alive_skip_activity", "id_hash=${activeId.hashCode()} token_hash=${activeToken.hashCode()}")
            return
        }
        // The platform may refuse to start an activity from the background; the refusal is logged
        // and not rethrown.
        try {
            app.startActivity(VideoAlarmIntents.ringActivity(app, activeId, activeToken))
            VideoAlarmLog.i("activity_bring", "id_hash=${activeId.hashCode()} token_hash=${activeToken.hashCode()}")
        } catch (t: Exception) {
            VideoAlarmLog.w("activity_start_blocked", t.javaClass.simpleName)
        }
    }

    /**
     * Needs both id and token to be non-blank; the trigger time extra defaults to 0 when absent.
     */
    fun captureLaunchExtras(context: Context?, intent: Intent?) {
        val id = intent?.getStringExtra(EXTRA_RING_ID)
        val token = intent?.getStringExtra(EXTRA_RING_TOKEN)
        if (id.isNullOrBlank() || token.isNullOrBlank()) return
        // intent cannot be null here, because a non-blank id could only have been read from a
        // non-null intent.
        val at = intent!!.getLongExtra("bolt_video_alarm_at", 0L)
        rememberPending(id, token, at)
        // The queue and storage writes happen only when a context is supplied; the in-memory
        // pending values and the event are set either way.
        context?.applicationContext?.let {
            VideoAlarmEventQueue.enqueue(it, id, token, at)
            VideoAlarmStorage.setPending(it, id, token, at)
        }
        emitRingEvent(id, token, at)
        intent.removeExtra(EXTRA_RING_ID)
        intent.removeExtra(EXTRA_RING_TOKEN)
    }

    /**
     * May be called from any thread; the map is built now, and delivery is posted to the main
     * thread.
     */
    private fun emitRingEvent(id: String, token: String, at: Long) {
        val event = hashMapOf<String, Any?>(
            "alarmId" to id,
            "fireToken" to token,
            "triggerAtMillis" to at,
        )
        // EventChannel 必须在主线程 success
        mainHandler.post {
            // The sink is read when the post runs rather than when it was queued, so a listener
            // that attached in between still receives the event.
            val sink = eventSink
            if (sink == null) {
                VideoAlarmLog.i("flutter_notify_dropped", "token_hash=${token.hashCode()}")
                return@post
            }
            sink.success(event)
            VideoAlarmLog.i("flutter_notify", "id_hash=${id.hashCode()} token_hash=${token.hashCode()}")
        }
    }

    /**
     * Answers null unless a ring is held in memory; unlike consumePendingRing, it never falls back
     * to storage.
     */
    private fun consumeLaunchRing(context: Context): Map<String, Any?>? {
        if (pendingId.isNullOrBlank() || pendingToken.isNullOrBlank()) return null
        return consumePending(context)
    }

    /**
     * The in-memory ring wins and is cleared in every case. Without it, the stored pending ring is
     * tried and then the durable fired record. Example: pendingId "a" with pendingToken "t"
     * returns a/t and drops "t" from the durable store; with both fields null, storage is
     * consulted.
     */
    private fun consumePending(context: Context): Map<String, Any?>? {
        val map = if (pendingId.isNullOrBlank() || pendingToken.isNullOrBlank()) null
            else hashMapOf(
                "alarmId" to pendingId!!,
                "fireToken" to pendingToken!!,
                "triggerAtMillis" to pendingAt,
            )
        pendingId = null
        pendingToken = null
        pendingAt = 0L
        if (map != null) {
            // The durable fired record for this token is dropped, so consumeFired will not return
            // the same ring on a later call.
            VideoAlarmDurableStore.get(context).dropFired(map["fireToken"]?.toString().orEmpty())
            return map
        }
        return VideoAlarmStorage.consumePending(context) ?: VideoAlarmDurable.consumeFired(context)
    }

    /**
     * On releases before API 34 the full-screen permission is reported as granted;
     * canUseFullScreenIntent exists only from that level.
     */
    private fun capabilities(activity: Activity): Map<String, Any?> {
        val notifications = NotificationManagerCompat.from(activity).areNotificationsEnabled()
        val full = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activity.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
        } else {
            true
        }
        return hashMapOf<String, Any?>(
            "platform" to "android",
            "systemScheduling" to true,
            "videoPickSupported" to true,
            "videoPlaybackSupported" to true,
            "ringtoneSupported" to true,
            "exactAlarmGranted" to VideoAlarmScheduler.canExact(activity),
            "notificationsGranted" to notifications,
            "fullScreenGranted" to full,
            "message" to if (VideoAlarmScheduler.canExact(activity)) {
                "Android 将使用系统闹钟到点提醒。应用被强制停止或受系统省电限制时不能保证准时。"
            } else {
                "尚未授予精确闹钟权限，后台提醒可能延迟。"
            },
        )
    }

    /**
     * Any non-map value, null included, becomes an empty map, so lookups below fall back to their
     * defaults.
     */
    private fun asMap(value: Any?): Map<*, *> = value as? Map<*, *> ?: emptyMap<String, Any>()

    /**
     * Builds a record from loosely typed channel arguments: missing numbers fall back to defaults
     * (hour 7, minute 30, snooze 10, video volume 0.8, tone volume 1.0, voice rate 1.0), boolean
     * flags are true only for an actual true, and enabled is always true. Weekdays keep numbers
     * and numeric strings and drop the rest; for example ["1", 3, "x"] becomes [1, 3].
     */
    private fun recordFrom(args: Map<*, *>): VideoAlarmRecord {
        val weekdays = buildList {
            (args["weekdays"] as? List<*>)?.forEach { value ->
                when (value) {
                    is Number -> add(value.toInt())
                    else -> value?.toString()?.toIntOrNull()?.let(::add)
                }
            }
        }
        val id = args["id"]?.toString().orEmpty()
        return VideoAlarmRecord(
            id = id,
            name = args["name"]?.toString().orEmpty(),
            hour = (args["hour"] as? Number)?.toInt() ?: 7,
            minute = (args["minute"] as? Number)?.toInt() ?: 30,
            repeatKind = args["repeatKind"]?.toString() ?: "once",
            weekdays = weekdays,
            triggerAtMillis = (args["triggerAtMillis"] as? Number)?.toLong() ?: 0L,
            fireToken = args["fireToken"]?.toString().orEmpty(),
            snoozeMinutes = (args["snoozeMinutes"] as? Number)?.toInt() ?: 10,
            videoUri = args["videoUri"]?.toString().orEmpty(),
            videoVolume = (args["videoVolume"] as? Number)?.toDouble() ?: 0.8,
            videoAudioEnabled = args["videoAudioEnabled"] == true,
            toneId = args["toneId"]?.toString().orEmpty(),
            toneUri = args["toneUri"]?.toString().orEmpty(),
            toneVolume = (args["toneVolume"] as? Number)?.toDouble() ?: 1.0,
            soundKind = args["soundKind"]?.toString() ?: "system",
            voiceEnabled = args["voiceEnabled"] == true,
            voiceText = args["voiceText"]?.toString().orEmpty(),
            voicePackId = args["voicePackId"]?.toString().orEmpty(),
            voiceRate = (args["voiceRate"] as? Number)?.toDouble() ?: 1.0,
            vibrateEnabled = args["vibrateEnabled"] == true,
            oneShot = args["oneShot"] == true,
            enabled = true,
        )
    }

    /**
     * Flattens a schedule outcome into the map shape that the invalid-schedule branch also uses,
     * plus the inexact flag.
     */
    private fun scheduleMap(outcome: ScheduleOutcome): Map<String, Any?> = mapOf(
        "success" to outcome.success,
        "taskId" to outcome.taskId,
        "errorCode" to outcome.errorCode,
        "message" to outcome.message,
        "inexact" to outcome.inexact,
    )

    /**
     * A pick already in flight is answered with null before this one takes over the single
     * pickResult slot.
     */
    private fun pickMedia(activity: Activity, result: MethodChannel.Result, kind: String) {
        pickResult?.success(null)
        pickResult = result
        pickKind = kind
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (kind == "audio") "audio/*" else "video/*"
            // Read and persistable grant flags let handleActivityResult try to persist access to
            // the chosen URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        try {
            activity.startActivityForResult(intent, if (kind == "audio") PICK_AUDIO else PICK_VIDEO)
        } catch (t: Throwable) {
            pickResult = null
            result.error("pick_failed", t.message, null)
        }
    }

    /**
     * Copies into files/video_alarm/<kind>. Characters outside letters, digits, dot, underscore
     * and hyphen become underscores, and a random UUID prefix keeps two picks with the same name
     * apart; for example "My clip (1).mp4" becomes "<uuid>_My_clip__1_.mp4". A null input stream
     * leaves an empty file, which probe later reports as missing.
     */
    private fun copyUri(context: Context, uri: Uri, kind: String = "video"): File {
        val dir = File(context.filesDir, "video_alarm/$kind").apply { mkdirs() }
        val name = queryName(context, uri) ?: "alarm_${UUID.randomUUID()}.mp4"
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val output = File(dir, "${UUID.randomUUID()}_$safe")
        context.contentResolver.openInputStream(uri).use { input ->
            output.outputStream().use { input?.copyTo(it) }
        }
        return output
    }

    /**
     * Takes the display name from the first cursor row; with no cursor or no row, it falls back to
     * the URI's last path segment, which may be null.
     */
    private fun queryName(context: Context, uri: Uri): String? {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getString(0)
        }
        return uri.lastPathSegment
    }

    /** 永不悬挂 Flutter 的 result */
    private fun probeAsync(
        context: Context,
        uri: String,
        fallbackName: String,
        result: MethodChannel.Result,
    ) {
        // Shared by the timeout and the worker thread; whichever reaches reply first answers, and
        // the other is ignored.
        val done = java.util.concurrent.atomic.AtomicBoolean(false)
        val main = Handler(Looper.getMainLooper())
        // 兜底 8s 必答
        main.postDelayed({
            // A timeout answer reports the media as missing with no audio.
            reply(done, main, result, mapOf(
                "source" to "file",
                "uri" to uri,
                "displayName" to fallbackName,
                "missing" to true,
                "hasAudio" to false,
            ))
        }, 8_000L)
        // Metadata retrieval and frame extraction can be slow, so they run off the main thread.
        Thread {
            val payload = try {
                probe(context, uri, fallbackName)
            } catch (t: Throwable) {
                VideoAlarmLog.e("probe_failed", t)
                mapOf(
                    "source" to "file",
                    "uri" to uri,
                    "displayName" to fallbackName,
                    "missing" to true,
                    "hasAudio" to false,
                )
            }
            reply(done, main, result, payload)
        }.start()
    }

    /**
     * Claims the single answer atomically, then posts the success to the main thread, because
     * method-channel results are answered there; an exception from the result is swallowed.
     */
    private fun reply(
        done: java.util.concurrent.atomic.AtomicBoolean,
        main: Handler,
        result: MethodChannel.Result,
        payload: Map<String, Any?>,
    ) {
        if (!done.compareAndSet(false, true)) return
        main.post { runCatching { result.success(payload) } }
    }

    /**
     * Blank or image-extension URIs return missing without touching the retriever. Remote URIs are
     * read with empty headers, content URIs through the resolver, and other strings as file paths,
     * where an absent or empty file is missing. Otherwise the duration, video and audio flags and
     * MIME type decide whether the media counts as playable, and a first-frame thumbnail is
     * cached.
     */
    private fun probe(context: Context, uri: String, fallbackName: String): Map<String, Any?> {
        if (uri.isBlank()) {
            return mapOf("source" to "file", "uri" to uri, "displayName" to fallbackName, "missing" to true)
        }
        if (looksLikeImage(uri)) {
            return mapOf(
                "source" to (if (uri.startsWith("http")) "catalog" else "file"),
                "uri" to uri,
                "displayName" to fallbackName,
                "missing" to true,
            )
        }
        val retriever = MediaMetadataRetriever()
        return try {
            when {
                uri.startsWith("http://") || uri.startsWith("https://") ->
                    retriever.setDataSource(uri, HashMap())
                uri.startsWith("content://") ->
                    retriever.setDataSource(context, Uri.parse(uri))
                else -> {
                    val file = File(uri)
                    if (!file.exists() || file.length() <= 0) {
                        return mapOf(
                            "source" to "file",
                            "uri" to uri,
                            "displayName" to fallbackName.ifBlank { file.name },
                            "missing" to true,
                        )
                    }
                    retriever.setDataSource(file.absolutePath)
                }
            }
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toIntOrNull() ?: 0
            val hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)
            val hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)
            val mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE).orEmpty()
            // A null has-video answer is treated as possibly video instead of ruling it out.
            val maybeVideo = "yes".equals(hasVideo, true) ||
                mime.startsWith("video/") || hasVideo == null
            val hasAudioOk = "yes".equals(hasAudio, true)
            var isImageByMime = mime.startsWith("image/")
            if (!isImageByMime && looksLikeImage(uri)) isImageByMime = true
            // The cache name comes from the URI's hash code, so probing the same URI again
            // overwrites the same file; a file left by an earlier probe also counts as the
            // thumbnail below.
            val thumb = File(context.cacheDir, "va_thumb_${uri.hashCode()}.jpg")
            // 三星机型和静态图不抽帧
            var frame: Bitmap? = null
            if (!isImageByMime && !"samsung".equals(Build.MANUFACTURER, true)) {
                try {
                    // Takes the sync frame nearest time 0; if extraction throws, no new thumbnail
                    // is written.
                    frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } catch (_: Throwable) {
                    frame = null
                }
                if (frame != null) {
                    runCatching {
                        thumb.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                    }
                    // The bitmap is recycled right after compression, since only the JPEG file is
                    // used afterwards.
                    frame.recycle()
                }
            }
            // Playable needs a positive duration and neither an image nor an audio MIME type.
            // Example: empty MIME, has-video null and 5000 ms is playable; "audio/mpeg" is not,
            // whatever the duration; a duration of 0 is always missing.
            val playable = !isImageByMime && !mime.startsWith("audio/") &&
                duration > 0 && (maybeVideo || mime.startsWith("video/") || hasVideo == null)
            VideoAlarmLog.i("probe_result", "playable=$playable hasAudio=$hasAudioOk duration=$duration")
            mapOf(
                "source" to (if (uri.startsWith("http")) "catalog" else "file"),
                "uri" to uri,
                "displayName" to fallbackName.ifBlank { File(uri).name },
                "thumbnailPath" to if (thumb.exists()) thumb.absolutePath else "",
                "durationMs" to duration,
                "missing" to !playable,
                "hasAudio" to hasAudioOk,
                "contentId" to "",
            )
        } catch (_: Throwable) {
            // Any retriever failure, including setDataSource rejecting the source, is reported as
            // missing with no thumbnail.
            mapOf(
                "source" to "file",
                "uri" to uri,
                "displayName" to fallbackName,
                "missing" to true,
                "contentId" to "",
                "thumbnailPath" to "",
            )
        } finally {
            // The retriever is released on every path, including the early return for a missing
            // file.
            runCatching { retriever.release() }
        }
    }

    /**
     * Streams a looping video into a Flutter texture and answers with its texture id and size, or
     * with null on rejection, error or a 20 s timeout. Each path releases whatever it created, and
     * only the player still current in previewPlayer becomes the preview session.
     */
    private fun startPreview(
        context: Context,
        uri: String,
        volume: Float,
        muted: Boolean,
        alarmUsage: Boolean,
        result: MethodChannel.Result,
    ) {
        // Clearing the old session also clears previewPlayer, so an older player still preparing
        // releases itself when it becomes ready.
        stopPreview()
        val registry = textures
        // No registry yet, a blank URI, or an image extension answers null without creating a
        // player.
        if (registry == null || uri.isBlank() || looksLikeImage(uri)) {
            VideoAlarmLog.w("preview_rejected", VideoAlarmLog.uri(uri))
            result.success(null)
            return
        }
        val player = MediaPlayer()
        previewPlayer = player
        // Shared by finish, the error listener and the timeout, so only the first outcome reaches
        // the result.
        val done = java.util.concurrent.atomic.AtomicBoolean(false)
        fun finish(value: Map<String, Any?>?) {
            if (!done.compareAndSet(false, true)) return
            result.success(value)
        }
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(if (alarmUsage) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build(),
            )
            when {
                // Remote and content URIs go through the context; anything else is treated as a
                // file path.
                uri.startsWith("http") || uri.startsWith("content://") ->
                    player.setDataSource(context, Uri.parse(uri))
                else -> {
                    val file = File(uri)
                    // An absent or empty file answers null before any texture is created.
                    if (!file.exists() || file.length() <= 0) {
                        player.release()
                        finish(null)
                        return
                    }
                    player.setDataSource(file.absolutePath)
                }
            }
            player.isLooping = true
            // Muted forces volume 0; otherwise the value is clamped, so 1.3 plays at 1.0.
            val v = if (muted) 0f else volume.coerceIn(0f, 1f)
            player.setVolume(v, v)
            VideoAlarmLog.i("preview_start", "uri=${VideoAlarmLog.uri(uri)} muted=$muted alarmUsage=$alarmUsage volume=$v")
            // The texture entry's id is what Flutter uses to show the frames; it is released on
            // every failure path below.
            val entry = registry.createSurfaceTexture()
            val surface = Surface(entry.surfaceTexture())
            player.setSurface(surface)
            player.setOnPreparedListener {
                // The timeout already answered, or the preview was stopped or replaced while this
                // player prepared, so this late player is released rather than installed as the
                // preview.
                if (done.get() || previewPlayer !== it) {
                    runCatching { it.release() }
                    runCatching { surface.release() }
                    runCatching { entry.release() }
                    finish(null)
                    return@setOnPreparedListener
                }
                try {
                    // Zero video dimensions, as with audio-only media, become 1x1 so the buffer
                    // size stays valid.
                    val width = it.videoWidth.coerceAtLeast(1)
                    val height = it.videoHeight.coerceAtLeast(1)
                    entry.surfaceTexture().setDefaultBufferSize(width, height)
                    it.start()
                    preview = PreviewSession(it, entry, surface)
                    finish(
                        hashMapOf(
                            "textureId" to entry.id(),
                            "width" to width,
                            "height" to height,
                            "looping" to true,
                        ),
                    )
                } catch (_: Exception) {
                    runCatching { it.release() }
                    runCatching { surface.release() }
                    runCatching { entry.release() }
                    finish(null)
                }
            }
            // Returning true marks the error as handled, so no completion callback follows it.
            player.setOnErrorListener { mp, _, _ ->
                runCatching { mp.release() }
                runCatching { surface.release() }
                runCatching { entry.release() }
                finish(null)
                true
            }
            // 防悬挂：20s 未 prepared 也兜底
            Handler(Looper.getMainLooper()).postDelayed({
                // Claims the answer directly, so a player that prepares after this point finds
                // done set and releases itself.
                if (done.compareAndSet(false, true)) {
                    runCatching { player.release() }
                    runCatching { surface.release() }
                    runCatching { entry.release() }
                    result.success(null)
                }
            }, 20_000L)
            // Preparation completes on a callback, so this call returns before Flutter is
            // answered.
            player.prepareAsync()
        } catch (_: Exception) {
            runCatching { player.release() }
            finish(null)
        }
    }

    private fun looksLikeImage(uri: String): Boolean {
        val path = uri.substringBefore('?').substringBefore('#').lowercase()
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg") ||
            path.endsWith(".webp") || path.endsWith(".gif") || path.endsWith(".bmp")
    }

    /**
     * The fields are cleared before release, so a player still preparing sees that it is no longer
     * current and releases itself.
     */
    private fun stopPreview() {
        val current = preview
        preview = null
        previewPlayer = null
        if (current != null) {
            runCatching { current.player.stop() }
            runCatching { current.player.release() }
            runCatching { current.surface.release() }
            runCatching { current.entry.release() }
        }
    }

    /**
     * Starts with two fixed entries, "none" and the default alarm tone, then adds alarm tones from
     * the system cursor, skipping entries without a title or URI and repeated URIs.
     */
    private fun listTones(context: Context): List<Map<String, String>> {
        val manager = RingtoneManager(context)
        manager.setType(RingtoneManager.TYPE_ALARM)
        val cursor = manager.cursor
        val result = mutableListOf<Map<String, String>>()
        result.add(mapOf("id" to "none", "title" to "无额外铃声", "uri" to ""))
        result.add(
            mapOf(
                "id" to "system_default",
                "title" to "系统闹钟铃声",
                "uri" to (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)?.toString().orEmpty()),
            ),
        )
        val seen = mutableSetOf("system_default")
        // The loop stops once the list holds 12 entries, so at most 10 come from the cursor.
        while (cursor.moveToNext() && result.size < 12) {
            val title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX) ?: continue
            val uri = manager.getRingtoneUri(cursor.position)?.toString() ?: continue
            if (seen.add(uri)) result.add(mapOf("id" to uri, "title" to title, "uri" to uri))
        }
        cursor.close()
        return result
    }

    /** 预览离线语音包。 */
    private fun playVoicePackAsync(context: Context, packId: String, result: MethodChannel.Result) {
        val main = Handler(Looper.getMainLooper())
        val done = java.util.concurrent.atomic.AtomicBoolean(false)
        fun answer(ok: Boolean) {
            if (!done.compareAndSet(false, true)) return
            main.post { runCatching { result.success(ok) } }
        }
        main.postDelayed({ answer(false) }, 3000L)
        Thread {
            // The tone player field is touched only on the main thread.
            main.post { stopTone() }
            // A pack that cannot be opened answers false without creating a player.
            val afd = VideoAlarmVoiceAssets.open(context, packId)
            if (afd == null) {
                VideoAlarmLog.w("voice_pack_missing", packId)
                answer(false)
                return@Thread
            }
            val player = MediaPlayer()
            try {
                player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // The descriptor is closed once setDataSource has returned; the catch block closes
                // it again under runCatching in case an earlier step failed.
                afd.close()
                player.isLooping = false
                // Preparing synchronously is acceptable here because this runs on the worker
                // thread.
                player.prepare()
                player.start()
                // The player is handed over on the main thread, where stopTone and stopVoicePack
                // release it; one handed over or played meanwhile is released first.
                main.post {
                    stopTone()
                    tonePlayer = player
                }
                VideoAlarmLog.i("voice_pack_preview", packId)
                // If the 3 s timeout has already answered false, this true is dropped while
                // playback continues.
                answer(true)
            } catch (e: Exception) {
                VideoAlarmLog.e("voice_pack_preview_failed", e)
                runCatching { afd.close() }
                runCatching { player.release() }
                answer(false)
            }
        }.start()
    }

    /**
     * A blank URI plays the default alarm tone. Preparation runs synchronously on the calling
     * thread, and any failure releases the player silently, leaving no tone playing.
     */
    private fun playTone(context: Context, uri: String, volume: Float) {
        stopTone()
        val player = MediaPlayer()
        try {
            val ringtone = if (uri.isBlank()) {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            } else {
                Uri.parse(uri)
            }
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            player.setDataSource(context, ringtone)
            player.isLooping = true
            // Both channels get the clamped value; for example 1.5 plays at 1.0.
            player.setVolume(volume.coerceIn(0f, 1f), volume.coerceIn(0f, 1f))
            player.prepare()
            player.start()
            tonePlayer = player
        } catch (_: Exception) {
            runCatching { player.release() }
        }
    }

    /**
     * Runs on the main thread and clears the field even when stop or release throws.
     */
    private fun stopTone() {
        runCatching { tonePlayer?.stop() }
        runCatching { tonePlayer?.release() }
        tonePlayer = null
    }

    /** 列出系统 TTS 引擎；无引擎返回 engines=[]。 */
    private fun ttsStatus(context: Context): Map<String, Any?> {
        val info = context.packageManager.queryIntentServices(
            Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE),
            0,
        )
        val engines = info.map {
            it.serviceInfo.loadLabel(context.packageManager).toString().trim().ifEmpty {
                it.serviceInfo.packageName
            }
        }
        return mapOf(
            "available" to engines.isNotEmpty(),
            "engineCount" to engines.size,
            "engines" to engines,
            "kind" to "system",
        )
    }

    /** 系统 TTS 试听。 */
    private fun speakPreview(activity: Activity, text: String, rate: Float, result: MethodChannel.Result) {
        if (text.isBlank()) {
            result.success(false)
            return
        }
        stopSpeak()
        val main = Handler(Looper.getMainLooper())
        val done = booleanArrayOf(false)
        fun answer(ok: Boolean) {
            if (done[0]) return
            done[0] = true
            result.success(ok)
        }
        // If the engine has not initialised and spoken within 2.5 s, the call answers false.
        main.postDelayed({ answer(false) }, 2500L)
        previewTts = TextToSpeech(activity) { status ->
            main.post {
                if (status != TextToSpeech.SUCCESS) {
                    VideoAlarmLog.w("preview_tts_failed", "status=$status")
                    answer(false)
                    return@post
                }
                // previewTts is null when stopSpeak ran before initialisation finished, which
                // answers false.
                val engine = previewTts ?: run {
                    answer(false)
                    return@post
                }
                // The China locale is tried first; missing or unsupported language data falls back
                // to the device default locale.
                val langCode = engine.setLanguage(Locale.CHINA)
                if (langCode == TextToSpeech.LANG_MISSING_DATA ||
                    langCode == TextToSpeech.LANG_NOT_SUPPORTED
                ) {
                    VideoAlarmLog.w("preview_tts_lang_unavailable", "fallback_default")
                    engine.setLanguage(Locale.getDefault())
                }
                engine.setSpeechRate(rate.coerceIn(0.5f, 1.5f))
                engine.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        VideoAlarmLog.i("preview_tts_start", "chars=${text.length}")
                    }
                    override fun onDone(utteranceId: String?) {
                        VideoAlarmLog.i("preview_tts_done")
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) {
                        VideoAlarmLog.w("preview_tts_error")
                    }
                })
                val code = engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "bolt_va_preview")
                VideoAlarmLog.i("preview_tts", "chars=${text.length} code=$code")
                // Reports whether the utterance was queued, not whether speaking finished.
                answer(code == TextToSpeech.SUCCESS)
            }
        }
    }

    /**
     * Shuts the engine down, so the next preview always builds a new one.
     */
    private fun stopSpeak() {
        runCatching { previewTts?.stop() }
        runCatching { previewTts?.shutdown() }
        previewTts = null
    }

    /**
     * Posted to the UI thread because window flags must be changed there; enabled shows the
     * activity over the lock screen, turns the screen on and keeps it on, and disabled undoes all
     * three.
     */
    private fun keepScreenOn(activity: Activity, enabled: Boolean) {
        activity.runOnUiThread {
            activity.setShowWhenLocked(enabled)
            activity.setTurnScreenOn(enabled)
            if (enabled) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * Groups the player, texture entry and surface of an installed preview so stopPreview can
     * release them together.
     */
    private class PreviewSession(
        val player: MediaPlayer,
        val entry: TextureRegistry.SurfaceTextureEntry,
        val surface: Surface,
    )
}
