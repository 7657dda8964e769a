package com.galralor.theplug.screens

import android.content.ComponentName
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galralor.theplug.activity.MainActivity
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.RemoteDataSource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The AppCompat activity the screens run in, as they do in the app's own activities. */
class ScreensHostActivity : AppCompatActivity()

/** A compose rule on ScreensHostActivity, which the test registers with the package manager first. */
fun screensRules(compose: AndroidComposeTestRule<ActivityScenarioRule<ScreensHostActivity>, ScreensHostActivity>): RuleChain =
    RuleChain.outerRule(TestRule { base: Statement, _: Description ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ScreensHostActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

fun screensComposeRule() = createAndroidComposeRule(ScreensHostActivity::class.java)

/** Runs the main looper, moving its clock on, until the condition holds (the backend answers on its own threads). */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Registers a new user on the backend stand-in and sets the login flag, as the app's register dialog does. */
fun signIn(name: String) {
    var done = false
    AppController.userRepository.registerUserDetails(name, "$name@example.com", "secret1") { result ->
        check(result is RemoteDataSource.UserResult.Success) { result.toString() }
        AppController.prefs.setLogin(true)
        done = true
    }
    waitFor { done }
}

/** Opens MainActivity from the launcher, as a tap on the app's icon does. */
fun launchMainActivity(): ActivityScenario<MainActivity> {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    return ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}
