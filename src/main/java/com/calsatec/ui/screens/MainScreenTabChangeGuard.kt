/*
 * Passes each requested tab through resolveSelectedTab, then writes the result into the shared
 * selected tab state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class MainScreenTabChangeGuard(
    private val shortDramaEnabled: Boolean,
    private val selectedTab: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        // Tab 4 is redirected to tab 5 when short drama is disabled
        selectedTab.value = resolveSelectedTab(shortDramaEnabled, p1)
    }
}

/**
 * Every other request is clamped into 0..5: for example, 7 becomes 5 and -1 becomes 0, while 4
 * stays 4 when short drama is enabled.
 */
internal fun resolveSelectedTab(shortDramaEnabled: Boolean, tab: Int): Int =
    if (!shortDramaEnabled && tab == 4) 5 else tab.coerceIn(0, 5)
