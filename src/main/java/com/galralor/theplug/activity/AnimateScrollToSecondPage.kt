/*
 * Animates the given pager to page index 1, suspending until the scroll finishes.
 */
package com.galralor.theplug.activity

import androidx.compose.foundation.pager.PagerState

private suspend fun animateScrollToSecondPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
