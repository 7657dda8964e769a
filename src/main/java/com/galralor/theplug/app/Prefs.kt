/*
 * Persists app state in one private SharedPreferences file: plain values under caller-supplied
 * keys, a saved audio index, lists turned into JSON with Gson, play and download counters, and the
 * last recorded app version. Each store, load and remove trio shares one private key constant.
 * Loaders read the JSON and pass a TypeToken subclass so Gson can rebuild the generic list,
 * returning an empty list when the key is absent. Scalar and counter writes mostly use commit,
 * which blocks until written, while list writes use apply, which writes in the background. Counter
 * and date methods look up their keys through AppController.appContext, so that context must exist
 * before they run.
 */
package com.galralor.theplug.app

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.galralor.theplug.R
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Artist
import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.Playlist
import java.util.ArrayList
import java.util.Calendar

class Prefs(context: Context) {
    //shared preference variable for this app
    private val appPREF = "theplug.prefs"
    /**
     * The file name is fixed, so every Prefs instance reads and writes the same store.
     */
    private val appPrefs: SharedPreferences = context.getSharedPreferences(appPREF, Context.MODE_PRIVATE)

    /**
     * Default that lastVersion returns when no version is stored; firstRunEver is true exactly
     * when lastVersion equals it.
     */
    private val noVERSION = ""

    private val songPlaylist = "songPlaylist"
    private val songOriginalPlaylist = "songOriginalPlaylist"
    private val playlistArrayList = "playlistArrayList"
    private val albumsArrayList = "albumsArrayList"
    private val artistsArrayList = "artistsArrayList"
    private val audioIndex = "audioIndex"

    fun putString(key: String, value: String) {
        val prefsEditor = appPrefs.edit()
        prefsEditor.putString(key, value)
        prefsEditor.commit()
    }

    /**
     * A missing key returns the default passed here rather than null.
     */
    fun getString(key: String): String? {
        return appPrefs.getString(key, "")
    }

    fun putInt(key: String, value: Int) {
        val prefsEditor = appPrefs.edit()
        prefsEditor.putInt(key, value)
        prefsEditor.commit()
    }

    /**
     * A missing key reads as 0, so it cannot be told apart from a stored 0.
     */
    fun getInt(key: String): Int {
        return appPrefs.getInt(key, 0)
    }

    fun putBoolean(key: String, value: Boolean) {
        val prefsEditor = appPrefs.edit()
        prefsEditor.putBoolean(key, value)
        prefsEditor.commit()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return appPrefs.getBoolean(key, defaultValue)
    }

    fun storeAudioIndex(index: Int) {
        val editor = appPrefs.edit()
        editor.putInt(audioIndex, index)
        editor.commit()
    }

    /**
     * Returns -1 when no index was stored, which keeps it distinct from a real index 0.
     */
    val getAudioIndex: Int
        get() = appPrefs.getInt(audioIndex, -1)

    /**
     * apply updates the in-memory values at once, so loadPlaylist called right afterwards already
     * sees the new list.
     */
    fun storePlaylist(arrayList: ArrayList<Playlist>) {
        val editor = appPrefs.edit()
        val gson = Gson()
        val json = gson.toJson(arrayList)
        editor.putString(playlistArrayList, json)
        editor.apply()
    }

    /**
     * Rebuilt from JSON on every access. If Gson returns null for the stored text, the !! throws
     * NullPointerException.
     */
    val loadPlaylist: ArrayList<Playlist>
        get() {

            val gson = Gson()
            val json = appPrefs.getString(playlistArrayList, null)
            // An anonymous TypeToken subclass keeps the element type, which erasure would
            // otherwise drop, so Gson builds Playlist objects.
            val type = PlaylistType().type
            return if (json == null) {
                ArrayList()
            } else {
                gson.fromJson<ArrayList<Playlist>>(json, type)!!
            }
        }

    /**
     * After removal, loadPlaylist falls back to a new empty list.
     */
    fun removeCachedPlaylist() {
        val editor = appPrefs.edit()
        editor.remove(playlistArrayList)
        editor.apply()
    }

    fun storeAlbumsList(arrayList: ArrayList<Album>) {
        val editor = appPrefs.edit()
        val gson = Gson()
        val json = gson.toJson(arrayList)
        editor.putString(albumsArrayList, json)
        editor.apply()
    }

    val loadAlbumsList: ArrayList<Album>
        get() {

            val gson = Gson()
            val json = appPrefs.getString(albumsArrayList, null)
            val type = AlbumsListType().type
            return if (json == null) {
                ArrayList()
            } else {
                gson.fromJson<ArrayList<Album>>(json, type)!!
            }
        }

    fun removeCachedAlbumsList() {
        val editor = appPrefs.edit()
        editor.remove(albumsArrayList)
        editor.apply()
    }

    fun storeArtistsList(arrayList: ArrayList<Artist>) {
        val editor = appPrefs.edit()
        val gson = Gson()
        val json = gson.toJson(arrayList)
        editor.putString(artistsArrayList, json)
        editor.apply()
    }

    val loadArtistsList: ArrayList<Artist>
        get() {

            val gson = Gson()
            val json = appPrefs.getString(artistsArrayList, null)
            val type = ArtistsListType().type
            return if (json == null) {
                ArrayList()
            } else {
                gson.fromJson<ArrayList<Artist>>(json, type)!!
            }
        }

    fun removeCachedArtistList() {
        val editor = appPrefs.edit()
        editor.remove(artistsArrayList)
        editor.apply()
    }

    /**
     * Reads, increments and writes in one step. For example, a stored 4 becomes 5, and a missing
     * count becomes 1.
     */
    fun addPlayCount() {
        val prefsEditor = appPrefs.edit()
        var playCount: Int = appPrefs.getInt(AppController.appContext.getString(R.string.key_play_count), 0)
        playCount++
        prefsEditor.putInt(AppController.appContext.getString(R.string.key_play_count), playCount)
        prefsEditor.commit()
    }

    fun resetPlayCount() {
        val prefsEditor = appPrefs.edit()
        prefsEditor.putInt(AppController.appContext.getString(R.string.key_play_count), 0)
        prefsEditor.commit()
    }

    val getPlayCount: Int
        get() = appPrefs.getInt(AppController.appContext.getString(R.string.key_play_count), 0)

    fun addDownloadCount() {
        val prefsEditor = appPrefs.edit()
        var downloadCount: Int = appPrefs.getInt(AppController.appContext.getString(R.string.key_download_count), 0)
        downloadCount++
        prefsEditor.putInt(AppController.appContext.getString(R.string.key_download_count), downloadCount)
        prefsEditor.commit()
    }

    /**
     * Sets the count to 0 and stores the current time in epoch milliseconds under the date key. It
     * uses apply, unlike the other counter writes.
     */
    fun resetDownloadCount() {
        val prefsEditor = appPrefs.edit()
        val calendar = Calendar.getInstance()
        val downloadDate = calendar.time
        prefsEditor.putInt(AppController.appContext.getString(R.string.key_download_count), 0)
        prefsEditor.putLong(AppController.appContext.getString(R.string.key_download_count_date), downloadDate.time)
        prefsEditor.apply()
    }

    val getDownloadCount: Int
        get() = appPrefs.getInt(AppController.appContext.getString(R.string.key_download_count), 0)

    /**
     * Returns 0 if resetDownloadCount has never recorded a date.
     */
    val getPrefDate: Long
        get() = appPrefs.getLong(AppController.appContext.getString(R.string.key_download_count_date), 0)

    /**
     * Read under the literal key "ThePlug", falling back to noVERSION when absent.
     */
    val lastVersion: String?
        get() = appPrefs.getString("ThePlug", noVERSION)

    private val thisVersion: String?
        get() = AppController.appVersion

    /**
     * Kotlin's nullable equals handles a null on either side. The result is true whenever the
     * stored version differs from AppController.appVersion.
     */
    val firstRun: Boolean
        get() = !lastVersion.equals(thisVersion)

    val firstRunEver: Boolean
        get() = noVERSION == lastVersion

    /**
     * A null argument is stored as the JSON text null, which loadSongPlaylist reads back as an
     * empty list.
     */
    fun storeSongPlaylist(arrayList: List<AudioModel>?) {
        val editor = appPrefs.edit()
        val gson = Gson()
        val json = gson.toJson(arrayList)
        editor.putString(songPlaylist, json)
        editor.apply()
    }

    /**
     * An absent key and a null result from Gson both yield a new empty ArrayList, unlike
     * loadPlaylist, which throws in the second case.
     */
    val loadSongPlaylist: List<AudioModel>
        get() {

            val gson = Gson()
            val json = appPrefs.getString(songPlaylist, null)
            val type = SongPlaylistType().type
            return if (json == null) {
                ArrayList()
            } else {
                gson.fromJson<List<AudioModel>>(json, type) ?: ArrayList()
            }
        }

    fun removeSongPlaylist() {
        val editor = appPrefs.edit()
        editor.remove(songPlaylist)
        editor.apply()
    }

    /**
     * As with storeSongPlaylist, a null argument is stored as the JSON text null and is read back
     * as an empty list.
     */
    fun storeOriginalPlaylist(arrayList: List<AudioModel>?) {
        val editor = appPrefs.edit()
        val gson = Gson()
        val json = gson.toJson(arrayList)
        editor.putString(songOriginalPlaylist, json)
        editor.apply()
    }

    /**
     * Falls back to Kotlin's shared read-only emptyList, whereas loadSongPlaylist returns a fresh
     * ArrayList.
     */
    val loadOriginalPlaylist: List<AudioModel>
        get() {

            val gson = Gson()
            val json = appPrefs.getString(songOriginalPlaylist, null)
            val type = OriginalPlaylistType().type
            if (json == null) {
                return emptyList<AudioModel>()
            } else {
                return gson.fromJson<List<AudioModel>>(json, type) ?: emptyList<AudioModel>()
            }
        }

    fun removeOriginalPlaylist() {
        val editor = appPrefs.edit()
        editor.remove(songOriginalPlaylist)
        editor.apply()
    }

    /**
     * Removes every key in the file at once: counters, the download date, the version, the audio
     * index and all cached lists. commit finishes the write before returning.
     */
    fun clearPrefs() {
        val prefsEditor = appPrefs.edit()
        prefsEditor.clear()
        prefsEditor.commit()
    }

}
