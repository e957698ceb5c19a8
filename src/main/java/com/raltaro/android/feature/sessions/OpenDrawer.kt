/*
 * Suspends until the given drawer has finished opening.
 */
package com.raltaro.android.feature.sessions

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
