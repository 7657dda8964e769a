/*
 * Shows downloaded songs in a RecyclerView and highlights the row that matches the track
 * AppController reports as playing. Row taps start playback, and a swipe-revealed delete button
 * starts file deletion. The adapter owns a mutable list of Offline items. Remove, add, move,
 * filter and shuffle calls edit that list in place, and each is followed by the matching notify
 * call so the view stays in step. Playback and deletion hand off to AppController statics, and
 * deletion then refreshes OfflineActivity and may restart the current track after a delay. The
 * Context passed in must be a FragmentActivity, since the click and remove paths cast it.
 */
package com.galralor.theplug.adapter

import android.content.ContentUris
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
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
import com.galralor.theplug.activity.OfflineActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Offline
import com.galralor.theplug.utility.ThePlugLog

import java.io.File
import java.util.Collections
import java.util.Random

class OfflineAdapter(val context: Context, private var songModel: ArrayList<Offline>) :
    RecyclerView.Adapter<OfflineAdapter.SongItemViewHolder>(), View.OnClickListener {

    /**
     * Tracks whether shufflePlay last shuffled (true) or restored path order (false); starts off
     * unshuffled.
     */
    private var shuffle = false
    /**
     * Keeps each row's swipe open/closed state keyed by the item's data path, so recycled views
     * don't show another row's revealed delete button.
     */
    private val viewBinderHelper = ViewBinderHelper()

    inner class SongItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val albumNameTxt: TextView = itemView.findViewById(R.id.txt_album_name)
        private val songNameTxt: TextView = itemView.findViewById(R.id.txt_song_name)
        private val artistNameTxt: TextView = itemView.findViewById(R.id.txt_song_artist)
        private val songLengthTxt: TextView = itemView.findViewById(R.id.txt_song_length)
        var favouriteImg: ImageView = itemView.findViewById(R.id.imgbtn_favourite)
        private val spectrumImg: ImageView = itemView.findViewById(R.id.imgbtn_playing)
        var deleteBTN: ImageView = itemView.findViewById(R.id.img_delete)
        var swipeRevealLayout: SwipeRevealLayout? = itemView.findViewById(R.id.offline_swipe_layout)
        var offlineItemLayout: RelativeLayout = itemView.findViewById(R.id.offline_layout_item)
        var songListPDBar: ProgressBar = itemView.findViewById(R.id.progress_bar)

        // Every branch sets visibility and background explicitly because holders are recycled and
        // would otherwise keep the previous row's highlight.
        fun bind(song: Offline) {
            albumNameTxt.text = song.album
            artistNameTxt.text = song.artist
            // The duration is formatted by AppController.getMilliTime with the offline adapter key
            // string.
            songLengthTxt.text = AppController.getMilliTime(song.duration, context.getString(R.string.offline_adapter_key))
            songNameTxt.text = song.title

            songLengthTxt.visibility = View.VISIBLE
            songNameTxt.isSelected = true
            favouriteImg.setImageResource(R.drawable.ic_heart_red)

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Picks the id to highlight: AppController.service_TrackID while music is active,
            // otherwise the stored SONG_ID if set, otherwise no row. For example, with nothing
            // playing and SONG_ID holding 42, only the row whose id is 42 gets the grey background
            // and spectrum icon.
            when {
                audioManager.isMusicActive -> {
                    if (song.id == AppController.service_TrackID) {
                        spectrumImg.visibility = View.VISIBLE
                        favouriteImg.visibility = View.VISIBLE
                        songListPDBar.visibility = View.INVISIBLE
                        offlineItemLayout.setBackgroundResource(R.color.hint_light_grey)
                    } else {
                        favouriteImg.visibility = View.VISIBLE
                        spectrumImg.visibility = View.INVISIBLE
                        songListPDBar.visibility = View.INVISIBLE
                        offlineItemLayout.setBackgroundColor(Color.WHITE)
                    }
                }
                AppController.SONG_ID != null -> {
                    // SONG_ID is non-null here since the branch condition checked it.
                    if (song.id == AppController.SONG_ID!!.toInt()) {
                        spectrumImg.visibility = View.VISIBLE
                        favouriteImg.visibility = View.VISIBLE
                        songListPDBar.visibility = View.INVISIBLE
                        offlineItemLayout.setBackgroundResource(R.color.hint_light_grey)
                    } else {
                        favouriteImg.visibility = View.VISIBLE
                        spectrumImg.visibility = View.INVISIBLE
                        songListPDBar.visibility = View.INVISIBLE
                        offlineItemLayout.setBackgroundColor(Color.WHITE)
                    }
                }
                else -> {
                    favouriteImg.visibility = View.VISIBLE
                    spectrumImg.visibility = View.INVISIBLE
                    songListPDBar.visibility = View.INVISIBLE
                    offlineItemLayout.setBackgroundColor(Color.WHITE)
                }
            }
        }
    }

    init {
        // Opening one row's swipe closes any other open row.
        viewBinderHelper.setOpenOnlyOne(true)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SongItemViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_offline, viewGroup, false)
        return SongItemViewHolder(v)
    }

    override fun onBindViewHolder(songItemViewHolder: SongItemViewHolder, position: Int) {
        val offline = songModel[position]
        songItemViewHolder.bind(offline)

        if (songItemViewHolder.swipeRevealLayout != null) {
            // Swipe state is keyed by data path, so two items with the same path would share it.
            viewBinderHelper.bind(songItemViewHolder.swipeRevealLayout, offline.data)
            songItemViewHolder.offlineItemLayout.setOnClickListener(this)
            songItemViewHolder.offlineItemLayout.tag = position
            // Reads the live adapterPosition at click time, since the bound position goes stale
            // after removals or moves; NO_POSITION means the row is leaving, and the click is
            // dropped. The position is written to the tag because onClick reads it from there.
            songItemViewHolder.deleteBTN.setOnClickListener { v ->
                val currentPosition = songItemViewHolder.adapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    v.tag = currentPosition
                    onClick(v)
                }
            }
            songItemViewHolder.deleteBTN.tag = position
            songItemViewHolder.favouriteImg.tag = position
            songItemViewHolder.songListPDBar.tag = position

        }

        // This listener replaces the one set above, so row taps go to playback and not to onClick.
        // Playback starts only when the stored permission flag is true, and it receives the whole
        // list plus the tapped index, id, size and duration.
        songItemViewHolder.offlineItemLayout.setOnClickListener { v ->
            val position = songItemViewHolder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            val activity = context as FragmentActivity
            if (AppController.prefs.getBoolean(context.getString(R.string.key_permission))) {
                AppController.playAudio(
                    activity, songModel[position].data!!, position,context.getString(R.string.offline_adapter_key),
                    songModel[position].id, songModel.size, null,
                    songModel[position].duration, 0,
                    songModel, context.getString(
                        R.string.offline_state), v
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return songModel.size
    }

    /**
     * Copies into a fresh list so later removes, moves and shuffles don't change the caller's
     * list; notifyDataSetChanged redraws all rows since every position may differ.
     */
    fun setFilter(songList: List<Offline>) {
        songModel = ArrayList()
        songModel.addAll(songList)
        notifyDataSetChanged()
    }

    fun getItemAtPosition(position: Int): Offline {
        return songModel[position]
    }

    /**
     * Removes the row and then keeps playback in step. If offline audio is playing, the service is
     * stopped. The song id is dropped from prefs and the activity's list is reloaded. If songs
     * remain, playback restarts from the AppController values after 1500 ms. Returns the same list
     * it changed; position must be in range or removeAt throws.
     */
    fun removeItem(position: Int, songId: Int, v: View): ArrayList<Offline> {
        val activity = context as FragmentActivity
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        songModel.removeAt(position)
        notifyItemRemoved(position)

        AppController.getDBPlaying
        // An ADAPTER value equal (case-sensitive) to the offline key means the playing audio came
        // from this list.
        if (audioManager.isMusicActive && AppController.ADAPTER != null && AppController.ADAPTER.equals(
                this.context.getString(R.string.offline_adapter_key),
                ignoreCase = false
            )
        ) {
            AppController.stopStartService(activity)
        }

        AppController.removeOfflinePrefsID(songModel, songId)
        val offline = OfflineActivity()

        // Chooses which activity list to reload from OfflineActivity's flags: loadAudio when the
        // playing list is shown, getOfflinePlayingList when showingLoadAudio is set, otherwise
        // loadAudio.
        if (OfflineActivity.showingOfflinePlayingList) {
            offline.loadAudio(activity)
        } else {
            if (OfflineActivity.showingLoadAudio) offline.getOfflinePlayingList(activity) else offline.loadAudio(
                activity
            )
        }

        if (audioManager.isMusicActive && songModel.size > 0 && AppController.ADAPTER != null && AppController.ADAPTER.equals(
                this.context.getString(R.string.offline_adapter_key),
                ignoreCase = false
            )
        ) {
            // The restart reads its track, position, counts and list from AppController and the
            // offline playing DB when it runs, not now; the non-null asserts throw if any of those
            // values is unset at that moment.
            AppController.handler.postDelayed(
                {
                    AppController.getDBPlaying
                    AppController.playAudio(
                        activity, AppController.AUDIO_LINK.toString(), AppController.PLAYED_POSITION!!.toInt(), AppController.ADAPTER,
                        AppController.SONG_ID!!.toInt(), AppController.ITEM_COUNT!!.toInt(), null, AppController.MEDIA_MAX!!.toInt(), AppController.COUNTER!!.toInt(),
                        AppController.offlinePlayingDB.getLoadOfflineGSONAudio(),
                        context.getString(R.string.offline_state), v)
                }, 1500
            )
        }
        return songModel
    }

    fun addItem(position: Int, model: Offline) {
        songModel.add(position, model)
        notifyItemInserted(position)
    }

    /**
     * Removes, then inserts: moving index 0 to 2 in [A,B,C,D] gives [B,C,D], then [B,C,A,D].
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = songModel.removeAt(fromPosition)
        songModel.add(toPosition, model)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Acts only on the delete button; the tag must hold an Int or the cast throws.
     */
    override fun onClick(view: View) {
        val position = view.tag as Int
        if (view.id == R.id.img_delete) {
            ThePlugLog.e(OFFLINE_ADAPTER_TAG, "Delete clicked on: " + songModel[position].data)
            deleteOfflineFile(File(songModel[position].data), position, songModel[position].id, view)
        }
    }

    /**
     * Does nothing without the stored permission flag. The id, position and view are saved in
     * AppController first, so they stay reachable after this call returns.
     */
    private fun deleteOfflineFile(file: File, position: Int, songID: Int, v: View) {
        val permission = AppController.prefs.getBoolean(context.getString(R.string.key_permission))
        ThePlugLog.e(OFFLINE_ADAPTER_TAG, "Storage Permission: $permission")
        if (permission) {

            AppController.REQUEST_DELETE_ID = songID
            AppController.DELETE_POSITION = position
            AppController.DELETE_VIEW = v

            val uri = AppController.getFilePathToMediaID(context, file.absolutePath)
            ThePlugLog.e(OFFLINE_ADAPTER_TAG, "Content URI: $uri")
            // When AppController.deleteAudio succeeds, the row is removed at once. Otherwise
            // Android 11 and up hand the content URI to deleteAudioAPI30, which requires
            // getFilePathToMediaID to have found one. Older versions delete the file directly
            // without touching the list.
            if (AppController.deleteAudio(file)) {
                removeItem(position, songID, v)
                AppController.prefs.resetBSLoadCount()
                ThePlugLog.e(OFFLINE_ADAPTER_TAG, "Deleted: $file")
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val uris = ArrayList<Uri>()
                    uris.add(uri!!)
                    AppController.deleteAudioAPI30(context, AppController.REQUEST_DELETE_ID, uris)
                } else {
                    if (file.exists()) {
                        file.delete()
                    }
                }
            }
        }
    }

    /**
     * Shuffles with the default source of randomness and leaves the shuffle flag unchanged.
     */
    fun shuffleList() {
        Collections.shuffle(songModel)
        notifyDataSetChanged()
    }

    /**
     * Toggles between two orders after first remembering the id of the song at index 0, so the
     * list must not be empty. When already shuffled, it sorts by data path ascending; otherwise it
     * shuffles twice from a generator seeded with System.nanoTime. It then finds that song's new
     * index and copies the new flag to AppController.shuffleTracks.
     */
    fun shufflePlay() {
        val songID: Int
        var index: Int
        if (shuffle) {
            songID = songModel[0].id
            shuffle = false
            // Every item's data must be non-null or the sort throws.
            Collections.sort(songModel) { model1, model2 ->
                model1.data!!.compareTo(model2.data!!)
            }
            index = 0
            while (index < songModel.size) {
                if (songID == songModel[index].id) break
                index++
            }
        } else {
            songID = songModel[0].id
            shuffle = true
            val seed = System.nanoTime()
            // Both shuffles draw from the same generator.
            val random = Random(seed)
            Collections.shuffle(songModel, random)
            Collections.shuffle(songModel, random)
            index = 0
            while (index < songModel.size) {
                if (songID == songModel[index].id) break
                index++
            }
        }

        AppController.shuffleTracks = shuffle
        notifyDataSetChanged()
    }

    companion object {
        const val OFFLINE_ADAPTER_TAG = "OfflineAdapter:"
    }
}
