/*
 * Parses one JSON config response into an ApiData snapshot and applies it in a fixed order. Base
 * URLs are copied into Constant, and logged-out users have two boolean settings reset. The URLs
 * are then written to prefs only when the response's updated_at differs from the stored one, and
 * finally a version stats request is started. State is shared through Constant,
 * AppController.prefs and AppController.CHECK_VERSION.
 */
package com.galralor.theplug.app

import com.galralor.theplug.R
import com.galralor.theplug.utility.ThePlugLog
import org.json.JSONObject

class API {
    data class ApiData(
        val baseDownloadUrl: String,
        val updateUrl: String,
        val baseSongsUrl: String,
        val baseAlbumImageUrl: String,
        val baseArtistImageUrl: String,
        val noImageUrl: String,
        val baseProfilePicUrl: String,
        val searchSongUrl: String,
        val updatedAt: String,
        val adFreeEnd: String,
        val freeDownloadEnd: String
    )

    companion object {
        fun processApiData(json: JSONObject) {
            // Set before any parsing, so the flag is already true even if a later step throws.
            AppController.CHECK_VERSION = true
            
            // optString returns an empty string for a missing key, so every field is non-null but
            // may be empty.
            val data = ApiData(
                baseDownloadUrl = json.optString("base_download_url"),
                updateUrl = json.optString("update_url"),
                baseSongsUrl = json.optString("base_songs_url"),
                baseAlbumImageUrl = json.optString("base_album_image_url"),
                baseArtistImageUrl = json.optString("base_artist_image_url"),
                noImageUrl = json.optString("no_image_url"),
                baseProfilePicUrl = json.optString("base_profile_pic_url"),
                searchSongUrl = json.optString("search_song_url"),
                updatedAt = json.optString("updated_at"),
                adFreeEnd = json.optString("adfree_end"),
                freeDownloadEnd = json.optString("free_download_end")
            )

            ThePlugLog.i("API", "ApiData: $data")

            // Constant is refreshed on every call, while prefs are rewritten only when the
            // timestamp changes.
            updateBaseUrls(data)
            validateUserState()
            updateApiPreferences(data)
            
            // Get version stats
            AppController.getVersionStats()
        }

        fun updateBaseUrls(data: ApiData) {
            Constant.baseSongsUrl = data.baseSongsUrl
            Constant.baseAlbumImageUrl = data.baseAlbumImageUrl
            Constant.baseDownloadUrl = data.baseDownloadUrl
            Constant.baseArtistImageUrl = data.baseArtistImageUrl
            Constant.baseProfilePicUrl = data.baseProfilePicUrl
            Constant.noImageUrl = data.noImageUrl
            // No separator is added: a base ending in "songs/" gives "songs/theme.mp3", while one
            // ending in "songs" gives "songstheme.mp3".
            Constant.themeSongUrl = data.baseSongsUrl + "theme.mp3"
        }

        /**
         * Only clears settings; a logged-in user's stored values are left as they are.
         */
        fun validateUserState() {
            // Logged-out users lose the ad-free and ad-lib settings
            if (!AppController.userRepository.isLoggedIn()) {
                AppController.prefs.putBoolean(AppController.appContext.getString(R.string.key_adfree), false)
                AppController.prefs.putBoolean(AppController.appContext.getString(R.string.key_disable_adlib), false)
            }
        }

        fun updateApiPreferences(data: ApiData) {
            val currentUpdatedAt = AppController.prefs.getString(AppController.appContext.getString(R.string.api_updated_at))
            
            // The timestamp string is the only change test: a response with new URLs but the same
            // updated_at leaves the stored URLs unchanged.
            if (data.updatedAt != currentUpdatedAt) {
                // update_url and search_song_url are kept only in prefs, since updateBaseUrls does
                // not copy them into Constant.
                AppController.prefs.putString(AppController.appContext.getString(R.string.api_updated_at), data.updatedAt)
                AppController.prefs.putString(AppController.appContext.getString(R.string.base_download_url), data.baseDownloadUrl)
                AppController.prefs.putString(AppController.appContext.getString(R.string.update_url), data.updateUrl)
                AppController.prefs.putString(AppController.appContext.getString(R.string.base_songs_url), data.baseSongsUrl)
                AppController.prefs.putString(AppController.appContext.getString(R.string.base_album_image_url), data.baseAlbumImageUrl)
                AppController.prefs.putString(AppController.appContext.getString(R.string.base_artist_image_url), data.baseArtistImageUrl)
                AppController.prefs.putString(AppController.appContext.getString(R.string.no_image_url), data.noImageUrl)
                AppController.prefs.putString(AppController.appContext.getString(R.string.base_profile_pic_url), data.baseProfilePicUrl)
                AppController.prefs.putString(AppController.appContext.getString(R.string.search_song_url), data.searchSongUrl)
            }
        }
    }
}
