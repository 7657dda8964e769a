/*
 * Supplies the now playing screen's back arrow and its skip previous and skip next icons as
 * composable values for slot parameters. All three are tinted white regardless of the theme.
 */
package com.galralor.theplug.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.galralor.theplug.R

/**
 * A singleton object holding the now playing screen's composable lambdas that capture
 * nothing, so each is created once and shared.
 */
public object ComposableSingletonsNowPlayingScreen {

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back to Player",
            tint = Color.White
        )
    }
    /**
     * Sized 36 dp and given a null description, so the icon carries no spoken label of its own and
     * any label must come from the element around it.
     */
    val skipPreviousIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_skip_previous_24),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = Color.White
        )
    }
    /**
     * Same size, tint and null description as the previous-track icon, so the two controls match.
     */
    val skipNextIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_skip_next_24),
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = Color.White
        )
    }
}
