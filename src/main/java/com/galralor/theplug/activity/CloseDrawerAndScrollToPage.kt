/*
 * Closes the drawer and, once that suspend call returns, jumps the pager straight to page tabIdx
 * without animating.
 */
package com.galralor.theplug.activity

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.DrawerState

private suspend fun closeDrawerAndScrollToPage(
    drawerState: DrawerState,
    pagerState: PagerState,
    tabIdx: Int
) {
    drawerState.close()
    pagerState.scrollToPage(tabIdx)
}
