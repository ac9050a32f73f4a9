/*
 * Exercises FhNetLoader's calls against two AdConfigServer instances. server answers with
 * NetHost's config, ad lists, timestamp and H5 rules, while bare knows only the package.
 * NetHost.run sends each call on the calling thread and idles the main looper, so every callback
 * has landed in the returned Got by the time run returns. The static FhLibConfig caches are
 * cleared before every test and the Rx hooks reset after it, so no state carries between tests. A
 * failed call is expected to post one report, which shows up in that server's records.
 */
package com.fh.library

import com.fh.library.config.FhLibConfig
import com.fh.library.stub.AdConfigServer
import com.fh.library.tools.net.FhNetLoader
import com.fh.library.tools.net.model.BaseModel
import com.fh.library.tools.net.model.FreeTimeModel
import com.fh.library.tools.net.model.NetErrorType
import com.fh.library.tools.net.util.NetErrorUtil
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpServer
import io.reactivex.plugins.RxJavaPlugins
import java.io.EOFException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class FhNetLoaderTest {
    private val server = NetHost.server()
    /**
     * With no config, ads or rules, this server answers the config and ad calls with business
     * errors.
     */
    private val bare = AdConfigServer(NetHost.PKG, null, null, null, null)

    @Before
    fun setUp() {
        NetHost.init(server.start())
        bare.start()
        // These caches are static, so values left by an earlier test would break the null and
        // single checks.
        FhLibConfig.setAppConfig(null)
        FhLibConfig.setTimeStampNo(null)
        FhLibConfig.setUrlInterceptModels(null)
    }

    @After
    fun tearDown() {
        server.stop()
        bare.stop()
        // Undoes the trampoline io scheduler that NetHost.init installs.
        RxJavaPlugins.reset()
    }

    /**
     * Expects exactly one record: the API tag as type, position -1, and content built as "code :
     * message" from the error triple.
     */
    private fun assertReported(server: AdConfigServer, api: String, error: Triple<Int, String, NetErrorType>) {
        val report = server.records().single()
        assertEquals(api, report["type"].asString)
        assertEquals(-1, report["position"].asInt)
        assertEquals("${error.first} : ${error.second}", report["content"].asString)
    }

    @Test
    fun appConfigIsKeptBeforeTheCallbackGetsIt() {
        // Gson reads numbers in an untyped map as Double, so 30 comes back as 30.0; the cached
        // config is the very object the callback got, and success posts no record.
        val config = NetHost.run { FhNetLoader.getAppConfig(it) }.successes.single() as FreeTimeModel
        assertEquals(30.0, config["freeTime"])
        assertSame(config, FhLibConfig.getAppConfig())
        assertTrue(server.records().isEmpty())
    }

    @Test
    fun advertListsAllAndByTypeKeepTheTimestampNumber() {
        // The full list keeps server order, splash then banner, and the answer's timestamp is
        // cached as text.
        val all = NetHost.run { FhNetLoader.getAdvertList(it) }.successes.single() as List<*>
        assertEquals(listOf("sp-1", "bn-1", "bn-2"), all.map { (it as Map<*, *>)["adId"] })
        assertEquals("1700000000", FhLibConfig.getTimeStampNo())
        // Only the banner entries remain after filtering by type.
        val banners = NetHost.run { FhNetLoader.getAdvertListByType("banner", it) }.successes.single() as List<*>
        assertEquals(listOf("bn-1", "bn-2"), banners.map { (it as Map<*, *>)["adId"] })
    }

    @Test
    fun webViewRulesAreCachedAndResolvedAgainstTheBaseUrlPath() {
        val model = NetHost.run { FhNetLoader.getWebViewH5(it) }.successes.single() as BaseModel<*>
        assertTrue(model.isSuccess)
        assertEquals("ad.click", (FhLibConfig.getUrlInterceptModels().single())["url"])

        // Under a base path the H5 path moves with it (and the server has nothing there), while the
        // report goes to the host root's /Api/Appcomm/InfoView_v2.
        NetHost.init(server.url() + "h5/")
        val error = NetHost.run { FhNetLoader.getWebViewH5(it) }.errors.single()
        assertEquals(NetErrorType.HTTP_ERROR, error.third)
        // The message goes first in the assertion so that a failure shows what actually came back.
        assertTrue(error.second, error.second.startsWith("HTTP 404"))
        assertReported(server, "GetWebViewH5", error)
    }

    @Test
    fun businessErrorsAreReportedUnderTheApiTag() {
        NetHost.init(bare.url())
        val config = NetHost.run { FhNetLoader.getAppConfig(it) }.errors.single()
        // Business errors carry code 12016, and the message includes the server's code and info.
        assertEquals(Triple(12016, config.second, NetErrorType.BUSINESS_ERROR), config)
        assertTrue(config.second, config.second.contains("code=400, info=no app set"))
        assertNull(FhLibConfig.getAppConfig())
        assertReported(bare, "GetAppSet_v3", config)

        // Records are cleared between checks so that single() sees only the next report.
        bare.records().clear()
        val ads = NetHost.run { FhNetLoader.getAdvertListByType("video", it) }.errors.single()
        assertEquals(NetErrorType.BUSINESS_ERROR, ads.third)
        assertReported(bare, "GetAllAdList_v3", ads)

        // getWebViewH5 hands over any answer; only a successful one is cached, nothing is reported.
        bare.records().clear()
        val rules = NetHost.run { FhNetLoader.getWebViewH5(it) }.successes.single() as BaseModel<*>
        assertFalse(rules.isSuccess)
        assertNull(FhLibConfig.getUrlInterceptModels())
        assertTrue(bare.records().isEmpty())

        // A 200 answer that is not JSON (an HTML page) is unreadable: a business error too.
        val html = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { page -> page.sendResponseHeaders(200, 0); page.responseBody.use { it.write("<html>busy</html>".toByteArray()) } }
            start()
        }
        NetHost.init("http://127.0.0.1:${html.address.port}/")
        val page = NetHost.run { FhNetLoader.getAppConfig(it) }.errors.single()
        html.stop(0)
        assertEquals(12016 to NetErrorType.BUSINESS_ERROR, page.first to page.third)
    }

    @Test
    fun pushRecordPostsSignedRecordsInBothForms() {
        // The form with content answers with a successful model; the three-argument form posts an
        // empty content.
        val got = NetHost.run { FhNetLoader.pushRecord("share", 2, "wechat", it) }
        assertTrue((got.successes.single() as BaseModel<*>).isSuccess)
        NetHost.run { FhNetLoader.pushRecord("open", 5, it) }
        // Destructuring takes the first two records in the order they were posted.
        val (first, second) = server.records()
        assertEquals(listOf("share", "2", "wechat"), listOf(first["type"], first["position"], first["content"]).map { it.asString })
        assertEquals(listOf("open", "5", ""), listOf(second["type"], second["position"], second["content"]).map { it.asString })
        assertEquals(NetHost.PKG, second["F_Package"].asString)
        assertTrue(second.has("sig"))
    }

    @Test
    fun networkErrorsReachTheCallbackOnceAndAFailedReportIsNotReportedAgain() {
        // A port that was just closed refuses connections, giving CONNECT_FAILED with code 12014.
        NetHost.init(NetHost.deadUrl())
        val ads = NetHost.run { FhNetLoader.getAdvertList(it) }
        assertEquals(NetErrorType.CONNECT_FAILED to 12014, ads.errors.single().let { it.third to it.first })
        val push = NetHost.run { FhNetLoader.pushRecord("open", 1, "x", it) }
        assertEquals(NetErrorType.CONNECT_FAILED, push.errors.single().third)
        // The failed push reaches the callback once as an error and never as a success.
        assertTrue(push.successes.isEmpty())
    }

    @Test
    fun netErrorUtilMapsFailuresToTheirTypes() {
        val http = HttpException(Response.error<Any>(500, "".toResponseBody()))
        // Socket timeouts are told apart by their message: "Connect timed out", "timeout" for
        // reads and "Write timed out".
        val cases = mapOf(
            SocketTimeoutException("Connect timed out") to NetErrorType.CONNECT_TIMEOUT,
            SocketTimeoutException("timeout") to NetErrorType.READ_TIMEOUT,
            SocketTimeoutException("Write timed out") to NetErrorType.WRITE_TIMEOUT,
            UnknownHostException("no.such.host") to NetErrorType.NO_NETWORK,
            ConnectException("refused") to NetErrorType.CONNECT_FAILED,
            http to NetErrorType.HTTP_ERROR,
            JsonSyntaxException("bad") to NetErrorType.BUSINESS_ERROR,
            EOFException() to NetErrorType.BUSINESS_ERROR,
            IllegalStateException("?") to NetErrorType.UNKNOWN,
        )
        cases.forEach { (error, type) -> assertEquals(error.toString(), type, NetErrorUtil.parse(error)) }
        // An HTTP failure's message is its code and status line, and an exception with no message
        // gives an empty string.
        assertEquals("HTTP 500 Response.error()", NetErrorUtil.getMessage(http))
        assertEquals("", NetErrorUtil.getMessage(EOFException()))
    }
}
