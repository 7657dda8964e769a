/*
 * Holds fixed icon and text content for the artist albums screen as composable values that callers
 * hand to slot parameters. It covers a white back arrow, a white overflow icon, label and icon
 * pairs for Delete All, Share, Refresh and Settings, and a Cancel label. Labels are drawn white,
 * except Cancel, which reads the theme's primary colour each time it composes. Nothing here holds
 * state or depends on call order.
 */
package com.galralor.theplug.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import com.galralor.theplug.R

/**
 * A singleton object holding the artist albums screen's composable lambdas that capture
 * nothing, so each is created once and shared.
 */
object ComposableSingletonsArtistAlbumsScreen {

    /**
     * The description is what accessibility services announce, and the white tint is fixed rather
     * than following the theme.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to Home",
            tint = Color.White
        )
    }
    val moreOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "More options",
            tint = Color.White
        )
    }
    val deleteAllText: @Composable () -> Unit = {
        Text("Delete All", color = Color.White)
    }
    /**
     * Drawable icons pass no tint, so Icon applies its default, the current LocalContentColor,
     * instead of a forced white.
     */
    val deleteAllIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete_sweep),
            contentDescription = "Delete options"
        )
    }
    val shareText: @Composable () -> Unit = { Text("Share", color = Color.White) }
    val shareIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_share_variant_white),
            contentDescription = "Share the app"
        )
    }
    val refreshText: @Composable () -> Unit = { Text("Refresh", color = Color.White) }
    val refreshIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_refresh_white),
            contentDescription = "Refresh details"
        )
    }
    val settingsText: @Composable () -> Unit = { Text("Settings", color = Color.White) }
    val settingsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_settings_white),
            contentDescription = "Open app settings"
        )
    }
    /**
     * The RowScope receiver lets this value fill slots typed RowScope.() -> Unit, such as
     * Material3 button content, though it uses nothing from the scope.
     */
    val cancelButtonText: @Composable (RowScope.() -> Unit) = {
        Text("Cancel", color = MaterialTheme.colorScheme.primary)
    }
}
