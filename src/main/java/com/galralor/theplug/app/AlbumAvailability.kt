/*
 * Reports whether the album file URL exists, delegating to AppController.checkUrlExists.
 */
package com.galralor.theplug.app

internal suspend fun isAlbumAvailable(albumFileUrl: String): Boolean {
    return AppController.checkUrlExists(albumFileUrl)
}
