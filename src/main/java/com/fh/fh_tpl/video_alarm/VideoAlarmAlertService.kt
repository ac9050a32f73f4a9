/*
 * Rings a fired video alarm from a foreground service. The companion helpers build the start
 * intent and the notification. `onStartCommand` claims the alarm id, posts the notification, takes
 * a wake lock, vibrates, then plays sound in a chain: a bundled voice pack or TTS speech first,
 * then a looping tone once speech ends or fails, with the default alarm ringtone as a last resort.
 * `stopInternal` releases the player, engine, vibration and wake lock and clears the stored active
 * alarm; it runs on the stop action, on destroy, or when the ten-minute auto-stop fires.
 * `startNextQueued` starts the next queued event whose record still exists.
 */
package com.fh.fh_tpl.video_alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import java.util.Locale

/**
 * 视频闹钟响铃服务：前台通知 + 语音 TTS 与提示音。
 */
class VideoAlarmAlertService : Service() {
  /**
   * Main-looper handler; it runs the auto-stop timer and moves speech progress callbacks back onto
   * the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var tts: TextToSpeech? = null
  /**
   * Set only by a successful engine init callback; while false, `speak` builds a new engine
   * instead of submitting.
   */
  private var ttsReady = false
  private var player: MediaPlayer? = null
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * True once `startForeground` has run; later notifications go through `notify`, and
   * `stopInternal` checks it before leaving the foreground state.
   */
  private var foreground = false
  /**
   * Last posted notification, posted again when a different alarm's start is deferred.
   */
  private var foregroundNotification: Notification? = null
  /**
   * Id of the alarm now ringing; blank means idle, and `stopInternal` resets it to blank.
   */
  private var activeId: String = ""

  /**
   * Posted at each new alarm start to fire after `MAX_RING_MS` (10 * 60 * 1000 = 600000 ms); it
   * tears down all ringing and ends the service.
   */
  private val autoStop = Runnable {
    stopInternal()
    stopSelf()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Handles three kinds of start: the stop action, a null intent (how `START_STICKY` restarts a
   * killed service), and an alarm start carrying `alarm_id` and `fire_token` extras.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopInternal()
      // The start id keeps a start sent right after this stop, such as the next queued alarm's,
      // from being torn down with it.
      stopSelf(startId)
      return START_NOT_STICKY
    }
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Missing extras become empty strings, so an intent without an id ends the service below.
    val id = intent.getStringExtra("alarm_id").orEmpty()
    val token = intent.getStringExtra("fire_token").orEmpty()
    if (id.isBlank()) {
      stopSelf()
      return START_NOT_STICKY
    }
    // While one alarm is active, a different id is not started here; the request is only logged
    // and the current alarm keeps ringing. Its notification is posted again, since this start
    // command too must call startForeground.
    if (activeId.isNotBlank() && activeId != id) {
      VideoAlarmLog.i("alert_deferred", "keep_hash=${activeId.hashCode()} queued_hash=${id.hashCode()}")
      foregroundNotification?.let { enterForeground(it) }
      return START_STICKY
    }
    // The record may be null when storage has no alarm for this id; the notification is then
    // posted with the default title, but nothing vibrates or plays.
    val record = VideoAlarmStorage.find(this, id)
    enterForeground(buildNotification(this, record, id, token))
    // A repeated start for the same id while the player or speech is still going only refreshes
    // the notification and leaves playback and the timer as they are.
    if (activeId == id && ((player?.isPlaying == true) || speaking)) {
      VideoAlarmLog.i("alert_reuse", "id_hash=${id.hashCode()}")
      return START_STICKY
    }
    activeId = id

    // `acquireWakeLock` drops any lock it already holds, so a restart of the same id never stacks
    // two locks.
    acquireWakeLock()
    VideoAlarmLog.i(
      "alert_start",
      "id_hash=${id.hashCode()} tone=${record?.playsTone() == true} voice=${record?.voiceEnabled == true} videoAudio=${record?.videoAudioEnabled == true} vibrate=${record?.vibrateEnabled == true}",
    )
    record?.let {
      maybeVibrate(it)
      startPlayback(it)
    }
    // Removing first means a restarted alarm gets one fresh ten-minute timer instead of two
    // overlapping ones.
    handler.removeCallbacks(autoStop)
    handler.postDelayed(autoStop, MAX_RING_MS)
    return START_STICKY
  }

  override fun onDestroy() {
    stopInternal()
    super.onDestroy()
  }

  /**
   * Only the first call enters the foreground with the media-playback type; later calls replace
   * the posted notification under the same `NOTIFICATION_ID`.
   */
  private fun enterForeground(notification: Notification) {
    ensureChannel(this)
    foregroundNotification = notification
    if (foreground) {
      getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification)
      return
    }
    ServiceCompat.startForeground(
      this,
      NOTIFICATION_ID,
      notification,
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
    )
    foreground = true
  }

  /**
   * Picks one sound path: a voice pack if voice is on and the id names a pack, else TTS of the
   * trimmed text, else the tone. `pendingRecord` lets the speech callbacks know which record's
   * tone follows.
   */
  private fun startPlayback(record: VideoAlarmRecord) {
    if (record.voiceEnabled && VideoAlarmVoiceAssets.isPack(record.voicePackId)) {
      pendingRecord = record
      playVoicePack(record)
      return
    }
    val text = record.voiceText.trim()
    if (record.voiceEnabled && text.isNotEmpty()) {
      pendingRecord = record
      speak(record, text)
    } else if (record.playsTone()) {
      playTone(record)
    } else {
      VideoAlarmLog.i("tone_skipped", "kind=${record.soundKind}")
    }
  }

  /** 播放内置语音包资源，播完后按需接着响提示音。 */
  private fun playVoicePack(record: VideoAlarmRecord) {
    // A null descriptor means the pack asset could not be opened, so the tone is played straight
    // away.
    val afd = VideoAlarmVoiceAssets.open(this, record.voicePackId)
    if (afd == null) {
      VideoAlarmLog.w("voice_pack_missing", record.voicePackId.ifBlank { "empty" })
      if (record.playsTone()) playTone(record)
      return
    }
    // Any earlier player is released before this one takes its place in `player`.
    try {
      player?.release()
    } catch (_: Throwable) {
    }
    val mp = MediaPlayer().also { player = it }
    try {
      mp.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build(),
      )
      mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
      mp.isLooping = false
      mp.setVolume(1f, 1f)
      // The pack plays once; completion chains into `playTone`, which releases this player and
      // starts the looping tone.
      mp.setOnCompletionListener {
        VideoAlarmLog.i("voice_pack_done", record.voicePackId)
        if (record.playsTone()) playTone(record)
      }
      // Returning true marks the error handled, so the completion listener does not also start a
      // second tone.
      mp.setOnErrorListener { _, what, extra ->
        VideoAlarmLog.w("voice_pack_error", "what=$what extra=$extra")
        if (record.playsTone()) playTone(record)
        true
      }
      mp.prepare()
      mp.start()
      VideoAlarmLog.i("voice_pack_playing", record.voicePackId)
      // The descriptor is closed once playback has started; on any failure the catch closes it
      // instead.
      afd.close()
    } catch (e: Exception) {
      VideoAlarmLog.e("voice_pack_failed", e)
      try {
        afd.close()
      } catch (_: Throwable) {
      }
      if (record.playsTone()) playTone(record)
    }
  }

  /**
   * Record whose speech is in progress; `releaseRinging` clears it, so a speech callback arriving
   * after a stop plays no tone.
   */
  private var pendingRecord: VideoAlarmRecord? = null

  /**
   * True from utterance start until done or error; `onStartCommand` reads it to avoid restarting
   * an alarm that is still speaking.
   */
  private var speaking = false

  /**
   * Submits the text to a ready engine, or builds one and submits from its init callback.
   */
  private fun speak(record: VideoAlarmRecord, text: String) {
    val engine = tts
    if (engine == null || !ttsReady) {
      // Engine setup is asynchronous: speech is submitted from the init callback, and a failed
      // init falls back to the tone. An engine still initialising is shut down before it is
      // replaced.
      try {
        engine?.shutdown()
      } catch (_: Throwable) {
      }
      tts = TextToSpeech(this) { status ->
        if (status != TextToSpeech.SUCCESS) {
          VideoAlarmLog.w("tts_init_failed", "status=$status")
          ttsReady = false
          if (record.playsTone()) playTone(record)
          return@TextToSpeech
        }
        ttsReady = true
        tts?.apply {
          // Chinese is tried first; if its data is missing or unsupported, the device's default
          // locale is used.
          val langResult = setLanguage(Locale.CHINA)
          if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            VideoAlarmLog.w("tts_lang_unavailable", "fallback_default")
            setLanguage(Locale.getDefault())
          }
          // The listener is set before submitting so this utterance's progress reaches the
          // service.
          setOnUtteranceProgressListener(SpeakProgressListener(this@VideoAlarmAlertService, text))
          submitSpeech(this, record, text)
        }
      }
      return
    }
    submitSpeech(engine, record, text)
  }

  private fun submitSpeech(engine: TextToSpeech, record: VideoAlarmRecord, text: String) {
    // The stored rate is clamped, e.g. 2.0 becomes 1.5 and 0.2 becomes 0.5.
    engine.setSpeechRate(record.voiceRate.toFloat().coerceIn(0.5f, 1.5f))
    engine.setAudioAttributes(
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build(),
    )
    // `QUEUE_FLUSH` drops anything still queued on the engine; the utterance id is built from the
    // record id.
    val code = engine.speak(
      text,
      TextToSpeech.QUEUE_FLUSH,
      null,
      "bolt_va_${record.id}",
    )
    // When the engine rejects the utterance, the tone is started here directly.
    if (code != TextToSpeech.SUCCESS) {
      speaking = false
      VideoAlarmLog.w("tts_submit_failed", "code=$code")
      if (record.playsTone()) playTone(record)
    }
  }

  /**
   * Relays utterance progress into the service; `text` is used only to log its length.
   */
  private inner class SpeakProgressListener(
    private val service: VideoAlarmAlertService,
    private val text: String,
  ) : UtteranceProgressListener() {
    /**
     * Sets `speaking` from the engine's thread, without posting to the handler.
     */
    override fun onStart(utteranceId: String?) {
      service.speaking = true
      VideoAlarmLog.i("tts_start", "chars=${text.length}")
    }

    // Progress arrives on the speech engine's thread; the shared player and flags are touched
    // only on the main thread, where stop runs too.
    override fun onDone(utteranceId: String?) {
      service.handler.post {
        service.speaking = false
        VideoAlarmLog.i("tts_done")
        val record = service.pendingRecord
        if (record?.playsTone() == true) {
          service.playTone(record)
        }
      }
    }

    /**
     * The older single-argument error callback, overridden because it is abstract in the base
     * class.
     */
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
      service.handler.post {
        service.speaking = false
        VideoAlarmLog.w("tts_error")
        val record = service.pendingRecord
        if (record?.playsTone() == true) {
          service.playTone(record)
        }
      }
    }
  }

  /**
   * Loops the record's tone until stopped, at a volume clamped to 0..1 (1.4 plays as 1.0). If that
   * source fails, the same player is reset and retried with the default alarm ringtone at default
   * volume; a second failure leaves it silent.
   */
  private fun playTone(record: VideoAlarmRecord) {
    try {
      player?.release()
    } catch (_: Throwable) {
    }
    player = MediaPlayer()
    val uri = resolveTone(record.toneUri)
    VideoAlarmLog.i("tone_prepare", "uri=${VideoAlarmLog.uri(record.toneUri)} volume=${record.toneVolume}")
    try {
      player?.run {
        setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        )
        setDataSource(this@VideoAlarmAlertService, uri)
        isLooping = true
        val vol = record.toneVolume.toFloat().coerceIn(0f, 1f)
        setVolume(vol, vol)
        prepare()
        start()
        VideoAlarmLog.i("tone_playing")
      }
    } catch (e: Exception) {
      VideoAlarmLog.e("tone_failed", e)
      try {
        val fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        player?.reset()
        player?.setDataSource(this@VideoAlarmAlertService, fallback)
        player?.isLooping = true
        player?.prepare()
        player?.start()
      } catch (_: Throwable) {
      }
    }
  }

  /**
   * The waveform waits 0 ms, vibrates 800 ms, then pauses 400 ms; repeat index 0 loops the whole
   * pattern until `releaseRinging` cancels it.
   */
  private fun maybeVibrate(record: VideoAlarmRecord) {
    if (!record.vibrateEnabled) {
      VideoAlarmLog.i("vibrate_skipped")
      return
    }
    val pattern = longArrayOf(0, 800, 400)
    vibrator().vibrate(VibrationEffect.createWaveform(pattern, 0))
    VideoAlarmLog.i("vibrate_start")
  }

  /**
   * The timer is removed first so a pending auto-stop cannot run again after this stop.
   */
  private fun stopInternal() {
    handler.removeCallbacks(autoStop)
    releaseRinging()
    if (foreground) {
      stopForeground(STOP_FOREGROUND_REMOVE)
      foreground = false
    }
    // Clears the active alarm kept in storage, then marks the service idle so the next id is
    // accepted.
    VideoAlarmStorage.clearActive(this)
    activeId = ""
  }

  /**
   * Each release step sits in its own try block, so one failing step does not skip the rest.
   * Nulling `tts` and `ttsReady` makes the next `speak` build a fresh engine.
   */
  private fun releaseRinging() {
    speaking = false
    pendingRecord = null
    try {
      tts?.stop()
    } catch (_: Throwable) {
    }
    try {
      tts?.shutdown()
    } catch (_: Throwable) {
    }
    tts = null
    ttsReady = false
    try {
      player?.stop()
    } catch (_: Throwable) {
    }
    try {
      player?.release()
    } catch (_: Throwable) {
    }
    player = null
    try {
      vibrator().cancel()
    } catch (_: Throwable) {
    }
    abandonAudioFocus()
    releaseWakeLock()
    VideoAlarmLog.i("alert_released")
  }

  /**
   * The timeout makes the lock expire on its own after the ring limit even if it is never
   * released.
   */
  private fun acquireWakeLock() {
    releaseWakeLock()
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bolt:video_alarm")
    lock.acquire(MAX_RING_MS)
    wakeLock = lock
  }

  private fun releaseWakeLock() {
    try {
      wakeLock?.let { if (it.isHeld) it.release() }
    } catch (_: Throwable) {
    }
    wakeLock = null
  }

  /**
   * Uses the deprecated null-listener overload.
   */
  @Suppress("DEPRECATION")
  private fun abandonAudioFocus() {
    val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    am.abandonAudioFocus(null)
  }

  /**
   * From API 31 the default vibrator comes from `VibratorManager`; older releases use the legacy
   * service.
   */
  private fun vibrator(): Vibrator {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
  }

  /**
   * A blank stored URI falls back to the default alarm sound, or to the default notification sound
   * when no alarm default is set.
   */
  private fun resolveTone(uri: String): Uri {
    if (uri.isNotBlank()) return Uri.parse(uri)
    return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
  }

  companion object {
    const val ACTION_STOP = "com.fh.fh_tpl.video_alarm.STOP_ALERT"
    const val NOTIFICATION_ID = 27001

    const val CHANNEL_ID = "bolt_video_alarm_v2"
    private const val LEGACY_CHANNEL_ID = "bolt_video_alarm"

    /**
     * Caps one ring at ten minutes for both the auto-stop timer and the wake lock.
     */
    private const val MAX_RING_MS = 10 * 60 * 1000L

    /**
     * Peeks the queue head. If its alarm record is gone, the event is completed and the method
     * recurses, so one call skips any run of stale events. It returns quietly on an empty queue.
     */
    fun startNextQueued(context: Context) {
      val app = context.applicationContext
      val event =
        VideoAlarmEventQueue.peekQueued(app)
          ?: return
      val record = VideoAlarmStorage.find(app, event.alarmId)
      if (record == null) {
        VideoAlarmEventQueue.complete(app, event.fireToken)
        startNextQueued(app)
        return
      }
      VideoAlarmLog.i("alert_next", "id_hash=${event.alarmId.hashCode()} token_hash=${event.fireToken.hashCode()}")
      start(app, record, event.fireToken)
    }

    /**
     * Starting a foreground service can throw when the platform forbids it, such as from the
     * background; the notification is then posted directly so the alarm still shows with its
     * full-screen intent.
     */
    internal fun start(context: Context, record: VideoAlarmRecord, token: String) {
      val app = context.applicationContext
      val intent = Intent(app, VideoAlarmAlertService::class.java).apply {
        putExtra("alarm_id", record.id)
        putExtra("fire_token", token)
      }
      try {
        app.startForegroundService(intent)
      } catch (_: Exception) {
        notifyFallback(app, record, token)
      }
    }

    /**
     * The notification is also cancelled here, covering the fallback case where no service posted
     * it.
     */
    fun stop(context: Context) {
      val app = context.applicationContext
      app.startService(
        Intent(app, VideoAlarmAlertService::class.java).setAction(ACTION_STOP),
      )
      NotificationManagerCompat.from(app).cancel(NOTIFICATION_ID)
    }

    internal fun notifyFallback(context: Context, record: VideoAlarmRecord, token: String) {
      val app = context.applicationContext
      ensureChannel(app)
      NotificationManagerCompat.from(app).notify(
        NOTIFICATION_ID,
        buildNotification(app, record, record.id, token),
      )
    }

    /**
     * The three pending intents use fixed request codes with `FLAG_UPDATE_CURRENT`, so each new
     * notification overwrites the extras of the previous ones. Sound and vibration are off on the
     * notification because the service plays them itself.
     */
    internal fun buildNotification(
      context: Context,
      record: VideoAlarmRecord?,
      id: String,
      token: String,
    ): Notification {
      ensureChannel(context)
      val title = record?.name?.takeIf { it.isNotBlank() } ?: "视频闹钟"
      val fullScreen = PendingIntent.getActivity(
        context,
        33001,
        VideoAlarmIntents.ringActivity(context, id, token),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val snoozeIntent = Intent(context, VideoAlarmReceiver::class.java).apply {
        action = "com.fh.fh_tpl.video_alarm.SNOOZE"
        putExtra("alarm_id", id)
        putExtra("fire_token", token)
      }
      val snooze = PendingIntent.getBroadcast(
        context,
        33002,
        snoozeIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val dismissIntent = Intent(context, VideoAlarmReceiver::class.java).apply {
        action = "com.fh.fh_tpl.video_alarm.DISMISS"
        putExtra("alarm_id", id)
        putExtra("fire_token", token)
      }
      val dismiss = PendingIntent.getBroadcast(
        context,
        33003,
        dismissIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

      return NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle(title)
        .setContentText("到点提醒，点按打开视频闹钟")
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setOngoing(true)
        .setAutoCancel(false)
        .setDefaults(0)
        .setSound(null)
        .setVibrate(LongArray(0))
        .setContentIntent(fullScreen)
        .setFullScreenIntent(fullScreen, true)
        .addAction(0, "贪睡", snooze)
        .addAction(0, "关闭", dismiss)
        .build()
    }

    /**
     * Creating a channel whose id already exists keeps the user's settings for it. The old channel
     * id is deleted when still present, leaving only the current silent, high-importance channel.
     */
    fun ensureChannel(context: Context) {
      val manager = context.getSystemService(NotificationManager::class.java)!!
      val channel = NotificationChannel(
        CHANNEL_ID,
        "视频闹钟",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "视频闹钟到点提醒"
        setSound(null, null)
        enableVibration(false)
        vibrationPattern = null
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }
      manager.createNotificationChannel(channel)
      if (manager.getNotificationChannel(LEGACY_CHANNEL_ID) != null) {
        manager.deleteNotificationChannel(LEGACY_CHANNEL_ID)
      }
    }
  }
}
