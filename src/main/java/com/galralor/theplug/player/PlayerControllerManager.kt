/*
 * Connects to the playback session of ThePlugService through a Media3 MediaController that is
 * built asynchronously, then hands the result to callbacks. At most one controller or pending
 * build is held at a time. Connect always releases the previous one first, and release drops both.
 */
package com.galralor.theplug.player

import android.content.ComponentName
import android.content.Context

import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.galralor.theplug.service.ThePlugService

class PlayerControllerManager(
    private val context: Context,
) {
    private var controller: MediaController? = null
    private var pending: ListenableFuture<MediaController>? = null

    fun connect(
        onConnected: (MediaController) -> Unit,
        onError: (Throwable) -> Unit = {},
    ) {
        val token =
            SessionToken(
                context,
                ComponentName(context, ThePlugService::class.java),
            )

        release()
        val future = MediaController.Builder(context, token).buildAsync()
        pending = future

        future.addListener(
            {
                // A later connect or release replaces or clears pending, so a stale completion is
                // ignored here.
                if (pending !== future) return@addListener
                pending = null
                // get throws if the build failed or was cancelled, and that exception goes to
                // onError.
                try {
                    controller = future.get()
                    onConnected(controller!!)
                } catch (e: Exception) {
                    onError(e)
                }
            },
            MoreExecutors.directExecutor(),
        )
    }

    fun release() {
        // Cancels an unfinished build, or releases its controller if the build already completed.
        pending?.let { MediaController.releaseFuture(it) }
        pending = null
        controller?.release()
        controller = null
    }
}
