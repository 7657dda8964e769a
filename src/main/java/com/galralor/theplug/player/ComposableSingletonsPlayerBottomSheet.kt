/*
 * Holds three fixed composable lambdas for the player bottom sheet: white 44 dp skip-previous and
 * skip-next icons and a gray drag handle. Because they are object fields, callers get the same
 * lambda instance on every use.
 */
package com.galralor.theplug.player

import androidx.compose.foundation.layout.size
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.galralor.theplug.R

/**
 * The opt-in is needed because BottomSheetDefaults is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsPlayerBottomSheet {
  internal val skipPreviousIcon: @Composable () -> Unit = { Icon(painter =
      painterResource(id = R.drawable.baseline_skip_previous_24), contentDescription = "Prev",
      modifier = Modifier.size(44.dp), tint = Color.White) }

  internal val skipNextIcon: @Composable () -> Unit = { Icon(painter =
      painterResource(id = R.drawable.baseline_skip_next_24), contentDescription = "Next",
      modifier = Modifier.size(44.dp), tint = Color.White) }

  internal val dragHandle: @Composable () -> Unit = {
      BottomSheetDefaults.DragHandle(color = Color.Gray) }
}
