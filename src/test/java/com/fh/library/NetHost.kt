package com.fh.library

import android.os.Looper
import com.fh.library.config.FhLibInit
import com.fh.library.stub.AdConfigServer
import com.fh.library.tools.callback.Callback
import com.fh.library.tools.net.model.NetErrorType
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.net.ServerSocket
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Hosts the library for the example and the tests: FhLibInit pointed at a stand-in server, each
 * request sent on the calling thread (Rx's io scheduler made a trampoline) and its callback
 * delivered by idling the main looper.
 */
object NetHost {
    const val PKG = "com.fh.fh_tpl"

    fun server() = AdConfigServer(
        PKG,
        mapOf("freeTime" to 30, "signInterval" to 24, "policyUrl" to "/policy.html"),
        mapOf(
            "splash" to listOf(mapOf("adId" to "sp-1", "platform" to "csj")),
            "banner" to listOf(mapOf("adId" to "bn-1", "platform" to "gdt"), mapOf("adId" to "bn-2", "platform" to "ks")),
        ),
        "1700000000",
        listOf(mapOf("url" to "ad.click", "action" to "block")),
    )

    fun init(baseUrl: String) {
        FhLibInit.init(RuntimeEnvironment.getApplication(), baseUrl, PKG, "example", "um-key", 7)
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    /** A base URL where nothing listens. */
    fun deadUrl() = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

    fun run(job: (Callback<Any?>) -> Unit): Got = Got().also {
        job(it)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

class Got : Callback<Any?> {
    val successes = mutableListOf<Any?>()
    val errors = mutableListOf<Triple<Int, String, NetErrorType>>()

    override fun onSuccess(t: Any?) {
        successes += t
    }

    override fun onError(msg: String) = throw AssertionError("the three-argument onError is called")

    override fun onError(code: Int, msg: String, type: NetErrorType) {
        errors += Triple(code, msg, type)
    }

    override fun toString() = if (errors.isEmpty()) "onSuccess $successes" else "onError $errors"
}
