/*
 * This target changes the shared builder itself, so the large icon stays for every later build
 * from it. It posts through the manager it was given rather than looking one up.
 */
package com.galralor.theplug.app

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.app.NotificationCompat
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * Makes the loaded album art the media-style notification's large icon and posts it again.
 */
class NotificationTarget2(
    private val notificationBuilder: NotificationCompat.Builder,
    private val notificationManager: NotificationManager,
    private val service: ThePlugService
) : Target {

    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        notificationBuilder.setLargeIcon(bitmap)
        notificationManager.notify(service.notificationID, notificationBuilder.build())
    }

    /**
     * A failed load leaves the notification as last posted.
     */
    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
}
