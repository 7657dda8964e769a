package com.galralor.theplug

import backend.BackendServer
import org.junit.BeforeClass

/**
 * The backend stand-in (stubs/backend/BackendServer.java) for the tests: started once per Robolectric
 * sandbox on a free port, with Constant.API_URL pointed at it through theplug.api_url before the app's
 * classes read it.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer.start(0).also { System.setProperty("theplug.api_url", it.apiUrl()) }
    }
}

/** A test class that talks to the backend stand-in: the server runs before the Application is created. */
abstract class BackendTest {
    val server: BackendServer get() = TestBackend.server

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.server
        }
    }
}
