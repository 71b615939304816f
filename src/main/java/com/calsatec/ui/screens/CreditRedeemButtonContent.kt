/*
 * Fills a redeem button row with an 18dp spinner while a submit is in progress, otherwise with the
 * redeem label.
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

@Composable
private fun RowScope.CreditRedeemButtonContent(submitting: MutableState<Boolean>) {
    // The shared state is read on each composition, so flipping submitting swaps the content when
    // the row recomposes.
    if (submitting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Text("立即兑换")
    }
}
