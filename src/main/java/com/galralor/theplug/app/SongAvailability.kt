/*
 * Reports whether an audio link is available by delegating the check to
 * AppController.checkUrlExists.
 */
package com.galralor.theplug.app

internal suspend fun isSongAvailable(audioLink: String): Boolean {
    return AppController.checkUrlExists(audioLink)
}
