package com.galralor.theplug.activity

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.utility.ConnectivityReceiver
import com.galralor.theplug.utility.ThePlugLog

class MainActivity : AppCompatActivity(), ConnectivityReceiver.ConnectivityReceiverListener {
    private lateinit var mainTAG: String


    /**
     * Callback triggered by the Android system after a user grants or denies permissions requested via `requestPermissions()`.
     *
     * If the permission is granted, this resumes the pending track, album or album-image download
     * (or keep-offline request) from the values cached in prefs; otherwise it points the user to the app settings.
     */
    override fun onRequestPermissionsResult(requestCode: Int, thePermissions: Array<out String>, theGrantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, thePermissions, theGrantResults)
        ThePlugLog.e(mainTAG,"onRequestPermissionsResult Code: $requestCode")

        // An interrupted request delivers empty results and counts as cancelled
        if (theGrantResults.isEmpty())
            return

        // Only the first result is checked, so the outcome rests on the first permission in the
        // request.
        if (theGrantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // These values are cached in prefs before the request and read for every request code,
            // whichever one uses them.
            var trackLink = AppController.prefs.getString(getString(R.string.key_app_link)).toString()
            val trackNum = AppController.prefs.getInt(getString(R.string.key_track_num))
            val trackName = AppController.prefs.getString(getString(R.string.key_track_name)).toString()
            val albumName = AppController.prefs.getString(getString(R.string.key_album_name))
            val albumArtistName = AppController.prefs.getString(getString(R.string.key_album_artist_name))
            val albumId = AppController.prefs.getInt(getString(R.string.key_album_id))
            val trackId = AppController.prefs.getInt(getString(R.string.key_track_id))
            var albumImageUrl = AppController.prefs.getString(getString(R.string.key_album_image_url)).toString()

            // The keep-offline request uses the cached link and track id without checking the
            // link's scheme.
            if (requestCode == 111)
                AppController.keepOffline(trackId, trackLink)

            if (requestCode == 106)
            {
                if (!trackLink.startsWith("http://") && !trackLink.startsWith("https://")){
                    ThePlugLog.e(mainTAG, "Aborted download: Link cache is missing or corrupt: '$trackLink'")
                    AppController.showToastLong("Download failed: Invalid download target link structure.")
                } else {
                    AppController.downloadTrack(trackLink, trackNum, trackName, albumName, albumArtistName, albumId, trackId)

                }
            }

            if (requestCode == 107){
                // The "http" prefix check accepts both http and https image URLs.
                if (albumImageUrl.startsWith("http"))
                    AppController.downloadAlbumImage(albumName.toString(), albumArtistName.toString(), albumImageUrl)
            }

            if (requestCode == 105){
                if (trackLink.startsWith("http://") || trackLink.startsWith("https://"))
                    AppController.downloadAlbumFile(albumName.toString(), albumArtistName.toString(), trackLink, albumId, trackId)
            }
        }
        else
        {
            val theActivity = this
            // A denial without never-ask-again does nothing here. With it, the settings screen
            // opens for every code except 106 and 111, which get a toast only.
            if (AppController.isNeverAskAgain(theActivity))
            {
                if (requestCode != 106 &&
                    requestCode != 111)
                {
                    AppController.showToastLong(getString(R.string.storage_permission_denied_enable))
                    AppController.launchAppSettings(theActivity, packageName)
                }
                else
                {
                    AppController.showToastLong(getString(R.string.storage_permission_settings))
                }
            }
        }

    }

    private fun getBannerMessageTask(){
    }
}
