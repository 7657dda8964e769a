/*
 * Shows the songs of a playlist in a RecyclerView, binds each Song to a swipeable row, and sends
 * taps to playback, download, album view, add-to-playlist and delete through AppController.
 * onBindViewHolder fills each row through SongItemViewHolder.bind, tags the row and its buttons
 * with the row position, and attaches listeners; onClick reads that tag back to find the Song. The
 * list sM is shared mutable state: setFilter, removeItem, addItem, moveItem and the shuffle
 * methods change it, then make the matching notify call so rows, tags and captured positions stay
 * in step. playlistID and playlistName hold the values of the row tapped last, and the delete
 * action reads them.
 */
package com.galralor.theplug.adapter

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.fragment.PopupPlaylistDialogFragment
import com.galralor.theplug.model.Song
import java.io.Serializable
import java.util.Collections
import java.util.Random

/**
 * The context must be a FragmentActivity, because the bind and click code casts it to one to open
 * dialogs and call AppController.
 */
class PlaylistSongsAdapter(private val context: Context, private var sM: ArrayList<Song>) : RecyclerView.Adapter<PlaylistSongsAdapter.SongItemViewHolder>(), View.OnClickListener {

    /**
     * Keeps each row's swipe state keyed by song id, so a row that was swiped open stays open
     * after its view is recycled.
     */
    private val viewBinderHelper = ViewBinderHelper()
    /**
     * Records which way shufflePlay toggled last. It starts false, so the first call shuffles.
     */
    private var shuffle: Boolean = false

    /**
     * These are written from the tapped row by the row tap handlers and by onClick. The delete
     * branch reads playlistID and playlistName.
     */
    private var playlistID: String? = null
    private var playlistName: String? = null
    private var playlistItemCount: Int = 0

    init {
        // Only one row can be swiped open at a time. Opening another row closes the one already
        // open.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    /**
     * Listeners here capture position as it was at bind time. Any change to sM must trigger a
     * rebind, as removeItem does with notifyItemRangeChanged, or taps would go to the wrong Song.
     */
    override fun onBindViewHolder(songItemViewHolder: SongItemViewHolder, position: Int) {
        val song = sM[position]
        songItemViewHolder.bind(song)
        if (songItemViewHolder.swipeRevealLayout != null) {
            // Uses the song id, not the position, as the key, so the open or closed state follows
            // the song when rows shift.
            viewBinderHelper.bind(songItemViewHolder.swipeRevealLayout, song.id.toString())

            // The lambda set after this block replaces this click listener, so a row tap starts
            // playback rather than reaching onClick.
            songItemViewHolder.songsPlaylistItemLayout.setOnClickListener(this)
            songItemViewHolder.songsPlaylistItemLayout.tag = position
            songItemViewHolder.downloadBTN.setOnClickListener(this)
            songItemViewHolder.downloadBTN.tag = position
            songItemViewHolder.albumBTN!!.setOnClickListener(this)
            songItemViewHolder.albumBTN!!.tag = position
            // favouriteImg gets a position tag but no listener here; bind sets its tag again to a
            // favourite state string.
            songItemViewHolder.favouriteImg.tag = position
            songItemViewHolder.deleteBTN.setOnClickListener(this)
            songItemViewHolder.deleteBTN.tag = position
            songItemViewHolder.addBTN.setOnClickListener(this)
            songItemViewHolder.addBTN.tag = position
            songItemViewHolder.songListPDBar.tag = position
        }
        // The cast throws ClassCastException if the adapter was built with a Context that is not a
        // FragmentActivity.
        val activity = context as FragmentActivity
        songItemViewHolder.songsPlaylistItemLayout.setOnClickListener { v ->
            val url = AppController.baseSongsUrl + sM[position].filename
            // Every match of AppController.urlSpace in the joined URL is replaced with %20 before
            // the URL goes to playback.
            val songURL = AppController.urlSpace.replace(url, "%20")
            playlistID = sM[position].playlist_id.toString()
            playlistName = sM[position].playlist_name
            playlistItemCount = sM[position].item_count
            // Passes the whole list sM and this adapter's tag, so AppController knows the source
            // list and the caller for this position.
            AppController.playbackFileCheck(activity, v, songURL, position, SONGS_PLAYLIST_ADAPTER_TAG, sM[position].id, 0, sM, 0, 0, null, context.getString(R.string.stream_state))
        }
        songItemViewHolder.songsPlaylistItemLayout.setOnLongClickListener { v ->
            val url = AppController.baseSongsUrl + sM[position].filename
            val songURL = AppController.urlSpace.replace(url, "%20")
            playlistID = sM[position].playlist_id.toString()
            playlistName = sM[position].playlist_name
            // When online and logged in, a long press opens the add-to-playlist dialog. Otherwise
            // it falls back to an offline download, which runs only when
            // AppController.megAvailable exceeds 400.
            if (AppController.isNetworkConnected() && AppController.prefs.isLoggedIn) {
                val popupPlaylistDialogFragment = PopupPlaylistDialogFragment(activity)
                val fm = (context as FragmentActivity).supportFragmentManager
                val args = Bundle()

                args.putInt(context.getString(R.string.id), sM[position].id)
                args.putString(context.getString(R.string.name), sM[position].name)
                args.putInt(context.getString(R.string.pos), position)
                args.putString(context.getString(R.string.filename), sM[position].filename)
                // The dialog gets the same arguments as the img_add branch in onClick, including
                // playlist type 1 and this adapter's tag as the origin.
                args.putInt(context.getString(R.string.playlist_type_id), 1)
                args.putString(context.getString(R.string.key_value), SONGS_PLAYLIST_ADAPTER_TAG)
                args.putSerializable(context.getString(R.string.songList), sM as Serializable?)
                popupPlaylistDialogFragment.arguments = args
                popupPlaylistDialogFragment.show(fm, "PopupPlaylistDialogFragment:")
            } else {
                //download rather
                if (AppController.megAvailable > 400) {
                    AppController.offlineFileSize(activity, sM[position].id, songURL)
                } else {
                    AppController.showToastLong(activity, activity.getString(R.string.low_storage_available))
                }
            }
            // Returning true consumes the long press, so no ordinary click fires after it.
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongItemViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_songs_playlist, parent, false)
        return SongItemViewHolder(v)
    }

    override fun getItemCount(): Int {
        return sM.size
    }

    /**
     * Copies songList into a new ArrayList, so later changes here leave the caller's list
     * untouched, and the constructor's list is no longer shared. An empty list gives an empty
     * adapter.
     */
    fun setFilter(songList: List<Song>) {
        sM = ArrayList()
        sM.addAll(songList)
        notifyDataSetChanged()
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 until itemCount.
     */
    fun getItemAtPosition(position: Int): Song {
        return sM[position]
    }

    override fun onClick(v: View) {
        val activity = context as FragmentActivity

        // The tag must be the Int position set in onBindViewHolder. A view without one throws
        // ClassCastException.
        val position = v.tag as Int
        val url = AppController.baseSongsUrl + sM[position].filename
        val songURL = AppController.urlSpace.replace(url, "%20")
        playlistID = sM[position].playlist_id.toString()
        playlistName = sM[position].playlist_name
        val coverUrl = AppController.baseAlbumImageUrl + sM[position].album_image
        val albumImageURL = AppController.urlSpace.replace(coverUrl, "%20")

        // The URLs, ids and names are all worked out before the branch, whichever button was
        // pressed.
        val artistID = sM[position].artist_id
        when (v.id) {
            R.id.img_download -> {
                val albumID = sM[position].album_id.toString()
                val tID = sM[position].id.toString()
                AppController.downloadFileCheck(activity, songURL, sM[position].num,
                        sM[position].name, sM[position].album_name, sM[position].artist_name,
                        "song", 106, albumID, tID, AppController.DOWNLOAD_TYPE_SINGLE)
            }
            R.id.img_album -> AppController.viewAlbum(activity, sM[position].album_id,
                    sM[position].album_name,
                    sM[position].artist_name, sM[position].album_file,
                    albumImageURL, sM[position].year, sM[position].genre_name,
                    sM[position].album_length, sM[position].ndisc, artistID, v)
            // Adding to a playlist needs both a network connection and a login. If either is
            // missing, the tap does nothing.
            R.id.img_add -> if (AppController.isNetworkConnected() && AppController.prefs.isLoggedIn) {
                val popupPlaylistDialogFragment = PopupPlaylistDialogFragment(activity)
                val fm = activity.supportFragmentManager
                val args = Bundle()

                args.putInt(context.getString(R.string.id), sM[position].id)
                args.putString(context.getString(R.string.name), sM[position].name)
                args.putInt(context.getString(R.string.pos), position)
                args.putString(activity.getString(R.string.filename), sM[position].filename)
                args.putInt(context.getString(R.string.playlist_type_id), 1)
                args.putString(context.getString(R.string.key_value), SONGS_PLAYLIST_ADAPTER_TAG)
                args.putSerializable(context.getString(R.string.songList), sM as Serializable?)
                popupPlaylistDialogFragment.arguments = args
                popupPlaylistDialogFragment.show(fm, "PopupPlaylistDialogFragment:")
            }
            // playlistID was set a few lines above from this row's playlist_id, so the !! holds
            // here. Passing sM and this lets AppController update the list and the adapter after
            // deleting.
            R.id.img_delete -> AppController.deleteFromPlaylist(activity, sM[position].name, AppController.USER_ID!!, sM[position].id, playlistID!!.toInt(), 1, position, SONGS_PLAYLIST_ADAPTER_TAG, playlistName.toString(), sM, this)
        }
    }

    /**
     * Example: with 5 songs, removing position 1 leaves 4, and notifyItemRangeChanged(1, 3)
     * rebinds positions 1 to 3 so their tags and captured positions match the new indices.
     */
    fun removeItem(position: Int): Song {
        val model = sM.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, sM.size - position)
        return model
    }

    /**
     * Only the inserted row is signalled. Rows after it keep their old bound positions until they
     * are rebound.
     */
    fun addItem(position: Int, model: Song) {
        sM.add(position, model)
        notifyItemInserted(position)
    }

    /**
     * Example: [A,B,C,D] moving 0 to 2 removes A to give [B,C,D], then inserts at 2 to give
     * [B,C,A,D]. notifyItemMoved only animates the move and does not rebind rows in between.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = sM.removeAt(fromPosition)
        sM.add(toPosition, model)
        notifyItemMoved(fromPosition, toPosition)
    }

    fun shuffleList() {
        // Shuffles in place with the default random source and leaves the shuffle flag and
        // AppController.shuffleTracks unchanged.
        Collections.shuffle(sM)

        notifyDataSetChanged()
    }

    /**
     * Toggles between track order and random order. Both branches read sM[0], so an empty list
     * throws IndexOutOfBoundsException.
     */
    fun shufflePlay() {
        if (shuffle) {
            val currentSong = sM[0].id //get current song to be found
            shuffle = false
            // Sorting by num ascending puts the list back in track number order after a shuffle.
            sM.sortWith( { a, b -> a.num.compareTo(b.num) })
            run {
                var index = 0
                while (index < sM.size) {
                    if (currentSong == sM[index].id) {
                        break
                    }
                    index++
                }
            } //search for current song in new list
        } else {//shuffle the list
            // The id of the first song is captured before reordering, so the loop below can look
            // for it in the new order.
            val currentSong = sM[0].id //get current song to be found
            shuffle = true
            // A new nanoTime seed is taken on each call, so each shuffle produces a different
            // order.
            val seed = System.nanoTime()
            // Both passes draw from the same generator.
            val random = Random(seed)
            Collections.shuffle(sM, random)
            Collections.shuffle(sM, random)
            var index = 0
            while (index < sM.size) {
                if (currentSong == sM[index].id) {
                    break
                }
                index++
            }//search for current song in new list
        }
        // Stores the new mode in AppController, where it can be read outside this adapter.
        AppController.shuffleTracks = shuffle
        notifyDataSetChanged()
    }

    /**
     * Inner class so it can read the adapter's context.
     */
    inner class SongItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Row views are looked up once per holder and reused each time bind runs for a recycled
         * row.
         */
        private val songNameTxt: TextView = itemView.findViewById(R.id.txt_song_name)
        private val artistNameTxt: TextView
        private val songLengthTxt: TextView
        private val userIDTxt: TextView
        private val spectrumImg: ImageView
        /**
         * Nullable because the layout may lack the swipe container. onBindViewHolder skips swipe
         * binding and the button listeners when it is null.
         */
        var swipeRevealLayout: SwipeRevealLayout? //main layout for swipe
        var songsPlaylistItemLayout: RelativeLayout //main layout
        var favouriteImg: ImageView
        var downloadBTN: ImageView
        var albumBTN: ImageView?
        var deleteBTN: ImageView
        var addBTN: ImageView
        var songListPDBar: ProgressBar

        init {
            artistNameTxt = itemView.findViewById(R.id.txt_song_artist)
            songLengthTxt = itemView.findViewById(R.id.txt_song_length)
            userIDTxt = itemView.findViewById(R.id.txt_user_id)
            swipeRevealLayout = itemView.findViewById(R.id.songs_playlist_swipe_layout)
            songsPlaylistItemLayout = itemView.findViewById(R.id.songs_playlist_layout_item)
            favouriteImg = itemView.findViewById(R.id.imgbtn_favourite)
            spectrumImg = itemView.findViewById(R.id.imgbtn_playing)
            downloadBTN = itemView.findViewById(R.id.img_download)
            albumBTN = itemView.findViewById(R.id.img_album)
            // Assumes the layout always has img_album. If it is missing, the !! throws here.
            albumBTN!!.isFocusable = false
            deleteBTN = itemView.findViewById(R.id.img_delete)

            addBTN = itemView.findViewById(R.id.img_add)
            songListPDBar = itemView.findViewById(R.id.progress_bar)
        }

        /**
         * Every branch sets visibility and background explicitly, because recycled rows would
         * otherwise keep the highlight from the song they showed before.
         */
        fun bind(song: Song) {
            artistNameTxt.text = song.artist_name
            userIDTxt.text = song.playlist_user_id
            // Formats song.length with AppController.getMilliTime, then makes the length text
            // visible.
            songLengthTxt.text = AppController.getMilliTime(song.length, context.getString(R.string.stream_key))

            songLengthTxt.visibility = View.VISIBLE//show when setting track length
            songNameTxt.text = song.name
            songNameTxt.isSelected = true//scroll name if too long
            spectrumImg.setImageResource(R.mipmap.ic_launcher)

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // While music is playing, the current track is found by matching
            // AppController.service_TrackID. Otherwise it is found by matching
            // AppController.SONG_ID parsed as an Int.
            if (audioManager.isMusicActive) {
                if (song.id == AppController.service_TrackID) {
                    spectrumImg.visibility = View.VISIBLE
                    favouriteImg.visibility = View.VISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    songsPlaylistItemLayout.setBackgroundResource(R.color.hint_light_grey)//if current song
                } else {
                    favouriteImg.visibility = View.VISIBLE
                    spectrumImg.visibility = View.INVISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    songsPlaylistItemLayout.setBackgroundColor(Color.WHITE)
                }
            } else {
                // Checking for null first keeps the !! safe. A SONG_ID that is not numeric would
                // throw NumberFormatException.
                if (AppController.SONG_ID != null && song.id == AppController.SONG_ID!!.toInt()) {//current song
                    spectrumImg.visibility = View.VISIBLE
                    favouriteImg.visibility = View.VISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    songsPlaylistItemLayout.setBackgroundResource(R.color.hint_light_grey)
                } else {
                    favouriteImg.visibility = View.VISIBLE
                    spectrumImg.visibility = View.INVISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    songsPlaylistItemLayout.setBackgroundColor(Color.WHITE)
                }
            }

            // Icon priority with the permission set: an offline copy shows a red heart, then a
            // song in the user's own playlist shows a filled grey heart, then a favourite shows a
            // half-filled heart, else an outline. Without the permission the offline check is
            // skipped.
            if (AppController.prefs.getBoolean(context.getString(R.string.key_permission))) {//set favourite icon
                if (AppController.offlineFileExists(context, song.id)) {
                    favouriteImg.setImageResource(R.drawable.ic_heart_red)
                    favouriteImg.tag = context.getString(R.string.fav_tag_red)
                    return
                } else if (AppController.prefs.isLoggedIn && song.playlist_user_id!!.contains(AppController.USER_ID!!)) {
                    favouriteImg.setImageResource(R.drawable.ic_heart_grey)
                    favouriteImg.tag = context.getString(R.string.fav_tag_red)
                    return
                } else if (AppController.checkFavouriteSong(song)) {
                    favouriteImg.setImageResource(R.drawable.ic_heart_half_full_grey)
                    favouriteImg.tag = context.getString(R.string.fav_tag_red)
                } else {
                    favouriteImg.setImageResource(R.drawable.ic_heart_outline_grey)
                    // Only the outline icon gets the grey tag. All the other states get the red
                    // tag.
                    favouriteImg.tag = context.getString(R.string.fav_tag_grey)
                }
            } else {
                if (AppController.prefs.isLoggedIn && song.playlist_user_id!!.contains(AppController.USER_ID!!)) {
                    favouriteImg.setImageResource(R.drawable.ic_heart_grey)
                    favouriteImg.tag = context.getString(R.string.fav_tag_red)
                } else if (AppController.checkFavouriteSong(song)) {
                    favouriteImg.setImageResource(R.drawable.ic_heart_half_full_grey)
                    favouriteImg.tag = context.getString(R.string.fav_tag_red)
                } else {
                    favouriteImg.setImageResource(R.drawable.ic_heart_outline_grey)
                    favouriteImg.tag = context.getString(R.string.fav_tag_grey)
                }
            }
        }
    }

    companion object {

        /**
         * Passed to AppController calls and dialog arguments to mark this adapter as the origin of
         * the action.
         */
        val SONGS_PLAYLIST_ADAPTER_TAG = "PlaylistSongsAdapter"
    }
}
