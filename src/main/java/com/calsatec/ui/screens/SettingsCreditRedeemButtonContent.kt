/*
 * Draws the inner content of the redeem button from the shared submitting flag.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsCreditRedeemButtonContent(
    private val submitting: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(button: RowScope) {
        if (submitting.value) {
            // While submitting, the spinner replaces the label, so the button shows no text until
            // the flag is cleared again.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            // This label shows whenever submitting is false.
            Text("立即兑换")
        }
    }
}
