/*
 * Cancels the wrapped playlist fetch request whenever invoked; the cause is ignored.
 */
package com.galralor.theplug.app

internal class FetchPlaylistsCancelHandler(private val request: FetchPlaylistsRequest) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        request.cancel()
    }
}
