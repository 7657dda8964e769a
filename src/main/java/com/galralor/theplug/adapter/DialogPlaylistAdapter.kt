package com.galralor.theplug.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galralor.theplug.R
import com.galralor.theplug.model.Playlist

/**
 * Lists playlists in a dialog. The adapter holds the caller's MutableList itself, not a copy.
 */
class DialogPlaylistAdapter     /**
 *
 * Constructor for [DialogPlaylistAdapter]
 *
 * @param context model
 * @param playlistModel of Playlist for dialog
 */
(val context: Context, private val playlistModel: MutableList<Playlist>) : RecyclerView.Adapter<DialogPlaylistAdapter.PlaylistItemViewHolder>() {

    /**
     * Implement `onBindViewHolder` method to bind the view elements with data.
     *
     * @param playlistItemViewHolder PlaylistItemViewHolder instance.
     * @param position               The position where to set the view.
     */
    override fun onBindViewHolder(playlistItemViewHolder: PlaylistItemViewHolder, position: Int) {

        val playlist = playlistModel[position]

        playlistItemViewHolder.bind(playlist)

    }

    /**
     * Implement `onCreateViewHolder` method to inflate the view and initialize the LayoutView.
     *
     * @param viewGroup instance.
     * @param viewType  The ViewType of the inflated view.
     * @return PlaylistItemViewHolder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DialogPlaylistAdapter.PlaylistItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_playlist_dialog, viewGroup, false)
        return PlaylistItemViewHolder(view)
    }

    /**
     * Get the size of the playlist model (to add item counts on top of playlist Dialog).
     *
     * @return int playlist list size.
     */
    override fun getItemCount(): Int {
        return playlistModel.size
    }

    /**
     * Adds all the passed playlists to the existing playlist model.
     *
     * @param playlistModels The ArrayList [Array of Playlist items].
     */
    fun setFilter(playlistModels: List<Playlist>?) {
        // The rows are replaced by playlistModels. Because the list is the caller's own, the
        // caller sees the change too. A null argument throws at the !!.
        playlistModel.clear()
        playlistModel.addAll(playlistModels!!)
        notifyDataSetChanged()
    }

    /**
     * Get the item at the specified pos in the list.
     *
     * @param position The item position in list.
     * @return Playlist that matches the pos of playlist list.
     */
    fun getItemAtPosition(position: Int): Playlist {
        return playlistModel[position]
    }

    inner class PlaylistItemViewHolder     /**
     * Constructor for [DialogPlaylistAdapter.PlaylistItemViewHolder].
     *
     * @param itemView of type `View`
     */
    (itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A custom `TextView` view to display the playlist name.
         */
        private val nameTextView: TextView = itemView.findViewById(R.id.txt_playlist_name)

        /**
         * A custom `TextView` view to display the playlist item count.
         */
        private val countTextView: TextView = itemView.findViewById(R.id.tv_count)


        /**
         * Bind method to represent the playlist model.
         *
         * @param playlist model of album playlist
         */
        fun bind(playlist: Playlist) {
            nameTextView.text = playlist.playlist_name
            // item_count has to go through toString, because the text property takes a
            // CharSequence and not a number.
            countTextView.text = playlist.item_count.toString()
        }
    }
}
