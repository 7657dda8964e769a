package com.galralor.theplug.utility

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps one random token per installation, made on first use and kept in its own preferences
 * file, so it changes only when the app's data is cleared.
 */
object AppInstanceManager {

    private val aimTAG = "AppInstanceManager:"
    private const val instancePREF = "theplug.instance.prefs"
    private const val keyInstanceToken = "instanceToken"

    suspend fun getOrGenerateInstanceToken(ctx: Context): String = withContext(Dispatchers.IO) {
        val prefs = ctx.getSharedPreferences(instancePREF, Context.MODE_PRIVATE)
        var token = prefs.getString(keyInstanceToken, null)
        if (token == null) {
            token = UUID.randomUUID().toString()
            prefs.edit().putString(keyInstanceToken, token).commit()
            ThePlugLog.i(aimTAG, "New instance token: $token")
        }
        token
    }
}
