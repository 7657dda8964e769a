/*
 * Animates the given pager to page index 2, suspending until the scroll finishes.
 */
package com.galralor.theplug.activity

import androidx.compose.foundation.pager.PagerState

private suspend fun animateScrollToThirdPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(2)
}
