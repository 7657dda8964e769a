package com.galralor.theplug.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.galralor.theplug.ui.theme.ThePlugTheme

class SettingsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // SettingsScreen is composed inside ThePlugTheme, so it picks up the app theme, with
            // the flag fixed to true.
            ThePlugTheme(true) {
                SettingsScreen(activity = this)
            }
        }
    }
}
