/*
 * Holds the state behind the player screen and drives a Media3 MediaController: UI actions go to
 * the controller, and syncState copies the controller's index, position, duration and metadata
 * back into the uiState flow. At construction it loads the saved playlist into uiState and into a
 * pending queue, then connects; onConnected gives that queue to a controller whose own queue is
 * empty and starts a polling loop. Network loaders fill song and album state through the
 * repository or Volley requests, setting isLoading first and clearing it on success or failure.
 * Offline tracks come from a MediaStore query limited to the download folder and are mirrored into
 * a Compose state list.
 */
package com.galralor.theplug.player

import android.app.Activity
import android.app.Application
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.android.volley.Response
import com.galralor.theplug.app.AppController
import com.galralor.theplug.app.Constant
import com.galralor.theplug.model.Album
import com.galralor.theplug.model.AudioModel
import com.galralor.theplug.model.Offline
import com.galralor.theplug.utility.ThePlugLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONException

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Tag used for every log line written from this class.
     */
    internal val pvmTAG = PlayerViewModel::class.simpleName.toString()

    private val controllerManager = PlayerControllerManager(application.applicationContext)
    /**
     * Every write builds a new state with copy on the current value. Most writers retry
     * compareAndSet in a loop, so a write that lands between their read and set from another
     * coroutine or callback is kept and the copy is redone on the newer value; the listener
     * callbacks assign value directly.
     */
    internal val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState

    private val _albumsFlow = MutableStateFlow<List<Album>>(emptyList())
    val albumsFlow: StateFlow<List<Album>> = _albumsFlow.asStateFlow()

    /**
     * Compose snapshot list, replaced as a whole by each getLoadOfflineTracks call so composables
     * reading it recompose.
     */
    val offlineTracksState = mutableStateListOf<Offline>()

    // Song ids currently present in the downloads folder
    private val _downloadedSongIds = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * Replaced as a whole by each refreshDownloadedIcons scan, never merged with earlier results.
     */
    val downloadedSongIds: StateFlow<Set<Int>> = _downloadedSongIds.asStateFlow()

    /**
     * Null until onConnected runs; playback calls go through ?. so actions before connection
     * change only uiState and prefs.
     */
    private var controller: MediaController? = null

    /**
     * Queue waiting for the controller. It is built from the saved playlist on launch and is
     * applied in onConnected only when the controller's own queue is empty.
     */
    internal var pendingMediaItems: List<MediaItem>? = null
    /**
     * Read only in onConnected: a valid index there seeks and starts playback, and the value is
     * cleared whether or not it was in range.
     */
    internal var pendingPlayIndex: Int? = null

    private val _isSheetOpen = MutableStateFlow(false)
    val isSheetOpen = _isSheetOpen.asStateFlow()

    fun setSheetOpen(isOpen: Boolean) {
        _isSheetOpen.value = isOpen
    }

    /**
     * Compose state, so a toggle recomposes whatever reads it.
     */
    var isShowingSongList by mutableStateOf(false)

    fun toggleSongList() {
        isShowingSongList = !isShowingSongList
    }

    fun closeSongList() {
        isShowingSongList = false
    }

    /**
     * Handles only play/pause and item changes; everything else in uiState is refreshed by
     * syncState.
     */
    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _uiState.value = _uiState.value.copy(isPlaying = isPlaying)
        }
        // Takes the index from the controller instead of the passed item, and stores -1 if the
        // controller has been dropped.
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            _uiState.value = _uiState.value.copy(
                currentIndex = controller?.currentMediaItemIndex ?: -1
            )
        }
    }

    init {
        // Runs on the IO dispatcher, so construction does not wait for the disk scan.
        refreshDownloadedIcons() // Check disk on launch

        // Reading prefs happens off the main thread; the compareAndSet loop keeps any state change
        // that lands while the playlist is being read.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                val current = _uiState.value
                val updatedState = current.copy(
                    currentPlayingList = AppController.prefs.getLoadSongPlaylist()
                )
                if (_uiState.compareAndSet(current, updatedState)) {
                    break
                }
            }
            // onConnected reads the saved queue itself if this has not finished by then.
            pendingMediaItems = AppController.prefs.getLoadSongPlaylist().map { it.toMediaItem() }
        }

        // The connected callback is the only place controller, the listener and the polling loop
        // are set up.
        controllerManager.connect(
            onConnected = { c ->
                controller = c
                c.addListener(listener)
                if (c.mediaItemCount == 0 && pendingMediaItems == null) {
                    pendingMediaItems = AppController.prefs.getLoadSongPlaylist().map { it.toMediaItem() }
                }
                if (c.mediaItemCount == 0 && pendingMediaItems != null) {
                    c.setMediaItems(pendingMediaItems!!)
                    // The saved index is used only if it fits the queue; for example index 5 with
                    // 3 items leaves the player at its default start.
                    val musicIndex = AppController.prefs.getAudioIndex
                    if (musicIndex >= 0 && musicIndex < pendingMediaItems!!.size) {
                        c.seekTo(musicIndex, 0L)
                    }
                    // Prepared but not started, so the restored queue waits for a user action.
                    c.prepare()
                    // Cleared so a later playSong does not swap the queue again for this saved
                    // list.
                    pendingMediaItems = null
                }
                pendingPlayIndex?.let { idx ->
                    if (idx in 0 until c.mediaItemCount) {
                        // For example idx 2 with 4 items jumps to the third item at position 0 and
                        // plays it.
                        c.seekTo(idx, 0L)
                        c.play()
                    }
                    pendingPlayIndex = null
                }
                syncState()
                viewModelScope.launch {
                    // Launched in viewModelScope, so the loop is cancelled when the view model is
                    // cleared.
                    pollSyncState()
                }
            },
            onError = { it.printStackTrace() }
        )
    }

    /**
     * Marks loading before handing off, and firstSong is null for an empty list. Clearing the flag
     * is left to applyLoadedSongs, which runs before loadSongs returns.
     */
    fun <T : AudioModel> loadSongs(modelList: List<T>) {
        // Each model is converted through AppController.toSong before loading.
        val songs = modelList.map { AppController.toSong(it) }

        while (true) {
            val current = _uiState.value
            val updated = current.copy(isLoading = true)
            if (_uiState.compareAndSet(current, updated)) break
        }

        val firstSong = songs.firstOrNull()

        applyLoadedSongs(modelList, firstSong, songs)

    }


    /**
     * Turns shuffle off, loads the list, saves the index for the next launch, and then, if
     * connected, may replace the queue before seeking to index and playing. With no controller
     * nothing plays, but state and the saved index are still updated.
     */
    fun playSong(index: Int, songList: List<AudioModel>) {
        while (true) {
            val cur = _uiState.value
            val newState = cur.copy(isLoading = true, shuffleModeEnabled = false)
            if (_uiState.compareAndSet(cur, newState)) break
        }

        loadSongs(songList)
        AppController.prefs.storeAudioIndex(index)

        controller?.apply {
            // The queue is swapped only when pendingMediaItems is set at this point; otherwise the
            // current queue is kept and only the position moves.
            pendingMediaItems?.let { mediaItems ->
                stop()
                setMediaItems(mediaItems)
                prepare()
                pendingMediaItems = null
                // Removing first and then storing keeps the saved playlist equal to the new queue
                // that onConnected restores on the next launch.
                AppController.prefs.removeSongPlaylist()
                AppController.prefs.storeSongPlaylist(songList)


                while (true) {
                    val cur = _uiState.value
                    val newState = cur.copy(currentPlayingList = songList)
                    if (_uiState.compareAndSet(cur, newState)) break
                }

            }
            // Index must be valid for the controller's queue; seeks to the start of that item.
            seekTo(index, 0L)
            play()
        }
    }

    fun togglePlayPause() {
        // Only toggles the controller; the listener and syncState report the result.
        controller?.let { if (it.isPlaying) it.pause() else it.play() }
        syncState()
    }

    /**
     * Wraps around: at the last of 4 items (index 3) it jumps to index 0. play is called even when
     * paused, so skipping also starts playback.
     */
    fun next() {
        controller?.apply {
            if (hasNextMediaItem()) {
                seekToNextMediaItem()
            } else if (mediaItemCount > 0) {
                seekTo(0, 0L)
            }
            play()
        }
        syncState()
    }

    /**
     * Wraps the other way: at index 0 of 4 items it jumps to index 3, then plays.
     */
    fun previous() {
        controller?.apply {
            if (hasPreviousMediaItem()) {
                seekToPreviousMediaItem()
            } else if (mediaItemCount > 0) {
                seekTo(mediaItemCount - 1, 0L)
            }
            play()
        }
        syncState()
    }

    /**
     * When shuffle is on, restores currentList order at the playing song's index and plays from
     * there; when off, saves currentList as the original order, shuffles it and plays from its
     * first song.
     */
    fun toggleShuffleMode(currentList: List<AudioModel>) {
        if (_uiState.value.shuffleModeEnabled) {
            val songs = currentList.map { AppController.toSong(it) }
            val nowPlayingId = _uiState.value.currentSongId
            val currentSong = songs.find { it.id == nowPlayingId }
            // A song not found in the list gives -1, which falls back to the first song.
            var originalIndex = songs.indexOfFirst { it.id == nowPlayingId }
            if (originalIndex == -1) originalIndex = 0

            while (true) {
                val cur = _uiState.value
                val newState = cur.copy(
                    songRemote = songs,
                    shuffleModeEnabled = false,
                    currentIndex = originalIndex,
                    isLoading = false
                )
                if (_uiState.compareAndSet(cur, newState)) break
            }

            if (currentSong != null) {
                controller?.seekTo(originalIndex, controller?.currentPosition ?: 0L)
            }

            // playSong turns shuffle off again, matching the state just written.
            playSong(originalIndex, ArrayList(songs))
        } else {
            val songs = currentList.map { AppController.toSong(it) }

            // The unshuffled order is stored so isQueueCurrentlyScrambled can compare the playing
            // list against it.
            AppController.prefs.removeOriginalPlaylist()
            AppController.prefs.storeOriginalPlaylist(songs)

            val shuffledSongs = songs.shuffled()
            val newFirstSong = shuffledSongs.firstOrNull()
            // An empty list gives index -1 and currentSongId -1, and the playSong call below is
            // skipped.
            val newIndex = if (shuffledSongs.isNotEmpty()) 0 else -1

            while (true) {
                val cur = _uiState.value
                val newState = cur.copy(
                    songRemote = shuffledSongs,
                    shuffleModeEnabled = true,
                    currentIndex = newIndex,
                    currentSongId = newFirstSong?.id ?: -1,
                    isLoading = false
                )
                if (_uiState.compareAndSet(cur, newState)) break
            }

            if (shuffledSongs.isNotEmpty() && newFirstSong != null) {
                playSong(newIndex, ArrayList(shuffledSongs))
                // playSong turns shuffle off; it is on again, so the next toggle restores the order.
                _uiState.update { it.copy(shuffleModeEnabled = true) }
            }
        }
    }

    /**
     * True only when both lists hold the same songs in a different order. Example: original [A, B,
     * C] and current [C, A, B] differ as lists but match as sets, so it returns true; an empty
     * list on either side returns false.
     */
    fun isQueueCurrentlyScrambled(): Boolean {
        val original = AppController.prefs.getLoadOriginalPlaylist()
        val current = _uiState.value.currentPlayingList

        if (original.isEmpty() || current.isEmpty()) return false
        if (original == current) return false

        // Set comparison ignores order and duplicate entries, using the element type's equals.
        return original.toSet() == current.toSet()
    }

    fun toggleRepeatMode() {
        // Cycle: off -> all -> one -> off
        val newMode = when (_uiState.value.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        // The controller is updated when present, but uiState always gets the new mode so the UI
        // follows even when disconnected.
        controller?.repeatMode = newMode
        while (true) {
            val cur = _uiState.value
            val newState = cur.copy(repeatMode = newMode)
            if (_uiState.compareAndSet(cur, newState)) break
        }
        // Exactly one toast per change, since newMode is always one of the three modes.
        when (newMode) {
            Player.REPEAT_MODE_OFF -> AppController.showToastShort("Repeat turned off")
            Player.REPEAT_MODE_ALL -> AppController.showToastShort("Repeating entire list")
            Player.REPEAT_MODE_ONE -> AppController.showToastShort("Repeating current track")
        }
        syncState()
    }

    /**
     * Copies a full snapshot from the controller into uiState; does nothing while disconnected. A
     * negative duration, as Media3 reports when unknown, becomes 0, a non-numeric media id gives a
     * null currentSongId, and missing metadata fields become empty strings.
     */
    internal fun syncState() {
        controller?.let { c ->
            while (true) {
                val cur = _uiState.value
                val newState = cur.copy(
                    currentIndex = c.currentMediaItemIndex,
                    isPlaying = c.isPlaying,
                    currentPosition = c.currentPosition,
                    duration = if (c.duration > 0) c.duration else 0L,
                    currentSongId = c.currentMediaItem?.mediaId?.toIntOrNull(),
                    title = c.mediaMetadata.title?.toString().orEmpty(),
                    artist = c.mediaMetadata.artist?.toString().orEmpty(),
                    album = c.mediaMetadata.albumTitle?.toString().orEmpty(),
                    currentArtworkUri = c.mediaMetadata.artworkUri?.toString().orEmpty()
                )
                if (_uiState.compareAndSet(cur, newState)) break
            }
        }
    }

    /**
     * Position is in milliseconds within the current item; ignored while disconnected.
     */
    fun seekTo(position: Long) {
        controller?.seekTo(position)
    }

    /**
     * The listener is removed before the manager is released, so no callback writes state after
     * clearing.
     */
    override fun onCleared() {
        controller?.removeListener(listener)
        controllerManager.release()
        super.onCleared()
    }

    /**
     * Scans the download folder on the IO dispatcher and replaces the id set when done.
     */
    fun refreshDownloadedIcons() {
        viewModelScope.launch(Dispatchers.IO) {
            val path = AppController.getThePlugDir.absolutePath
            val ids = AppController.getDownloadedSongIds(path)
            _downloadedSongIds.value = ids
            ThePlugLog.i(pvmTAG, "Found ${ids.size} downloaded songs on disk.")
        }
    }

    /**
     * The media id is the song id as a string, which syncState parses back into currentSongId and
     * removeSongFromState matches against. Both ids are also kept in the metadata extras.
     */
    private fun AudioModel.toMediaItem(): MediaItem {
        val extra = Bundle().apply {
            putInt("ALBUM_ID", album_id)
            putInt("SONG_ID", id)
        }
        val meta = MediaMetadata.Builder()
            .setTitle(name)
            .setArtist(artist_name)
            .setAlbumTitle(album_name)
            .setArtworkUri(album_image_url.toUri())
            .setExtras(extra)
            .build()

        return MediaItem.Builder()
            .setMediaId(this.id.toString())
            .setUri(song_url)
            .setMediaMetadata(meta)
            .build()
    }

    /**
     * A suspend call that raises isLoading, fetches album songs and parses them on IO; finally
     * clears isLoading whether the fetch succeeds, throws or returns a non-String value, which as?
     * turns into null.
     */
    suspend fun fetchRemoteSongs(albumId: Int) {
        while (true) {
            val cur = _uiState.value
            val newState = cur.copy(isLoading = true)
            if (_uiState.compareAndSet(cur, newState)) break
        }
        try {
            val songs: String? =
                AppController.appRepository.fetchRemoteResponse("getalbumsongsfav", albumId) as? String
            handleSongsResponse(songs)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            while (true) {
                val cur = _uiState.value
                val newState = cur.copy(isLoading = false)
                if (_uiState.compareAndSet(cur, newState)) break
            }
        }
    }

    /**
     * Parsing is moved to the IO dispatcher; the caller suspends until it finishes.
     */
    private suspend fun handleSongsResponse(response: String?) {
        withContext(Dispatchers.IO) {
            parseSongsResponse(response)
        }
    }

    /**
     * Fetches the user's playlist songs, parses them and loads them; both the success and the
     * exception paths clear isLoading.
     */
    fun getProfileSongs() {
        while (true) {
            val cur = _uiState.value
            val newState = cur.copy(isLoading = true)
            if (_uiState.compareAndSet(cur, newState)) break
        }
        viewModelScope.launch {
            val songs: String? =
                AppController.appRepository.fetchRemoteResponse("getallplaylistuser", 0) as? String
            try {
                // The response must be a JSON array of song objects; each element becomes an
                // AudioModel through Constant.getSongResultObject.
                val jsonArray = JSONArray(songs)
                val songResultArrayList: MutableList<AudioModel> = ArrayList()
                for (i in 0 until jsonArray.length()) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val songResultObject: AudioModel = Constant.getSongResultObject(jsonObject)
                    songResultArrayList.add(songResultObject)
                }
                loadSongs(songResultArrayList)

                while (true) {
                    val cur = _uiState.value
                    val newState = cur.copy(isLoading = false)
                    if (_uiState.compareAndSet(cur, newState)) break
                }

            } catch (e: Exception) {
                e.printStackTrace()

                while (true) {
                    val cur = _uiState.value
                    val newState = cur.copy(isLoading = false)
                    if (_uiState.compareAndSet(cur, newState)) break
                }

            }
        }
    }

    /**
     * Builds a Volley request whose callbacks publish the parsed albums; each path through the
     * callbacks (parsed, unparsable, empty or error) clears isLoading.
     */
    fun getArtistAlbums(artistId: Int) {
        while (true) {
            val cur = _uiState.value
            val newState = cur.copy(isLoading = true)
            if (_uiState.compareAndSet(cur, newState)) break
        }
        viewModelScope.launch {

            val jsonObjectRequest = ArtistAlbumsRequest(
                artistId,
                listener = Response.Listener { response ->
                    ThePlugLog.i(pvmTAG, "getArtistAlbums RESPONSE: $response")
                    // A null or empty response leaves the current album list in place.
                    if (response != null && response.isNotEmpty()) {
                        try {
                            val jsonArray = JSONArray(response)
                            val albumResultArrayList = Constant.getAlbumResultArray(jsonArray)
                            _albumsFlow.value = albumResultArrayList

                            while (true) {
                                val cur = _uiState.value
                                val newState = cur.copy(isLoading = false)
                                if (_uiState.compareAndSet(cur, newState)) break
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            while (true) {
                                val cur = _uiState.value
                                val newState = cur.copy(isLoading = false)
                                if (_uiState.compareAndSet(cur, newState)) break
                            }
                        }
                    } else {
                        while (true) {
                            val cur = _uiState.value
                            val newState = cur.copy(isLoading = false)
                            if (_uiState.compareAndSet(cur, newState)) break
                        }
                    }
                },
                errorListener = Response.ErrorListener { error ->
                    error.printStackTrace()
                    while (true) {
                        val cur = _uiState.value
                        val newState = cur.copy(isLoading = false)
                        if (_uiState.compareAndSet(cur, newState)) break
                    }
                }
            )
            AppController.appInstance.addToRequestQueue(jsonObjectRequest)
        }
    }

    /**
     * Unlike getArtistAlbums, this clears isLoading as soon as any response arrives, before
     * parsing.
     */
    fun getUserPlaylistAlbums(playlistId: Int) {
        while (true) {
            val cur = _uiState.value
            val newState = cur.copy(isLoading = true)
            if (_uiState.compareAndSet(cur, newState)) break
        }

        val jsonObjectRequest = UserPlaylistAlbumsRequest(
            playlistId,
            listener = Response.Listener { response ->
                ThePlugLog.i(pvmTAG, "getUserPlaylistAlbums RESPONSE: $response")

                while (true) {
                    val cur = _uiState.value
                    val newState = cur.copy(isLoading = false)
                    if (_uiState.compareAndSet(cur, newState)) break
                }

                if (response != null) {
                    try {
                        val jsonArray = JSONArray(response)
                        val albumResultArrayList = Constant.getAlbumResultArray(jsonArray)
                        // Saved to prefs before publishing, so the stored albums for this playlist
                        // match what the flow shows.
                        AppController.updateAlbumPlaylistPrefs(playlistId, albumResultArrayList)
                        _albumsFlow.value = albumResultArrayList
                    } catch (e: JSONException) {
                        ThePlugLog.e(pvmTAG, "getUserPlaylistAlbums: $e")
                    }
                }
            },
            errorListener = Response.ErrorListener { error ->
                error.printStackTrace()
                while (true) {
                    val cur = _uiState.value
                    val newState = cur.copy(isLoading = false)
                    if (_uiState.compareAndSet(cur, newState)) break
                }
            }
        )
        AppController.appInstance.addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Drops every album with this id from the flow.
     */
    fun removeAlbumFromState(albumId: Int) {
        _albumsFlow.update { currentAlbums ->
            currentAlbums.filter { it.id != albumId }
        }

        val refreshedList = _albumsFlow.value.toList()
        _albumsFlow.value = refreshedList
    }

    /**
     * The loading flag and name are set at once; loadPlaylistSongs runs in viewModelScope
     * afterwards.
     */
    fun getSongsPlaylist(playlistId: Int, initialName: String) {
        while (true) {
            val cur = _uiState.value
            val newState = cur.copy(isLoading = true)
            if (_uiState.compareAndSet(cur, newState)) break
        }

        // The initial name is shown right away, before loadPlaylistSongs returns.
        while (true) {
            val cur = _uiState.value
            val newState =
                cur.copy(playlistName = initialName)
            if (_uiState.compareAndSet(cur, newState)) break
        }

        viewModelScope.launch {
            loadPlaylistSongs(playlistId)
        }
    }

    /**
     * Only the displayed name changes; the song list stays as it is.
     */
    fun updatePlaylistNameInState(newName: String) {
        while (true) {
            val cur = _uiState.value
            val newState = cur.copy(playlistName = newName)
            if (_uiState.compareAndSet(cur, newState)) break
        }
    }


    /**
     * Removes the song from songRemote and the first matching item from the controller queue,
     * matched on the id string set by toMediaItem.
     */
    fun removeSongFromState(songId: Int) {
        while (true) {
            val cur = _uiState.value
            val newList = cur.songRemote.filter { it.id != songId }
            val newState = cur.copy(songRemote = newList)
            if (_uiState.compareAndSet(cur, newState)) break
        }

        // Zero when disconnected, so the queue loop is skipped.
        val mediaItemCount = controller?.mediaItemCount ?: 0
        for (i in 0 until mediaItemCount) {
            val item = controller!!.getMediaItemAt(i)
            if (item.mediaId == songId.toString()) {
                controller?.removeMediaItem(i)
                // Stops at the first match, so one queue entry is removed even if the id appears
                // more than once.
                break
            }
        }
    }

    /**
     * Deletes the file, drops the song from state and queue, rescans the offline folder, then
     * reloads the songs that remain in songRemote.
     */
    fun deleteOfflineSong(activity: Activity, song: AudioModel) {
        val currentFile = File(song.filename)
        AppController.deleteOfflineFile(activity, currentFile)

        removeSongFromState(song.id)
        getLoadOfflineTracks()

        viewModelScope.launch(Dispatchers.IO) {
            val remainingTracks = _uiState.value.songRemote
            loadSongs(remainingTracks)
        }
    }

    /**
     * Deletes each file on IO and reports through onComplete whether every deletion succeeded.
     * Tracks with a null filename are skipped and do not count as failures.
     */
    fun deleteAllOfflineSongs(
        activity: Activity,
        tracksToDelete: List<AudioModel>,
        onComplete: (Boolean) -> Unit
    ) {
        viewModelScope.launch {
            var allSuccess = true

            withContext(Dispatchers.IO) {
                for (track in tracksToDelete) {
                    if (track.filename == null) continue

                    val currentFile = File(track.filename!!)
                    val deleted = AppController.deleteOfflineFile(activity, currentFile)

                    if (deleted) {
                        // Switched to Main because removeSongFromState calls the MediaController.
                        withContext(Dispatchers.Main) { removeSongFromState(track.id) }
                    } else {
                        // One failed deletion makes the whole result false, but the loop carries
                        // on with the remaining tracks.
                        allSuccess = false
                    }
                }
            }

            // The rescan happens after all deletions, so onComplete runs with offlineTracksState
            // already updated.
            getLoadOfflineTracks()

            onComplete(allSuccess)
        }
    }

    /**
     * Builds the offline list from MediaStore, reads bitrate, year and embedded art from each
     * file, publishes the result to offlineTracksState and returns it.
     */
    fun getLoadOfflineTracks(): ArrayList<Offline> {
        val downloadsTracksList = ArrayList<Offline>()
        val resolver = AppController.appContext.contentResolver

        // 1. Download folder path
        val downloadPath =
            AppController.getAbsoluteDir(AppController.baseFolderLocation).toString() +
                    AppController.stringOfflineFolder

        // 2. Only music files whose path (DATA) lies in the download folder
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} !=0 AND " +
                "${MediaStore.Audio.Media.DATA} LIKE ?"
        // A folder path P gives the pattern P/%, which matches files in P and in any of its
        // subfolders.
        val selectionArgs = arrayOf("$downloadPath/%")

        // A null projection returns all columns; a null cursor leaves the result list empty.
        val cursor = resolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            null,
            selection,
            selectionArgs,
            null
        )

        cursor?.use { c ->
            // 3. Column indices
            val colData = c.getColumnIndex(MediaStore.Audio.Media.DATA)
            val colTitle = c.getColumnIndex(MediaStore.Audio.Media.TITLE)
            val colAlbum = c.getColumnIndex(MediaStore.Audio.Media.ALBUM)
            val colArtist = c.getColumnIndex(MediaStore.Audio.Media.ARTIST)
            val colAlbumArtist = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ARTIST)
            val colDuration = c.getColumnIndex(MediaStore.Audio.Media.DURATION)
            val colTrack = c.getColumnIndex(MediaStore.Audio.Media.TRACK)
            val colAlbumId = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)

            // One retriever serves every row and is released after the loop.
            val retriever = MediaMetadataRetriever()

            while (c.moveToNext()) {
                val filePath = c.getString(colData)

                // Basic Tags
                val title = c.getString(colTitle)
                val album = c.getString(colAlbum)
                val artist = c.getString(colArtist)
                val ar = c.getString(colAlbumArtist)
                val duration = c.getLong(colDuration)
                val track = c.getLong(colTrack)
                val albumId = c.getLong(colAlbumId)

                var year: String? = null
                var bitrate: String? = null

                // Bitrate and year stay null when the file cannot be opened or lacks the tag.
                try {
                    retriever.setDataSource(filePath)
                    bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)
                    try {
                        year =
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Numeric id taken from the file name
                val idString = AppController.getRemovePathAndExtension(filePath)

                val sArtworkUri = "content://media/external/audio/albumart"
                val fullAlbumUri = "$sArtworkUri/$albumId".toUri()

                // Embedded art is read with a separate retriever opened for each file.
                val artWorkByteArray = getLocalAlbumArt(filePath)

                // Art is written to a cache file named after the id, overwritten on each scan;
                // files without art use the launcher icon resource.
                val finalArtworkUri = if (artWorkByteArray != null) {
                    val cacheDir = AppController.appContext.cacheDir
                    val thumbFile = File(cacheDir, "thumb_$idString.jpg")
                    thumbFile.writeBytes(artWorkByteArray)
                    thumbFile.toUri()
                } else {
                    "android.resource://${AppController.appContext.packageName}/mipmap/ic_launcher".toUri()
                }

                // A file name that is not a number makes toInt throw, so that file is skipped and
                // the scan continues.
                try {
                    // Build the Offline entry; fields the local scan doesn't provide get fixed values
                    val localOfflineSong = Offline(
                        id = idString.toInt(),
                        filename = filePath,
                        name = title,
                        album_name = album,
                        artist_name = artist,
                        album_artist = ar,
                        time = duration.toInt(),
                        track = track.toInt(),
                        album_image_url = finalArtworkUri.toString(),
                        song_url = filePath, // Pointing to the local file
                        album_id = albumId.toInt(),
                        year = year,
                        type = null,
                        bitrate = bitrate,
                        userfav = 0,
                        likedv = 0,
                    )

                    downloadsTracksList.add(localOfflineSong)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            retriever.release()
        }

        // Clear then addAll replaces the Compose list with the new scan.
        offlineTracksState.clear()
        offlineTracksState.addAll(downloadsTracksList)

        return downloadsTracksList
    }

    /**
     * Returns the embedded picture bytes, or null when the file has none or cannot be read.
     */
    fun getLocalAlbumArt(filePath: String): ByteArray? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(filePath)
            // This extracts the raw JPEG/PNG bytes saved in the metadata tag
            retriever.embeddedPicture
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            retriever.release() // Always release to free up memory!
        }
    }

}
