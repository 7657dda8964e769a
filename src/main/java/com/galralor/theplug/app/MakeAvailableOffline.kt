/*
 * Saves the link and track id to preferences and looks up the file size on an IO thread. It then
 * keeps the track offline, reports that it already is offline, or routes through the storage
 * permission flow.
 */
package com.galralor.theplug.app

import androidx.fragment.app.FragmentActivity
import com.galralor.theplug.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun makeAvailableOffline(audioLink: String, id: Int, activity: android.app.Activity) {
    // Preferences are written before the size check, so they hold this track even when the file is
    // then refused.
    AppController.prefs.putString(AppController.appContext.getString(R.string.key_app_link), audioLink)
    AppController.prefs.putInt(AppController.appContext.getString(R.string.key_track_id), id)

    val data = withContext(Dispatchers.IO) { offlineFileSizeInMB(audioLink) }
    // Only files up to 300 MB are kept offline; a failed size lookup (-1) is refused too
    if (data in 0L..300L) {
        // The activity must be a FragmentActivity; any other type makes this cast throw.
        val appCompatActivity = activity as FragmentActivity
        if (AppController.hasStoragePermission) {
            // A track that already has an offline copy is not fetched again.
            if (AppController.offlineFileExists(id)) {
                AppController.showToastShort(
                    AppController.appContext.getString(R.string.track_already_available_offline)
                )
            } else {
                AppController.keepOffline(id, audioLink)
            }
        } else {
            AppController.checkAppPermissionDownload(
                appCompatActivity,
                audioLink,
                0,
                null,
                null,
                null,
                null,
                "offline",
                111,
                0,
                id,
                null,
                ""
            )
        }
    } else {
        AppController.showToastShort("File is too big for download")
    }
}
