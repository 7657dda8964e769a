package com.galralor.theplug.activity

import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.utility.ConnectivityReceiver
import com.squareup.picasso.Picasso

class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    // Navigation drawer header: dimmed profile background, app icon, user name and status line.
    @Composable
    private fun NavigationDrawerHeaderBlock(imageCacheKey: String, onHeaderClick: () -> Unit) {
        val context = LocalContext.current
        val usernameFlow = AppController.userRepository.usernameFlow
        // The app name is shown until usernameFlow emits its first value.
        val username by usernameFlow.collectAsState(initial = getString(R.string.app_name))

        // Every match of Constant.urlSpace in the assembled profile picture URL is replaced with
        // %20 before it reaches Picasso.
        val imageUrl = Constant.urlSpace.replace(
            AppController.prefs.getString(getString(R.string.base_profile_pic_url)) +
                    AppController.user.uniqueId + ".jpg", "%20"
        )

        val isLoggedIn = AppController.userRepository.isLoggedIn
        // The location text is fixed when logged in. Logged-out users see the tap-to-login prompt
        // in its place.
        val userLocation = if (isLoggedIn) "Hackney" else getString(R.string.tap_to_login)

        // The whole 160dp header is one click target. BottomStart places the avatar row over the
        // lower-left of the background image.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clickable { onHeaderClick() },
            contentAlignment = Alignment.BottomStart
        ) {
            // The factory builds the ImageView only once, while update runs again on each
            // recomposition, so Picasso reloads whenever imageUrl or imageCacheKey changes. The
            // 0.4 alpha dims the photo behind the text.
            AndroidView(
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(0.4f),
                factory = { ctx ->
                    ImageView(ctx).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                },
                update = { imageView ->
                    // The cache key query parameter forces a reload when the picture changes
                    Picasso.get().load("$imageUrl?cb=$imageCacheKey").placeholder(R.mipmap.ic_launcher)
                        .error(AppController.monthImageResource).into(imageView)
                }
            )

            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar always shows the launcher icon, never the profile picture.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(R.mipmap.ic_launcher)
                        .build(), contentDescription = "Profile Pic",
                    modifier = Modifier
                        .size(64.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
                Spacer(modifier = Modifier.width(16.dp))
                Column {
                    Text(
                        text = if (isLoggedIn) username else getString(R.string.app_name),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Logged in, this reads as the app name, then the separator, then the
                    // location. Logged out, it shows only the login prompt.
                    Text(
                        text = if (isLoggedIn) getString(R.string.app_name) + getString(R.string.dot_separator) + userLocation else userLocation,
                        color = Color.LightGray,
                        style = MaterialTheme.typography.bodySmall

                    )
                }
            }
        }
    }
}
