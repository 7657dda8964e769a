/*
 * Checks in the background whether a picture URL answers a HEAD request with status 200, then
 * fills the given fragment's profile image on the main thread. When the check passes, Picasso
 * loads the constructor's url. Otherwise the image is set to AppController's month image resource.
 */
package com.galralor.theplug.fragment

import android.os.AsyncTask
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.utility.ThePlugLog
import com.squareup.picasso.Picasso
import java.net.HttpURLConnection
import java.net.URL

class PictureCheckTask(private val url: String, private val profileFragment: ProfilePlaylistFragment) : AsyncTask<String, Void, Boolean>() {

    override fun onPreExecute() {

    }

    override fun doInBackground(vararg args: String): Boolean? {
        var result = false
        try {
            // This setting is static, so it applies to every HttpURLConnection in the process, and
            // a redirect now ends the check as a failure.
            HttpURLConnection.setFollowRedirects(false)
            val connection = URL(args[0]).openConnection() as HttpURLConnection
            connection.requestMethod = "HEAD"
            ThePlugLog.e("ProfilePlaylistFragment:", "pictureFileCheck: "+connection.responseCode)
            // Only an exact 200 counts as available, so 301, 404 and similar codes all give false.
            result = connection.responseCode == 200
            connection.disconnect()
        } catch (e: Exception) {
            // Any network or URL error leaves result false, so the fallback image is shown.
            e.printStackTrace()
        }

        return result
    }

    override fun onPostExecute(aBoolean: Boolean?) {
        if(aBoolean!!) {
            ThePlugLog.i("ProfilePlaylistFragment:", "pictureFileCheck: Picture is Available: "+aBoolean)
            Picasso.get().load(url).error(R.drawable.albumcover_placeholder).noFade().into(profileFragment.profileImage)
        } else{
            ThePlugLog.i("ProfilePlaylistFragment:", "pictureFileCheck: Picture Unavailable: "+aBoolean)
            profileFragment.profileImage!!.setImageResource(AppController.monthImageResource)
        }

    }
}
