/*
 * Stateless composables, each drawing one fixed icon or text label in white or light gray. None
 * takes parameters or shares state, so callers may use them in any order. Every icon passes a null
 * content description, marking it as decorative for accessibility services.
 */
package com.galralor.theplug.model

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R

/**
 * Heart icon
 */
@Composable
fun HeartWhiteIcon() {
    // Size is fixed at 20 dp, matching the light-gray menu icon below.
    Icon(
        painter = painterResource(id = R.drawable.ic_heart_white),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color.White
    )
}

/**
 * More vert icon
 */
@Composable
fun MoreVertLightGrayIcon() {
    // Draws the built-in Material vector instead of a drawable resource, tinted light gray rather
    // than white.
    Icon(
        imageVector = Icons.Default.MoreVert,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color.LightGray
    )
}

/**
 * Delete track text
 */
@Composable
fun DeleteTrackText() {
    Text(text = "Delete Track", color = Color.White)
}

/**
 * Delete icon
 */
@Composable
fun DeleteIcon() {
    // With no size modifier, the icon takes the Material3 default of 24 dp.
    Icon(
        painter = painterResource(id = R.drawable.ic_action_delete),
        contentDescription = null,
        tint = Color.White
    )
}

/**
 * Add to playlist text
 */
@Composable
fun AddToPlaylistTextWhite() {
    Text(text = "Add to Playlist", color= Color.White)
}

/**
 * Plus icon
 */
@Composable
fun PlusIcon() {
    // Color.Unspecified applies no tint, so the drawable keeps its own colours.
    Icon(
        painter = painterResource(id = R.drawable.ic_plus_white),
        contentDescription = null,
        tint = Color.Unspecified
    )
}

/**
 * Add to playlist text
 */
@Composable
fun AddToPlaylistText() {
    // With no colour set, the text takes the surrounding content colour, unlike the white variant
    // above.
    Text(text = "Add to Playlist")
}

/**
 * Share variant icon
 */
@Composable
fun ShareVariantIcon() {
    Icon(
        painter = painterResource(id = R.drawable.ic_share_variant_white),
        contentDescription = null,
        tint = Color.White
    )
}

/**
 * Share song text
 */
@Composable
fun ShareSongText() {
    Text("Share Song")
}

/**
 * Share variant icon
 */
@Composable
fun ShareVariantIconAlt() {
    // Same drawable and tint as ShareVariantIcon.
    Icon(
        painter = painterResource(id = R.drawable.ic_share_variant_white),
        contentDescription = null,
        tint = Color.White
    )
}
