/*
 * Registers ClockHostApiImpl on the engine's messenger and keeps it pointed at the current
 * Activity. Attaching to the engine builds the API and the notification channel, and detaching
 * unregisters the API. Attaching or reattaching an Activity records it and passes its launch
 * intent to AlarmLaunchBridge, while detaching clears it.
 */
package com.lanvilor.clock_plugin

import android.app.Activity

import com.lanvilor.clock_plugin.alarm.AlarmLaunchBridge
import com.lanvilor.clock_plugin.alarm.NotificationHelper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class ClockPlugin : FlutterPlugin, ActivityAware {
  private var hostApi: ClockHostApiImpl? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The lambda reads the companion field on each call, so it always returns whatever Activity is
    // current at that moment.
    val api = ClockHostApiImpl(binding.applicationContext) {
      activity
    }
    hostApi = api
    ClockHostApi.setUp(binding.binaryMessenger, api)
    NotificationHelper.ensureChannel(binding.applicationContext)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    ClockHostApi.setUp(binding.binaryMessenger, null)
    // Detaching also clears the engine reference held in MainEngineHolder.
    MainEngineHolder.engine = null
    hostApi = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    hostApi?.setActivityProvider { activity }
    // Capturing the launch intent lets consumeLaunchAlarmId report an alarm that opened this
    // Activity.
    AlarmLaunchBridge.captureIntent(binding.activity.intent)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    hostApi?.setActivityProvider { activity }
    AlarmLaunchBridge.captureIntent(binding.activity.intent)
  }

  override fun onDetachedFromActivity() {
    activity = null
    hostApi?.setActivityProvider { null }
  }

  companion object {
    /**
     * The field lives in the companion, so every ClockPlugin instance in the process shares it.
     */
    private var activity: Activity? = null
  }
}
