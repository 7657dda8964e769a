/*
 * Animates the given pager to page index 0, suspending until the scroll finishes.
 */
package com.galralor.theplug.activity

import androidx.compose.foundation.pager.PagerState

private suspend fun animateScrollToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
