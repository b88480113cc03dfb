/*
 * Base class for tests that talk to the app's API through a local server. The companion starts one
 * server per test class and stops it afterwards. Before each test, resetServer sets the latest
 * version back to 1.0.0, with no forced update and no failure status.
 */
package com.callador.peco

import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import standin.ApiStandIn
import java.util.concurrent.TimeUnit

/**
 * Runs the API stand-in on the port the app's settings name while a test class runs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ApiTest {
    companion object {
        lateinit var server: ApiStandIn

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = ApiStandIn.start(8765)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    @Before
    fun resetServer() {
        server.setLatestVersion("1.0.0")
        server.setForceUpdate(false)
        server.setFailStatus(0)
    }

    /**
     * Lets the main looper run until the condition holds, moving its clock on with real time: the
     * app's requests run on real threads.
     */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        // Each pass runs up to 20 ms of queued main-looper work and then sleeps 20 ms for
        // background threads. Once the given seconds have passed, it throws IllegalStateException
        // with the message timed out.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }
}
