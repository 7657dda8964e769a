/*
 * Shows a centred message with a refresh icon button under it. The message defaults to a fixed
 * English line when the caller passes none. The layout keeps no state of its own, so each tap on
 * the button calls onRefresh again.
 */
package com.galralor.theplug.ui.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Shown where a list came back empty: a message and a refresh button that calls onRefresh.
 */
@Composable
fun RefreshFallbackLayout(
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    message: String = "Nothing to show right now."
) {
    // The 24dp padding is added after the caller's modifier, so the caller's placement, such as
    // align, applies to the padded column as a whole.
    Column(
        modifier = modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = message,
            color = Color.Gray,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(8.dp))
        IconButton(onClick = onRefresh) {
            // The button's content description is a fixed English word rather than a string
            // resource.
            Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = Color.White)
        }
    }
}
