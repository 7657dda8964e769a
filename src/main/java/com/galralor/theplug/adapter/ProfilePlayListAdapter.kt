/*
 * RecyclerView adapter that lists the songs of a profile playlist, each row a swipe-reveal item
 * with download, album and delete buttons behind it. onBindViewHolder fills a row through
 * SongItemViewHolder.bind, then wires listeners: a tap starts playback, a long press opens the
 * add-to-playlist dialog or an offline download, and the swipe buttons go to onClick, which finds
 * the song through the position stored in the view tag. Every method reads or changes the shared
 * songModel list, so the notify calls must follow each change for rows and tags to stay in line
 * with it. The shuffle flag records whether shufflePlay last randomised the list.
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

import java.util.Random

//ProfilePlaylist Soundtrack Items
class ProfilePlayListAdapter(private val context: Context, songModel: ArrayList<Song>) : RecyclerView.Adapter<ProfilePlayListAdapter.SongItemViewHolder>(), View.OnClickListener {
    /**
     * Holds the caller's list reference until setFilter swaps in a new list, so removeItem,
     * addItem, moveItem and the shuffles also change the caller's list until then.
     */
    private var songModel: ArrayList<Song> = songModel
    /**
     * Keeps each row's open or closed swipe state across recycling; setOpenOnlyOne(true) in init
     * closes any other open row when one is opened.
     */
    private val viewBinderHelper = ViewBinderHelper()
    /**
     * True while the list is in shuffled order; shufflePlay flips it and copies it to
     * AppController.shuffleTracks.
     */
    private var shuffle = false
    /**
     * Filled from the clicked song in onClick and read only by the delete branch.
     */
    private var playlistID: String? = null
    private var playlistName: String? = null

    init {
        viewBinderHelper.setOpenOnlyOne(true)
    }

    override fun getItemCount(): Int {
        return songModel.size
    }


    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongItemViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_fav, parent, false)

        return SongItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: SongItemViewHolder, position: Int) {
        val song = songModel[position]

        holder.bind(song)

        // The button and swipe wiring runs only when the layout contains the swipe container, and
        // the buttons are then unwrapped with !!.
        if (holder.swipeRevealLayout != null) {
            // Keyed by song id rather than position, so a row's swipe state follows its song when
            // rows move.
            viewBinderHelper.bind(holder.swipeRevealLayout, song.id.toString())

            // The lambda set further down replaces this listener, so row taps go to playback and
            // not to onClick.
            holder.favItemLayout.setOnClickListener(this)
            // onClick reads these tags back as the row index; they hold the position from the last
            // bind.
            holder.favItemLayout.tag = position

            holder.downloadBTN!!.setOnClickListener(this)
            holder.downloadBTN!!.tag = position

            holder.albumBTN!!.setOnClickListener(this)
            holder.albumBTN!!.tag = position

            holder.deleteBTN!!.setOnClickListener(this)
            holder.deleteBTN!!.tag = position

            holder.favouriteImg.tag = position

            holder.songListPDBar.tag = position
        }

        val context = this.context as FragmentActivity

        // position is captured at bind time, so the handler uses whatever index this row had when
        // last bound.
        holder.favItemLayout.setOnClickListener { v ->
            val s1 = AppController.baseSongsUrl + songModel[position].filename
            // Each match of AppController.urlSpace in the joined URL becomes %20 before the path
            // is handed to playback.
            val trackNum = AppController.urlSpace.replace(s1, "%20")

            AppController.playbackFileCheck(
                context,
                v,
                trackNum,
                position,
                PROFILE_PLAYLIST_ADAPTER_TAG,
                songModel[position].id,
                0,
                songModel,
                0,
                0,
                null,
                context.getString(R.string.stream_state)
            )
        }


        // When online and logged in, this opens the playlist dialog; otherwise it starts an
        // offline save if megAvailable exceeds 400, or shows the low-storage toast.
        holder.favItemLayout.setOnLongClickListener { v ->
            val s1 = AppController.baseSongsUrl + songModel[position].filename
            val songString = AppController.urlSpace.replace(s1, "%20")

            if (AppController.isNetworkConnected() && AppController.prefs.isLoggedIn) {
                val playlistDialog = PopupPlaylistDialogFragment(context)
                val fragmentManager = context.supportFragmentManager
                val bundle = Bundle()
                bundle.putInt(context.getString(R.string.id), songModel[position].id)
                bundle.putString(context.getString(R.string.name), songModel[position].name)
                bundle.putInt(context.getString(R.string.pos), position)
                bundle.putString(context.getString(R.string.filename), songModel[position].filename)
                bundle.putInt(context.getString(R.string.playlist_type_id), 1)
                bundle.putString(context.getString(R.string.key_value), PROFILE_PLAYLIST_ADAPTER_TAG)
                // The whole current list goes to the dialog, not only the pressed song.
                bundle.putSerializable(context.getString(R.string.songList), songModel)
                playlistDialog.arguments = bundle
                playlistDialog.show(fragmentManager, "PopupPlaylistDialogFragment:")
            } else {
                if (AppController.megAvailable > 400) {
                    AppController.offlineFileSize(context, songModel[position].id, songString)
                } else {
                    AppController.showToastLong(context, context.getString(R.string.low_storage_available))
                }
            }

            // Returning true consumes the long press, so no tap fires after it.
            true
        }
    }

    /**
     * Copies into a new list, so later edits no longer touch the list passed to the constructor; a
     * null argument throws on the !!.
     */
    fun setFilter(songList: List<Song>?) {
        songModel = ArrayList()
        songModel.addAll(songList!!)
        notifyDataSetChanged()
    }

    fun getItemAtPosition(position: Int): Song {
        return songModel[position]
    }

    /**
     * The range update rebinds every row after the removed one so their tags and captured
     * positions shift down. For example, removing index 1 from 5 songs leaves 4 and rebinds rows 1
     * to 3.
     */
    fun removeItem(position: Int): Song {
        val model = songModel.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, songModel.size - position)
        return model
    }

    fun addItem(position: Int, model: Song) {
        songModel.add(position, model)
        notifyItemInserted(position)
    }

    /**
     * Removing before inserting means toPosition is the song's final index: moving 0 to 2 in
     * [A,B,C,D] gives [B,C,A,D].
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = songModel.removeAt(fromPosition)
        songModel.add(toPosition, model)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Builds the URLs and playlist fields for the tagged song before the switch, so every branch
     * sees the same song.
     */
    override fun onClick(view: View) {
        val context = this.context as FragmentActivity
        val layoutPosition = view.tag as Int

        val s1 = AppController.baseSongsUrl + this.songModel[layoutPosition].filename

        val trackNum = AppController.urlSpace.replace(s1, "%20")
        playlistID = songModel[layoutPosition].playlist_id.toString()
        playlistName = songModel[layoutPosition].playlist_name

        val s2 = AppController.baseAlbumImageUrl + this.songModel[layoutPosition].album_image

        val albumImg = AppController.urlSpace.replace(s2, "%20")
        val artistID = this.songModel[layoutPosition].artist_id

        // Only the three swipe button ids are handled; a click from any other view does nothing
        // after the fields above are set.
        when (view.id) {

            R.id.img_album -> {AppController.viewAlbum(context, this.songModel[layoutPosition].album_id, this.songModel[layoutPosition].album_name,
                this.songModel[layoutPosition].artist_name,
                this.songModel[layoutPosition].album_file,
                albumImg,
                this.songModel[layoutPosition].year,
                this.songModel[layoutPosition].genre_name,
                this.songModel[layoutPosition].album_length,
                this.songModel[layoutPosition].ndisc,
                artistID,
                view)
            }


            R.id.img_delete -> {
                // The adapter and its list are passed along with the row index so that
                // AppController can act on this adapter's rows; playlistID must parse as an Int
                // here.
                AppController.deleteFromPlaylist(context, this.songModel[layoutPosition].name,
                    AppController.USER_ID!!, this.songModel[layoutPosition].id,
                    playlistID!!.toInt(), 1, layoutPosition, PROFILE_PLAYLIST_ADAPTER_TAG, playlistName.toString(), songModel, this)
            }


            R.id.img_download -> {
                AppController.downloadFileCheck(context, trackNum, this.songModel[layoutPosition].num,
                    this.songModel[layoutPosition].name,
                    this.songModel[layoutPosition].album_name,
                    this.songModel[layoutPosition].artist_name,
                    "song", 106,
                    this.songModel[layoutPosition].album_id.toString(),
                    this.songModel[layoutPosition].id.toString(),
                    AppController.DOWNLOAD_TYPE_SINGLE)
            }
        }
    }


    /**
     * Reorders at random with no way back; unlike shufflePlay it leaves the shuffle flag alone.
     */
    fun shuffleList() {
        songModel.shuffle()
        notifyDataSetChanged()
    }

    /**
     * Toggles between shuffled order and order by track number, so each call undoes the one before
     * it.
     */
    fun shufflePlay() {
        var pos = 0

        if (this.shuffle) {

            // The id of the song that is first before the reordering; the loop below finds its new
            // index.
            val temp2 = songModel[0].id

            this.shuffle = false
            // Sorting by num ascending restores track order; nums 3, 1, 2 become 1, 2, 3.
            songModel.sortWith(Comparator { o1: Song, o2: Song -> o1.num.compareTo(o2.num) })

            while (pos < songModel.size) {
                if (temp2 == songModel[pos].id) {
                    break
                }
                pos++
            }

        } else {

            val temp = songModel[0].id

            this.shuffle = true
            // A new seed from the clock on each call gives a different order each time shuffle is
            // switched on.
            val seed = System.nanoTime()

            // Both shuffles draw from the same generator.
            val random = Random(seed)
            songModel.shuffle(random)
            songModel.shuffle(random)

            while (pos < songModel.size) {
                if (temp == songModel[pos].id) {
                    break
                }
                pos++
            }
        }
        AppController.shuffleTracks = this.shuffle
        // Every row is rebound because any position may hold a different song now.
        notifyDataSetChanged()
    }


    /**
     * Inner, so bind can use the adapter's context for resources and system services.
     */
    inner class SongItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var playlistNameTxt: TextView = itemView.findViewById(R.id.txt_playlist_name)
        private var songNameTxt: TextView = itemView.findViewById(R.id.txt_song_name)
        private var artistNameTxt: TextView = itemView.findViewById(R.id.txt_song_artist)
        private var songLengthTxt: TextView = itemView.findViewById(R.id.txt_song_length)
        var favouriteImg: ImageView = itemView.findViewById(R.id.imgbtn_favourite)
        private var spectrumImg: ImageView = itemView.findViewById(R.id.imgbtn_playing)
        var swipeRevealLayout: SwipeRevealLayout? = itemView.findViewById(R.id.fav_swipe_layout)
        var favItemLayout: RelativeLayout = itemView.findViewById(R.id.fav_layout_item)
        var songListPDBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        var downloadBTN: ImageView? = null
        var albumBTN: ImageView? = null
        var deleteBTN: ImageView? = null

        init {
            downloadBTN = itemView.findViewById(R.id.img_download)
            albumBTN = itemView.findViewById(R.id.img_album)
            albumBTN!!.isFocusable = false
            deleteBTN = itemView.findViewById(R.id.img_delete)
            songListPDBar = itemView.findViewById(R.id.progress_bar)
        }

        /**
         * Sets the texts, then the now-playing highlight, then the heart icon and its tag for this
         * song.
         */
        fun bind(model: Song) {

            playlistNameTxt.text = model.playlist_name
            artistNameTxt.text = model.artist_name
            songLengthTxt.text = AppController.getMilliTime(model.length, context.getString(R.string.stream_key))
            songNameTxt.text = model.name

            songLengthTxt.visibility = View.VISIBLE
            songNameTxt.isSelected = true


            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            //STATE CHANGE CHECKING

            if (audioManager.isMusicActive) {
                if (model.id == AppController.service_TrackID) {
                    spectrumImg.visibility = View.VISIBLE
                    favouriteImg.visibility = View.VISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    favItemLayout.setBackgroundResource(R.color.hint_light_grey)
                } else {
                    favouriteImg.visibility = View.VISIBLE
                    spectrumImg.visibility = View.INVISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    favItemLayout.setBackgroundColor(Color.WHITE)
                }
            } else if (AppController.SONG_ID != null && model.id == AppController.SONG_ID!!.toInt()) {
                spectrumImg.visibility = View.VISIBLE
                favouriteImg.visibility = View.VISIBLE
                songListPDBar.visibility = View.INVISIBLE
                favItemLayout.setBackgroundResource(R.color.hint_light_grey)
            } else {
                favouriteImg.visibility = View.VISIBLE
                spectrumImg.visibility = View.INVISIBLE
                songListPDBar.visibility = View.INVISIBLE
                favItemLayout.setBackgroundColor(Color.WHITE)
            }

            // Heart priority: a red heart when the permission flag is set and an offline file
            // exists, a grey heart when logged in and playlist_user_id contains USER_ID, a
            // half-full heart when checkFavouriteSong is true, and an outline otherwise.
            if (AppController.prefs.getBoolean(context.getString(R.string.key_permission)) && AppController.offlineFileExists(context, model.id)) {
                        favouriteImg.setImageResource(R.drawable.ic_heart_red)
                        favouriteImg.tag = context.getString(R.string.fav_tag_red)
            } else if (AppController.prefs.isLoggedIn && model.playlist_user_id!!.contains(AppController.USER_ID!!)) {
                favouriteImg.setImageResource(R.drawable.ic_heart_grey)
                favouriteImg.tag = context.getString(R.string.fav_tag_red)
            } else {
                if (AppController.checkFavouriteSong(model)) {
                    favouriteImg.setImageResource(R.drawable.ic_heart_half_full_grey)
                    favouriteImg.tag = context.getString(R.string.fav_tag_red)
                } else {
                    favouriteImg.setImageResource(R.drawable.ic_heart_outline_grey)
                    // Only the outline case gets the grey tag; the other three all get the red
                    // tag.
                    favouriteImg.tag = context.getString(R.string.fav_tag_grey)
                }
            }
        }
    }


    companion object {
        /**
         * Passed to AppController calls and the dialog to name this adapter as the caller.
         */
        const val PROFILE_PLAYLIST_ADAPTER_TAG = "ProfilePlayListAdapter:"
    }
}
