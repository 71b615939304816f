/*
 * Writes the requested tab index into shared state exactly as given, with no clamping or redirect.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

private class MainScreenTabSelector(
    private val selectedTab: MutableState<Int>
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        selectedTab.value = p1
    }
}
