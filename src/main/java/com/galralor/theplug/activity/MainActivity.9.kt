package com.galralor.theplug.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.utility.ConnectivityReceiver

class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    // Composable Navigation Drawer Items: pages go to onNavigate, other entries to onAction
    @Composable
    private fun NavigationDrawerItems(onNavigate: (Int) -> Unit, onAction: (Int) -> Unit) {
        Column(modifier = Modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Every item passes selected = false, so the drawer never highlights the current page.
            NavigationDrawerItem(
                label = { Text(getString(R.string.pager_albums)) },
                selected = false,
                onClick = { onNavigate(0) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.pager_artists)) },
                selected = false,
                onClick = { onNavigate(1) }
            )
            // Playlists is shown only while isLoggedIn() returns true at composition, so
            // onNavigate receives 2 only for a logged-in user; pages 0 and 1 are always offered.
            if (AppController.userRepository.isLoggedIn()) {
                NavigationDrawerItem(
                    label = { Text(getString(R.string.pager_playlists)) },
                    selected = false,
                    onClick = { onNavigate(2) }
                )
            }
            // Separates the page entries above from the action entries below.
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), color = Color.DarkGray)
            // Action codes run 0 to 5 in display order and do not shift when the playlists item is
            // hidden, so onAction handlers can match on fixed numbers.
            NavigationDrawerItem(
                label = { Text(getString(R.string.title_playlist_songs)) },
                selected = false,
                onClick = { onAction(0) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.plug_love_nav)) },
                selected = false,
                onClick = { onAction(1) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.plug_request_nav)) },
                selected = false,
                onClick = { onAction(2) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.donate_nav)) },
                selected = false,
                onClick = { onAction(3) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.offline_nav)) },
                selected = false,
                onClick = { onAction(4) }
            )
            NavigationDrawerItem(
                label = { Text(getString(R.string.settings_nav)) },
                selected = false,
                onClick = { onAction(5) }
            )
        }
    }

}
