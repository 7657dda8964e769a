package com.galralor.theplug.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.galralor.theplug.R
import com.galralor.theplug.activity.AlbumSongsActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.fragment.PopupPlaylistDialogFragment
import com.galralor.theplug.model.Album
import com.squareup.picasso.Picasso

import java.io.Serializable

/**
 * Lists one artist's albums. The context must be a FragmentActivity, because onBindViewHolder
 * casts it to one to reach the support fragment manager and start activities.
 */
class ArtistAlbumsAdapter(private val context: Context, private var artistAlbumModel: ArrayList<Album>) : RecyclerView.Adapter<ArtistAlbumsAdapter.ArtistAlbumsItemViewHolder>(), View.OnClickListener {

    /**
     * Implement `onBindViewHolder` method to bind the view elements with data.
     *
     * @param albumsItemViewHolder ArtistAlbumsItemViewHolder instance.
     * @param pos                  The position where to set the view.
     */
    override fun onBindViewHolder(albumsItemViewHolder: ArtistAlbumsItemViewHolder, pos: Int) {

        val album = artistAlbumModel[pos]
        albumsItemViewHolder.bind(album)

        //Set album image
        val imgUrl = AppController.baseAlbumImageUrl + album.image
        // Matches of urlSpace in the URL become "%20" before loading. The progress animation shows
        // while the image loads, and the system error icon replaces it if the load fails.
        Picasso.get().load(AppController.urlSpace.replace(imgUrl, "%20")).error(android.R.drawable.stat_notify_error).placeholder(R.drawable.progress_animation).into(albumsItemViewHolder.albumImageView)

        if (albumsItemViewHolder.artistAlbumRelativeLayout != null) {
            albumsItemViewHolder.artistAlbumRelativeLayout.setOnClickListener(this)

            // The tag records the position this row was last bound to, so a listener that only
            // gets the view can read the row back.
            albumsItemViewHolder.artistAlbumRelativeLayout.setTag(pos)
        }

        //need the context of whole activity raher than this class context to use supportfragmentmanager
        val activity = this.context as FragmentActivity
        // Only the long-press dialog below uses this manager.
        val fm = activity.supportFragmentManager

        // Extras are keyed by string resources, so AlbumSongsActivity must read them with the same
        // resource strings. The image URL is encoded the same way as the thumbnail's.
        albumsItemViewHolder.artistAlbumRelativeLayout!!.setOnClickListener {
            val viewAlbumSongs = Intent(activity, AlbumSongsActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(context.getString(R.string.artist_id), album.artist_id)
            bundle.putInt(context.getString(R.string.id), album.id)
            //encode spaces in the image url
            val albumImageUrl = AppController.urlSpace.replace(AppController.baseAlbumImageUrl + album.image, "%20")
            bundle.putString(context.getString(R.string.image_url), albumImageUrl)
            bundle.putString(context.getString(R.string.album_name), album.album_name)
            bundle.putString(context.getString(R.string.artist_name), album.artist_name)
            bundle.putString(context.getString(R.string.added), album.added)
            bundle.putInt(context.getString(R.string.album_length), album.album_length)
            bundle.putString(context.getString(R.string.year), album.year)
            bundle.putString(context.getString(R.string.genre_name), album.genre_name)
            bundle.putInt(context.getString(R.string.ndisc), album.ndisc)
            bundle.putString(context.getString(R.string.album_file), album.album_file)
            viewAlbumSongs.putExtras(bundle)
            // The thumbnail is the shared element. The !! throws if the inflated ImageView has no
            // transition name.
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, albumsItemViewHolder.albumImageView,
                    ViewCompat.getTransitionName(albumsItemViewHolder.albumImageView)!!)
            activity.startActivity(viewAlbumSongs, options.toBundle())
        }

        // Network is checked first, then login; either failing only shows a toast. Returning true
        // consumes the long press, so no click fires after it.
        albumsItemViewHolder.artistAlbumRelativeLayout.setOnLongClickListener {
            if (AppController.isNetworkConnected()) {
                if (AppController.getPrefs()!!.isLoggedIn) {
                    val favouriteDialogFragment = PopupPlaylistDialogFragment(activity)
                    val bundle = Bundle()
                    bundle.putInt(activity.getString(R.string.id), album.id)
                    bundle.putString(activity.getString(R.string.name), album.album_name)
                    // This is the position captured at bind time, not a live lookup.
                    bundle.putInt(activity.getString(R.string.pos), pos)
                    bundle.putString(activity.getString(R.string.filename), album.album_file)
                    bundle.putInt(activity.getString(R.string.playlist_type_id), 2)
                    bundle.putString(activity.getString(R.string.key_value), "ArtistAlbumsFragment:")
                    // The backing list is an ArrayList, so the Serializable cast holds. The dialog
                    // receives the adapter's entire current list.
                    bundle.putSerializable(context.getString(R.string.albumList), artistAlbumModel as Serializable)
                    favouriteDialogFragment.arguments = bundle
                    favouriteDialogFragment.show(fm, "PopupPlaylistDialogFragment:")
                } else {
                    AppController.showToastShort(context, context.getString(R.string.login_add_album_playlist))
                }
            } else {
                AppController.showToastShort(context, context.getString(R.string.network_a_must))
            }

            true
        }

    }

    /**
     * Implement `onCreateViewHolder` method to inflate the view and initialize the LayoutView.
     *
     * @param viewGroup instance.
     * @param viewType  The ViewType of the inflated view.
     * @return ArtistAlbumsItemViewHolder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ArtistAlbumsItemViewHolder {


        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_item_artist_album, viewGroup, false)
        return ArtistAlbumsItemViewHolder(view)
    }

    /**
     * To implement click event
     */
    override fun onClick(v: View) {
    }

    /**
     * Add all the Artist album details to the ArrayList 'ArtistAlbumModel'.
     *
     * @param albumModels The ArrayList [array of album details to
     * add to the album model].
     */
    fun setFilter(albumModels: List<Album>?) {
        // A fresh list replaces the old one, so later changes to the caller's list don't reach the
        // adapter. A null argument throws at the !!.
        artistAlbumModel = ArrayList()
        artistAlbumModel.addAll(albumModels!!)
        notifyDataSetChanged()
    }

    /**
     * Get the size of the artist album list.
     *
     * @return int artist album list size.
     */
    override fun getItemCount(): Int {
        return artistAlbumModel.size
    }

    /**
     * Get the item at the specified pos in the list.
     *
     * @param position The item position in list.
     * @return Album that matches the pos of artist album list.
     */
    fun getItemAtPosition(position: Int): Album {
        return artistAlbumModel[position]
    }

    inner class ArtistAlbumsItemViewHolder     /**
     * Constructor for [.ArtistAlbumsItemViewHolder].
     *
     * @param itemView of type `View`
     */
    (itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A custom `TextView` view to display the album name.
         */
        private val aTitleTextView: TextView = itemView.findViewById(R.id.album_name)

        /**
         * A custom `TextView` view to display the artist name.
         */
        private val aArtistTextView: TextView = itemView.findViewById(R.id.artist_name)

        /**
         * A custom `TextView` view to display the genre name.
         */
        private val aGenreTextView: TextView = itemView.findViewById(R.id.album_genre)

        /**
         * A custom `TextView` view to display the year.
         */
        private val aYearTextView: TextView = itemView.findViewById(R.id.album_year)

        /**
         * A custom `TextView` view to display the album length.
         */
        private val aLengthTextView: TextView = itemView.findViewById(R.id.album_length)

        /**
         * An `ImageView` to display the album image.
         */
        val albumImageView: ImageView = itemView.findViewById(R.id.artist_album_thumbnail)

        /**
         * A custom `RelativeLayout` to display the card view.
         */
        val artistAlbumRelativeLayout: RelativeLayout? = itemView.findViewById(R.id.artist_album_list_layout_item)

        /**
         * An `imagebutton` to display the favourite.
         */
        var favouriteImg: ImageView = itemView.findViewById(R.id.imgbtn_favourite)


        /**
         * Bind method to represent the album model.
         *
         * @param album model of album playlist
         */
        fun bind(album: Album) {
            aTitleTextView.text = album.album_name
            aArtistTextView.text = album.artist_name
            aGenreTextView.text = album.genre_name

            // The year "0000" is treated as no year. INVISIBLE keeps the row layout the same size.
            // The else sets VISIBLE again because a recycled holder may have been hidden.
            if (album.year == "0000") {
                aYearTextView.visibility = View.INVISIBLE
            } else {
                aYearTextView.text = album.year
                aYearTextView.visibility = View.VISIBLE
            }

            //set album length
            aLengthTextView.text = AppController.getMilliTime(album.album_length,
                    context.getString(R.string.stream_key))
            // The formatted length is set first in any case. A length of 0 hides it, and the else
            // shows it again for recycled holders.
            if (album.album_length == 0) {
                aLengthTextView.visibility = View.INVISIBLE
            } else {
                aLengthTextView.visibility = View.VISIBLE
            }

            // The heart shows only for a logged-in user whose USER_ID is in playlist_user_id.
            // Every other path clears the image and sets the grey tag, so a recycled row never
            // keeps an old heart.
            if (AppController.getPrefs()!!.isLoggedIn && album.playlist_user_id != null) {
                if (album.playlist_user_id!!.contains(AppController.USER_ID!!)) {
                    favouriteImg.setImageResource(R.drawable.ic_heart_box_white)
                    favouriteImg.tag = context.getString(R.string.fav_tag_red)
                } else {
                    favouriteImg.setImageDrawable(null)
                    favouriteImg.tag = context.getString(R.string.fav_tag_grey)
                }

            } else {
                favouriteImg.setImageDrawable(null)
                favouriteImg.tag = context.getString(R.string.fav_tag_grey)
            }
        }
    }

}
