package com.galralor.theplug.activity

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.core.net.toUri
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.compose.rememberNavController
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.viewmodel.AlbumsViewModel
import com.galralor.theplug.viewmodel.ArtistsViewModel
import com.galralor.theplug.viewmodel.PlaylistsViewModel
import com.galralor.theplug.viewmodel.UserViewModel

/**
 * Main activity of the application.
 */
class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    // View Model
    private lateinit var userViewModel: UserViewModel

    // Player state and intents; Compose observes it.
    private val playerViewModel: PlayerViewModel by viewModels()

    // Viewmodels for handling different screen data
    private val albumsViewModel: AlbumsViewModel by viewModels()
    private val artistsViewModel: ArtistsViewModel by viewModels()
    private val playlistsViewModel: PlaylistsViewModel by viewModels()

    // Strings
    private val mainTAG = "MainActivity:"

    /**
     * Tracks whether onStart registered the receiver, because unregistering one that is not
     * registered throws.
     */
    private var receiverDownloadCompleteIsRegistered: Boolean = false

    private var hasRecreated = false

    // Composable state variable to show the Dialogue on the main ui activity
    var showRequestDialog by mutableStateOf(false)
    var showChangelogDialog by mutableStateOf(false)

    // Syncs the FCM token once notifications are allowed
    private val requestNotificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // The token is only synced after a grant; a denial is just logged and nothing asks
                // again here.
                fetchAndSyncFcmToken()
            } else {
                ThePlugLog.w(mainTAG, "POST_NOTIFICATIONS permission denied by user")
            }
        }



    override fun onCreate(savedInstanceState: Bundle?) {

        // The splash screen is installed before super.onCreate, as the splashscreen library
        // requires.
        val screen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // Keep splash screen visible while player is loading
        screen.setKeepOnScreenCondition {
            // This is polled while the splash is shown, so the splash stays up until isLoading
            // becomes false; if it never does, the splash never leaves.
            playerViewModel.uiState.value.isLoading
        }

        // Runs before setContent because the content reads the lateinit userViewModel, which
        // throws if it is not yet assigned when composition starts.
        mainCreateBusinessInit()


        setContent {

            // Show dialog if granting special permissions
            if (showRequestDialog) {
                RequestPermissionDialog(
                    onDismiss = { showRequestDialog = false },
                    onOpenSettings = {
                        showRequestDialog = false
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            // The "package:" URI opens this app's own details page in system
                            // settings.
                            data = "package:$packageName".toUri()
                            // Starts the settings screen in its own task.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        startActivity(intent)
                    }
                )
            }

            // Show What's New dialog after in-app update recreate
            if (showChangelogDialog) {
                WhatsNewDialog(
                    onDismiss = { showChangelogDialog = false }
                )
            }

            // Get system ui controller
            val systemUiController = rememberSystemUiController()

            // Get theme settings
            val layoutDirection = LocalLayoutDirection.current
            // The theme follows the system dark mode setting; dynamic colors are off.
            val isDarkTheme = isSystemInDarkTheme()

            // Composable function for theme config
            ThePlugTheme(
                darkTheme = isDarkTheme,
                dynamicColor = false
            ) {

                // Side effect for system UI bars
                DisposableEffect(systemUiController, isDarkTheme, layoutDirection) {

                    onDispose {}

                }



                val navMainView = rememberNavController()

                // Ambient color state for the app background.
                val ambientColor = androidx.compose.ui.graphics.Color.Transparent

                AmbientGradientBackground(
                    ambientColor = ambientColor,
                    modifier = Modifier.fillMaxSize()
                ) {

                    // Platform-level top-level router.
                    com.galralor.theplug.ui.platform.PlugPlatformRoot(
                        playerViewModel = playerViewModel,
                        navHostController = navMainView,
                        permissionManager = permissionManager,
                        userViewModel = userViewModel,
                        isDarkTheme = isDarkTheme,
                    )
                }

            }
        }

    }



    /**
     * Checks the status of the download and handles the result.
     * Automatically triggers library refreshes upon success.
     */
    private fun checkDownloadStatus(intent: Intent) {
        // A missing extra falls back to 0L, which is then queried like any other ID.
        val downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
        val query: DownloadManager.Query = DownloadManager.Query()
        query.setFilterById(downloadID)

        // Returns quietly, doing nothing, if the download service is unavailable.
        val downloadManager = (getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager) ?: return
        val cursor: Cursor? = downloadManager.query(query)

        if (cursor != null && cursor.moveToFirst()) {
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

            // Only a successful download changes app state; paused, pending, running and failed
            // downloads are ignored.
            when(status) {
                DownloadManager.STATUS_PAUSED -> {}
                DownloadManager.STATUS_PENDING -> {}
                DownloadManager.STATUS_RUNNING -> {}
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // The download dashboard is updated before the resync is requested.
                    playerViewModel.dataOperations.updateFromDownloadDashboard()
                    playerViewModel.requestResync()
                }
                DownloadManager.STATUS_FAILED -> {}
            }
            cursor.close()
        }
    }

    private var onDownloadComplete: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            checkDownloadStatus(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        // DOWNLOAD_COMPLETE comes from the system download provider in another process, so the
        // receiver must be exported to get it. Downloads that finish while the activity is stopped
        // trigger no refresh.
        registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
        receiverDownloadCompleteIsRegistered = true
    }

    override fun onStop() {
        super.onStop()
        if (receiverDownloadCompleteIsRegistered) {
            unregisterReceiver(onDownloadComplete)
            receiverDownloadCompleteIsRegistered = false
        }
    }


}
