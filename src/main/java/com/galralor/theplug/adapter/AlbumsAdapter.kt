/*
 * Feeds a RecyclerView one grid cell per Album in albumModel. onCreateViewHolder inflates the cell
 * and caches its three views in the holder. onBindViewHolder fills them, loads the cover through
 * Picasso and passes a tap on to AppController.viewAlbum. setFilter swaps the whole list and
 * redraws every cell.
 */
package com.galralor.theplug.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galralor.theplug.R
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Album
import com.squareup.picasso.Picasso

/**
 * The albums grid: cover, album and artist per item; a tap opens the album's songs. The context
 * must be an Activity.
 */
class AlbumsAdapter(private val context: Context, private var albumModel: ArrayList<Album>) : RecyclerView.Adapter<AlbumsAdapter.AlbumItemViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AlbumItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_item_artist_album, viewGroup, false)
        return AlbumItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: AlbumItemViewHolder, pos: Int) {
        val album = albumModel[pos]
        holder.titleTextView.text = album.album_name
        holder.artistTextView.text = album.artist_name

        // Spaces in the URL become "%20", as in the other album lists
        val imgUrl = AppController.urlSpace.replace(AppController.baseAlbumImageUrl + album.image, "%20")
        // The progress drawable shows while the cover loads, and the platform's error icon
        // replaces it if the load fails.
        Picasso.get().load(imgUrl).error(android.R.drawable.stat_notify_error).placeholder(R.drawable.progress_animation).into(holder.albumImageView)

        // The context is cast to Activity on each tap, so the adapter must be built with an
        // activity context. The same encoded imgUrl shown in the cell is passed on, together with
        // the cover view.
        holder.itemView.setOnClickListener {
            AppController.viewAlbum(context as Activity, album.id, album.album_name, album.artist_name, album.album_file, imgUrl,
                    album.year, album.genre_name, album.album_length, album.ndisc, album.artist_id, holder.albumImageView)
        }
    }

    /**
     * Shows albumModels in place of the current list.
     */
    fun setFilter(albumModels: List<Album>) {
        // The list is copied, so later changes to the caller's list are not seen until setFilter
        // runs again. notifyDataSetChanged redraws every cell, since no per-item difference is
        // computed.
        albumModel = ArrayList(albumModels)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return albumModel.size
    }

    /**
     * The views are looked up once per holder, so binding a recycled cell does not search the
     * layout again.
     */
    inner class AlbumItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.album_name)
        val artistTextView: TextView = itemView.findViewById(R.id.artist_name)
        val albumImageView: ImageView = itemView.findViewById(R.id.artist_album_thumbnail)
    }
}
