package com.galralor.theplug.activity

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Intent
import android.database.Cursor
import android.media.MediaScannerConnection
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.app.RemoteDataSource
import com.galralor.theplug.dialog.GlobalChangePasswordActivity
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.ThePlugLog
import com.galralor.theplug.viewmodel.UserViewModel
import com.galralor.theplug.viewmodel.UserViewModelFactory
import java.io.File

class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {

    private lateinit var mainTAG: String

    private var onDownloadComplete: BroadcastReceiver? = null

    private var receiverDownloadCompleteIsRegistered = false

    private lateinit var userViewModel: UserViewModel

    private var hasRecreated = false

    /**
     * Ids 0 to 5 map to the menu actions. Any other id does nothing.
     */
    private fun handleNavigationAction(actionId: Int, onOpenProfile: () -> Unit) {
        when (actionId) {
            0 -> onOpenProfile() // Profile
            1 -> AppController.shareThePlug(this) // Share
            2 -> setShowRequestDialog(true) // Request
            3 -> AppController.launchDonateActivity(this) // Donate
            4 -> AppController.launchOfflineActivity(this) // Offline
            5 -> startActivity(Intent(this, SettingsActivity::class.java)) // Settings
        }
    }

    private fun observeUserState() {
        userViewModel.userState.observe(this) { result ->
            when (result) {
                is RemoteDataSource.UserResult.Success -> {
                    val user = result.user

                    // Common logic for all user updates
                    AppController.userStopDownload = user.stopDownload
                    AppController.userStopStream = user.stopStream
                    AppController.userRepository.updateCachedUsername(user.username)

                    // Only the first matching branch runs, so a ban wins over a temporary
                    // password, and a temporary password wins over a forced logout.
                    when {
                        user.banStatus == 1 -> {
                            // Primary constraint: Ban check
                            AppController.logoutUser(
                                this,
                                getString(R.string.banned),
                                Constant.bannedMessage
                            ) {
                                Constant.logoutProgressMessage = it
                            }
                        }

                        user.tempPassword == 1 -> {
                            // Secondary constraint: Password check
                            AppController.showToastShort(getString(R.string.change_temp_password))
                            GlobalChangePasswordActivity.start(this, getString(R.string.temp_pass_key))
                        }

                        user.forceLogout == 1 -> {
                            // Force logout logic
                            AppController.logoutUser(
                                this,
                                getString(R.string.force_logout),
                                user.logoutReason
                            ) {
                                Constant.logoutProgressMessage = it
                            }
                        }
                    }
                }

                is RemoteDataSource.UserResult.Error -> {
                    ThePlugLog.e(mainTAG, result.message)
                    // Re-checks after 5000 ms. The user is logged out only when the network is up
                    // and the message exactly matches user_no_longer_exist, so other errors are
                    // just logged.
                    AppController.handler.postDelayed({
                        if (AppController.isNetworkConnected() &&
                            result.message == getString(R.string.user_no_longer_exist)
                        ) {
                            AppController.logoutUser(
                                this,
                                getString(R.string.user_no_longer_exist),
                                result.message
                            ) {
                                Constant.logoutProgressMessage = it
                            }
                        }
                    }, 5000)
                }
            }
        }
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        if (isConnected) {
            // hasRecreated is set by a disconnect. It is cleared before posting, so later connect
            // events do not queue another recreate until the network drops again.
            if (hasRecreated) {
                hasRecreated = false
                // Recreates 2000 ms after reconnecting, and only if NETWORK_MAIN_REFRESH is still
                // set when the delay ends.
                AppController.handler.postDelayed({
                    if (AppController.NETWORK_MAIN_REFRESH) {
                        recreate()
                    }
                }, 2000)
            }
        } else {
            hasRecreated = true
        }
    }

    private fun countLaunch() {
        AppController.appRepository.updateValue("applaunchcount") { }
    }

    private fun updateLastOnline() {
        AppController.appRepository.updateValue("lastlogin") { }
    }


    override fun onResume() {
        super.onResume()
        AppController.prefResumeMethod(this)
        registerReceivers()
        // Set on every resume so connectivity changes are delivered to this activity.
        ConnectivityReceiver.connectivityReceiverListener = this
        getUserDetails()
    }


    fun getUserDetails() {
        if (AppController.userRepository.isLoggedIn()) {

            val factory = UserViewModelFactory(applicationContext)
            // For the same owner, ViewModelProvider returns the same UserViewModel across repeated
            // resumes.
            userViewModel = ViewModelProvider(this, factory)[UserViewModel::class.java]
            userViewModel.getUserDetails("newlogin", AppController.user.email, "", "")
            observeUserState()
            // The last-online update runs 1000 ms after the user-details request is made.
            AppController.handler.postDelayed({
                updateLastOnline()
            }, 1000)
        }
    }

    @SuppressLint("SetTextI18n", "Range")
    private fun checkDownloadStatus(intent: Intent) {
        val downloadQuery = DownloadManager.Query()
        // -1 marks a missing id. When no row matches, moveToFirst is false and nothing is
        // reported.
        val extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        downloadQuery.setFilterById(extraDownloadId)
        val cursor: Cursor = AppController.downloadManager.query(downloadQuery)
        if (cursor.moveToFirst()) {
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
            val description = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION))
            var statusText = ""
            // reasonText stays empty unless the download failed. statusText stays empty for any
            // status other than successful or failed.
            val reasonText = when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    statusText = "SUCCESSFUL"
                    ""
                }
                DownloadManager.STATUS_FAILED -> {
                    statusText = "FAILED"
                    when (reason) {
                        DownloadManager.ERROR_CANNOT_RESUME -> getString(R.string.ERROR_CANNOT_RESUME)
                        DownloadManager.ERROR_DEVICE_NOT_FOUND -> getString(R.string.ERROR_DEVICE_NOT_FOUND)
                        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> getString(R.string.ERROR_FILE_ALREADY_EXISTS)
                        DownloadManager.ERROR_FILE_ERROR -> getString(R.string.ERROR_FILE_ERROR)
                        DownloadManager.ERROR_HTTP_DATA_ERROR -> getString(R.string.ERROR_HTTP_DATA_ERROR)
                        DownloadManager.ERROR_INSUFFICIENT_SPACE -> getString(R.string.ERROR_INSUFFICIENT_SPACE)
                        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> getString(R.string.ERROR_TOO_MANY_REDIRECTS)
                        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> getString(R.string.ERROR_UNHANDLED_HTTP_CODE)
                        DownloadManager.ERROR_UNKNOWN -> getString(R.string.ERROR_UNKNOWN)
                        else -> ""
                    }
                }
                else -> ""
            }
            // Failures are only reported for the app's own song, album and image downloads
            if (status == DownloadManager.STATUS_FAILED &&
                (description == getString(R.string.song_download_desc) || description.contains(getString(R.string.album_download_desc)) || description.contains(getString(R.string.image_download_desc)))) {
                // The song description must match exactly, while album and image descriptions only
                // need to contain their text.
                AppController.showToastLong("${getString(R.string.app_name)} Download $statusText: $reasonText")
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                getPlayerViewModel().refreshDownloadedIcons()
                // The id is removed only from a non-empty list. The album toast shows only when
                // this removal empties the list and the description exactly equals the album text.
                if (AppController.downloadTrackList!!.isNotEmpty()) {
                    AppController.downloadTrackList!!.remove(extraDownloadId)
                    if (AppController.downloadTrackList!!.isEmpty() && description == getString(R.string.album_download_desc)) {
                        AppController.showToastShort(getString(R.string.album_download_complete))
                    }
                }
                val dir = AppController.prefs.getString(getString(R.string.key_download_track)).toString()
                val dirFile = File(dir)
                ThePlugLog.i(mainTAG, "checkDownloadStatus: $dirFile")
                if (dirFile.exists()) {
                    // Scans the stored download directory path as audio/mpeg so the media store
                    // picks up new tracks.
                    MediaScannerConnection.scanFile(this, arrayOf(dirFile.absolutePath), arrayOf("audio/mpeg")) { path, uri ->
                        ThePlugLog.d(mainTAG, "checkDownloadStatus: System media registry indexed successfully: $path -> $uri")
                    }
                }
            }
        }
    }

    private fun registerReceivers() {
        // The registration flag is passed in and updated through the callback, so repeated resumes
        // do not register the receiver twice.
        AppController.registerReceiverIfNeeded(
            this,
            onDownloadComplete,
            DownloadManager.ACTION_DOWNLOAD_COMPLETE,
            receiverDownloadCompleteIsRegistered
        ) { registered ->
            receiverDownloadCompleteIsRegistered = registered
        }
    }

    private fun unregisterReceivers() {
        AppController.unregisterReceiverIfNeeded(
            this,
            onDownloadComplete,
            receiverDownloadCompleteIsRegistered
        ) { registered ->
            receiverDownloadCompleteIsRegistered = registered
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters using the same flag, so a receiver that was never registered is not
        // unregistered.
        unregisterReceivers()
    }

}
