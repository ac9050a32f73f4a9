package com.fh.fh_tpl.video_alarm

import android.content.Context
import android.content.res.AssetFileDescriptor

/** Built-in offline voice packs, one uncompressed sound per pack under assets/video_alarm/voice/. */
object VideoAlarmVoiceAssets {
    private val PACKS = setOf("standard")

    fun isPack(packId: String): Boolean = packId in PACKS

    /** Null for an unknown pack or a missing asset. */
    fun open(context: Context, packId: String): AssetFileDescriptor? {
        if (!isPack(packId)) return null
        return try {
            context.assets.openFd("video_alarm/voice/$packId.wav")
        } catch (_: Exception) {
            null
        }
    }
}
