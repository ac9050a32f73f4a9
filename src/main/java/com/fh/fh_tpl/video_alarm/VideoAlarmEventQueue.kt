package com.fh.fh_tpl.video_alarm

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// ---------------------------------------------------------------------------
// Durable, bounded, ordered queue of native video-alarm fire events.
//
// Each event has a unique fireToken and traverses QUEUED -> PRESENTING -> HANDLED.
// Dedup is bounded: the seen-token window AND live events are pruned.
// ---------------------------------------------------------------------------

object VideoAlarmEventQueue {
    private const val PREFS = "bolt_video_alarm_native"
    private const val KEY_QUEUE = "event_queue_v1"

    // Bounded retention. We never grow without limit.
    private const val MAX_LIVE = 32   // queued + presenting
    private const val MAX_SEEN = 64   // dedup window (recently-seen tokens)

    /** Tokens already handed out by claimNext in this process. */
    private val delivered = mutableSetOf<String>()

    private class QueueState(
        val events: MutableList<VideoAlarmFireEvent> = mutableListOf(),
        val seen: LinkedHashSet<String> = LinkedHashSet(),
    )

    @Synchronized
    fun enqueue(
        context: Context,
        id: String,
        token: String,
        triggerAt: Long,
    ): VideoAlarmEnqueueOutcome {
        migrateLegacy(context)
        if (id.isBlank() || token.isBlank()) {
            return VideoAlarmEnqueueOutcome(accepted = false)
        }
        val state = load(context)
        // Dedup against recently-seen tokens (bounded window) and live events.
        // If already present this is a re-delivery, not a new fire.
        if (token in state.seen || state.events.any {
                it.fireToken == token && it.status != VideoAlarmFireEvent.HANDLED
            }
        ) {
            return VideoAlarmEnqueueOutcome(accepted = false, duplicate = true)
        }
        // The token is recorded before pruning, so it stays deduped even if the MAX_LIVE cap drops
        // its event.
        state.seen.add(token)
        state.events.add(
            VideoAlarmFireEvent(
                alarmId = id,
                fireToken = token,
                triggerAtMillis = triggerAt,
                status = VideoAlarmFireEvent.QUEUED,
            ),
        )
        // A 33rd live event evicts the oldest one, whatever its status, including a presenting
        // one.
        prune(state)
        persist(context, state)
        return VideoAlarmEnqueueOutcome(accepted = true)
    }

    @Synchronized
    fun claimNext(context: Context): Map<String, Any>? {
        migrateLegacy(context)
        val state = load(context)
        // A presenting event is handed out again only if this process has not
        // already delivered it.
        state.events.firstOrNull {
            it.status == VideoAlarmFireEvent.PRESENTING
        }?.let { presenting ->
            if (presenting.fireToken in delivered) return null
            delivered.add(presenting.fireToken)
            return presenting.toMap()
        }
        val index = state.events.indexOfFirst { it.status == VideoAlarmFireEvent.QUEUED }
        if (index < 0) return null
        val claimed = state.events[index].copy(status = VideoAlarmFireEvent.PRESENTING)
        state.events[index] = claimed
        persist(context, state)
        delivered.add(claimed.fireToken)
        return claimed.toMap()
    }

    /** Read the oldest queued event WITHOUT claiming it (idempotent, no side effects). */
    @Synchronized
    fun peekQueued(context: Context): VideoAlarmFireEvent? {
        migrateLegacy(context)
        return load(context).events.firstOrNull { it.status == VideoAlarmFireEvent.QUEUED }
    }

    /** Read an already-presenting event without changing durable state. */
    @Synchronized
    fun peekPresenting(context: Context): VideoAlarmFireEvent? {
        migrateLegacy(context)
        return load(context).events.firstOrNull {
            it.status == VideoAlarmFireEvent.PRESENTING
        }
    }

    @Synchronized
    fun peekHead(context: Context): VideoAlarmFireEvent? =
        peekPresenting(context) ?: peekQueued(context)

    /**
     * Put the exact presenting event back to queued so a later claim can pick
     * it up again.
     */
    fun restoreQueued(context: Context, token: String): Boolean = synchronized(this) {
        // @Synchronized on an object and synchronized(this) take the same monitor, so every public
        // method is mutually exclusive. The nested peek calls re-enter it.
        if (token.isBlank()) return false
        migrateLegacy(context)
        val state = load(context)
        val index = state.events.indexOfFirst {
            it.fireToken == token && it.status == VideoAlarmFireEvent.PRESENTING
        }
        if (index < 0) return false
        state.events[index] =
            state.events[index].copy(status = VideoAlarmFireEvent.QUEUED)
        // Clearing the token lets claimNext hand it out again.
        delivered.remove(token)
        persist(context, state)
        return true
    }

    /**
     * Mark an event handled. Synchronous: the token becomes a TOMBSTONE (stays in
     * the seen window) so a duplicate re-delivery is ignored, and the live entry
     * is removed so the bounded queue cannot grow.
     */
    fun complete(context: Context, token: String): Boolean = synchronized(this) {
        if (token.isBlank()) return false
        migrateLegacy(context)
        val state = load(context)
        val index = state.events.indexOfFirst {
            it.fireToken == token && it.status != VideoAlarmFireEvent.HANDLED
        }
        if (index < 0) return false
        state.events[index] = state.events[index].copy(status = VideoAlarmFireEvent.HANDLED)
        // LinkedHashSet.add on an existing token keeps its original position, so the tombstone
        // ages from its first enqueue.
        state.seen.add(token)
        delivered.remove(token)
        // Prune removes the event just marked HANDLED, leaving only the tombstone.
        prune(state)
        persist(context, state)
        return true
    }

    /** Drop every not-yet-handled fire for an alarm. */
    @Synchronized
    fun dropAlarm(context: Context, id: String): Int {
        if (id.isBlank()) return 0
        migrateLegacy(context)
        val state = load(context)
        var dropped = 0
        for (index in state.events.indices) {
            val event = state.events[index]
            if (event.alarmId == id && event.status != VideoAlarmFireEvent.HANDLED) {
                // Marked handled here; prune removes it below.
                state.events[index] = event.copy(status = VideoAlarmFireEvent.HANDLED)
                delivered.remove(event.fireToken)
                dropped += 1
            }
        }
        prune(state)
        persist(context, state)
        return dropped
    }

    @Synchronized
    fun liveCount(context: Context): Int {
        migrateLegacy(context)
        return load(context).events.count { it.status != VideoAlarmFireEvent.HANDLED }
    }

    // ---- persistence -------------------------------------------------------

    private fun migrateLegacy(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val legacyId = prefs.getString("pending_id", "").orEmpty()
        val legacyToken = prefs.getString("pending_token", "").orEmpty()
        val legacyAt = prefs.getLong("pending_at", 0L)
        val legacyDelivered = prefs.getString("last_token", "").orEmpty()
        // last_token is never removed below, so while it is set, every public call reloads and
        // rewrites the queue. Re-adding it to seen changes nothing.
        if (legacyId.isBlank() && legacyToken.isBlank() && legacyDelivered.isBlank()) return

        val state = load(context)
        if (legacyDelivered.isNotBlank()) {
            state.seen.add(legacyDelivered)
        }
        if (legacyId.isNotBlank() && legacyToken.isNotBlank()) {
            val alreadyLive = state.events.any {
                it.fireToken == legacyToken && it.status != VideoAlarmFireEvent.HANDLED
            }
            if (!alreadyLive && (legacyToken !in state.seen &&
                    state.events.none { it.fireToken == legacyToken })
            ) {
                state.seen.add(legacyToken)
                state.events.add(
                    VideoAlarmFireEvent(
                        alarmId = legacyId,
                        fireToken = legacyToken,
                        triggerAtMillis = legacyAt,
                        status = VideoAlarmFireEvent.QUEUED,
                    ),
                )
            }
        }
        // The pending_* keys are cleared so later calls do not migrate this legacy fire again.
        prefs.edit()
            .remove("pending_id")
            .remove("pending_token")
            .remove("pending_at")
            .apply()
        prune(state)
        persist(context, state)
    }

    private fun load(context: Context): QueueState {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_QUEUE, "")
            .orEmpty()
        if (raw.isBlank()) return QueueState()
        return try {
            val root = JSONObject(raw)
            val events = mutableListOf<VideoAlarmFireEvent>()
            val list = root.optJSONArray("events") ?: JSONArray()
            for (index in 0 until list.length()) {
                list.optJSONObject(index)?.let { VideoAlarmFireEvent.fromJson(it)?.let(events::add) }
            }
            val seen = LinkedHashSet<String>()
            val seenArray = root.optJSONArray("seen") ?: JSONArray()
            for (index in 0 until seenArray.length()) {
                val token = seenArray.optString(index)
                if (token.isNotBlank()) seen.add(token)
            }
            QueueState(events, seen)
        } catch (e: Throwable) {
            QueueState()
        }
    }

    private fun persist(context: Context, state: QueueState) {
        val events = JSONArray()
        state.events.forEach { events.put(it.toJson()) }
        val seen = JSONArray()
        state.seen.forEach { seen.put(it) }
        val raw = JSONObject()
            .put("events", events)
            .put("seen", seen)
            .toString()
        // apply() updates the in-memory preferences at once, so the next load in this process sees
        // the write. The disk write happens asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_QUEUE, raw)
            .apply()
    }

    /** Drop handled events and keep the live queue and the dedup window bounded. */
    private fun prune(state: QueueState) {
        // Handled events are removed before the size cap so they never count toward MAX_LIVE.
        state.events.removeAll { it.status == VideoAlarmFireEvent.HANDLED }
        // Index 0 is the oldest inserted event.
        while (state.events.size > MAX_LIVE) state.events.removeAt(0)
        // first() is the oldest token by insertion order.
        while (state.seen.size > MAX_SEEN) state.seen.remove(state.seen.first())
    }
}
