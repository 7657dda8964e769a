package com.galralor.theplug.settings

import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.RemoteDataSource
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper

/** Runs the main looper (where Volley delivers replies) until the condition holds. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** Registers an account through the app and returns its email; the app is then signed in to it. */
fun registerUser(name: String): String {
    val email = "$name${System.nanoTime()}@mail.example"
    var done = false
    AppController.userRepository.registerUserDetails(name, email, "secret1") { done = true }
    waitFor { done }
    return email
}

/** The app's account refresh (newlogin), which saves the server's current view of the account. */
fun refreshUser(email: String) {
    var result: RemoteDataSource.UserResult? = null
    AppController.userRepository.fetchUserDetails("newlogin", email, "", "") { result = it }
    waitFor { result != null }
    assertTrue(result is RemoteDataSource.UserResult.Success)
}
