/*
 * Lists offline songs once audio read permission is held, rendering an activity-scoped
 * PlayerViewModel through a Compose OfflineScreen. onCreate checks the version-specific
 * permission, loading tracks at once if it is granted or asking through a launcher that reloads on
 * grant and finishes on denial. Older permission and activity-result callbacks react to request
 * code 110, and companion flags record which offline list a cross-activity reload last targeted.
 */
package com.galralor.theplug.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.player.PlayerViewModel
import com.galralor.theplug.screens.OfflineScreen
import com.galralor.theplug.ui.theme.ThePlugTheme
import com.galralor.theplug.utility.ThePlugLog

class OfflineActivity : AppCompatActivity() {

    private val offlineTAG : String = "OfflineActivity:"

    /**
     * Scoped to this activity, so it survives configuration changes and every loadOffline render
     * reads the same instance.
     */
    private val playerViewModel: PlayerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        checkPermissionAndLoadSongs()
        // Runs even while the permission dialog is open, so the screen appears before the answer
        // arrives.
        loadOffline()
    }

    private fun checkPermissionAndLoadSongs() {
        // API 33 and later use READ_MEDIA_AUDIO; older versions still need READ_EXTERNAL_STORAGE.
        val permissionToCheck: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else
        { Manifest.permission.READ_EXTERNAL_STORAGE
        }

        if (ContextCompat.checkSelfPermission(this,permissionToCheck) == PackageManager.PERMISSION_GRANTED)
        {
            playerViewModel.getLoadOfflineTracks()
            loadOffline()
        }
        else
        {
            permissionLauncher.launch(permissionToCheck)
        }
    }

    /**
     * Registered during construction because the result API requires registration before the
     * activity starts.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            playerViewModel.getLoadOfflineTracks()
            loadOffline()
        } else {
            AppController.showToastLong(getString(R.string.storage_permission_denied))
            finish()
        }
    }

    fun loadOffline() {
        // Replaces the whole composition, so repeated calls re-render from the view model's
        // current state.
        setContent {
            ThePlugTheme(true) {
                OfflineScreen(viewModel = playerViewModel)
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, thePermissions: Array<out String>, theGrantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, thePermissions, theGrantResults)
        ThePlugLog.e(offlineTAG, "onRequestPermissionsResult Code: $requestCode")

        // Only the first grant result is checked, and only for request code 110.
        if (theGrantResults.isNotEmpty() && theGrantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 110) {
            AppController.deleteOfflineDirectory()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 110) {
            if (resultCode == RESULT_OK) {
                ThePlugLog.e(offlineTAG, "Offline folder deleted onActivityResult")
            }
        }
    }

    /**
     * The older offline list's reload after a delete: the offline songs are read again into the
     * offline screen that activity shows.
     */
    fun loadAudio(activity: android.app.Activity) {
        // The flags change before the cast, so they are set even when the activity is not an
        // OfflineActivity.
        showingLoadAudio = true
        showingOfflinePlayingList = false
        (activity as? OfflineActivity)?.let {
            it.playerViewModel.getLoadOfflineTracks()
            it.loadOffline()
        }
    }

    /**
     * As loadAudio, for the offline list that is playing.
     */
    fun getOfflinePlayingList(activity: android.app.Activity) {
        loadAudio(activity)
        // Must follow loadAudio, which sets these flags the opposite way.
        showingLoadAudio = false
        showingOfflinePlayingList = true
    }

    companion object {
        // Which list the older offline adapter last reloaded
        var showingOfflinePlayingList = false
        var showingLoadAudio = false
    }
}
