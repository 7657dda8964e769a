/*
 * Shows a list of Playlist models as RecyclerView rows and routes each row's taps to AppController
 * actions. Each row shows its name, an item count with a singular or plural label, and a Picasso
 * thumbnail, styled by playlist_type_id (1 for songs, 2 for albums). A tap opens the playlist. A
 * long press opens a rename/delete dialog, and the overflow icon and options text open a popup
 * menu with the same two actions. playlistArrayList is replaced by setFilter or
 * notifyPlaylistAdapter and edited in place by the move, add, remove and delete paths, each
 * followed by a notify call. The list must be non-null before any bind or edit, since those paths
 * dereference it with !!.
 */
package com.galralor.theplug.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.galralor.theplug.R
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Playlist
import com.squareup.picasso.Picasso

class PlaylistAdapter(
    private val context: Context,
    private var playlistArrayList: ArrayList<Playlist>?
) : RecyclerView.Adapter<PlaylistAdapter.PlaylistItemViewHolder>() {

    /**
     * These four fields are shared by every row and hold the values of the last tapped row, copied
     * just before AppController.viewPlaylist is called; a long press also overwrites playlistName.
     */
    private var playlistName: String? = null
    private var playlistImage: String? = null
    private var playlistID: Int = 0
    private var playlistItemCount: Int = 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PlaylistItemViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val itemView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.list_item_playlist, viewGroup, false)

        return PlaylistItemViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: PlaylistItemViewHolder, position: Int) {
        // This local shadows the constructor context and throws ClassCastException if the adapter
        // was built with a Context that is not a FragmentActivity.
        val context = context as FragmentActivity
        val playlist = playlistArrayList!![position]
        viewHolder.bind(playlist)

        // An image name saved in prefs under the playlist id string takes precedence over the
        // model's own playlist_image.
        val savedPlaylistImage =
            AppController.prefs.loadPlaylistImage(playlist.id.toString())
        if (savedPlaylistImage != null) {
            var imgUrl = AppController.baseAlbumImageUrl + savedPlaylistImage
            // Every match of urlSpace in the joined URL is replaced with "%20" before Picasso
            // loads it.
            imgUrl = AppController.urlSpace.replace(imgUrl, "%20")
            // Only types 1 and 2 start a load, each with its own placeholder and error drawable;
            // any other type leaves the recycled ImageView as it was.
            if (playlist.playlist_type_id == 1) {
                Picasso.get().load(imgUrl).placeholder(R.drawable.ic_playlist_play_grey_big)
                    .error(R.drawable.ic_playlist_play_grey_big).into(viewHolder.playlistImageView)
            } else if (playlist.playlist_type_id == 2) {
                Picasso.get().load(imgUrl).placeholder(R.drawable.ic_album_grey_big)
                    .error(R.drawable.ic_album_grey_big).into(viewHolder.playlistImageView)
            }
        } else {
            var imgUrl = AppController.baseAlbumImageUrl + playlist.playlist_image
            imgUrl = AppController.urlSpace.replace(imgUrl, "%20")
            if (playlist.playlist_type_id == 1) {
                Picasso.get().load(imgUrl).placeholder(R.drawable.ic_playlist_play_grey_big)
                    .error(R.drawable.ic_playlist_play_grey_big).into(viewHolder.playlistImageView)
            } else if (playlist.playlist_type_id == 2) {
                Picasso.get().load(imgUrl).placeholder(R.drawable.ic_album_grey_big)
                    .error(R.drawable.ic_album_grey_big).into(viewHolder.playlistImageView)
            }
        }

        // The click listener captures this bind's position, so the row must be rebound after
        // earlier rows are removed or inserted for the index to stay correct.
        viewHolder.playlistRelativeLayout.setOnClickListener(View.OnClickListener {
            playlistID = playlist.id
            playlistName = playlist.playlist_name
            playlistItemCount = playlist.item_count
            playlistImage = playlist.playlist_image

            if (playlist.playlist_type_id == 1) {
                AppController.viewPlaylist(
                    context as Activity?,
                    playlistID,
                    playlistName,
                    playlistImage,
                    playlistItemCount,
                    position,
                    1,
                    viewHolder.playlistImageView
                )
            } else if (playlist.playlist_type_id == 2) {
                AppController.viewPlaylist(
                    context as Activity?,
                    playlistID,
                    playlistName,
                    playlistImage,
                    playlistItemCount,
                    position,
                    2,
                    viewHolder.playlistImageView
                )
            }
            // The index is stored after either branch, and also when the type matched neither
            // branch.
            AppController.prefs.storePlaylistIndex(position)
        })

        // Returning true consumes the long press, so the plain click listener does not also fire.
        viewHolder.playlistRelativeLayout.setOnLongClickListener {
            if (AppController.isNetworkConnected()) {
                playlistName = playlist.playlist_name
                showActionsDialog(context as Activity, playlistName, position)
            } else {
                AppController.showSnack(
                    MainActivity.mainLayout,
                    context.getString(R.string.network_a_must),
                    Color.YELLOW
                )
            }
            true
        }

        // The overflow icon and the options text open the same menu, each anchored at the view
        // that was tapped.
        viewHolder.ivOverflow.setOnClickListener { view ->
            showPopupMenu(
                viewHolder.ivOverflow,
                position
            )
        }

        viewHolder.textViewOptions.setOnClickListener { view ->
            showPopupMenu(
                viewHolder.textViewOptions,
                position
            )
        }
    }

    override fun getItemCount(): Int {
        return playlistArrayList?.size ?: -1
    }

    /**
     * Copies the given models into a fresh list, so later in-place removals do not touch the
     * caller's list; a null argument throws at the !!.
     */
    fun setFilter(playlistModels: List<Playlist>?) {
        playlistArrayList = ArrayList()
        playlistArrayList!!.addAll(playlistModels!!)
        notifyDataSetChanged()
    }

    /**
     * Throws if the list is null or the position is outside 0 until size.
     */
    fun getItemAtPosition(position: Int): Playlist {
        return playlistArrayList!![position]
    }

    private fun showPopupMenu(view: View, position: Int) {
        // The menu is inflated inside an AppTheme wrapper so the popup takes that theme whatever
        // the adapter's context is themed with.
        val wrapper = ContextThemeWrapper(context, R.style.AppTheme)
        // inflate menu
        val popup = PopupMenu(wrapper, view)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.menu_album, popup.menu)
        popup.setOnMenuItemClickListener(MyMenuItemClickListener(position))
        popup.show()
    }

    /**
     * Both buttons check the network again when tapped, because the connection may have changed
     * since the long press.
     */
    private fun showActionsDialog(activity: Activity, playlistName: String?, position: Int) {
        val alertDialog = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme))
        alertDialog.setMessage(playlistName)
        alertDialog.setPositiveButton(context.getString(R.string.rename)) { dialog, which ->
            if (AppController.isNetworkConnected()) {
                AppController.renamePlaylistDialog(
                    activity,
                    "${playlistArrayList!![position].playlist_name}",
                    playlistArrayList!![position].id
                )
            } else {
                AppController.showToastLong(
                    context,
                    context.getString(R.string.network_a_must)
                )
            }
        }
        // After deletePlaylist is called, the row is removed locally at once and the rows from
        // position onward are rebound so their captured indexes shift down.
        alertDialog.setNeutralButton(context.getString(R.string.delete)) { dialog, which ->
            if (AppController.isNetworkConnected()) {
                AppController.deletePlaylist(
                    activity,
                    playlistArrayList!![position].playlist_name,
                    playlistArrayList!![position].id,
                    playlistArrayList!![position].playlist_type_id
                )
                playlistArrayList!!.removeAt(position)
                notifyItemRemoved(position)
                notifyItemRangeChanged(position, playlistArrayList!!.size)
            } else {
                AppController.showToastLong(
                    context,
                    context.getString(R.string.network_a_must)
                )
            }
        }
        alertDialog.show()
    }

    /**
     * Returns the removed model so a caller can put it back with addItem. Example: with 5 items,
     * removing position 1 leaves 4 and rebinds 3 rows, positions 1 to 3.
     */
    fun removeItem(position: Int): Playlist {
        val model = playlistArrayList!!.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, playlistArrayList!!.size - position)
        return model
    }

    /**
     * Example: with 4 items, inserting at 1 gives 5 and rebinds 4 rows, positions 1 to 4, so each
     * later row picks up its new index.
     */
    fun addItem(position: Int, model: Playlist) {
        playlistArrayList!!.add(position, model)
        notifyItemInserted(position)
        notifyItemRangeChanged(position, playlistArrayList!!.size - position)
    }

    /**
     * The insert happens in the already shortened list. Example: [A,B,C,D] moved from 0 to 2
     * becomes [B,C,D] and then [B,C,A,D], leaving A at index 2.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = playlistArrayList!!.removeAt(fromPosition)
        playlistArrayList!!.add(toPosition, model)
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Adopts the caller's list object itself rather than a copy, so removals made here also change
     * that list.
     */
    fun notifyPlaylistAdapter(playlist: ArrayList<Playlist>?) {
        playlistArrayList = ArrayList()
        playlistArrayList = playlist
        notifyDataSetChanged()
    }

    /**
     * An inner class so bind can reach the adapter's context for color lookups; the child views
     * are looked up once in init.
     */
    inner class PlaylistItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewOptions: TextView
        private val nameTextView: TextView
        private val countTextView: TextView
        val playlistRelativeLayout: RelativeLayout
        val playlistImageView: ImageView
        val ivOverflow: ImageView

        /**
         * Type 1 shows songs in green on white, and type 2 shows albums in blue on light grey.
         * Example: an item_count of 1 gives "1 album", and 0 gives "0 albums". Other types update
         * only the name.
         */
        fun bind(playlist: Playlist) {
            nameTextView.text = playlist.playlist_name
            if (playlist.playlist_type_id == 1) {
                if (playlist.item_count == 1) {
                    countTextView.text = "${playlist.item_count} song"
                } else {
                    countTextView.text = "${playlist.item_count} songs"
                }
                countTextView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.intox_green
                    )
                )
                playlistRelativeLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
            } else if (playlist.playlist_type_id == 2) {
                if (playlist.item_count == 1) {
                    countTextView.text = "${playlist.item_count} album"
                } else {
                    countTextView.text = "${playlist.item_count} albums"
                }
                countTextView.setTextColor(ContextCompat.getColor(context, R.color.blue))
                playlistRelativeLayout.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.hint_light_grey
                    )
                )
            }
        }

        init {
            nameTextView = itemView.findViewById(R.id.txt_playlist_name)
            textViewOptions = itemView.findViewById(R.id.textViewOptions)
            countTextView = itemView.findViewById(R.id.count)
            playlistRelativeLayout = itemView.findViewById(R.id.playlist_list_layout_item)
            playlistImageView = itemView.findViewById(R.id.thumbnail)
            ivOverflow = itemView.findViewById(R.id.overflow)
        }
    }

    /**
     * The position is fixed when the popup is built, not when the item is chosen.
     */
    inner class MyMenuItemClickListener(private val position: Int) :
        PopupMenu.OnMenuItemClickListener {

        /**
         * Rename returns true. Delete, like any other item, reaches the final return false.
         */
        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            val activity = context as Activity
            when (menuItem.itemId) {
                R.id.action_rename -> {
                    if (AppController.isNetworkConnected()) {
                        AppController.renamePlaylistDialog(
                            activity,
                            "${playlistArrayList!![position].playlist_name}",
                            playlistArrayList!![position].id
                        )
                    } else {
                        AppController.showToastLong(
                            context,
                            context.getString(R.string.network_a_must)
                        )
                    }
                    return true
                }
                R.id.action_delete -> {
                    // This branch follows the same steps as the dialog's delete: call
                    // deletePlaylist, remove the row locally, then rebind from position on.
                    if (AppController.isNetworkConnected()) {
                        AppController.deletePlaylist(
                            activity,
                            playlistArrayList!![position].playlist_name,
                            playlistArrayList!![position].id,
                            playlistArrayList!![position].playlist_type_id
                        )
                        playlistArrayList!!.removeAt(position)
                        notifyItemRemoved(position)
                        notifyItemRangeChanged(position, playlistArrayList!!.size)
                    } else {
                        AppController.showToastLong(
                            context,
                            context.getString(R.string.network_a_must)
                        )
                    }
                }
                else -> {
                }
            }
            return false
        }
    }
}
