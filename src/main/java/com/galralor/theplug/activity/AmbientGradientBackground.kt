package com.galralor.theplug.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.galralor.theplug.ui.theme.PlugBlack

/**
 * The app's background: the ambient colour at the top fading into black, with the content over it.
 */
@Composable
fun AmbientGradientBackground(
    ambientColor: Color,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Box(modifier = modifier.background(Brush.verticalGradient(listOf(ambientColor, PlugBlack)))) {
        content()
    }
}
