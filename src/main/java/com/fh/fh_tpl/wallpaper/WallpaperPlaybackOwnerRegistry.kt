/*
 * Decides which single party holds wallpaper playback: the app, tracked per integer id through
 * lifecycle calls, or one registered engine keyed by a string id. Each lifecycle, registration or
 * visibility change updates this state and then calls reconcile. Reconcile revokes the current
 * owner before granting the newly wanted one, so at most one grant is outstanding. Calls made from
 * inside a grant or revoke callback only update state, and the running loop acts on them.
 */
package com.fh.fh_tpl.wallpaper

class WallpaperPlaybackOwnerRegistry(private val trace: (String) -> Unit = {}) {
    companion object {
        const val APP = "app"
    }

    var owner: String? = null
        private set

    val appGranted: Boolean
        get() = owner == APP

    private var reconciling = false
    private var sequence = 0L
    private val apps = mutableMapOf<Int, App>()
    private val engines = mutableMapOf<String, Engine>()
    private var appGrant = {}
    private var appRevoke = {}

    // If the app already owns playback, this grants at once, because reconcile does nothing while
    // the owner is unchanged.
    fun appCallbacks(grant: () -> Unit, revoke: () -> Unit) {
        appGrant = grant
        appRevoke = revoke
        if (appGranted) grant()
    }

    fun started(id: Int) {
        apps.getOrPut(id) { App() }.started = true
        reconcile()
    }

    fun resumed(id: Int) {
        val app = apps.getOrPut(id) { App() }
        app.started = true
        app.resumed = true
        reconcile()
    }

    fun paused(id: Int) {
        apps[id]?.resumed = false
        reconcile()
    }

    fun stopped(id: Int) {
        apps[id]?.apply {
            started = false
            resumed = false
        }
        reconcile()
    }

    fun destroyed(id: Int) {
        apps.remove(id)
        reconcile()
    }

    fun register(id: String, preview: Boolean, grant: () -> Unit, revoke: () -> Unit) {
        // The id "app" is reserved for the app side, and a duplicate id throws
        // IllegalStateException.
        check(id != APP && id !in engines)
        engines[id] = Engine(preview, grant, revoke)
        reconcile()
    }

    fun visible(id: String, visible: Boolean) {
        val engine = engines[id] ?: return
        // Rank moves only when an engine goes from hidden to visible. If A is shown (order 1) and
        // then B (order 2), B outranks A until A is hidden and shown again (order 3).
        if (visible && !engine.visible) engine.order = ++sequence
        engine.visible = visible
        reconcile()
    }

    fun unregister(id: String) {
        // The engine's revoke runs here because after removal reconcile can no longer find that
        // callback.
        if (owner == id) {
            trace("revoke $id")
            engines[id]?.revoke?.invoke()
            owner = null
        }
        engines.remove(id)
        reconcile()
    }

    // A resumed app wins, then the visible engine ranked highest (previews first, then most recently shown),
    // then any started app.
    private fun wanted(): String? =
        if (apps.values.any { it.resumed }) APP
        else engines.filter { it.value.visible }.maxWithOrNull(
            compareBy<Map.Entry<String, Engine>> { it.value.preview }
                .thenBy { it.value.order }
        )?.key ?: if (apps.values.any { it.started }) APP else null

    private fun reconcile() {
        // A call from inside a callback returns here, and the outer loop picks up its state
        // change.
        if (reconciling) return
        reconciling = true
        try {
            // This repeats because callbacks may change state, so the wanted owner can differ
            // again after a grant.
            while (wanted() != owner) {
                val previous = owner
                trace("revoke $previous")
                if (previous == APP) appRevoke() else previous?.let { engines[it]?.revoke?.invoke() }
                owner = null
                val next = wanted()
                owner = next
                trace("released $previous; grant $next")
                if (next == APP) appGrant()
                else {
                    // With no wanted owner, the owner stays null and continue re-tests the loop
                    // condition.
                    val engine = engines[next ?: continue] ?: continue
                    engine.grant()
                }
            }
        } finally {
            reconciling = false
        }
    }

    private data class App(var started: Boolean = false, var resumed: Boolean = false)
    private data class Engine(
        val preview: Boolean,
        val grant: () -> Unit,
        val revoke: () -> Unit,
        var visible: Boolean = false,
        var order: Long = 0,
    )
}
