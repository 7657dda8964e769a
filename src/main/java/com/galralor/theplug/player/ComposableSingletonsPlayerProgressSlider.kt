/*
 * Supplies the custom thumb that PlayerProgressSlider hands to its Slider, kept as one shared
 * lambda so that slot receives the same instance on every recomposition.
 */
package com.galralor.theplug.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The opt-in covers SliderState, the experimental Material3 type in the thumb's signature.
 */
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsPlayerProgressSlider {
  // Slider thumb: a small white circle
  internal val sliderThumb: @Composable (SliderState) -> Unit = { _: SliderState ->
      Box(modifier = Modifier.size(14.dp).background(color = Color.White, shape = CircleShape)) }
}
