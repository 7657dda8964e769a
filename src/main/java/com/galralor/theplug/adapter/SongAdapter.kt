/*
 * Shows a list of songs in a RecyclerView, filling each row's number, title, artist, length,
 * playing highlight and heart icon from the Song and from shared state in AppController. Tapping a
 * row starts playback through AppController.playbackFileCheck. A long press opens a playlist
 * dialog or starts an offline save, and the download and offline buttons go through the adapter's
 * own onClick using the row position stored in each view's tag. The adapter owns its song list:
 * setFilter replaces it and shufflePlay reorders it in place, and both refresh every row. Each
 * click handler reads songModel at the bound position, so the list must not change without a
 * notify call.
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
import java.util.Collections
import java.util.Random

/**
 * Also acts as the click listener for row buttons, so a single onClick serves every row and tells
 * buttons apart by view id.
 */
class SongAdapter(private val context: Context, private var songModel: ArrayList<Song>) : RecyclerView.Adapter<SongAdapter.SongItemViewHolder>(), View.OnClickListener {

    /**
     * True while the list is in shuffled order; shufflePlay flips it and copies it to
     * AppController.shuffleTracks.
     */
    private var shuffle = false
    private val viewBinderHelper = ViewBinderHelper()

    init {
        // Opening one swipe row closes any other open row.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    override fun onBindViewHolder(songItemViewHolder: SongItemViewHolder, position: Int) {

        val song = songModel[position]
        songItemViewHolder.bind(song)
        // The context must be a FragmentActivity, or this cast throws ClassCastException; the
        // playback call and the dialog need it.
        val activity = context as FragmentActivity
        // The swipe layout lookup can return null, and only rows that have it get the binder and
        // position tags.
        if (songItemViewHolder.songListSwipeRevealLayout != null) {

            // Keying by song id rather than position keeps each song's open or closed swipe state
            // when views are recycled or the list is reordered.
            viewBinderHelper.bind(songItemViewHolder.songListSwipeRevealLayout, song.id.toString())
            songItemViewHolder.songListItemLayout.setOnClickListener(this)
            // The position tag is how onClick maps a clicked view back to its song.
            songItemViewHolder.songListItemLayout.setTag(position)
            songItemViewHolder.downloadBTN.setOnClickListener(this)
            songItemViewHolder.downloadBTN.setTag(position)
            songItemViewHolder.offlineBTN.setOnClickListener(this)
            songItemViewHolder.offlineBTN.setTag(position)
            songItemViewHolder.favouriteImg.setTag(position)
            songItemViewHolder.songListPDBar.setTag(position)
        }

        songItemViewHolder.songListItemLayout.setOnClickListener {
            // Matches of AppController.urlSpace in the joined URL are replaced with %20 before the
            // URL is used.
            val strUrl = AppController.baseSongsUrl + songModel[position].filename
            val strUrlSpace = AppController.urlSpace.replace(strUrl, "%20")

            AppController.playbackFileCheck(activity, it,
                    strUrlSpace,
                    position,
                    SONG_LIST_ADAPTER_TAG,
                    songModel[position].id,
                    0, songModel, 0,
                    0, null, context.getString(R.string.stream_state))
        }

        songItemViewHolder.songListItemLayout.setOnLongClickListener {

            val strUrl = AppController.baseSongsUrl + songModel[position].filename
            val strUrlSpace = AppController.urlSpace.replace(strUrl, "%20")

            // Only a connected, logged-in user gets the playlist dialog; anyone else gets the
            // offline save path.
            if (AppController.isNetworkConnected() && AppController.prefs.isLoggedIn()) {
                val playlistSongDialog: PopupPlaylistDialogFragment = PopupPlaylistDialogFragment(activity)
                val manager = (context as FragmentActivity).supportFragmentManager
                val args = Bundle()
                args.putInt(context.getString(R.string.id), songModel[position].id)
                args.putString(context.getString(R.string.name), songModel[position].name)
                args.putInt(context.getString(R.string.pos), position)
                args.putString(context.getString(R.string.filename), songModel[position].filename)
                // The list itself goes into the arguments as a Serializable, alongside the chosen
                // song's id, name, position and file name.
                args.putInt(context.getString(R.string.playlist_type_id), 1)
                args.putString(context.getString(R.string.key_value), SONG_LIST_ADAPTER_TAG)
                args.putSerializable(context.getString(R.string.songList), songModel)
                playlistSongDialog.arguments = args
                playlistSongDialog.show(manager, "PopupPlaylistDialogFragment:")

            } else {
                // The offline save starts only when AppController.megAvailable is above 400;
                // otherwise only a toast is shown.
                if (AppController.megAvailable > 400L) {
                    AppController.offlineFileSize(activity, songModel[position].id, strUrlSpace)

                } else {
                    AppController.showToastLong(activity, activity.getString(R.string.low_storage_available))
                }
            }
            // Returning true consumes the long press, so the row's normal click does not also
            // fire.
            true
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SongItemViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.list_item_song, viewGroup, false)
        return SongItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return songModel.size
    }

    fun setFilter(songList: List<Song>) {
        // A fresh ArrayList is used, so later changes to the caller's list do not reach the
        // adapter.
        songModel = ArrayList()
        songModel.addAll(songList)
        // Every row rebinds, because positions stored in tags and click lambdas refer to the old
        // list.
        notifyDataSetChanged()
    }

    fun getItemAtPosition(position: Int): Song {
        return songModel[position]
    }

    override fun onClick(view: View) {
        val activity = context as FragmentActivity
        // The tag must hold an Int position set in onBindViewHolder, or this cast throws.
        val pos = view.tag as Int
        when (view.id) {
            R.id.song_img_download -> {
                val strUrl = AppController.baseSongsUrl + songModel[pos].filename
                val strUrlSpace = AppController.urlSpace.replace(strUrl, "%20")

                // Row data is passed as separate values, with album and song ids converted to
                // strings.
                AppController.downloadFileCheck(activity, strUrlSpace,
                  songModel[pos].num,
                  songModel[pos].name,
                  songModel[pos].album_name,
                  songModel[pos].artist_name,
                  "song",
                  106,
                  songModel[pos].album_id.toString(),
                  songModel[pos].id.toString(),
                  AppController.DOWNLOAD_TYPE_SINGLE)

            }

            R.id.img_offline -> {
                val strUrl = AppController.baseSongsUrl + songModel[pos].filename
                val strUrlSpace = AppController.urlSpace.replace(strUrl, "%20")

                if (AppController.megAvailable > 400L) {
                    AppController.offlineFileSize(activity, songModel[pos].id, strUrlSpace)

                } else {
                    AppController.showToastLong(activity, activity.getString(R.string.low_storage_available))
                }
            }
        }
    }

    /**
     * Declared inner so bind can reach the adapter's context.
     */
    inner class SongItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val songNoTxt: TextView
        private val songNameTxt: TextView
        private val artistNameTxt: TextView
        private val songLengthTxt: TextView
        private val spectrumImg: ImageView

        var favouriteImg: ImageView
        var songListSwipeRevealLayout: SwipeRevealLayout?
        var songListItemLayout: RelativeLayout
        var downloadBTN: ImageView
        var offlineBTN: ImageView
        /**
         * These views are public because onBindViewHolder sets their tags and listeners.
         */
        var songListPDBar: ProgressBar

        init {
            songNoTxt = itemView.findViewById(R.id.song_trackno)
            songNameTxt = itemView.findViewById(R.id.txt_song_name)
            artistNameTxt = itemView.findViewById(R.id.txt_song_artist)
            songLengthTxt = itemView.findViewById(R.id.txt_song_length)
            spectrumImg = itemView.findViewById(R.id.imgbtn_playing)
            favouriteImg = itemView.findViewById(R.id.imgbtn_favourite)
            songListSwipeRevealLayout = itemView.findViewById(R.id.song_list_swipe_layout)
            songListItemLayout = itemView.findViewById(R.id.song_list_layout_item)
            downloadBTN = itemView.findViewById(R.id.song_img_download)
            offlineBTN = itemView.findViewById(R.id.img_offline)
            songListPDBar = itemView.findViewById(R.id.progress_bar)
        }

        fun bind(song: Song) {
            // Zero-pads single digits, so num 7 shows "07" and 12 shows "12"; a null num throws
            // here, as does a null length below.
            val trackNo = if (song.num!! < 10) "0" + song.num else song.num.toString()
            songNoTxt.text = trackNo
            artistNameTxt.text = song.artist_name
            songLengthTxt.text = AppController.getMilliTime(song.length!!.toLong(),
              context.getString(R.string.stream_key))
            songLengthTxt.visibility = View.VISIBLE
            songNameTxt.text = song.name

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Every branch below sets all three visibilities and the background, because a
            // recycled view keeps whatever the previous song left.
            if (audioManager.isMusicActive) {
                // While audio is playing, the row matching AppController.service_TrackID is
                // highlighted grey with the spectrum icon.
                if (song.id == AppController.service_TrackID) {
                    spectrumImg.visibility = View.VISIBLE
                    favouriteImg.visibility = View.VISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    songListItemLayout.setBackgroundResource(R.color.hint_light_grey)

                } else {
                    favouriteImg.visibility = View.VISIBLE
                    spectrumImg.visibility = View.INVISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    songListItemLayout.setBackgroundColor(Color.WHITE)
                }

            } else if (AppController.SONG_ID != null && (song.id == AppController.SONG_ID!!.toInt())) {
                spectrumImg.visibility = View.VISIBLE
                favouriteImg.visibility = View.VISIBLE
                songListPDBar.visibility = View.INVISIBLE
                songListItemLayout.setBackgroundResource(R.color.hint_light_grey)

            } else {
                favouriteImg.visibility = View.VISIBLE
                spectrumImg.visibility = View.INVISIBLE
                songListPDBar.visibility = View.INVISIBLE
                songListItemLayout.setBackgroundColor(Color.WHITE)
            }

            // The heart icon checks, in order: a saved offline file (with the permission pref
            // set), a favourite, then the user's playlists. For example, a favourite song that is
            // not offline shows the half-full heart.
            if (AppController.prefs.getBoolean(context.getString(R.string.key_permission)) &&
              AppController.offlineFileExists(context, song.id)) {
                    favouriteImg.setImageResource(R.drawable.ic_heart_red)
                    favouriteImg.tag = context.getString(R.string.fav_tag_red)
                    // Only in this branch is the offline button's icon changed.
                    offlineBTN.setImageResource(R.drawable.ic_heart_red)

            } else if (AppController.checkFavouriteSong(song)) {
                    favouriteImg.setImageResource(R.drawable.ic_heart_half_full_grey)
                    favouriteImg.tag = context.getString(R.string.fav_tag_red)

            } else {
                // A logged-in user whose USER_ID is in playlist_user_id gets the grey heart; both
                // values are asserted non-null here.
                if (AppController.prefs.isLoggedIn() && song.playlist_user_id!!.contains(AppController.USER_ID!!)) {
                    favouriteImg.setImageResource(R.drawable.ic_heart_grey)
                    favouriteImg.tag = context.getString(R.string.fav_tag_red)

                } else {
                    favouriteImg.setImageResource(R.drawable.ic_heart_outline_grey)
                    // Only this case tags the heart grey; the three cases above all use the red
                    // tag.
                    favouriteImg.tag = context.getString(R.string.fav_tag_grey)
                }
            }
        }
    }

    /**
     * Toggles between shuffled and track-number order. It reads songModel[0] first, so an empty
     * list throws IndexOutOfBoundsException.
     */
    fun shufflePlay() {

        if (shuffle) {
            val songID = songModel[0].id
            shuffle = false
            // Sorts ascending by track number, so nums 3, 1, 2 come back as 1, 2, 3.
            Collections.sort(songModel) { song: Song, song2: Song ->
                song.num.compareTo(song2.num)
            }

            for (i in songModel.indices) {
                if (songID == songModel[i].id) {
                    break
                }
            }
        } else {
            val songID = songModel[0].id
            shuffle = true
            // Both shuffles draw from the same generator.
            val seed = System.nanoTime()
            val random = Random(seed)
            Collections.shuffle(songModel, random)
            Collections.shuffle(songModel, random)

            for (i in songModel.indices) {
                if (songID == songModel[i].id) {
                    break
                }
            }
        }
        // Copying the flag to AppController lets code outside the adapter see the current mode.
        AppController.shuffleTracks = shuffle
        notifyDataSetChanged()
    }

    companion object {
        /**
         * Passed as the source tag to playbackFileCheck and in the dialog arguments under
         * key_value.
         */
        val SONG_LIST_ADAPTER_TAG = "SongAdapter"
    }

}
