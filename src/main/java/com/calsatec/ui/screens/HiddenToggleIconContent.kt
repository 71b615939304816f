/*
 * Draws the amount-visibility eye icon from a Boolean Compose state, so it redraws whenever that
 * flag changes; ToggleHiddenAction inverts such a flag.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calsatec.ui.theme.accentGreen

internal class HiddenToggleIconContent(
    private val hidden: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        // When hidden is true the crossed-out VisibilityOff icon shows, otherwise Visibility; the
        // description "隐藏或显示金额" is the same in both states.
        Icon(
            if (hidden.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            "隐藏或显示金额", Modifier.size(16.dp), tint = accentGreen
        )
    }
}
