package com.galralor.theplug

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import com.galralor.theplug.app.AppController
import com.galralor.theplug.service.ThePlugService
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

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

    private var playerService: ServiceController<ThePlugService>? = null

    /**
     * What the system does for the app and Robolectric doesn't: the content providers of its manifest,
     * and its media session service created when a controller binds to it.
     */
    @Before
    fun doTheSystemsPart() {
        // Each test is a new start of the app, whose companion keeps this flag from an earlier log out
        AppController.USER_ACCOUNT_REFRESH = false
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.galralor.theplug.com.squareup.picasso")
        startPlayerService()
    }

    /** Ends the media session service, if one runs, and starts a new one for the next controller to bind. */
    fun startPlayerService() {
        playerService?.destroy()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val service = Robolectric.buildService(ThePlugService::class.java).create().also { playerService = it }
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, ThePlugService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, ThePlugService::class.java), service.get().onBind(intent))
    }

    @After
    fun stopPlayerService() {
        playerService?.destroy()
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            TestBackend.server
        }
    }
}
