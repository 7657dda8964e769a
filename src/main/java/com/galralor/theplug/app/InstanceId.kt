/*
 * Gets or generates the app instance token, caches it in AppController, then returns it.
 */
package com.galralor.theplug.app

import com.galralor.theplug.utility.AppInstanceManager

internal suspend fun fetchInstanceId(): String {
    val id = AppInstanceManager.getOrGenerateInstanceToken(AppController.appContext)
    AppController.cachedInstanceID = id
    return id
}
