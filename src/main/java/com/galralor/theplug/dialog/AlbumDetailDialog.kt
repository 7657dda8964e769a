/*
 * Shows an album's art and details in a dark dialog, and tapping the art opens a second
 * confirmation dialog for downloading the cover. A flag kept in remembered state is the only link
 * between the two dialogs. The art's click handler sets it, and each button of the confirmation
 * dialog clears it. Choosing Yes asks for storage permission first, and only a true result from
 * that call starts the image download.
 */
package com.galralor.theplug.dialog

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLocale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController

/**
 * Album detail dialog.
 * Shows large album art, album info, with tap-to-download functionality.
 */
@Composable
fun AlbumDetailDialog(
    albumName: String?,
    albumArtist: String?,
    albumImageURL: String?,
    albumYear: String?,
    albumGenre: String?,
    albumLength: Int,
    activity: Activity?,
    onDismissRequest: () -> Unit,
) {
    // Remembered so the flag survives recomposition. While it is true the confirmation AlertDialog
    // below is composed alongside the main one.
    var showDownloadDialog by remember { mutableStateOf(false) }

    // albumLength is read as seconds. Zero or a negative value gives null, which hides the
    // duration row further down.
    val durationText = if (albumLength > 0) {
        // Minutes wrap at 60 because whole hours are shown on their own. For 3725 seconds this
        // gives hours 1, minutes 2 and seconds 5, so the label ends in "1:02:05".
        val minutes = albumLength / 60 % 60
        val seconds = albumLength % 60
        if (albumLength < 3600) {
            // Under an hour the hours part is dropped, so 125 seconds becomes "02:05". Formatting
            // uses the platform locale of the current Compose locale.
            stringResource(R.string.duration) + String.format(LocalLocale.current.platformLocale,"%02d:%02d", minutes, seconds)
        } else {
            val hours = albumLength / 3600
            stringResource(R.string.duration) + String.format(LocalLocale.current.platformLocale,"%d:%02d:%02d", hours, minutes, seconds)
        }
    } else null

    // The main dialog has only a confirm button, and it calls the same onDismissRequest as tapping
    // outside the dialog.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onDismissRequest, content = ComposableSingletonsAlbumDetailDialog.closeButtonText)
        },
        title = {
            Text(
                albumName ?: stringResource(R.string.app_name),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Large album art, tap to download
                AsyncImage(
                    model = albumImageURL,
                    contentDescription = "Album Cover Artwork Art Detail View",
                    modifier = Modifier
                        .size(160.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { showDownloadDialog = true },
                    contentScale = ContentScale.Crop,
                    placeholder = painterResource(R.drawable.albumcover_placeholder),
                    error = painterResource(R.drawable.albumcover_placeholder)
                )

                // The Column's spacedBy also inserts 8dp on each side of this spacer. That leaves
                // 28dp between the art and the artist line.
                Spacer(Modifier.height(12.dp))

                // A null artist becomes an empty string, so the label is always shown, even with
                // no value after it.
                Text(
                    stringResource(R.string.artist_title) + (albumArtist ?: ""),
                    style = MaterialTheme.typography.bodyLarge,
                    color = Color.LightGray
                )

                // The year row is skipped for a null year, an empty year or the literal "0000".
                if (!albumYear.isNullOrEmpty() && albumYear != "0000") {
                    Text(
                        stringResource(R.string.release_year) + albumYear,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.LightGray
                    )
                }

                // Like the artist row, the genre label is always shown and falls back to an empty
                // value.
                Text(
                    stringResource(R.string.genre_title) + (albumGenre ?: ""),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.LightGray
                )

                // This row only appears when albumLength was positive, because that is the only
                // case where durationText is non-null.
                if (durationText != null) {
                    Text(
                        durationText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.LightGray
                    )
                }
            }
        },
        containerColor = Color(0xFF1E1E1E)
    )

    // Download confirmation sub-dialog
    if (showDownloadDialog) {
        // Dismissing this dialog or pressing No only clears the flag and leaves the main dialog
        // open.
        AlertDialog(
            onDismissRequest = { showDownloadDialog = false },
            title = ComposableSingletonsAlbumDetailDialog.appNameText,
            text = ComposableSingletonsAlbumDetailDialog.coverDownloadPromptText,
            confirmButton = {
                TextButton(onClick = {
                    showDownloadDialog = false
                    if (activity != null && AppController.requestStoragePermission(activity, 107)) {
                        // This runs only when an activity was supplied and
                        // requestStoragePermission with code 107 returns true. The flag is cleared
                        // before that check either way. Kotlin's toString on a null name or artist
                        // yields the text "null".
                        AppController.downloadAlbumImage(albumName.toString(), albumArtist.toString(), albumImageURL)
                    }
                }, content = ComposableSingletonsAlbumDetailDialog.yesButtonText)
            },
            dismissButton = {
                TextButton(onClick = { showDownloadDialog = false }, content = ComposableSingletonsAlbumDetailDialog.noButtonText)
            },
            containerColor = Color(0xFF2C2C2C)
        )
    }
}
