/*
 * Renders the test button text from the shared testing flag, showing an in-progress label while a
 * test runs.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class RemoteContentTestLabel(
    private val testing: MutableState<Boolean>
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading testing.value here makes the label recompose whenever the test action toggles
        // the flag.
        val label = if (testing.value) "检测中" else "检测连接"
        Text(label)
    }
}
