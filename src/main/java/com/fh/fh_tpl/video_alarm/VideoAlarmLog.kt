/*
 * Writes alarm events to the Android log under one tag, with optional extra text or a throwable.
 */
package com.fh.fh_tpl.video_alarm

import android.util.Log

object VideoAlarmLog {
    private const val TAG = "BoltVA"

    fun i(event: String, extra: String = "") {
        if (extra.isBlank()) Log.i(TAG, event) else Log.i(TAG, "$event $extra")
    }

    fun w(event: String, extra: String = "") {
        if (extra.isBlank()) Log.w(TAG, event) else Log.w(TAG, "$event $extra")
    }

    fun e(event: String, error: Throwable? = null) {
        if (error == null) Log.e(TAG, event) else Log.e(TAG, event, error)
    }

    /**
     * Logs a URI's shape, not its text: "a/b.mp4?x=1" gives len=11,ext=mp4 plus its hash, and a
     * blank value gives "empty".
     */
    fun uri(value: String): String {
        if (value.isBlank()) return "empty"
        val path = value.substringBefore('?').substringBefore('#')
        val extension = path.substringAfterLast('.', "")
        return "len=${value.length},ext=$extension,hash=${value.hashCode()}"
    }
}
