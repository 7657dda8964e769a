/*
 * Suspends until the drawer state finishes its open animation.
 */
package com.galralor.theplug.activity

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
