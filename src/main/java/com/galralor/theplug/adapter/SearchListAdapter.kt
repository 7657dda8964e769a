/*
 * Shows a list of search-result songs in a RecyclerView and lets the user filter, reorder and
 * shuffle it. Tapping a row streams the song, long-pressing it opens a playlist popup or saves it
 * offline, and the swipe buttons start a download or open the album. The adapter keeps the whole
 * result in allSongs and the shown rows in songModel; filtering and setFilter swap songModel,
 * while removeItem, addItem, moveItem and the shuffles change it in place. Each bound view carries
 * its row position as a tag or a captured value, which onClick and the row listeners use to index
 * songModel, so every change to songModel must be followed by the matching notify call. Playback,
 * download, offline and playlist work is handed to AppController and to shared state there, such
 * as the playing track id and the shuffle flag.
 */
package com.galralor.theplug.adapter

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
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
import com.galralor.theplug.fragment.SearchFragment
import com.galralor.theplug.model.Song
import com.galralor.theplug.utility.ThePlugLog
import java.util.Collections
import java.util.Locale
import java.util.Random

class SearchListAdapter(private val context: Context, private var songModel: ArrayList<Song>) : RecyclerView.Adapter<SearchListAdapter.SongItemViewHolder>(), Filterable, View.OnClickListener {
    // Every query is matched against the whole search result the adapter was built with.
    private val allSongs: ArrayList<Song> = songModel
    /**
     * Toggled by shufflePlay: true after a shuffle, false after the list is put back into track
     * order; each toggle is copied to AppController.shuffleTracks.
     */
    private var shuffle: Boolean = false
    private val viewBinderHelper = ViewBinderHelper()

    init {
        // Opening one row's swipe panel closes any other panel that is open.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    /**
     * Fills the row through bind, then, for layouts that contain the swipe panel, tags the buttons
     * with the position and wires their clicks to onClick. Because bind runs first, the position
     * tag set below replaces the string tag that bind put on favouriteImg.
     */
    override fun onBindViewHolder(songItemViewHolder: SongItemViewHolder, position: Int) {
        val item = songModel[position]
        songItemViewHolder.bind(item)

        // to bind data&layout of swipe
        val swipeRevealLayout  = songItemViewHolder.swipeRevealLayout
        if(swipeRevealLayout != null) {
            // Keys the panel's open or closed state by song id, so a recycled view shows the state
            // of the song it now holds, not the previous one.
            viewBinderHelper.bind(swipeRevealLayout, item.id.toString())
            // The lambda set after this block replaces this listener, so onClick only receives the
            // download and album buttons.
            songItemViewHolder.searchItemLayout.setOnClickListener(this)
            songItemViewHolder.searchItemLayout.setTag(position)
            songItemViewHolder.downloadBTN.setOnClickListener(this)
            songItemViewHolder.downloadBTN.setTag(position)
            songItemViewHolder.albumBTN!!.setOnClickListener(this)
            songItemViewHolder.albumBTN!!.setTag(position)
            songItemViewHolder.favouriteImg.tag = position
            songItemViewHolder.songListPDBar.tag = position
        }

        // Precondition: context must be a FragmentActivity, or this cast throws.
        val fragmentActivity = context as FragmentActivity

        //Item click
        songItemViewHolder.searchItemLayout.setOnClickListener { v: View? ->
            val singleSongsUri = AppController.baseSongsUrl + songModel[position].filename
            val single_songsUri = AppController.urlSpace.replace(singleSongsUri, "%20")
            val songID = songModel[position].id
            val streamState = context.getString(R.string.stream_state)
            AppController.playbackFileCheck(fragmentActivity, v!!, single_songsUri, position, SEARCH_LIST_ADAPTER_TAG, songID, 0, songModel, 0, 0, null, streamState)
        }

        // When online and logged in, this opens the playlist popup for the song; otherwise it
        // tries to keep the file offline. Returning true consumes the long press, so no click
        // follows it.
        songItemViewHolder.searchItemLayout.setOnLongClickListener { v: View? ->
            val singleSongsUri = AppController.baseSongsUrl + songModel[position].filename
            val single_songsUri = AppController.urlSpace.replace(singleSongsUri, "%20")
            if (AppController.isNetworkConnected() && AppController.prefs.isLoggedIn) {
                val popupPlaylist = PopupPlaylistDialogFragment(fragmentActivity)
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val bundle = Bundle()
                bundle.putInt(context.getString(R.string.id), songModel[position].id)
                bundle.putString(context.getString(R.string.name), songModel[position].name)
                bundle.putInt(context.getString(R.string.pos), position)
                bundle.putString(context.getString(R.string.filename), songModel[position].filename)
                bundle.putInt(context.getString(R.string.playlist_type_id), 1)
                bundle.putString(context.getString(R.string.key_value), SEARCH_LIST_ADAPTER_TAG)
                bundle.putSerializable(context.getString(R.string.songList), songModel)
                popupPlaylist.arguments = bundle
                popupPlaylist.show(fragmentManager, "PopupPlaylistDialogFragment:")
            } else {
                val megAvailable = AppController.megAvailable
                // The offline save only starts when AppController.megAvailable is above 400; at
                // 400 or below the user gets the low-storage toast instead.
                if (megAvailable > 400L) {
                    AppController.offlineFileSize(fragmentActivity, songModel[position].id, single_songsUri)
                } else {
                    AppController.showToastLong(fragmentActivity, fragmentActivity.getString(R.string.low_storage_available))
                }
            }
            true
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SongItemViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_item_fav, viewGroup, false)
        return SongItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return songModel.size
    }

    /**
     * Copies songList into a fresh ArrayList, so the adapter's later in-place changes do not touch
     * the caller's list; allSongs keeps pointing at the list the adapter was built with.
     */
    fun setFilter(songList: List<Song>) {
        songModel = ArrayList()
        songModel.addAll(songList)
        this.notifyDataSetChanged()
    }

    fun getItemAtPosition(position: Int): Song {
        return songModel[position]
    }

    /**
     * Holds one row's views, looked up once when the holder is created; the non-private fields are
     * tagged and wired by onBindViewHolder.
     */
    inner class SongItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val playlistNameTxt = itemView.findViewById<TextView>(R.id.txt_playlist_name)
        private val songNameTxt = itemView.findViewById<TextView>(R.id.txt_song_name)
        private val artistNameTxt = itemView.findViewById<TextView>(R.id.txt_song_artist)
        private val songLengthTxt = itemView.findViewById<TextView>(R.id.txt_song_length)
        var favouriteImg: ImageView = itemView.findViewById<ImageView>(R.id.imgbtn_favourite)
        private val spectrumImg = itemView.findViewById<ImageView>(R.id.imgbtn_playing)
        /**
         * Nullable: onBindViewHolder only tags and wires the buttons when the layout has this
         * swipe panel.
         */
        var swipeRevealLayout: SwipeRevealLayout? = itemView.findViewById(R.id.fav_swipe_layout)
        var searchItemLayout : RelativeLayout = itemView.findViewById(R.id.fav_layout_item)
        private val deleteBTN : ImageView = itemView.findViewById<ImageView>(R.id.img_delete)
        var downloadBTN : ImageView = itemView.findViewById<ImageView>(R.id.img_download)
        var songListPDBar : ProgressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)
        var albumBTN: ImageView? = null

        init {
            // Nothing else in the adapter changes this visibility, so the delete button stays
            // hidden in search rows.
            deleteBTN.visibility = View.GONE
            // The album button must exist in the layout; the !! below throws otherwise.
            albumBTN = itemView.findViewById(R.id.img_album) as ImageView?
            albumBTN!!.isFocusable = false
        }

        /**
         * Sets the texts, the playing highlight and the heart icon for one song. Each branch sets
         * visibility explicitly because a recycled row keeps whatever the previous song left.
         */
        fun bind(song: Song) {
            val songNameInString : String
            // A playlist name equal to the literal string "null" is treated like a missing one.
            // INVISIBLE keeps the row's layout space, unlike GONE.
            if(song.playlist_name != null && song.playlist_name != "null"){
                playlistNameTxt.text = song.playlist_name
                playlistNameTxt.visibility = View.VISIBLE
            }else{
                playlistNameTxt.visibility = View.INVISIBLE
            }

            if(song.artist_name != null && song.artist_name != "null"){
                artistNameTxt.text = song.artist_name
                artistNameTxt.visibility = View.VISIBLE
            }else{
                artistNameTxt.visibility = View.INVISIBLE
            }

            // A length of 0 hides the text. Further down, the text is shown again whenever the
            // length is not 0, which undoes a hide left on a recycled row.
            if(song.length != 0){
                songLengthTxt.text = AppController.getMilliTime(song.length, context.getString(R.string.stream_key))
            }else{
                songLengthTxt.visibility = View.INVISIBLE
            }

            songNameInString = song.name
            songNameTxt.text = songNameInString
            if (song.length != 0) songLengthTxt.visibility = View.VISIBLE
            //Marquee scrolling
            songNameTxt.isSelected = true

            // highlight the row of the song that is currently playing
            val mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // While audio plays, the current track comes from service_TrackID; otherwise from
            // SONG_ID, which must parse as an Int or toInt throws.
            if (mAudioManager.isMusicActive) {
                if (song.id == AppController.service_TrackID) {
                    spectrumImg.visibility = View.VISIBLE
                    favouriteImg.visibility = View.VISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    searchItemLayout.setBackgroundResource(R.color.hint_light_grey)
                } else {
                    favouriteImg.visibility = View.VISIBLE
                    spectrumImg.visibility = View.INVISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    searchItemLayout.setBackgroundColor(Color.WHITE)
                }
            } else {
                if (AppController.SONG_ID != null && song.id == AppController.SONG_ID!!.toInt()) {
                    spectrumImg.visibility = View.VISIBLE
                    favouriteImg.visibility = View.VISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    searchItemLayout.setBackgroundResource(R.color.hint_light_grey)
                } else {
                    favouriteImg.visibility = View.VISIBLE
                    spectrumImg.visibility = View.INVISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    searchItemLayout.setBackgroundColor(Color.WHITE)
                }
            }

            // The heart is chosen in order and the first match wins. An offline copy with the
            // permission flag set gives the red heart, an entry whose playlist_user_id contains
            // the logged-in user gives the grey heart, and a favourite gives the half-full heart.
            // Otherwise the outline is used, and only that case gets the grey tag.
            if (AppController.prefs.getBoolean(context.getString(R.string.key_permission)) && AppController.offlineFileExists(context, song.id)) {
                favouriteImg.setImageResource(R.drawable.ic_heart_red)
                favouriteImg.tag = context.getString(R.string.fav_tag_red)

            } else if (AppController.prefs.isLoggedIn && song.playlist_user_id!!.contains(AppController.USER_ID!!)) {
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

    /**
     * Handles the swipe buttons. The view's tag must be the Int position set in onBindViewHolder,
     * or the cast fails. Both URLs are built before the branch, with matches of
     * AppController.urlSpace replaced by %20.
     */
    override fun onClick(v: View) {
        val fragmentActivity = this@SearchListAdapter.context as FragmentActivity
        val pos = v.tag as Int
        val songFileName = AppController.baseSongsUrl + songModel[pos].filename
        val presentSongUrlName = AppController.urlSpace.replace(songFileName, "%20")
        val singleAlbumCoverUrl = AppController.baseAlbumImageUrl + songModel[pos].album_image
        val albumCoverUrl = AppController.urlSpace.replace(singleAlbumCoverUrl, "%20")
        when (v.id) {
            R.id.img_download -> {
                val album_ID = songModel[pos].album_id.toString()
                val fav_song_ID = songModel[pos].id.toString()
                AppController.downloadFileCheck(fragmentActivity, presentSongUrlName, songModel[pos].num, songModel[pos].name, songModel[pos].album_name, songModel[pos].artist_name, "song", 106, album_ID, fav_song_ID, AppController.DOWNLOAD_TYPE_SINGLE)
            }

            R.id.img_album -> AppController.viewAlbum(fragmentActivity, songModel[pos].album_id, songModel[pos].album_name, songModel[pos].artist_name, songModel[pos].album_file, albumCoverUrl, songModel[pos].year, songModel[pos].genre_name, songModel[pos].album_length, songModel[pos].ndisc, songModel[pos].artist_id, v)

        }
    }

    fun removeItem(position: Int): Song {
        // Until a filter or setFilter replaces songModel, it is the same list object as allSongs,
        // so this removal also drops the song from what later filters search.
        val model = songModel.removeAt(position)
        notifyItemRemoved(position)
        // Rebinds the rows from position to the end so the positions captured in their listeners
        // and tags match their new indices. Example: with 5 songs, removing position 2 leaves 4
        // and rebinds the range (2, 2), which covers the rows now at 2 and 3.
        notifyItemRangeChanged(position, songModel.size - position)
        return model
    }

    fun addItem(position: Int, model: Song) {
        songModel.add(position, model)
        notifyItemInserted(position)
    }

    fun moveItem(fromPosition: Int, toPosition: Int) {
        // Removing first shifts the later indices down by one, so toPosition counts in the list
        // after removal. For example, moving 1 to 3 in [A,B,C,D,E] gives [A,C,D,B,E].
        val model = songModel.removeAt(fromPosition)
        songModel.add(toPosition, model)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Shuffles in place and redraws every row; the shuffle flag and AppController.shuffleTracks
     * stay as they were.
     */
    fun shuffleList(){
        Collections.shuffle(songModel)
        notifyDataSetChanged()
    }

    /**
     * When shuffle is off, this shuffles the list and sets it on; when it is on, it sorts by
     * ascending track number and sets it off. Example: after a shuffle of songs with num 3, 1, 2,
     * a second call orders them 1, 2, 3. At least one song is needed, because songModel[0] is read
     * first.
     */
    fun shufflePlay() {
        val len = songModel.size
        var present_ID: Int
        if(shuffle){
            present_ID = songModel[0].id
            shuffle = false
            //sort the song by track number
            songModel.sortWith { z1, z2 -> Integer.compare(z1.num, z2.num) }
            var i = 0
            while (i < len) {
                if (present_ID == songModel[i].id) {
                    break
                }
                i++
            }
        }else{
            present_ID = songModel[0].id
            shuffle = true
            // the first shuffle uses a time-based seed
            val seed = System.nanoTime()
            // The second shuffle uses its own unseeded Random, so its swaps are independent of the
            // first.
            Collections.shuffle(songModel, Random(seed))
            Collections.shuffle(songModel, Random())
            var i = 0
            while (i < len) {
                if (present_ID == songModel[i].id) {
                    break;
                }
                i++
            }
        }
        AppController.shuffleTracks = shuffle
        notifyDataSetChanged()
    }

    /**
     * Builds a new Filter on each call. Per android.widget.Filter, performFiltering runs on a
     * worker thread and publishResults runs on the main thread.
     */
    override fun getFilter(): Filter {
        return object : Filter() {

            /**
             * Keeps each song whose lowercased name starts with the lowercased query, in allSongs
             * order. Example: the query "Lo" keeps "Love Me" and "lost" but not "Hello". The
             * matches are collected in SearchFragment.songs_search, which is replaced by a new
             * list on every call.
             */
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val results = Filter.FilterResults()
                SearchFragment.songs_search = ArrayList()
                val searchString = charSequence.toString().lowercase(Locale.getDefault())
                // This reads the whole result, not the filtered songModel, so a shorter query
                // brings songs back. An empty query matches every song.
                val lastIndex: Int = allSongs.size - 1
                var index = 0
                if (lastIndex >= 0) {
                    // Walks the indices from 0 to lastIndex; the check on i stops the loop after
                    // the last song has been examined.
                    do {
                        val i: Int = index + 1
                        val songNames  = allSongs[index]
                        val songName = songNames.name.lowercase(Locale.getDefault())

                        if (songName.startsWith(searchString)) {
                            SearchFragment.songs_search!!.add(songNames)
                        }
                        if (i > lastIndex) {
                            break
                        }
                        index = i
                    } while (true)
                }

                results.count = SearchFragment.songs_search!!.size
                results.values = SearchFragment.songs_search
                ThePlugLog.e(SEARCH_LIST_ADAPTER_TAG, "getFilter VALUES: ${results.values}")

                return results
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // The filtered list, the same object as SearchFragment.songs_search, becomes
                // songModel itself, so later removeItem, addItem or shuffle calls change that list
                // and no longer change allSongs.
                songModel = filterResults.values as ArrayList<Song>
                this@SearchListAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Adopts the given list itself, not a copy, so the caller and the adapter share it. Kotlin
     * picks this overload over the List one whenever the argument's static type is
     * ArrayList<Song>.
     */
    fun setFilter(countryModels: ArrayList<Song>) {
        songModel = countryModels
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Used as the log tag and passed to AppController and to the playlist popup as this
         * adapter's source key.
         */
        const val SEARCH_LIST_ADAPTER_TAG: String = "SearchListAdapter:"
    }
}
