package com.galralor.theplug.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.galralor.theplug.R
import com.galralor.theplug.activity.MainActivity

/**
 * Provides the [CastOptions]: the Chromecast receiver app to launch and
 * the media notification, which opens [MainActivity], used while casting.
 *
 * `getAdditionalSessionProviders` returns null: no additional
 * SessionProviders are supplied.
 */
class CastOptionsProvider : OptionsProvider {

    override fun getCastOptions(context: Context): CastOptions {
        // Tapping the casting media notification opens MainActivity.
        val expandedNotificationSetting = NotificationOptions.Builder()
            .setTargetActivityClassName(MainActivity::class.java.name)
            .build()

        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(expandedNotificationSetting)
            .build()

        // The receiver app ID comes from the cast_app_id string resource, so it can be changed
        // there without code edits.
        return CastOptions.Builder()
            .setReceiverApplicationId(context.getString(R.string.cast_app_id))
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
