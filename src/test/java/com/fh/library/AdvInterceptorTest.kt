/*
 * Checks each AdvInterceptor factory by passing a request through a real OkHttpClient. The
 * client's last interceptor captures the rewritten request and answers an empty 200 without
 * touching the network. NetHost.init before each test sets package PKG, channel "example", key
 * "um-key" and version 7, which is where the expected query, header and body values come from. The
 * sig value is read back by Base64-decoding it and splitting on commas.
 */
package com.fh.library

import android.os.Build
import android.util.Base64
import com.fh.library.config.FhLibConfig
import com.fh.library.tools.net.retrofit.interceptor.AdvInterceptor
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class AdvInterceptorTest {
    /**
     * Nothing listens here; no request reaches it, because the capturing interceptor answers
     * first.
     */
    private val host = "http://127.0.0.1"

    @Before
    fun setUp() = NetHost.init("$host/")

    /** Sends request through a client with the interceptor and returns what it hands on. */
    private fun through(interceptor: Interceptor, request: Request): Request {
        var seen: Request? = null
        // Interceptors run in the order added, so the capture sees the request after the tested
        // interceptor has changed it; close() releases the call.
        OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor { chain ->
            seen = chain.request()
            Response.Builder().request(seen!!).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("".toResponseBody()).build()
        }.build().newCall(request).execute().close()
        return seen!!
    }

    /**
     * X-Caller lets a test see whether the caller's own headers survive the interceptor.
     */
    private fun get(path: String) = Request.Builder().url("$host$path").header("X-Caller", "1").build()

    /**
     * A null type gives a body with no media type, which the header interceptor is given for its
     * per-path bodies.
     */
    private fun post(path: String, body: String, type: String?) =
        Request.Builder().url("$host$path").post(body.toByteArray().toRequestBody(type?.toMediaType())).build()

    /**
     * Copies the body into a buffer to read it as UTF-8; it fails on a request with no body.
     */
    private fun Request.text() = Buffer().also { body!!.writeTo(it) }.readUtf8()

    private fun sig(sig: String) = String(Base64.decode(sig, Base64.NO_WRAP)).split(",")

    @Test
    fun signingGetInterceptorsSendPackageChannelVersionAndSig() {
        // A comma in the brand would split the sig into an extra field; the assertion expects it
        // sent as Big-Brand.
        ShadowBuild.setBrand("Big,Brand")
        // The timestamp field is in seconds and must fall between the times taken before and after
        // the call.
        val before = System.currentTimeMillis() / 1000
        val config = through(AdvInterceptor.addConfigInterceptor(), get("/Api/Appcomm/GetAppSet_v3?itemCode=a"))
        val url = config.url
        assertEquals("GET", config.method)
        // The signed request does not carry the caller's X-Caller header.
        assertNull(config.header("X-Caller"))
        assertEquals(listOf("a", NetHost.PKG, "example", "7", FhLibConfig.getUUID()),
            listOf("itemCode", "F_Package", "F_Channel", "F_VersionCode", "uuid").map { url.queryParameter(it) })
        val fields = sig(url.queryParameter("sig")!!)
        // For the config interceptor the fifth field is the literal text "null" and the sixth the
        // timestamp.
        assertEquals(listOf(NetHost.PKG, "Big-Brand", Build.MODEL, Build.VERSION.RELEASE, "null"), fields.take(5))
        assertTrue(fields[5].toLong() in before..System.currentTimeMillis() / 1000)

        // The ad and VIP interceptors sign the same way, but they omit uuid and put the key um-key
        // in the fifth field.
        for (interceptor in listOf(AdvInterceptor.addAdvInterceptor(), AdvInterceptor.vipMonitorInterceptor())) {
            val signed = through(interceptor, get("/Api/Appcomm/GetAllAdList_v3")).url
            assertEquals(NetHost.PKG, signed.queryParameter("F_Package"))
            assertNull(signed.queryParameter("uuid"))
            assertEquals("um-key", sig(signed.queryParameter("sig")!!)[4])
        }
    }

    @Test
    fun postInterceptorAddsSignedFieldsToAJsonBody() {
        // The JSON body keeps its own fields and gains the signed ones, with F_VersionCode as the
        // number 7, and the declared octet-stream type becomes JSON with UTF-8.
        val signed = through(AdvInterceptor.addPostInterceptor(), post("/p", """{"type":"t"}""", "application/octet-stream"))
        val json = JSONObject(signed.text())
        assertEquals("t", json.getString("type"))
        assertEquals(7, json.get("F_VersionCode"))
        assertEquals(NetHost.PKG, sig(json.getString("sig"))[0])
        assertEquals("application/json;charset=UTF-8", signed.body!!.contentType().toString())

        // The text/plain body a=b passes through unchanged.
        val plain = through(AdvInterceptor.addPostInterceptor(), post("/p", "a=b", "text/plain"))
        assertEquals("a=b", plain.text())
    }

    @Test
    fun policyAndHeaderInterceptorsAddPackageHeadersAndPerPathParams() {
        // The policy request keeps its method and body and gains only a package query parameter.
        val policy = through(AdvInterceptor.policyInterceptor(), post("/Api/AppApi/Agreement", "k", "text/plain"))
        assertEquals(listOf("POST", "k", NetHost.PKG), listOf(policy.method, policy.text(), policy.url.queryParameter("package")))

        val headers = AdvInterceptor.addHeaderAndParamsInterceptor()
        val advert = through(headers, get(AdvInterceptor.url_updateAdvert))
        assertEquals(listOf(NetHost.PKG, "7", "example", Build.BRAND), listOf("package", "version", "channel", "brand").map { advert.header(it) })
        assertEquals(listOf(NetHost.PKG, "example", "7", Build.BRAND),
            listOf("appName", "channel", "versionCode", "brand").map { advert.url.queryParameter(it) })
        // A path with no rule passes through with its URL untouched.
        assertEquals("$host/other".toHttpUrl(), through(headers, get("/other")).url)

        // The free-time body becomes JSON with code "0" and a stringEntity string that holds the
        // signed fields, including isVip "1" and the manufacturer in lower case.
        val freeTime = JSONObject(through(headers, post(AdvInterceptor.url_freeTime, "", null)).text())
        val req = JSONObject(freeTime.getString("stringEntity"))
        assertEquals(listOf(NetHost.PKG, "example", "7", "1", Build.MANUFACTURER.lowercase()),
            listOf("F_Package", "F_Channel", "F_VersionCode", "isVip", "brand").map { req.getString(it) })
        assertEquals("0", freeTime.getString("code"))
        // The click-rate body is wrapped as strEntity, and any other path's body becomes "{}".
        assertEquals("""{"strEntity":"hi"}""", through(headers, post(AdvInterceptor.url_clickRate, "hi", null)).text())
        assertEquals("{}", through(headers, post("/other", "hi", null)).text())
    }

    @Test
    fun loggingShowsBodiesOnlyInDebug() {
        FhLibConfig.debug = true
        // The level is read from FhLibConfig.debug when the interceptor is built, so flipping the
        // flag affects only interceptors made afterwards.
        assertEquals(HttpLoggingInterceptor.Level.BODY, AdvInterceptor.LoggingInterceptor().level)
        FhLibConfig.debug = false
        assertEquals(HttpLoggingInterceptor.Level.BASIC, AdvInterceptor.LoggingInterceptor().level)
    }
}
