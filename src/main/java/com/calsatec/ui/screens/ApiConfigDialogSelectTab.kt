/*
 * Tab click callback that stores its fixed index in the shared selected-tab state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState

internal class ApiConfigDialogSelectTab(
    private val idx: Int,
    private val selectedTab: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        selectedTab.intValue = idx
    }
}
