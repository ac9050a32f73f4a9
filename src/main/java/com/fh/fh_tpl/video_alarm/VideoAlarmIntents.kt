/*
 * Builds the intents for bringing MainActivity forward with a ring id and token, and for opening
 * this app's notification settings screen.
 */
package com.fh.fh_tpl.video_alarm

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.fh.fh_tpl.MainActivity

object VideoAlarmIntents {
    fun ringActivity(context: Context, id: String, token: String): Intent {
        return Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets a non-activity context start it; SINGLE_TOP with CLEAR_TOP reuses a
            // running MainActivity instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(VideoAlarmBridge.EXTRA_RING_ID, id)
            putExtra(VideoAlarmBridge.EXTRA_RING_TOKEN, token)
        }
    }

    fun notificationSettings(context: Context): Intent {
        return Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
    }
}
