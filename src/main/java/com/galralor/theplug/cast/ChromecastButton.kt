/*
 * Hosts a MediaRouteButton in a Compose layout through AndroidView; the button is built once by
 * the factory and handed to the Cast framework, which then handles route discovery and the device
 * picker.
 */
package com.galralor.theplug.cast

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory

/**
 * Renders the platform [MediaRouteButton] inside Compose.
 *
 * `CastButtonFactory.setUpMediaRouteButton` registers the button with
 * the Cast framework.
 */
@Composable
fun ChromecastButton(modifier: Modifier = Modifier) {
    // The update block is empty, so recompositions leave the button exactly as the factory set it
    // up; only the modifier follows new arguments.
    AndroidView(
        modifier = modifier,
        factory = { context: Context ->
            MediaRouteButton(context).also { button ->
                CastButtonFactory.setUpMediaRouteButton(context, button)
            }
        },
        update = { }
    )
}
