/*
 * Calls syncState every 500 ms without end; only cancelling the calling coroutine stops the loop.
 */
package com.galralor.theplug.player

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

internal suspend fun PlayerViewModel.pollSyncState() {
    while (true) {
        syncState()
        delay(500.toDuration(DurationUnit.MILLISECONDS))
    }
}
