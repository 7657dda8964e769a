package com.galralor.theplug.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.galralor.theplug.R
import com.galralor.theplug.activity.MainActivity
import com.galralor.theplug.app.AppController
import com.galralor.theplug.model.Artist
import com.squareup.picasso.Picasso

/**
 * Lists artists. The context must be a FragmentActivity, because onBindViewHolder casts it.
 */
class ArtistsAdapter(private val context: Context, private var artistModel: ArrayList<Artist>) : RecyclerView.Adapter<ArtistsAdapter.ArtistsItemViewHolder>() {

    /**
     * Implement `onBindViewHolder` method to bind the view elements with data.
     *
     * @param artistsItemViewHolder ArtistsItemViewHolder instance.
     * @param i                     The position where to set the view.
     */
    override fun onBindViewHolder(artistsItemViewHolder: ArtistsItemViewHolder, i: Int) {

        val artist = artistModel[i]

        artistsItemViewHolder.bind(artist)

        //need the context of whole activity rather than this class context to use supportfragmentmanager
        val activity = context as FragmentActivity
        // The URL is the base artist URL plus the id and ".jpg"; for example, artist_id 42 gives
        // base + "42.jpg". The leading "" makes the expression a String concatenation.
        val imgUrl = "" + AppController.baseArtistImageUrl + artist.artist_id + ".jpg"

        // The launcher icon shows while loading and stays if the load fails, so a row is never
        // left blank.
        Picasso.get().load(AppController.urlSpace.replace(imgUrl, "%20"))
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(artistsItemViewHolder.artistImageView)

        // The image view is passed along with the id and name, so viewArtistAlbum gets the
        // thumbnail view for the artist's albums.
        artistsItemViewHolder.artistRelativeLayout.setOnClickListener {

            //Passing artist id and artist name to show the artist's albums
            AppController.viewArtistAlbum(activity, MainActivity.mainLayout, artist.artist_id, artist.artist_name,
                    context.getString(R.string.artist_album_key), artistsItemViewHolder.artistImageView)

        }

        // A long press is consumed and does nothing, so no click follows it.
        artistsItemViewHolder.artistRelativeLayout.setOnLongClickListener { true }

    }

    /**
     * Implement `onCreateViewHolder` method to inflate the view and initialize the LayoutView.
     *
     * @param viewGroup instance.
     * @param viewType  The ViewType of the inflated view.
     * @return ArtistsItemViewHolder.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ArtistsItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_item_artist, viewGroup, false)
        return ArtistsItemViewHolder(view)
    }

    /**
     * Add all the Artist details to the ArrayList 'ArtistModel'.
     *
     * @param artistModels The ArrayList [Artist details to
     * add to the artist model].
     */
    fun setFilter(artistModels: List<Artist>?) {
        // The rows are replaced with a copy, and the caller's list is not kept. A null argument
        // throws at the !!.
        artistModel = ArrayList()
        artistModel.addAll(artistModels!!)
        notifyDataSetChanged()
    }

    /**
     * Get the size of the artist list.
     *
     * @return The artist list size.
     */
    override fun getItemCount(): Int {
        return artistModel.size
    }

    /**
     * Get the item at the specified position in the list.
     *
     * @param position The item position in list.
     * @return The Artist list item that matches the position of artist list.
     */
    fun getItemAtPosition(position: Int): Artist {
        return artistModel[position]
    }

    inner class ArtistsItemViewHolder     /**
     * Constructor for [.ArtistsItemViewHolder].
     *
     * @param itemView of type `View`
     */
    (itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * A custom `TextView` view to display the artist name.
         */
        private val aArtistTextView: TextView = itemView.findViewById(R.id.artist_name)

        /**
         * An `ImageView` to display the artist image.
         */
        val artistImageView: ImageView = itemView.findViewById(R.id.artist_thumbnail)

        /**
         * A custom `RelativeLayout` to display the card view.
         */
        val artistRelativeLayout: RelativeLayout = itemView.findViewById(R.id.artist_list_layout_item)

        /**
         * Bind method to represent the artist model.
         *
         * @param artist model of Artist
         */
        fun bind(artist: Artist) {
            aArtistTextView.text = artist.artist_name
        }
    }
}
