/*
 * Suspends until the drawer state finishes closing, with the same body as closeDrawer.
 */
package com.galralor.theplug.activity

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerOnly(drawerState: DrawerState) {
    drawerState.close()
}
