package com.galralor.theplug.activity

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Album
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.DonateManager
import com.galralor.theplug.utility.ThePlugLog
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    private val mainTAG = MainActivity::class.java.simpleName

    /**
     * albumDetailOpenA: selects the album and opens its detail screen.
     */
    private fun albumDetailOpenA(currentScreenStack: SnapshotStateList<ScreenDestination> , albumId: MutableState<Album>, album: Album){
        // Select the album before pushing ALBUM_DETAIL so the detail screen composes with the new
        // selection.
        selectAlbum(albumId,album)
        currentScreenStack.add(ScreenDestination.ALBUM_DETAIL)
    }

    /**
     * albumDetailOpenB: selects the album and opens its detail screen.
     */
    private fun albumDetailOpenB(currentScreenStack: SnapshotStateList<ScreenDestination> , albumId: MutableState<Album>, album: Album) {
        selectAlbum(albumId,album)
        currentScreenStack.add(ScreenDestination.ALBUM_DETAIL)
    }

    // -----------------------------------------------------------------------
    // (1) Push Notification setup
    // -----------------------------------------------------------------------
    private val requestNotificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                ThePlugLog.w(mainTAG,"Push Notification permission granted")
                fetchAndSyncFcmToken()
            } else {
                // On denial no token is fetched or sent; this launcher does not ask again.
                ThePlugLog.w(mainTAG,"Push Notification permission denied")
            }
        }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later getIntent() calls see this notification intent
        // instead of the one the activity was first started with.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Logs the screen and item id extras of an intent opened from a notification.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        // Only intents with an FCM_SCREEN extra are handled; FCM_ITEM_ID may be null.
        intent?.getStringExtra("FCM_SCREEN")?.let { screen ->
            val itemId = intent.getStringExtra("FCM_ITEM_ID")
            ThePlugLog.i(mainTAG, "Opened from notification -> screen: $screen, id: $itemId")
        }
    }

    private fun initPushNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions it needs
        // no request, so the token is fetched directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                fetchAndSyncFcmToken()
            } else {
                requestNotificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        } else {
            fetchAndSyncFcmToken()
        }
    }

    private fun fetchAndSyncFcmToken() {
        // FirebaseMessaging.getInstance() needs a default FirebaseApp, so create one here if none
        // exists yet.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this)
        }
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                ThePlugLog.e(mainTAG, "Fetching FCM token failed: ${task.exception}")
                // A failed fetch sends nothing and is not retried here.
                return@addOnCompleteListener
            }
            val token = task.result
            ThePlugLog.i(mainTAG, "FCM Device Token received")
            val deviceModel = android.os.Build.MODEL
            val deviceId = AppController.getDeviceID
                AppController.sendRegistrationToken(deviceModel, deviceId, token)
            }
    }
    // -----------------------------------------------------------------------
    private fun mainCreateBusinessInit() {

        getUserDetails()
        AppController.downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        registerReceivers()
        AppController.getAPI()
        initPushNotifications()
        // Exceptions from the first-run and update steps are caught so the download count check
        // and donate dialog below still run.
        try {

            // Everything in this block, first-run setup included, is skipped when offline at
            // launch; an offline first run leaves firstRunEver for a later launch.
            if (AppController.isNetworkConnected()) {
                if (AppController.getPrefs().firstRunEver) {
                    setShowChangelogDialog(true)
                    if (AppController.appVersion != "1.0.0.0") {
                        AppController.incrementEULA()
                    }
                    AppController.userRepository.saveSettingsPrefs(true,false, "0", false, "0")
                }


                // Runs 2000 ms later on the handler, and only if the network was connected when
                // this was scheduled.
                AppController.handler.postDelayed({
                    getBannerMessageTask()
                    val activity: Activity = this
                    val autoKey = getString(R.string.auto_key)
                    AppController.checkUpdate(activity, autoKey)
                    countLaunch()
                        }, 2000)
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        AppController.checkDownloadCount()

        // Show the donate dialog when DonateManager says it is due.
        if (DonateManager.shouldShowDonateDialog(this)) {
            DonateDialogActivity.launch(this)
        }
    }

    // ── Banner ticker ─────────────────────────────────────────────────────────

    @Composable
    private fun BannerTickerBlock() {
        // The empty string keeps the banner hidden until a message arrives.
        var bannerTickerText by remember { mutableStateOf("") }

        LaunchedEffect(Unit) {
            // Launched in the activity's lifecycleScope, so the fetch is not cancelled when this
            // composable leaves composition.
            this@MainActivity.lifecycleScope.launch {
                getBannerMessage { bannerTickerText = it }
            }
        }

        AnimatedVisibility(
            visible = bannerTickerText.isNotEmpty()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                // Integer.MAX_VALUE iterations make the scroll repeat without end, with a gap of a
                // third of the container width between repeats.
                Text(
                    text = bannerTickerText,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .basicMarquee(
                            iterations = Integer.MAX_VALUE,
                            initialDelayMillis = 2000,
                            spacing = MarqueeSpacing.fractionOfContainer(0.33f),
                            velocity = 40.dp
                        )
                )
            }
        }
    }

}
