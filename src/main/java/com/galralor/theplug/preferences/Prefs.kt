package com.galralor.theplug.preferences

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.OriginalPlaylistType
import com.galralor.theplug.app.SongPlaylistType
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Artist
import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.Playlist
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ThePlugLog
import java.io.File
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Uses two files: appPrefs for counters, session and caches, and piPrefs for playlist images, so
 * clearing one never touches the other.
 */
class Prefs (context: Context) {
	
	//Shared preference names
	private val appPREF = "theplug.prefs"
	private val piPREF = "PlaylistImages.prefs"

	private val appPrefs: SharedPreferences = context.getSharedPreferences(appPREF, Context.MODE_PRIVATE)
	private val piPrefs: SharedPreferences = context.getSharedPreferences(piPREF, Context.MODE_PRIVATE)
	
	//keys
	private val noVERSION = ""
	private val keyIsLoggedIn = "isLoggedIn"
	private val audioIndex = "audioIndex" //Used to hold current index of the play list
	private val offlineAudioIndex = "offlineAudioIndex"
	private val favSONG = "Song_Fav"
	private val playlistIndex = "playlistIndex"
	private val playlistArrayList = "playlistArrayList"
	private val albumsArrayList = "albumsArrayList"
	private val artistsArrayList = "artistsArrayList"
	private val songPlaylist = "songPlaylist"
	private val songOriginalPlaylist = "songOriginalPlaylist"
	
	//Define strings
	fun putString(key: String, value: String) {
		// commit writes synchronously and blocks the caller; the apply calls elsewhere return at
		// once and write in the background. Reads see either change immediately.
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrivateEditor.putString(key, value)
		prefsPrivateEditor.commit()
	}
	
	/**
	 * An absent key reads as an empty string, never null.
	 */
	fun getString(key: String): String = appPrefs.getString(key, "").toString()
	
	//Define ints
	fun putInt(key: String, value: Int) {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrivateEditor.putInt(key, value)
		prefsPrivateEditor.commit()
	}
	
	fun getInt(key: String): Int {
		// An absent key reads as 0, the same as a stored 0.
		return appPrefs.getInt(key, 0)
	}
	
	//Define bools
	fun putBoolean(key: String, value: Boolean) {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrivateEditor.putBoolean(key, value)
		prefsPrivateEditor.commit()
	}
	
	fun getBoolean(key: String): Boolean {
		return appPrefs.getBoolean(key, false)
	}

	fun getBoolean(key: String, defaultValue: Boolean): Boolean {
		return appPrefs.getBoolean(key, defaultValue)
	}

	/**
	 * For callers that write several values in one go; they apply or commit it themselves.
	 */
	fun edit(): SharedPreferences.Editor = appPrefs.edit()

	/**
	 * The folder downloaded songs are saved under.
	 */
	fun appFolder(): File = AppController.getThePlugDir
	
	fun removeKey(key: String) {
		
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrivateEditor.remove(key)
		prefsPrivateEditor.apply()
	}

	fun addBSLoadCount() {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		// Read and write are separate steps, so calls racing on different threads can both read
		// the same count. At Int.MAX_VALUE, count + 1 wraps to Int.MIN_VALUE.
		val count = appPrefs.getInt(AppController.appContext.getString(R.string.key_load_count), 0)
		prefsPrivateEditor.putInt(AppController.appContext.getString(R.string.key_load_count), count + 1)

		prefsPrivateEditor.apply()
	}

	fun resetBSLoadCount() {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrivateEditor.putInt(AppController.appContext.getString(R.string.key_load_count), 0)

		prefsPrivateEditor.apply()
	}

	/**
	 * Counter keys come from string resources through AppController.appContext, so renaming a
	 * resource orphans the stored counts.
	 */
	val getBSLoadCount: Int
		get() = appPrefs.getInt(AppController.appContext.getString(R.string.key_load_count), 0)

	fun addPlayCount() {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		val count = appPrefs.getInt(AppController.appContext.getString(R.string.key_play_count), 0)
		prefsPrivateEditor.putInt(AppController.appContext.getString(R.string.key_play_count), count + 1)

		prefsPrivateEditor.apply()
	}

	fun resetPlayCount() {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrivateEditor.putInt(AppController.appContext.getString(R.string.key_play_count), 0)

		prefsPrivateEditor.apply()
	}

	val getPlayCount: Int
		get() = appPrefs.getInt(AppController.appContext.getString(R.string.key_play_count), 0)

	fun addDownloadCount() {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		val count = appPrefs.getInt(AppController.appContext.getString(R.string.key_download_count), 0)
		prefsPrivateEditor.putInt(AppController.appContext.getString(R.string.key_download_count), count + 1)

		prefsPrivateEditor.apply()
	}

	fun resetDownloadCount() {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		// The reset time is stored in epoch milliseconds alongside the zeroed count. getPrefDate
		// reads 0 until the first reset.
		val calendar: Calendar = Calendar.getInstance()
		val date: Date = calendar.getTime()
		prefsPrivateEditor.putInt(AppController.appContext.getString(R.string.key_download_count), 0)
		prefsPrivateEditor.putLong(AppController.appContext.getString(R.string.key_download_count_date),
			date.time)

		prefsPrivateEditor.apply()
	}

	val getDownloadCount: Int
		get() = appPrefs.getInt(AppController.appContext.getString(R.string.key_download_count), 0)

	fun getReloadCount() = appPrefs.getInt(AppController.appContext.getString(R.string.key_reload_count), 0)

	fun addReloadCount() {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		val count = appPrefs.getInt(AppController.appContext.getString(R.string.key_reload_count), 0)
		prefsPrivateEditor.putInt(AppController.appContext.getString(R.string.key_reload_count), count + 1)

		prefsPrivateEditor.apply()
	}

	fun resetReloadCount() {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrivateEditor.putInt(AppController.appContext.getString(R.string.key_reload_count), 0)

		prefsPrivateEditor.apply()
	}

	val getPrefDate: Long
		get() = appPrefs.getLong(AppController.appContext.getString(R.string.key_download_count_date),
			0L)

	//************************************************************************************************************************\\
	
	//Store the current index to saved preferences
	fun storeAudioIndex(index: Int) {
		val prefsPrimaryEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrimaryEditor.putInt(audioIndex, index)
		prefsPrimaryEditor.commit()
	}
	
	//Retrieve index to load last saved index in playlist
	fun getLoadAudioIndex(): Int = appPrefs.getInt(audioIndex, -1)

	// Property forms of getLoadAudioIndex, as callers read it
	val loadAudioIndex: Int
		@JvmName("loadAudioIndexValue") get() = getLoadAudioIndex()
	val getAudioIndex: Int
		get() = getLoadAudioIndex()

	//Store the current offline index to saved preferences
	fun storeOfflineIndex(index: Int) {
		val prefsPrimaryEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrimaryEditor.putInt(offlineAudioIndex, index)
		prefsPrimaryEditor.apply()
	}

	//Retrieve index to load last saved index in playlist
	fun getLoadOfflineIndex(): Int = appPrefs.getInt(offlineAudioIndex, -1)
	
	//Update repeat preference
	fun updateRepeat(value: Int) {
		val prefsPrimaryEditor = appPrefs.edit()
		prefsPrimaryEditor.putInt(AppController.appContext.getString(R.string.key_repeat_value), value)
		
		//Commit repeat preference
		prefsPrimaryEditor.commit()
	}
	
	val getRepeatValue: Int
		get() = appPrefs.getInt(AppController.appContext.getString(R.string.key_repeat_value), 0)
	
	//****************************************************Favourite****************************************************************//
	
	//Save and retrieve favourites
	//Because Shared Preferences doesn't accept Object, we need to convert Favourite to string
	//Then save that string
	
	//Save arraylist
	private fun saveFavouriteSongs(favourites: ArrayList<Song>) {
		val prefsFavouritesEditor = appPrefs.edit()
		
		//Convert arrayList to json string using Gson - Google library
		val gson = Gson()
		val favouriteString = gson.toJson(favourites)
		
		//Edit in Pref
		prefsFavouritesEditor.putString(favSONG, favouriteString)
		
		//Commit edit to pref shared memory
		prefsFavouritesEditor.apply()
	}
	
	//Add a favourite
	fun addFavouriteSong(song: Song?) {
		// Duplicates are not checked, so adding the same song twice stores it twice. A null song
		// still rewrites the unchanged list.
		var favourites: ArrayList<Song>? = getFavouriteSongs
		if (favourites == null)
			favourites = ArrayList()
		
		if (song != null)
			favourites.add(song)
		
		//Save
		saveFavouriteSongs(favourites)
	}
	
	//Remove a favourite
	fun removeFavouriteSong(song: Song?) {
		// Removal matches by Song.equals against freshly deserialized copies, so the passed song
		// must compare equal to its stored form.
		val favourites = getFavouriteSongs
		if (favourites != null) {
			//Remove favourite object
			favourites.remove(song)
			
			//Save
			saveFavouriteSongs(favourites)
		}
	}

	fun clearFavourites() {
		val prefsFavouritesEditor = appPrefs.edit()
		prefsFavouritesEditor.remove(favSONG)
		prefsFavouritesEditor.apply()
	}

	//Get favourites from preferences
	val getFavouriteSongs: ArrayList<Song>?
		get() {

			//Get arraylist from the shared preference
			var favourites: ArrayList<Song>? = ArrayList()
			val gson = Gson()
			val json = appPrefs.getString(favSONG, null)
			if (json != null) {
				// The TypeToken keeps the generic element type, so Gson builds Song objects rather
				// than plain maps.
				val type: Type = object : TypeToken<ArrayList<Song>>() {}.type
				favourites = gson.fromJson(json, type)
			}
			
			// Absent key gives an empty list. The nullable return type is never used, because a
			// null parse result makes this cast throw.
			return favourites as ArrayList<Song>
		}

	//Get favourites from preferences - Alternate way
	val getFavouriteSongs_: ArrayList<Song>?
		get() {
			// Unlike getFavouriteSongs, this returns null when the key is absent and an empty list
			// when an empty array is stored.
			var songObjects: Array<Song> = arrayOf()
			if (appPrefs.contains(favSONG)) {

				//Get arraylist from the shared preference
				//Get object
				val json: String? = appPrefs.getString(favSONG, null)
				val gson: Gson = Gson()

				json?.let {
					val type: Type = object : TypeToken<Array<Song>>() {}.type
					songObjects = gson.fromJson(it, type)
				}
				val songs: List<Song> = songObjects.toList()

				val dd: ArrayList<Song> = ArrayList(songs)
				return dd
			}
			return null
		}
	
	//******************************************IPlaylist Index**************************************************************\\
	
	//Store the current IPlaylist index to saved preferences
	fun storePlaylistIndex(index: Int) {
		val prefsPlaylistIndexEditor = appPrefs.edit()
		prefsPlaylistIndexEditor.putInt(playlistIndex, index)
		prefsPlaylistIndexEditor.apply()
	}
	
	//Retrieve index to load last saved IPlaylist index in playlist
	fun getLoadPlaylistIndex(): Int = appPrefs.getInt(playlistIndex, -1)
	
	//****************************************Cached Playlists****************************************************************\\
	
	//Save and retrieve cached playlists
	
	//Save cached playlist
	fun storePlaylist(arrayList: ArrayList<Playlist>) {
		
		//Store arrayList
		val prefsFavouritesEditor = appPrefs.edit()
		
		//Convert arrayList to json string using Gson - Google library
		val gson = Gson()
		val playlistString = gson.toJson(arrayList)
		
		//Edit in Pref
		prefsFavouritesEditor.putString(playlistArrayList, playlistString)
		
		//Commit edit to pref shared memory
		prefsFavouritesEditor.apply()
	}
	
	//Load cached playlist
	fun getLoadPlaylist(): ArrayList<Playlist> {
		
		//Get arraylist from the shared preference
		val gson = Gson()
		val json = appPrefs.getString(playlistArrayList, null)
		// Absent key gives an empty list. Stored JSON is parsed with the full generic type so
		// elements are Playlist objects.
		val type: Type = object : TypeToken<ArrayList<Playlist>>() {}.type
		
		return if (json == null)
			ArrayList()
		else
			gson.fromJson(json, type)
		
	}

	val loadPlaylist: ArrayList<Playlist>
		@JvmName("loadPlaylistValue") get() = getLoadPlaylist()

	fun removeCachedPlaylist() {
		val prefsFavouritesEditor = appPrefs.edit()
		prefsFavouritesEditor.remove(playlistArrayList)
		prefsFavouritesEditor.apply()
	}

	fun storeAlbumsList(arrayList: ArrayList<Album>) {
		//Store arrayList
		val prefsFavouritesEditor = appPrefs.edit()

		//Convert arrayList to json string using Gson - Google library
		val gson = Gson()
		val playlistString = gson.toJson(arrayList)

		//Edit in Pref
		prefsFavouritesEditor.putString(albumsArrayList, playlistString)

		//Commit edit to pref shared memory
		prefsFavouritesEditor.apply()
	}

	//Load cached albums
	fun getLoadAlbumsList(): ArrayList<Album> {

		//Get arraylist from the shared preference
		val gson = Gson()
		val json = appPrefs.getString(albumsArrayList, null)
		val type: Type = object : TypeToken<ArrayList<Album>>() {}.type

		return if (json == null)
			ArrayList()
		else
			gson.fromJson(json, type)

	}

	val loadAlbumsList: ArrayList<Album>
		@JvmName("loadAlbumsListValue") get() = getLoadAlbumsList()

	fun removeCachedAlbumsList() {
		val prefsFavouritesEditor = appPrefs.edit()
		prefsFavouritesEditor.remove(albumsArrayList)
		prefsFavouritesEditor.apply()
	}

	fun storeArtistsList(arrayList: ArrayList<Artist>) {
		//Store arrayList
		val prefsFavouritesEditor = appPrefs.edit()

		//Convert arrayList to json string using Gson - Google library
		val gson = Gson()
		val playlistString = gson.toJson(arrayList)

		//Edit in Pref
		prefsFavouritesEditor.putString(artistsArrayList, playlistString)

		//Commit edit to pref shared memory
		prefsFavouritesEditor.apply()
	}

	//Load cached artists
	fun getLoadArtistsList(): ArrayList<Artist> {

		//Get arraylist from the shared preference
		val gson = Gson()
		val json = appPrefs.getString(artistsArrayList, null)
		val type: Type = object : TypeToken<ArrayList<Artist>>() {}.type

		return if (json == null)
			ArrayList()
		else
			gson.fromJson(json, type)

	}

	val loadArtistsList: ArrayList<Artist>
		@JvmName("loadArtistsListValue") get() = getLoadArtistsList()

	fun removeCachedArtistList() {
		val prefsFavouritesEditor = appPrefs.edit()
		prefsFavouritesEditor.remove(artistsArrayList)
		prefsFavouritesEditor.apply()
	}
	
	/**
	 * Wipes every key in appPrefs, including login, favourites, counters and the stored version,
	 * but not playlist images. commit writes synchronously, so the wipe is on disk before this
	 * returns.
	 */
	fun clearAppPref() {
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrivateEditor.clear()
		prefsPrivateEditor.commit()
	}
	
	//*********************************************App Versions******************************************************************//
	
	fun getLastVersion(): String? {
		val LAST_VERSION = "ThePlug"
		
		// When the key is absent this returns noVERSION, which firstRunEver treats as never having
		// run.
		return appPrefs.getString(LAST_VERSION, noVERSION)
	}
	
	private fun getThisVersion(): String = AppController.appVersion

	//Store this app version as the last run one, once a start has done its first-run work
	fun setLastVersion() = putString("ThePlug", getThisVersion())
	
	//Check if this is the first run of the current app version
	fun firstRun(): Boolean {
		val lastVersion = getLastVersion()
		// Any mismatch with AppController.appVersion counts as a first run, including an absent
		// stored version.
		return !lastVersion.equals(getThisVersion())
	}
	
	//Check if the app is being used for the first time ever
	fun firstRunEver(): Boolean = noVERSION == getLastVersion()

	// Property forms of the three above, as callers read them
	val lastVersion: String?
		@JvmName("lastVersionValue") get() = getLastVersion()
	val firstRun: Boolean
		@JvmName("firstRunValue") get() = firstRun()
	val firstRunEver: Boolean
		@JvmName("firstRunEverValue") get() = firstRunEver()
	
	//***********************************************App Session******************************************************************//
	
	fun setLogin(isLoggedIn: Boolean) {
		
		val prefsPrivateEditor: SharedPreferences.Editor = appPrefs.edit()
		prefsPrivateEditor.putBoolean(keyIsLoggedIn, isLoggedIn)
		// commit ensures the login flag is written before the log line records it.
		prefsPrivateEditor.commit()
		
		ThePlugLog.d("APP SESSION: ", "User logged in: $isLoggedIn")
	}
	
	fun isLoggedIn(): Boolean {
		return appPrefs.getBoolean(keyIsLoggedIn, false)
	}

	val isLoggedIn: Boolean
		@JvmName("isLoggedInValue") get() = isLoggedIn()

	//*********************************************Player queue******************************************************************//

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

	val loadSongPlaylist: List<AudioModel>
		@JvmName("loadSongPlaylistValue") get() {

			val gson = Gson()
			val json = appPrefs.getString(songPlaylist, null)
			val type = SongPlaylistType().type
			return if (json == null) {
				ArrayList()
			} else {
				gson.fromJson<List<AudioModel>>(json, type) ?: ArrayList()
			}
		}

	fun getLoadSongPlaylist(): List<AudioModel> = loadSongPlaylist

	fun removeSongPlaylist() {
		val editor = appPrefs.edit()
		editor.remove(songPlaylist)
		editor.apply()
	}

	fun storeOriginalPlaylist(arrayList: List<AudioModel>?) {
		val editor = appPrefs.edit()
		val gson = Gson()
		val json = gson.toJson(arrayList)
		editor.putString(songOriginalPlaylist, json)
		editor.apply()
	}

	/**
	 * The absent-key result is an immutable emptyList, unlike the mutable ArrayList the other
	 * loaders return.
	 */
	val loadOriginalPlaylist: List<AudioModel>
		@JvmName("loadOriginalPlaylistValue") get() {

			val gson = Gson()
			val json = appPrefs.getString(songOriginalPlaylist, null)
			val type = OriginalPlaylistType().type
			if (json == null) {
				return emptyList<AudioModel>()
			} else {
				return gson.fromJson<List<AudioModel>>(json, type) ?: emptyList<AudioModel>()
			}
		}

	fun getLoadOriginalPlaylist(): List<AudioModel> = loadOriginalPlaylist

	fun removeOriginalPlaylist() {
		val editor = appPrefs.edit()
		editor.remove(songOriginalPlaylist)
		editor.apply()
	}
	
	//**********************************************For Play list images****************************************************************//
	
	//Save the image of a playlist
	fun storePlaylistImage(playlist_id: String?, image: String?) {
		val prefPiEditor: SharedPreferences.Editor = piPrefs.edit()
		// Each playlist id is its own key in piPrefs. Storing again for the same id replaces the
		// previous image string.
		prefPiEditor.putString(playlist_id, image)
		prefPiEditor.apply()
	}
	
	//Load the image of a playlist
	fun loadPlaylistImage(playlist_id: String): String? = piPrefs.getString(playlist_id, null)
	
	//Delete an image in shared preference
	fun removePlaylistImage(playlist_id: String?) {
		val prefPiEditor: SharedPreferences.Editor = piPrefs.edit()
		prefPiEditor.remove(playlist_id)
		prefPiEditor.apply()
	}
	
	//Clear all Playlist Images store in this sharedPreferences
	fun clearPlaylistImages() {
		// Clears only piPrefs, so app settings and caches in appPrefs stay intact.
		val prefPiEditor: SharedPreferences.Editor = piPrefs.edit()
		prefPiEditor.clear()
		prefPiEditor.apply()
	}

}
