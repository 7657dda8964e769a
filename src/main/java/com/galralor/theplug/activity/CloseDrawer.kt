/*
 * Suspends until the drawer state finishes its close animation.
 */
package com.galralor.theplug.activity

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
