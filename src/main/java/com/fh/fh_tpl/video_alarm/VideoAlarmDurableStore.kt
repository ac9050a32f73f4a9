/*
 * Keeps the durable state for video alarms in a SQLite singleton. The alarms table maps each id to
 * a JSON record body and a due time. The state table is a key/value store holding a single "fired"
 * marker and the "ringingId". clearDue and replaceDue change a row only when its stored due
 * matches the caller's expected value, which VideoAlarmDurable.receive relies on to handle each
 * firing once. Writes through write run in a transaction and report failure as false; rows whose
 * body fails to parse read as absent.
 */
package com.fh.fh_tpl.video_alarm

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.json.JSONObject

/**
 * 持久存储：活动闹钟（id → 截止时间）、已响未处理标记与正在响铃的闹钟 id。
 */
class VideoAlarmDurableStore private constructor(
    context: Context,
) : SQLiteOpenHelper(context.applicationContext, "video_alarms_durable.db", null, 1) {
    companion object {
        @Volatile private var instance: VideoAlarmDurableStore? = null

        /**
         * Double-checked locking on the volatile field creates at most one helper per process,
         * built on the application context.
         */
        fun get(context: Context): VideoAlarmDurableStore =
            instance ?: synchronized(this) {
                instance ?: VideoAlarmDurableStore(context).also { instance = it }
            }
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // Write-ahead logging lets reads proceed while a write transaction is open.
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE alarms (id TEXT PRIMARY KEY, body TEXT NOT NULL, due INTEGER NOT NULL)",
        )
        db.execSQL("CREATE TABLE state (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int,
    ) {
    }

    /**
     * INSERT OR REPLACE keyed on id overwrites both body and due. Any SQL error returns false
     * instead of throwing.
     */
    fun upsert(
        record: VideoAlarmRecord,
        due: Long,
    ): Boolean =
        write {
            it.execSQL(
                "INSERT OR REPLACE INTO alarms (id, body, due) VALUES (?, ?, ?)",
                arrayOf(record.id, record.toJson().toString(), due),
            )
        }

    fun delete(id: String) {
        // Runs outside write, so errors propagate to the caller, and a missing id is a no-op.
        writableDatabase.delete("alarms", "id = ?", arrayOf(id))
    }

    fun find(id: String): DurableAlarm? = readRow(id)

    /**
     * Rows whose JSON body fails to parse are skipped, so the list may be shorter than the table.
     */
    fun all(): List<DurableAlarm> {
        val list = ArrayList<DurableAlarm>()
        readableDatabase.rawQuery("SELECT id, body, due FROM alarms", null).use { c ->
            while (c.moveToNext()) {
                parse(c.getString(1), c.getLong(2))?.let { list.add(it) }
            }
        }
        return list
    }

    /**
     * Returns false when the row is missing or its due differs. For example, expected 5000 against
     * a stored 9000 leaves the row untouched.
     */
    fun clearDue(
        id: String,
        expected: Long,
    ): Boolean {
        val row = find(id) ?: return false
        if (row.due != expected) return false
        delete(id)
        return true
    }

    /**
     * Uses the same due guard as clearDue, then returns upsert's result for the advanced record
     * and next due.
     */
    fun replaceDue(
        id: String,
        expected: Long,
        record: VideoAlarmRecord,
        next: Long,
    ): Boolean {
        val row = find(id) ?: return false
        if (row.due != expected) return false
        return upsert(record, next)
    }

    /**
     * Only one marker exists, under the "fired" key, so a newer firing overwrites an unconsumed
     * older one.
     */
    fun markFired(
        id: String,
        token: String,
        due: Long,
    ) {
        val marker =
            JSONObject()
                .put("alarmId", id)
                .put("fireToken", token)
                .put("triggerAtMillis", due)
        write {
            it.execSQL(
                "INSERT OR REPLACE INTO state (key, value) VALUES (?, ?)",
                arrayOf("fired", marker.toString()),
            )
        }
    }

    /**
     * Returns an empty string when no alarm is marked as ringing.
     */
    fun ringingId(): String = readState("ringingId") ?: ""

    /**
     * Null removes the key; any other id replaces the stored value.
     */
    fun setRinging(id: String?) {
        if (id == null) {
            writableDatabase.delete("state", "key = ?", arrayOf("ringingId"))
            return
        }
        write {
            it.execSQL(
                "INSERT OR REPLACE INTO state (key, value) VALUES (?, ?)",
                arrayOf("ringingId", id),
            )
        }
    }

    /**
     * Removes the marker only when its token equals the given one. A blank token does nothing, and
     * an unparsable marker reads as "", which never matches a non-blank token.
     */
    fun dropFired(token: String) {
        if (token.isBlank()) return
        val json = readState("fired") ?: return
        val stored =
            try {
                JSONObject(json).optString("fireToken")
            } catch (_: Exception) {
                ""
            }
        if (stored == token) {
            writableDatabase.delete("state", "key = ?", arrayOf("fired"))
        }
    }

    /**
     * The marker is deleted before it is parsed, so a corrupt marker is discarded and null is
     * returned.
     */
    fun consumeFired(): Map<String, Any?>? {
        val json = readState("fired") ?: return null
        writableDatabase.delete("state", "key = ?", arrayOf("fired"))
        return try {
            val marker = JSONObject(json)
            hashMapOf(
                "alarmId" to marker.optString("alarmId"),
                "fireToken" to marker.optString("fireToken"),
                "triggerAtMillis" to marker.optLong("triggerAtMillis"),
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun readRow(id: String): DurableAlarm? =
        readableDatabase.rawQuery("SELECT body, due FROM alarms WHERE id = ?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) parse(c.getString(0), c.getLong(1)) else null
        }

    private fun parse(
        body: String,
        due: Long,
    ): DurableAlarm? =
        try {
            // Any exception from JSON parsing or from VideoAlarmRecord.fromJson makes the row
            // count as missing.
            DurableAlarm(VideoAlarmRecord.fromJson(JSONObject(body)), due)
        } catch (_: Exception) {
            null
        }

    private fun readState(key: String): String? =
        readableDatabase.rawQuery("SELECT value FROM state WHERE key = ?", arrayOf(key)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    /**
     * The block's changes commit only if it finishes without an exception; endTransaction always
     * runs, and on failure it rolls back.
     */
    private fun write(block: (SQLiteDatabase) -> Unit): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            block(db)
            db.setTransactionSuccessful()
            true
        } catch (_: Exception) {
            false
        } finally {
            db.endTransaction()
        }
    }
}
