package com.galralor.theplug.app

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Puts the loaded album art into the media session's metadata. Without art the metadata goes
 * out as it is.
 */
class MetaDataTarget(private val builder: MediaMetadata.Builder, private val service: ThePlugService) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        builder.putBitmap(MediaMetadata.METADATA_KEY_ART, bitmap)
        service.mSession?.setMetadata(builder.build())
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        service.mSession?.setMetadata(builder.build())
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
