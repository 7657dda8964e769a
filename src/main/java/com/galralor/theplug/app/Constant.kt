/*
 * Gathers, in one companion, the fixed strings the app exchanges with its backend (request names,
 * JSON keys, preference, field and intent extra keys), a few values set or derived at run time,
 * and helpers that turn backend JSON into Album, Song, Playlist and UserRepository.User objects.
 * Const members are inlined into callers. The other members are initialized together, in
 * declaration order, the first time any of them is touched, and several of them read
 * AppController.appContext or AppController.prefs. The JSON helpers differ in strictness:
 * getUserResultObject uses getString and getInt, so any missing or unreadable field throws. The
 * album, song and playlist parsers use optString and optInt, which fall back to an empty string or
 * 0. parsePlaylistsResultToList catches JSON errors and returns whatever it had already parsed.
 * Song URLs are built from the shared baseSongsUrl and baseAlbumImageUrl vars, so the values they
 * hold at parse time are built into each Song.
 */
package com.galralor.theplug.app

import androidx.compose.runtime.mutableStateOf
import com.galralor.theplug.R
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.Playlist
import com.galralor.theplug.model.Song
import com.galralor.theplug.repository.UserRepository
import com.galralor.theplug.utility.ThePlugLog
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only a companion. Reading any non-const member runs the companion initializers below,
 * which need AppController.appContext to be ready. Const members are
 * inlined, so reading them does not run that initialization.
 */
class Constant {
    /**
     * Non-const properties here are initialized in the order they are written. An initializer that
     * reads a non-lazy property declared further down would see it before it is set, so keep
     * dependencies above their users, as parentFolder is above updateApkFile.
     */
    companion object {
        /**
         * The one address every backend request goes to. The JVM system property theplug.api_url
         * points it elsewhere, e.g. at the backend stand-in on this machine. Not const, so
         * reading it runs the companion initializers (see the class comment).
         */
        val API_URL: String = System.getProperty("theplug.api_url") ?: "https://musicapp.example/api/v3.php"
        /**
         * Each const string is copied into every caller at compile time. A changed value therefore
         * reaches only callers that are recompiled, and a caller that spells out the same literal
         * itself will not follow the change.
         */
        const val KEY_SUCCESS = "success"
        const val KEY_ERROR = "error"
        const val KEY_REQUEST = "request"
        const val KEY_FEEDBACK = "feedback"
        const val KEY_TAG = "tag"
        const val KEYWORD_TAG = "keyword"
        const val QUERY_TAG = "query"
        const val KEY_VALUE = "value"
        const val KEY_FIELD = "field"
        /**
         * The Kotlin name and the string sent are unrelated, as this value and FEEDBACK ("fbk")
         * show, so keep the string exactly as written.
         */
        const val KEY_LOGIN_TAG = "intoxIn"
        const val GET_ALBUMS = "getalbums"
        const val GET_ARTISTS = "getartists"
        const val GET_ARTIST_ALBUMS = "getartistalbums"
        const val GET_API_TAG = "getapi"
        const val GET_PLAYLISTS = "getplaylists"
        const val GET_ALL_PLAYLIST_USER = "getallplaylistuser"
        const val GET_PLAYLIST_TYPE_ID = "getplayliststypeid"
        const val GET_SONGS_PLAYLIST = "getsongsplaylist"
        const val NEW_LOGIN = "newlogin"
        const val STREAM_COUNT = "streamcount"
        const val USER_STREAM_COUNT = "userstreamcount"
        const val USER_DOWNLOAD_COUNT = "userdownloadcount"
        const val FEEDBACK = "fbk"
        const val GET_USER_PLAYLIST_ALBUMS = "getuserplaylistalbums"
        const val GET_ALBUM_SONGS_FAV = "getalbumsongsfav"
        const val UPDATE_PLAYLIST_COUNT = "updateplaylistcount"
        const val DELETE_ALL_FROM_PLAYLIST = "deleteallfromplaylist"
        const val CREATE_PLAYLIST = "createnewplaylist"
        const val EDIT_PLAYLIST = "editplaylist"
        const val ADD_TO_PLAYLIST = "addtoplaylist"
        const val THEPLUG_UPDATE = "theplugupdate"
        const val SYNC_DATE = "getsyncdate"
        const val DELETE_ALL_FAV = "deleteALLfav"
        const val RESET_FLAG = "resetflag"
        const val LAST_LOGIN = "lastlogin"
        const val VERSION = "version"
        const val GET_VERSION_TAG = "getversion"
        const val REGISTER = "register"
        const val DELETE_FROM_PLAYLIST = "deletefromplaylist"
        const val SEARCH_SONG = "searchsong"
        const val LOGIN = "login"
        const val EDIT_USERNAME = "editusername"
        const val EDIT_EMAIL = "editemail"
        const val CHANGE_PASSWORD = "chgpass"
        const val FORGOT_PASSWORD = "forpass"
        const val DELETE_PLAYLIST = "deleteplaylist"
        const val ADD_VALUE = "addvalue"
        const val ADD_COUNT = "addcount"
        const val UPLOAD_IMAGE = "uploadimage"
        const val DELETE_IMAGE = "deleteimage"
        const val LAST_UPDATED_PLAYLIST = "getlastupdatedplaylist"
        const val STORE_TOKEN = "storetoken"
        const val SEARCH_SONG_URL = "search_song_url"
        const val UPDATE_URL = "update_url"

        const val ADFREE_END = "adfree_end"
        const val FREE_DOWNLOAD_END = "free_download_end"

        // key used in JSON request
        const val REQUEST = "rqt"
        const val ID = "id"
        const val NAME = "name"
        const val IMAGE = "image"
        const val TYPE_ID = "type_id"
        const val PLAYLIST_ID = "playlist_id"
        const val PLAYLIST_NAME = "playlist_name"
        const val USER_ID = "user_id"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val EMAIL = "email"
        const val NEWPASS = "newpas"
        const val MODEL = "model"
        const val UPDATED_AT = "updated_at"
        const val APP_COUNT_NAME = "ThePlug"
        const val SONG_COUNT_NAME = "Song"
        const val ALBUM_COUNT_NAME = "Album"
        const val EULA_COUNT_NAME = "EULA"
        const val NOTIFICATION_BANNER = "notification_banner"
        const val COUNT_EULA = "counteula"
        const val LAUNCH_COUNT = "applaunchcount"
        const val FCM_TOKEN = "fcm_token"

        // keys send back in response
        const val NO_IMAGE_URL = "no_image_url"
        /**
         * Each of these vars pairs with the const key just above it and starts out null. Nothing
         * in this file assigns them.
         */
        var noImageUrl:String? = null
        const val BASE_PROFILE_PIC_URL = "base_profile_pic_url"
        var baseProfilePicUrl: String? = null
        const val BASE_SONG_URL = "base_songs_url"
        /**
         * getSongResultObject puts this value in front of every song filename. If it changes
         * later, Songs that were already built keep the old prefix.
         */
        var baseSongsUrl:String? = null
        const val BASE_ALBUM_IMAGE_URL = "base_album_image_url"
        /**
         * Used the same way as baseSongsUrl, but for album_image in getSongResultObject.
         */
        var baseAlbumImageUrl:String? = null
        const val BASE_ARTIST_IMAGE_URL = "base_artist_image_url"
        var baseArtistImageUrl:String? = null
        const val BASE_DOWNLOAD_URL = "base_download_url"
        var baseDownloadUrl: String? = null
        var themeSongUrl: String? = null
        /**
         * Read from the stored preference on each access, so a later change reaches this value and
         * updateURL, which is built from it.
         */
        val baseUrl: String?
            get() = AppController.prefs.getString(AppController.appContext.getString(R.string.base_download_url))
        const val DOWNLOAD_SITE_URL = "https://musicapp.example"
        const val SUPPORT_EMAIL = "support@musicapp.example"

        /**
         * Follows java.text and java.time pattern letters: four-digit year, then two-digit month
         * and day, joined by dashes. Uppercase MM is the month; lowercase mm would mean minutes.
         */
        const val DB_DATE_FORMAT = "yyyy-MM-dd"

        //Preferences keys
        const val USER_UPDATED_AT_PREF = "userUpdatedAtPref"
        /**
         * These are vars, unlike the const keys around them, so any code can reassign them. Each
         * one starts out holding its own name as text.
         */
        var albumPrefID = "albumPrefID"
        var artistPrefID = "artistPrefID"
        var playlistPrefID = "playlistPrefID"

        // Fields in user table
        const val FIELD_USER_FLAG = "user_flag"
        const val FIELD_BANNED = "banned"
        const val FIELD_FORCE_LOGOUT = "force_logout"
        const val FIELD_STOP_DOWNLOAD = "stop_download"
        const val FIELD_STOP_STREAM = "stop_stream"
        const val FIELD_LOGOUT_REASON = "logout_reason"
        const val FIELD_DEVICE_ID = "device_id"
        const val FIELD_UNIQUE_ID = "unique_id"
        const val FIELD_USERNAME = "username"
        const val FIELD_EMAIL = "email"
        const val FIELD_UPDATED_AT = "updated_at"
        const val FIELD_ADFREE = "adfree"
        const val FIELD_PURCHASE_DATE = "purchase_date"
        const val FIELD_IMAGE_PATH = "ImagePath"
        const val FIELD_CLOSE_ADD_DIALOG = "prefCloseAddDialog"
        const val FIELD_TRACK_CACHING = "prefTrackCaching"
        const val FIELD_REMOTE_VIEW = "prefRemoteView"
        const val FIELD_SLIDE_CONTROLLER = "prefSlideController"
        const val FIELD_CONTROLLER_VISIBILITY = "prefControllerVisibility"
        const val FIELD_BOTTOM_SHEET_CONTROLLER = "prefBottomSheetController"
        const val FIELD_ALBUM_AS_LIST = "prefAlbumAsList"
        const val FIELD_ALBUM_DISPLAY_ORDER = "prefAlbumDisplayOrder"
        const val FIELD_DISABLE_ADLIB = "prefDisableAdlib"
        const val FIELD_ADLIB = "prefAdlib"
        const val FIELD_TEMP_PASSWORD = "temp_password"

        //result keys for the scrolls
        const val TYPE_SONG = "song"
        const val TYPE_ALBUM = "album"
        const val TYPE_IMAGE = "image"
        const val TYPE_OFFLINE = "offline"
        const val TYPE_NAME = "type_name"
        const val SONG_LIST_TOTAL = "song_list_total"
        const val EXTRA_ARTIST = "artist_name"
        const val SONG_ID = "song_id"
        const val PLYALIST_TYPE_ID = "playlist_type_id"
        const val ARTIST_ID = "artist_id"
        const val ALBUM_ID = "album_id"
        const val DEVICE_ID = "device_id"
        const val ITEM_ID = "item_id"
        /**
         * These are the string forms of PLAYLIST_TYPE_ID_SONG (1) and PLAYLIST_TYPE_ID_ALBUM (2),
         * for places that compare the type id as text.
         */
        const val TYPE_ID_SONG = "1"
        const val TYPE_ID_ALBUM = "2"
        const val CODE_1 = 1
        const val CODE_0 = 0
        const val CODE_STRING_0 = "0"
        const val CODE_STRING_1 = "1"
        const val CODE_STRING_2 = "2"
        const val CODE_STRING_3 = "3"
        const val PLAYLIST_IMAGE = "playlist_image"
        /**
         * The leading space lets a count be joined directly, e.g. 3.toString() + APPEND_SONGS
         * gives "3 songs" and 1 + APPEND_SONG gives "1 song".
         */
        const val APPEND_SONG = " song"
        const val APPEND_SONGS = " songs"
        const val APPEND_ALBUM = " album"
        const val APPEND_ALBUMS = " albums"

        // key used to retrieve extras from intents
        const val EXTRA_ALBUM_NAME = "album_name"
        const val EXTRA_ALBUM_YEAR = "year"
        const val EXTRA_ALBUM_GENRE = "genre_name"
        const val EXTRA_ALBUM_LENGTH = "album_length"
        const val EXTRA_ALBUM_IMAGE_URL = "album_image_url"
        const val EXTRA_ALBUM_FILE = "album_file"
        const val EXTRA_ALBUM_ZIP_URL = "albumZipUrl"
        const val EXTRA_ALBUM_ID = "album_id"
        const val EXTRA_ALBUM_ARTIST = "album_artist_name"

        // UPDATE APK NAME AND VERSIONS
        const val TEST_VERSION_NAME = "1.0.0.0"
        const val CODENAME_SHORT = "Hackney"
        const val CODENAME_LONG = "Hackney"
        const val UPDATE_APK_NAME = "ThePlug.apk"
        /**
         * Rebuilt on each read from the preference-backed baseUrl, so it follows a changed base.
         * The apk name is appended after any whitespace is replaced with %20.
         */
        val updateURL: String
            get() = baseUrl + UPDATE_APK_NAME.replace("\\s".toRegex(), "%20")
        const val URL_SPACE_REPLACEMENT = "%20"
        const val REPLACEMENT_STRING = "_"

        //File operations
        val stringToReplace = "[./?*<>#%]".toRegex()
        /**
         * \s matches one whitespace character (space, tab, newline and so on). Replacing with
         * URL_SPACE_REPLACEMENT turns "My Song" into "My%20Song", and two spaces in a row into
         * "%20%20".
         */
        val urlSpace = "\\s".toRegex()
        /**
         * A var, unlike the other download types, so it is not inlined and can be reassigned at
         * run time.
         */
        var DOWNLOAD_TYPE_SINGLE = "SINGLE_TRACK"
        const val DOWNLOAD_TYPE_TRACKS = "TRACK_LIST"
        const val DOWNLOAD_TYPE_ZIP = "ZIP"
        const val THE_PLUG_LOG_ENABLED = false
        const val REQUEST_ALBUM_DOWNLOAD_CODE = 105
        const val REQUEST_TRACK_DOWNLOAD_CODE = 106
        const val REQUEST_IMAGE_DOWNLOAD_CODE = 107

        const val REQUEST_DELETE_OFFLINE_FOLDER = 110
        const val REQUEST_MAKE_OFFLINE_CODE = 111
        const val FILENAME = "filename"
        const val FILE_MEG_SIZE = 300
        const val MEG_AVAILABLE_DEVICE = 400

        // Folder for downloaded updates; falls back to internal storage when external storage is unavailable
        val parentFolder: String by lazy {
            AppController.appContext.getExternalFilesDir("Updates")?.absolutePath
                ?: AppController.appContext.filesDir.absolutePath
        }
        /**
         * Not lazy, so it is built during companion initialization and forces parentFolder at that
         * moment. The resulting path then stays fixed for the life of the process.
         */
        val updateApkFile = File(parentFolder, UPDATE_APK_NAME)

        //Broadcast keys
        const val ADLIB_SELECTED_ACTION = "com.galralor.theplug.ACTION_CHANGE_ADLIB_SELECTION"
        const val ADLIB_SELECTED_EXTRA = "extra_selected_adlib_string"

        const val DISABLE_ADLIB_ACTION = "com.galralor.theplug.ACTION_UPDATE_ADLIB"
        const val DISABLE_ADLIB_EXTRA = "extra_disable_adlib"

        /**
         * Resolved once, from the app context's resources at initialization time. If the locale
         * changes later, this text stays in the language it was built in. The parts are joined as
         * banned_from, a space, app_name, then "!!!".
         */
        val bannedMessage = AppController.appContext.getString(R.string.banned_from) + " " + AppController.appContext.getString(R.string.app_name) + "!!!"

        /**
         * Strict parse: each getString or getInt throws JSONException when its key is absent or
         * its value cannot be read as the asked type. The first such field ends the parse with no
         * User returned, so the server must send all twenty-five fields.
         */
        @Throws(JSONException::class)
        fun getUserResultObject(json: JSONObject): UserRepository.User {
            var uniqueId: String
            var username: String
            var email: String
            var updatedAt: String
            var adfree: Int
            var tempPassword: Int
            var banned: Int
            var forceLogout: Int
            var logoutReason: String
            var stopDownload: Int
            var stopStream: Int
            var purchaseDate: String
            var userFlag: Int
            var deviceId: String
            var imagePath: String
            var prefCloseAddDialog: String
            var prefTrackCaching: String
            var prefRemoteView: String
            var prefSlideController: String
            var prefControllerVisibility: String
            var prefBottomSheetController: String
            var prefAlbumAsList: String
            var prefAlbumDisplayOrder: String
            var prefDisableAdlib: String
            var prefAdlib: String

            // Only the order of the later constructor call matters. These reads could be reordered
            // without any change in result.
            uniqueId = json.getString(FIELD_UNIQUE_ID)
            username = json.getString(FIELD_USERNAME)
            email = json.getString(FIELD_EMAIL)
            updatedAt = json.getString(FIELD_UPDATED_AT)
            adfree = json.getInt(FIELD_ADFREE)
            tempPassword = json.getInt(FIELD_TEMP_PASSWORD)
            banned = json.getInt(FIELD_BANNED)
            forceLogout = json.getInt(FIELD_FORCE_LOGOUT)
            logoutReason = json.getString(FIELD_LOGOUT_REASON)
            stopDownload = json.getInt(FIELD_STOP_DOWNLOAD)
            stopStream = json.getInt(FIELD_STOP_STREAM)
            purchaseDate = json.getString(FIELD_PURCHASE_DATE)
            userFlag = json.getInt(FIELD_USER_FLAG)
            deviceId = json.getString(FIELD_DEVICE_ID)
            imagePath = json.getString(FIELD_IMAGE_PATH)
            prefCloseAddDialog = json.getString(FIELD_CLOSE_ADD_DIALOG)
            prefTrackCaching = json.getString(FIELD_TRACK_CACHING)
            prefRemoteView = json.getString(FIELD_REMOTE_VIEW)
            prefSlideController = json.getString(FIELD_SLIDE_CONTROLLER)
            prefControllerVisibility = json.getString(FIELD_CONTROLLER_VISIBILITY)
            prefBottomSheetController = json.getString(FIELD_BOTTOM_SHEET_CONTROLLER)
            prefAlbumAsList = json.getString(FIELD_ALBUM_AS_LIST)
            prefAlbumDisplayOrder = json.getString(FIELD_ALBUM_DISPLAY_ORDER)
            prefDisableAdlib = json.getString(FIELD_DISABLE_ADLIB)
            prefAdlib = json.getString(FIELD_ADLIB)

            // The arguments are positional and many share a type (Int or String). Swapping two of
            // them still compiles but puts values into the wrong User fields, so this order must
            // follow the User constructor exactly.
            return UserRepository.User(
                uniqueId,
                username,
                email,
                updatedAt,
                adfree,
                tempPassword,
                banned,
                forceLogout,
                logoutReason,
                stopDownload,
                stopStream,
                purchaseDate,
                userFlag,
                deviceId,
                imagePath,
                prefCloseAddDialog,
                prefTrackCaching,
                prefRemoteView,
                prefSlideController,
                prefControllerVisibility,
                prefBottomSheetController,
                prefAlbumAsList,
                prefAlbumDisplayOrder,
                prefDisableAdlib,
                prefAdlib
            )
        }

        /**
         * Compose snapshot state: composables that read logoutProgressMessage during composition
         * are recomposed when the setter stores a new value. Code outside composition reads and
         * writes it like a plain var.
         */
        private val logoutProgressMessageState = mutableStateOf<String?>(null)
        var logoutProgressMessage: String?
            get() = logoutProgressMessageState.value
            set(value) { logoutProgressMessageState.value = value }

        /**
         * Builds one Album per element in array order, and an empty array gives an empty list.
         * getJSONObject throws if an element is not an object, and the exception leaves here with
         * no partial list.
         */
        @Throws(JSONException::class)
        fun getAlbumResultArray(jsonArray: JSONArray): ArrayList<Album> {
            val albumResults = ArrayList<Album>()
            val albumCount = jsonArray.length()
            var jsonObj: JSONObject
            for (a in 0 until albumCount) {
                jsonObj = jsonArray.getJSONObject(a)
                albumResults.add(getAlbumResultObject(jsonObj))
            }
            return albumResults
        }

        /**
         * Lenient: optInt gives 0 and optString gives "" for any absent key. A value that cannot
         * be read as a number also gives 0, so a missing album and an album with id 0 look the
         * same. Named arguments keep each key tied to its field regardless of order.
         */
        fun getAlbumResultObject(obj: JSONObject): Album {
            return Album(
                id = obj.optInt("id"),
                album_name = obj.optString("album_name"),
                artist_name = obj.optString("artist_name"),
                artist_id = obj.optInt("artist_id"),
                album_artist_name = obj.optString("album_artist_name"),
                album_artist_id = obj.optInt("album_artist_id"),
                year = obj.optString("year"),
                album_length = obj.optInt("album_length"),
                image = obj.optString("image"),
                ndisc = obj.optInt("ndisc"),
                added = obj.optString("added"),
                genre_name = obj.optString("genre_name"),
                album_file = obj.optString("album_file"),
                playlist_user_id = obj.optString("playlist_user_id"),
                playlist_albums_id = obj.optInt("playlist_albums_id"),
                playlist_id = obj.optInt("playlist_id"),
                created_at = obj.optString("created_at"),
                playlist_albums_album_id = obj.optInt("playlist_albums_album_id"),
                playlist_name = obj.optString("playlist_name"),
                playlist_type_id = obj.optInt("playlist_type_id"),
                playlist_created_at = obj.optString("playlist_created_at"),
                playlist_updated_at = obj.optString("playlist_updated_at")
            )
        }

        /**
         * Same loop and failure rule as getAlbumResultArray: any non-object element throws, and
         * the list is returned only when every element converted.
         */
        @Throws(JSONException::class)
        fun getSongResultArray(jsonArray: JSONArray): ArrayList<Song> {
            val songResults = ArrayList<Song>()
            val songCount = jsonArray.length()
            var jsonObj: JSONObject
            for (a in 0 until songCount) {
                jsonObj = jsonArray.getJSONObject(a)
                songResults.add(getSongResultObject(jsonObj))
            }
            return songResults
        }

        /**
         * Lenient like getAlbumResultObject: absent keys become "" or 0. Besides the raw fields it
         * derives the two full URLs, songUrl and albumImageUrl, from the shared base vars.
         */
        fun getSongResultObject(jsonObject: JSONObject): Song {
            val filename: String
            var image: String
            var name: String
            var artistName: String
            var length: Int
            var albumId: Int
            var trackNumber: Int
            var artistId: Int
            var albumArtistId: Int
            var albumArtistName: String
            var fullFilename: String
            var queue_id: Int
            var position: Int
            var genreName: String
            var albumName: String
            var albumFile: String
            var year: String
            var albumLength: Int
            var ndisc: Int
            var songId: Int
            var addedDate: String
            var playlistSongsId: Int
            var playlistId: Int
            var playlistUserId: String
            var playlistName: String
            var itemCount: Int
            var playlistTypeId: Int
            var playlistCreatedAt: String
            var playlistUpdatedAt: String
            var albumImageUrl: String
            var songUrl: String
            filename = jsonObject.optString(FILENAME)
            songUrl = urlSpace.replace(baseSongsUrl + filename, URL_SPACE_REPLACEMENT)
            // image keeps the bare album_image value for the Song's image field. Only
            // albumImageUrl gets the base prefix and the %20 encoding.
            image = jsonObject.optString("album_image")
            albumImageUrl = urlSpace.replace(baseAlbumImageUrl + image, URL_SPACE_REPLACEMENT)
            // The JSON "id" goes into queue_id, the first constructor argument, while the song's
            // own id comes from song_id further down.
            queue_id = jsonObject.optInt("id")
            name = jsonObject.optString(NAME)
            artistName = jsonObject.optString("artist_name")
            length = jsonObject.optInt("length")
            albumId = jsonObject.optInt(ALBUM_ID)
            trackNumber = jsonObject.optInt("num")
            artistId = jsonObject.optInt(ARTIST_ID)
            albumArtistId = jsonObject.optInt("album_artist_id")
            albumArtistName = jsonObject.optString("album_artist_name")
            // Reads the same key as filename, so fullFilename holds the raw name, not the encoded
            // songUrl.
            fullFilename = jsonObject.optString(FILENAME)
            position = jsonObject.optInt("position")
            genreName = jsonObject.optString("genre_name")
            albumName = jsonObject.optString(EXTRA_ALBUM_NAME)
            albumFile = jsonObject.optString(EXTRA_ALBUM_FILE)
            year = jsonObject.optString(EXTRA_ALBUM_YEAR)
            albumLength = jsonObject.optInt("album_length")
            ndisc = jsonObject.optInt("ndisc")
            songId = jsonObject.optInt(SONG_ID)
            addedDate = jsonObject.optString("created_at")
            playlistSongsId = jsonObject.optInt("playlist_songs_id")
            playlistId = jsonObject.optInt(PLAYLIST_ID)
            playlistUserId = jsonObject.optString("playlist_user_id")
            playlistName = jsonObject.optString("playlist_name")
            itemCount = jsonObject.optInt("item_count")
            playlistTypeId = jsonObject.optInt("playlist_type_id")
            playlistCreatedAt = jsonObject.optString("playlist_created_at")
            playlistUpdatedAt = jsonObject.optString("playlist_updated_at")
            // Positional, like the User call: the thirty arguments must stay in the Song
            // constructor's order, and a swap between two Ints or two Strings compiles without
            // warning.
            return Song(
                queue_id,
                name,
                artistName,
                length,
                albumId,
                trackNumber,
                artistId,
                albumArtistId,
                albumArtistName,
                fullFilename,
                image,
                position,
                genreName,
                albumName,
                albumFile,
                year,
                albumLength,
                ndisc,
                songId,
                addedDate,
                playlistSongsId,
                playlistId,
                playlistUserId,
                playlistName,
                itemCount,
                playlistTypeId,
                playlistCreatedAt,
                playlistUpdatedAt,
                songUrl,
                albumImageUrl
            )
        }

        /**
         * Unlike parsePlaylistsResultToList, the JSON keys here come from string resources, so
         * this needs AppController.appContext and follows whatever those resources hold. Missing
         * keys fall back to 0 or "". A non-object element throws JSONException out of the method
         * with no partial list.
         */
        @Throws(JSONException::class)
        fun getPlaylistResultArray(jsonArray: JSONArray): ArrayList<Playlist> {
            val playlistResults = ArrayList<Playlist>()
            val playlistCount = jsonArray.length()
            var jsonObj: JSONObject
            for (a in 0 until playlistCount) {
                jsonObj = jsonArray.getJSONObject(a)
                // A fresh Playlist is made for each element, so entries in the list never share
                // one object.
                val playlist = Playlist()
                playlist.id = jsonObj.optInt(AppController.appContext.getString(R.string.id))
                playlist.playlist_name = jsonObj.optString(AppController.appContext.getString(R.string.playlist_name))
                playlist.playlist_type_id = jsonObj.optInt(AppController.appContext.getString(R.string.playlist_type_id))
                playlist.user_id = jsonObj.optString(AppController.appContext.getString(R.string.user_id))
                playlist.item_count = jsonObj.optInt(AppController.appContext.getString(R.string.item_count))
                playlist.created_at = jsonObj.optString(AppController.appContext.getString(R.string.created_at))
                playlist.updated_at = jsonObj.optString(AppController.appContext.getString(R.string.updated_at))
                playlist.playlist_type_name = jsonObj.optString(AppController.appContext.getString(R.string.playlist_type_name))
                playlist.playlist_image = jsonObj.optString(AppController.appContext.getString(R.string.playlist_image))
                playlistResults.add(playlist)
            }
            return playlistResults
        }

        /**
         * The int forms of TYPE_ID_SONG and TYPE_ID_ALBUM, for comparing against playlist_type_id
         * as Playlist stores it.
         */
        const val PLAYLIST_TYPE_ID_SONG = 1
        const val PLAYLIST_TYPE_ID_ALBUM = 2
        /**
         * Takes the raw response text instead of a parsed array, and never throws for bad JSON.
         * Keys are literal strings, so it does not touch the app context.
         */
        fun parsePlaylistsResultToList(result: String): ArrayList<Playlist> {
            val playlistResults = ArrayList<Playlist>()

            // A malformed string fails in the JSONArray constructor, before any playlist is added,
            // and yields an empty list.
            try {
                val jsonArray = JSONArray(result)

                val playlistCount = jsonArray.length()
                for (a in 0 until playlistCount) {
                    val jsonObj = jsonArray.getJSONObject(a)
                    val playlist = Playlist()
                    playlist.id = jsonObj.optInt("id")
                    playlist.playlist_name = jsonObj.optString("playlist_name")
                    playlist.playlist_type_id = jsonObj.optInt("playlist_type_id")
                    playlist.user_id = jsonObj.optString("user_id")
                    playlist.item_count = jsonObj.optInt("item_count")
                    playlist.created_at = jsonObj.optString("created_at")
                    playlist.updated_at = jsonObj.optString("updated_at")
                    playlist.playlist_type_name = jsonObj.optString("playlist_type_name")
                    playlist.playlist_image = jsonObj.optString("playlist_image")
                    playlistResults.add(playlist)
                }
            } catch (e: JSONException) {
                ThePlugLog.e("parsePlaylistsResultToList", "JSON syntax mapping error: $e")
            }

            // Always a new list. It is empty both for "[]" and for unparsable input.
            return playlistResults
        }
    }
}
