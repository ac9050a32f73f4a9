package com.lanvilor.clock_plugin.alarm

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Opened by a tap on an alarm notification: hands the alarm id to [AlarmLaunchBridge], brings up
 * the app's launch activity with the same id, and closes. It shows nothing itself.
 */
class AlarmRingLaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlarmLaunchBridge.captureIntent(intent)
        packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            launch.putExtra(AlarmLaunchBridge.EXTRA_ALARM_ID, intent.getLongExtra(AlarmLaunchBridge.EXTRA_ALARM_ID, -1L))
            startActivity(launch)
        }
        finish()
    }
}
