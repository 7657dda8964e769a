/*
 * Album art reaches the notification only through the RemoteViews passed in. They are changed in
 * place and the builder is built again, so the art shows only if the builder was given these same
 * views.
 */
package com.galralor.theplug.app

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.galralor.theplug.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Puts the loaded album art into the custom notification's collapsed and expanded views and
 * posts the notification again.
 */
class NotificationTarget(
    private val remoteViews: RemoteViews,
    private val nowPlaying: RemoteViews,
    private val service: ThePlugService,
    private val notificationBuilder: NotificationCompat.Builder
) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        remoteViews.setImageViewBitmap(R.id.status_bar_icon, bitmap)
        nowPlaying.setImageViewBitmap(R.id.status_bar_album_art, bitmap)
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under service.notificationID replaces the notification already shown rather than
        // adding a second one.
        notificationManager.notify(service.notificationID, notificationBuilder.build())
    }

    /**
     * On failure nothing is reposted, so the earlier image stays.
     */
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
