package com.lanvilor.clock_plugin.bg

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import androidx.core.app.JobIntentService

import com.lanvilor.clock_plugin.AlarmTriggerEvent
import com.lanvilor.clock_plugin.ClockFlutterApi
import com.lanvilor.clock_plugin.TriggerSource
import com.lanvilor.clock_plugin.alarm.AlarmStore

/**
 * 后台服务：在后台 Flutter isolate 中回调 Dart 业务逻辑。
 */
class AlarmService : JobIntentService() {
  companion object {
    /**
     * Every enqueue uses this one id; JobIntentService expects the same job id for every enqueue
     * of a given service class.
     */
    private const val JOB_ID = 198401

    private const val KEY_ALARM_ID = "alarm_id"
    private const val KEY_FROM_SNOOZE = "from_snooze"

    /** One executor for the process, so later fires reuse its engine instead of starting another. */
    private var executor: FlutterBackgroundExecutor? = null

    fun enqueue(context: Context, alarmId: Long, fromSnooze: Boolean) {
      val intent = Intent().apply {
        putExtra(KEY_ALARM_ID, alarmId)
        putExtra(KEY_FROM_SNOOZE, fromSnooze)
      }
      enqueueWork(context, AlarmService::class.java, JOB_ID, intent)
    }
  }

  override fun onHandleWork(intent: Intent) {
    val alarmId = intent.getLongExtra(KEY_ALARM_ID, -1)
    val fromSnooze = intent.getBooleanExtra(KEY_FROM_SNOOZE, false)
    // A missing extra reads as -1, so work without an alarm id is dropped.
    if (alarmId < 0) return

    val store = AlarmStore(applicationContext)
    val dispatcher = store.getDispatcherHandle()
    // A zero handle means no dispatcher is stored, so no engine is started.
    if (dispatcher == 0L) return

    val executor = Companion.executor ?: FlutterBackgroundExecutor(applicationContext).also { Companion.executor = it }

    // onHandleWork runs on the job's worker thread, and Flutter's loader and engine need the main
    // thread, so start is posted there; onReady sends the event from it about 500 ms later.
    Handler(Looper.getMainLooper()).post { executor.start(dispatcher) {
      val event = AlarmTriggerEvent(
        alarmId = alarmId,
        triggeredAt = System.currentTimeMillis(),
        fromSnooze = fromSnooze,
        source = TriggerSource.BACKGROUND_ISOLATE,
      )
      // start sets the messenger before scheduling onReady, so it is non-null here.
      val api = ClockFlutterApi(executor.getBinaryMessenger()!!)
      api.onAlarmFired(event) { }
    } }
  }
}
