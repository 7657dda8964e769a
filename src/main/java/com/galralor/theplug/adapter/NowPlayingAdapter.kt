/*
 * Shows a list of songs in a RecyclerView, with each row's swipe-reveal state, its highlight for
 * the current track, its heart icon and its tap and long-press actions. onBindViewHolder fills
 * each row and attaches handlers that pass the song, its position and the adapter's whole list to
 * AppController for playback, playlist or offline-download work. The view holder handles the
 * download and album buttons. The song list is shared mutable state: setFilter replaces it, and
 * removeItem, addItem, moveItem, shuffleList and shufflePlay change it in place and then notify
 * the adapter so rows rebind.
 */
package com.galralor.theplug.adapter

import android.app.Activity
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
import kotlin.random.Random

class NowPlayingAdapter(
    val context: Context,
    private var songModel: ArrayList<Song>
) : RecyclerView.Adapter<NowPlayingAdapter.CustomViewHolder>() {
    companion object {
        const val NOW_PLAYING_ADAPTER_TAG = "NowPlayingAdapter:"
    }

    /**
     * Remembers each row's open or closed swipe state by a string key, so the state survives view
     * recycling.
     */
    private val viewBinderHelper =
        ViewBinderHelper()
    /**
     * Set to true when shufflePlay randomises the list and to false when it sorts the list by
     * name; shufflePlay copies it into AppController.shuffleTracks.
     */
    var shuffle = false

    override fun getItemCount(): Int {
        return songModel.size
    }

    /**
     * Copies the given songs into a new list, so later changes to the caller's list do not reach
     * the adapter. The argument must not be null, because the !! throws NullPointerException, and
     * every row is redrawn.
     */
    fun setFilter(songModels: ArrayList<Song>?) {
        songModel = ArrayList()
        songModel.addAll(songModels!!)
        notifyDataSetChanged()
    }

    /**
     * The position must be in 0 until itemCount, or the list throws IndexOutOfBoundsException.
     */
    fun getItemAtPosition(position: Int): Song {
        return songModel[position]
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CustomViewHolder {
        // Passes attachToRoot false because RecyclerView attaches the row view itself.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_fav, parent, false)
        return CustomViewHolder(v)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val song = songModel[position]
        // Kept so the holder's onClick uses the song that was last bound to this row.
        holder.song = song
        // This local shadows the adapter property, so this.context below means the plain Context.
        // The cast throws ClassCastException unless the adapter was built with a FragmentActivity,
        // which the long-press dialog needs for its fragment manager.
        val context = context as FragmentActivity

        // With open-only-one set, opening one row's swipe layout closes any other open row. The
        // layout is keyed by song id, so two rows with the same id share one swipe state.
        viewBinderHelper.setOpenOnlyOne(true)
        holder.swipeRevealLayout?.let { viewBinderHelper.bind(it, song.id.toString()) }

        // Both a real null and the literal text "null" count as missing. INVISIBLE keeps the row's
        // layout space.
        if (song.playlist_name != null && song.playlist_name != "null") {
            holder.playlistNameTxt.text = song.playlist_name
            holder.playlistNameTxt.visibility = View.VISIBLE
        } else
            holder.playlistNameTxt.visibility = View.INVISIBLE

        if (song.artist_name != null && song.artist_name != "null") {
            holder.artistNameTxt.text = song.artist_name
            holder.artistNameTxt.visibility = View.VISIBLE
        } else
            holder.artistNameTxt.visibility = View.INVISIBLE

        // A length of 0 hides the duration text.
        if (song.length != 0) {
            holder.songLengthTxt.text = AppController.getMilliTime(
                song.length, context.getString(R.string.stream_key)
            )
            holder.songLengthTxt.visibility = View.VISIBLE
        } else
            holder.songLengthTxt.visibility = View.INVISIBLE

        holder.songNameTxt.text = song.name
        // Selecting the title lets a marquee-ellipsized TextView scroll.
        holder.songNameTxt.isSelected = true
        val am =
            this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // While audio is playing, the row whose id equals AppController.service_TrackID gets the
        // grey background and the spectrum icon. Otherwise AppController.SONG_ID picks the row.
        // For example, with service_TrackID 42, only the row with id 42 turns grey. Every branch
        // resets all three views and the background, because recycled holders would otherwise keep
        // a stale highlight.
        if (am.isMusicActive) {
            if (song.id == AppController.service_TrackID) {
                holder.spectrumImg.visibility = View.VISIBLE
                holder.favouriteImg.visibility = View.VISIBLE
                holder.songListPDBar.visibility = View.INVISIBLE
                holder.nowPlayingItemLayout.setBackgroundResource(R.color.hint_light_grey)
            } else {
                holder.favouriteImg.visibility = View.VISIBLE
                holder.spectrumImg.visibility = View.INVISIBLE
                holder.songListPDBar.visibility = View.INVISIBLE
                holder.nowPlayingItemLayout.setBackgroundColor(Color.WHITE)
            }
        } else {
            if (AppController.SONG_ID != null) {
                if (song.id == AppController.SONG_ID!!.toInt()) {
                    holder.spectrumImg.visibility = View.VISIBLE
                    holder.favouriteImg.visibility = View.VISIBLE
                    holder.songListPDBar.visibility = View.INVISIBLE
                    holder.nowPlayingItemLayout.setBackgroundResource(R.color.hint_light_grey)
                } else {
                    holder.favouriteImg.visibility = View.VISIBLE
                    holder.spectrumImg.visibility = View.INVISIBLE
                    holder.songListPDBar.visibility = View.INVISIBLE
                    holder.nowPlayingItemLayout.setBackgroundColor(Color.WHITE)
                }
            } else {
                holder.favouriteImg.visibility = View.VISIBLE
                holder.spectrumImg.visibility = View.INVISIBLE
                holder.songListPDBar.visibility = View.INVISIBLE
                holder.nowPlayingItemLayout.setBackgroundColor(Color.WHITE)
            }
        }

        // The heart icon is chosen in this order: an offline file, when permission is stored,
        // gives red; else a logged-in user listed in playlist_user_id gives the grey heart; else a
        // favourite gives half-full; else the outline. Only the last case tags the view grey. When
        // logged in, playlist_user_id and USER_ID must be non-null or !! throws.
        if (AppController.prefs.getBoolean(context.getString(R.string.key_permission))
            && AppController.offlineFileExists(this.context, song.id)
        ) {
            holder.favouriteImg.setImageResource(R.drawable.ic_heart_red)
            holder.favouriteImg.tag = this.context.getString(R.string.fav_tag_red)
        } else {
            if (AppController.prefs.isLoggedIn && song.playlist_user_id!!.contains(AppController.USER_ID!!)
            ) {
                holder.favouriteImg.setImageResource(R.drawable.ic_heart_grey)
                holder.favouriteImg.tag = this.context.getString(R.string.fav_tag_red)
            } else {
                if (AppController.checkFavouriteSong(song)) {
                    holder.favouriteImg.setImageResource(R.drawable.ic_heart_half_full_grey)
                    holder.favouriteImg.tag = this.context.getString(R.string.fav_tag_red)
                } else {
                    holder.favouriteImg.setImageResource(R.drawable.ic_heart_outline_grey)
                    holder.favouriteImg.tag = this.context.getString(R.string.fav_tag_grey)
                }
            }
        }
        // Replaces the holder's own click listener set in init, so a tap on this layout goes to
        // playback and not to onClick. Every match of AppController.urlSpace in the URL becomes
        // %20, and the position captured at bind time is passed along.
        holder.nowPlayingItemLayout.setOnClickListener { v ->
            val songURL = AppController.baseSongsUrl + song.filename
            val convertedURL = AppController.urlSpace.replace(
                songURL, "%20"
            )
            context.let {
                AppController.playbackFileCheck(
                    it, v, convertedURL, position,
                    NOW_PLAYING_ADAPTER_TAG,
                    song.id,
                    0, songModel, 0, 0, null,
                    this.context.getString(R.string.stream_state)
                )
            }
        }

        // Online and logged in, a long press opens the playlist dialog. Otherwise, with more than
        // 400 in AppController.megAvailable, it starts the offline file size step, and failing
        // that it shows a low-storage toast. Returning true consumes the press, so no click
        // follows.
        holder.nowPlayingItemLayout.setOnLongClickListener { v ->
            val songURL = AppController.baseSongsUrl + song.filename
            val convertedURL = AppController.urlSpace.replace(
                songURL, "%20"
            )
            if (AppController.isNetworkConnected() && AppController.prefs.isLoggedIn) {
                val dialog =
                    PopupPlaylistDialogFragment(context as Activity)
                val ft = context.supportFragmentManager

                val b = Bundle()
                b.putInt(this.context.getString(R.string.id), song.id)
                b.putString(this.context.getString(R.string.name), song.name)
                b.putInt(this.context.getString(R.string.pos), position)
                b.putString(context.getString(R.string.filename), song.filename)
                b.putInt(this.context.getString(R.string.playlist_type_id), 1)
                b.putString(this.context.getString(R.string.key_value), NOW_PLAYING_ADAPTER_TAG)
                // Passes the adapter's live list, not a copy, through the bundle.
                b.putSerializable(
                    this.context.getString(R.string.songList),
                    songModel as Serializable
                )
                dialog.arguments = b
                dialog.show(ft, "PopupPlaylistDialogFragment:")

            } else if (AppController.megAvailable > 400L) {
                AppController.offlineFileSize(context, song.id, convertedURL)
            } else {
                AppController.showToastLong(
                    context, context.getString(R.string.low_storage_available)
                )
            }
            true
        }
    }

    /**
     * Inner, so the click handlers can read the adapter's songModel and context.
     */
    inner class CustomViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener,
        View.OnLongClickListener {
        lateinit var playlistNameTxt: TextView
        lateinit var songNameTxt: TextView
        lateinit var artistNameTxt: TextView
        lateinit var songLengthTxt: TextView
        lateinit var favouriteImg: ImageView
        lateinit var spectrumImg: ImageView
        /**
         * Nullable because the cast allows a layout without the swipe view; binding then skips the
         * swipe helper.
         */
        var swipeRevealLayout: SwipeRevealLayout? = null
        lateinit var nowPlayingItemLayout: RelativeLayout
        lateinit var deleteBTN: ImageView
        lateinit var downloadBTN: ImageView
        lateinit var albumBTN: ImageView
        lateinit var songListPDBar: ProgressBar
        var song: Song? = null

        /**
         * Sets only the title, the length visibility and the marquee selection; other views keep
         * their previous state.
         */
        fun bind(song: Song) {
            songNameTxt.text = song.name
            songLengthTxt.visibility = View.VISIBLE
            songNameTxt.isSelected = true
        }

        /**
         * The song URL comes from songModel at adapterPosition, while every other field comes from
         * the bound song property; both name the same song while the holder is bound. Only the
         * download and album button ids act here, and other views fall through the when.
         */
        override fun onClick(v: View) {
            val context = context as FragmentActivity
            val songURL =
                AppController.baseSongsUrl + songModel[adapterPosition].filename
            val convertedURL = AppController.urlSpace.replace(
                songURL, "%20"
            )
            val albumImage = AppController.baseAlbumImageUrl + song!!.album_image
            val convertedImage = AppController.urlSpace.replace(
                albumImage, "%20"
            )
            val artistID = song!!.artist_id

            when (v.id) {
                R.id.img_download -> AppController.downloadFileCheck(
                    context, convertedURL, song!!.num,
                    song!!.name,
                    song!!.album_name, song!!.artist_name, "song", 106,
                    song!!.album_id.toString(), song!!.id.toString(),
                    AppController.DOWNLOAD_TYPE_SINGLE
                )
                R.id.img_album -> AppController.viewAlbum(
                    context, song!!.album_id,
                    song!!.album_name,
                    song!!.artist_name, song!!.album_file,
                    convertedImage, song!!.year, song!!.genre_name,
                    song!!.album_length, song!!.ndisc, artistID, albumBTN
                )
            }
        }

        /**
         * Consumes the long press without doing anything, so no click fires afterwards on views
         * that keep this listener.
         */
        override fun onLongClick(v: View): Boolean {
            return true
        }

        /**
         * Finds each view once per holder and registers the holder as the click and long-click
         * listener. The delete button is GONE, so it takes no space in the row.
         */
        init {
            playlistNameTxt = itemView.findViewById<View>(R.id.txt_playlist_name) as TextView
            songNameTxt = itemView.findViewById<View>(R.id.txt_song_name) as TextView
            artistNameTxt = itemView.findViewById<View>(R.id.txt_song_artist) as TextView
            songLengthTxt = itemView.findViewById<View>(R.id.txt_song_length) as TextView
            favouriteImg = itemView.findViewById<View>(R.id.imgbtn_favourite) as ImageView
            spectrumImg = itemView.findViewById<View>(R.id.imgbtn_playing) as ImageView
            swipeRevealLayout = itemView.findViewById<View>(R.id.fav_swipe_layout) as SwipeRevealLayout?
            nowPlayingItemLayout = itemView.findViewById<View>(R.id.fav_layout_item) as RelativeLayout
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
            nowPlayingItemLayout.setOnClickListener(this)
            nowPlayingItemLayout.setOnLongClickListener(this)
            nowPlayingItemLayout.tag = bindingAdapterPosition
            deleteBTN = itemView.findViewById<View>(R.id.img_delete) as ImageView
            deleteBTN.setOnClickListener(this)
            deleteBTN.setOnLongClickListener(this)
            deleteBTN.tag = bindingAdapterPosition
            deleteBTN.visibility = View.GONE
            downloadBTN = itemView.findViewById<View>(R.id.img_download) as ImageView
            downloadBTN.setOnClickListener(this)
            downloadBTN.setOnLongClickListener(this)
            downloadBTN.tag = bindingAdapterPosition
            albumBTN = itemView.findViewById<View>(R.id.img_album) as ImageView
            albumBTN.setOnClickListener(this)
            albumBTN.setOnLongClickListener(this)
            albumBTN.tag = bindingAdapterPosition
            songListPDBar = itemView.findViewById<View>(R.id.progress_bar) as ProgressBar
        }
    }

    /**
     * After the removal, the rows from the position to the end are rebound so their captured
     * positions shift. For example, removing index 1 from 5 songs leaves 4, and range (1, 3)
     * rebinds rows 1 to 3.
     */
    fun removeItem(position: Int): Song {
        val model: Song = songModel.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, songModel.size - position)
        return model
    }

    /**
     * The position must be in 0..size; size appends at the end.
     */
    fun addItem(position: Int, model: Song) {
        songModel.add(position, model)
        notifyItemInserted(position)
    }

    /**
     * The item is inserted at an index into the shortened list. For example, moving from 0 to 2 in
     * [A,B,C,D] removes A to give [B,C,D], then inserts to give [B,C,A,D].
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val model: Song = songModel.removeAt(fromPosition)
        songModel.add(toPosition, model)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Uses the default random source and leaves the shuffle flag and AppController.shuffleTracks
     * unchanged.
     */
    fun shuffleList() {
        songModel.shuffle()
        notifyDataSetChanged()
    }

    /**
     * Reads the saved audio index, which must be a valid list index, and records that song's id
     * before reordering. It then toggles the order: in shuffle mode it sorts by name with
     * case-sensitive String.compareTo, so "Zed" comes before "apple"; otherwise it shuffles twice
     * with a Random seeded from nanoTime. Next it scans for that id's new index i, which ends at
     * size if the id is gone. Finally it copies the flag into AppController.shuffleTracks and
     * redraws every row.
     */
    fun shufflePlay() {
        val index: Int = AppController.prefs.loadAudioIndex
        var id: Int = 0
        var i = 0
        if (shuffle) {
            id = songModel[index].id
            shuffle = false
            songModel.sortWith { o1: Song, o2: Song ->
                o1.name.compareTo(
                    o2.name
                )
            }
            while (i < songModel.size && id != songModel[i].id) i++
        } else {
            id = songModel[index].id
            shuffle = true
            val seed = System.nanoTime()
            val random = Random(seed)
            songModel.shuffle(random)
            songModel.shuffle(random)
            while (i < songModel.size && id != songModel[i].id) i++
        }
        AppController.shuffleTracks = shuffle
        notifyDataSetChanged()
    }
}
