/*
 * Cancels the wrapped add-to-playlist request whenever invoked; the cause is ignored.
 */
package com.galralor.theplug.app

internal class AddToPlaylistCancelHandler(private val request: AddToPlaylistRequest) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        request.cancel()
    }
}
