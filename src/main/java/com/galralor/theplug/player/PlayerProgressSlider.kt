package com.galralor.theplug.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Seek bar of the now-playing controls. progress is the played share of the track, 0 to 1, and
 * onValueChange gets the share the user drags to; the elapsed and total times sit under the ends.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerProgressSlider(
    progress: Float,
    progressNow: String,
    progressMax: String,
    onValueChange: (Float) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Slider(
            value = progress,
            onValueChange = onValueChange,
            colors = SliderDefaults.colors(
                activeTrackColor = Color.White,
                inactiveTrackColor = Color.Gray
            ),
            thumb = ComposableSingletonsPlayerProgressSlider.sliderThumb
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(progressNow, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
            Text(progressMax, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
    }
}
