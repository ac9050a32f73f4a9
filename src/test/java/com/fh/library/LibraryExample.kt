/*
 * Runs every FhNetLoader call once against NetHost's server with debug logging on, printing each
 * callback outcome from Got and the values FhLibConfig caches. It then points the library at a
 * dead URL and prints getAppConfig's connection error. It asserts nothing; its output walks
 * through the calls.
 */
package com.fh.library

import com.fh.library.config.FhLibConfig
import com.fh.library.tools.net.FhNetLoader
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The library's example: sets FhLibConfig/FhLibInit, starts the stand-in ad/config server and
 * calls each FhNetLoader job, printing what the callbacks get.
 * Run with: mvn -q test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun example() {
        val server = NetHost.server()
        FhLibConfig.debug = true
        NetHost.init(server.start())
        println("stand-in server at ${server.url()}, device uuid ${FhLibConfig.getUUID()}")

        println("getAppConfig: ${NetHost.run { FhNetLoader.getAppConfig(it) }}; kept ${FhLibConfig.getAppConfig()}")
        println("getAdvertList: ${NetHost.run { FhNetLoader.getAdvertList(it) }}; F_NO ${FhLibConfig.getTimeStampNo()}")
        println("getAdvertListByType(splash): ${NetHost.run { FhNetLoader.getAdvertListByType("splash", it) }}")
        // The server has no video list, so this line prints whatever the library does for a type
        // it cannot find.
        println("getAdvertListByType(video): ${NetHost.run { FhNetLoader.getAdvertListByType("video", it) }}")
        println("getWebViewH5: ${NetHost.run { FhNetLoader.getWebViewH5(it) }}; kept ${FhLibConfig.getUrlInterceptModels()}")
        println("pushRecord(type, position, content): ${NetHost.run { FhNetLoader.pushRecord("example", 3, "opened", it) }}")
        println("pushRecord(type, position): ${NetHost.run { FhNetLoader.pushRecord("example", 4, it) }}")
        println("records the server keeps (the error report first):")
        server.records().forEach { println("  $it") }

        // Re-initialising with a closed port sends the next call to nothing, so it fails to
        // connect.
        NetHost.init(NetHost.deadUrl())
        println("getAppConfig with no server: ${NetHost.run { FhNetLoader.getAppConfig(it) }}")
        server.stop()
    }
}
