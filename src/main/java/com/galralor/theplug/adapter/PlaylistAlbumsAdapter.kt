/*
 * Shows the albums of a playlist as swipe-to-reveal rows in a RecyclerView, each with a thumbnail,
 * album details and a favourite marker. onBindViewHolder fills each row through the holder's bind,
 * loads the image with Picasso, and stores the row position as a view tag so onClick can find the
 * album and pass it to AppController.deleteFromPlaylist. Tapping a row opens AlbumSongsActivity
 * with the album's details in a Bundle, and a long press opens PopupPlaylistDialogFragment.
 * removeItem, addItem and moveItem change the backing list that every callback indexes, then
 * notify the adapter. The context must be a FragmentActivity, because binding casts it.
 */
package com.galralor.theplug.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.galralor.theplug.R
import com.galralor.theplug.activity.AlbumSongsActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.fragment.PopupPlaylistDialogFragment
import com.galralor.theplug.model.Album
import com.squareup.picasso.Picasso

class PlaylistAlbumsAdapter(private val context: Context, private val playlistAlbumModel: ArrayList<Album>) : androidx.recyclerview.widget.RecyclerView.Adapter<PlaylistAlbumsAdapter.ArtistAlbumsItemViewHolder>(), View.OnClickListener{

    /**
     * With setOpenOnlyOne(true), opening one row's swipe panel closes whichever row was open
     * before.
     */
    private val viewBinderHelper: ViewBinderHelper = ViewBinderHelper()
    init {
        viewBinderHelper.setOpenOnlyOne(true)
    }

    /**
     * Looks up every child view once per inflated row, so recycled rows skip repeated findViewById
     * calls.
     */
    inner class ArtistAlbumsItemViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        val albumImageView: ImageView = itemView.findViewById(R.id.playlist_album_thumbnail)
        val deleteBTN: ImageView = itemView.findViewById(R.id.img_delete)
        private val aTitleTextView: TextView = itemView.findViewById(R.id.album_name)
        private val aArtistTextView: TextView = itemView.findViewById(R.id.artist_name)
        private val aGenreTextView: TextView = itemView.findViewById(R.id.album_genre)
        private val aYearTextView: TextView = itemView.findViewById(R.id.album_year)
        private val aLengthTextView: TextView = itemView.findViewById(R.id.album_length)
        var playlistAlbumItemLayout: RelativeLayout = itemView.findViewById(R.id.playlist_album_layout_item)
        var playlistAlbumSwipeRevealLayout: SwipeRevealLayout? = itemView.findViewById(R.id.playlist_album_swipe_layout)
        var favouriteImg: ImageView = itemView.findViewById(R.id.imgbtn_favourite)

        /**
         * Sets text fields and the favourite marker only; the thumbnail, listeners and tags are
         * set in onBindViewHolder.
         */
        fun bind(album: Album) {
            aTitleTextView.text = album.album_name
            aArtistTextView.text = album.artist_name
            aGenreTextView.text = album.genre_name
            // The year "0000" hides the year view instead of showing that text.
            if (album.year == "0000") {
                aYearTextView.visibility = View.INVISIBLE
            } else {
                aYearTextView.text = album.year
                aYearTextView.visibility = View.VISIBLE
            }

            if (album.album_length== 0) {
                aLengthTextView.visibility = View.INVISIBLE
            } else {
                aLengthTextView.visibility = View.VISIBLE
            }

            aLengthTextView.text = AppController.getMilliTime(album.album_length, context.getString(R.string.stream_key))

            // The heart shows only for a logged-in user whose USER_ID appears in playlist_user_id.
            // Every other case clears the image and sets the grey tag, so a recycled row never
            // keeps an old heart.
            if (AppController.prefs.isLoggedIn) {
                if (album.playlist_user_id != null && album.playlist_user_id!!.contains(AppController.USER_ID!!)){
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

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ArtistAlbumsItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_item_playlist_album, viewGroup, false)
        return ArtistAlbumsItemViewHolder(view)
    }

    override fun onBindViewHolder(albumsItemViewHolder: ArtistAlbumsItemViewHolder, pos: Int) {
        // Throws if pos is outside the list, so the list must stay in step with the notify calls
        // below.
        val album = playlistAlbumModel[pos]

        albumsItemViewHolder.bind(album)

        //load album thumbnail
        val albumImgUrl = AppController.baseAlbumImageUrl + album.image
        val mPicasso = Picasso.get()
        // Matches of AppController.urlSpace in the full image URL are replaced with "%20" before
        // loading. The placeholder shows while the image loads, and the error icon shows if
        // loading fails.
        mPicasso.load(AppController.urlSpace.replace(albumImgUrl, "%20"))
                .error(android.R.drawable.stat_notify_error)
                .placeholder(R.drawable.progress_animation)
                .into(albumsItemViewHolder.albumImageView)


        // The swipe state is keyed by album id, not position, so the open or closed state follows
        // the album when rows are recycled or moved. The position tags set here are what onClick
        // reads back.
        if (albumsItemViewHolder.playlistAlbumSwipeRevealLayout != null) {
            viewBinderHelper.bind(albumsItemViewHolder.playlistAlbumSwipeRevealLayout, album.id.toString())
            albumsItemViewHolder.playlistAlbumSwipeRevealLayout!!.setOnClickListener(this)
            albumsItemViewHolder.playlistAlbumSwipeRevealLayout!!.tag = pos
            albumsItemViewHolder.playlistAlbumItemLayout.setOnClickListener(this)
            albumsItemViewHolder.playlistAlbumItemLayout.tag = pos
            albumsItemViewHolder.deleteBTN.setOnClickListener(this)
            albumsItemViewHolder.deleteBTN.tag = pos
        }

        val mFragmentManager = (context as FragmentActivity).supportFragmentManager

        // Setting this lambda replaces the adapter-wide listener set just above on the same
        // layout, so a tap on the row opens the album screen. Each extra key comes from a string
        // resource, so the receiving activity must read it with the same resources.
        albumsItemViewHolder.playlistAlbumItemLayout.setOnClickListener {

            val intent = Intent(context, AlbumSongsActivity::class.java)
            val bundle = Bundle()

            bundle.putInt(context.getString(R.string.artist_id), album.artist_id)
            bundle.putInt(context.getString(R.string.id), album.id)
            // The URL is built the same way as for the thumbnail, so the next screen gets the same
            // encoded address.
            val albumImgUrl = AppController.urlSpace.replace(AppController.baseAlbumImageUrl + album.image, "%20")
            bundle.putString(context.getString(R.string.image_url), albumImgUrl)
            bundle.putString(context.getString(R.string.album_name), album.album_name)
            bundle.putString(context.getString(R.string.artist_name), album.artist_name)
            bundle.putString(context.getString(R.string.added), album.added)
            bundle.putInt(context.getString(R.string.album_length), album.album_length)
            bundle.putString(context.getString(R.string.year), album.year)
            bundle.putString(context.getString(R.string.genre_name), album.genre_name)
            bundle.putInt(context.getString(R.string.ndisc), album.ndisc)
            bundle.putString(context.getString(R.string.album_file), album.album_file)

            intent.putExtras(bundle)
            context.startActivity(intent)
        }


        // The popup is shown only when the network is connected and the user is logged in;
        // otherwise a short toast explains why. The popup gets the whole album list plus this
        // row's position, and playlist type 2 marks the entry as an album. Returning true consumes
        // the long press, so no tap follows it.
        albumsItemViewHolder.playlistAlbumItemLayout.setOnLongClickListener {
            if (AppController.isNetworkConnected()) {
                if (AppController.prefs.isLoggedIn) {
                    val popupPlaylistDialogFragment = PopupPlaylistDialogFragment(context as Activity)
                    val args = Bundle()
                    args.putInt(context.getString(R.string.id), album.id)
                    args.putString(context.getString(R.string.name), album.album_name)
                    args.putInt(context.getString(R.string.pos), pos)
                    args.putString(context.getString(R.string.filename), album.album_file)
                    args.putInt(context.getString(R.string.playlist_type_id), 2)
                    args.putString(context.getString(R.string.key_value), "PlaylistAlbumsFragment:")
                    args.putSerializable(context.getString(R.string.albumList), playlistAlbumModel)
                    popupPlaylistDialogFragment.arguments = args
                    popupPlaylistDialogFragment.show(mFragmentManager, "PopupPlaylistDialogFragment:")
                } else
                    AppController.showToastShort(context, context.getString(R.string.login_add_album_playlist))
            } else {
                AppController.showToastShort(context, context.getString(R.string.network_a_must))
            }
            return@setOnLongClickListener true
        }
    }

    override fun getItemCount(): Int = playlistAlbumModel.size

    /**
     * Throws on an out-of-range position, just like direct list access.
     */
    fun getItemAtPosition (position: Int): Album {
        return playlistAlbumModel[position]
    }

    /**
     * Depends on the Int tag set during binding. Only the delete button is handled; other views
     * with this listener do nothing here.
     */
    override fun onClick(v: View) {
        val position = v.tag as Int
        val album = playlistAlbumModel[position]
        when (v.id) {
            R.id.img_delete -> {

                // Passes playlist type 2 and the "PlaylistAlbumsFragment:" key, the same values
                // the long-press popup uses.
                AppController.deleteFromPlaylist(context as FragmentActivity, album.album_name.toString(), AppController.USER_ID!!, album.id, album.playlist_id, 2, position, "PlaylistAlbumsFragment:", album.playlist_name.toString(), null)

            }
        }
    }

    /**
     * The backing list changes first, then the notify calls keep RecyclerView and the later rows'
     * position tags in sync. An out-of-range position throws.
     */
    fun removeItem(position: Int) : Album {
        val model = playlistAlbumModel.removeAt(position)
        notifyItemRemoved(position)
        // For example, removing position 1 from five albums leaves four, so positions 1 to 3
        // rebind and their tags and captured positions shift down by one.
        notifyItemRangeChanged(position, playlistAlbumModel.size - position)
        return model
    }
    /**
     * Only the inserted row is notified, so rows after it keep the position tags from their last
     * bind.
     */
    fun addItem(position: Int, model: Album) {
        playlistAlbumModel.add(position, model)
        notifyItemInserted(position)
    }
    /**
     * For [A, B, C], moving 0 to 2 removes A to leave [B, C], then inserts at index 2 to give [B,
     * C, A]. This is followed by one notifyItemMoved call.
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val model = playlistAlbumModel.removeAt(fromPosition)
        playlistAlbumModel.add(toPosition, model)
        notifyItemMoved(fromPosition, toPosition)
    }
}
