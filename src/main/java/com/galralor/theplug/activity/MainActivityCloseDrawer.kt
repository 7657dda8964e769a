/*
 * Suspends until the given drawer has animated to its closed state.
 */
package com.galralor.theplug.activity

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
