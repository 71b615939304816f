/*
 * Draws the inside of the legacy credits refresh button: a small spinner while loading, otherwise
 * a refresh icon, then a gap and the text label. It is a row-scoped Compose content lambda written
 * as a class, and it reads the shared loading flag.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class LegacyCreditsRefreshLabel(
    private val loading: MutableState<Boolean>
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading loading.value inside the composable subscribes it to that state, so toggling the
        // flag recomposes the button between spinner and icon.
        if (loading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                Icons.Filled.Refresh,
                contentDescription = null,
                modifier = Modifier.size(17.dp)
            )
        }
        // The 4 dp spacer sits after whichever indicator was drawn, so the label keeps the same
        // gap in both states.
        Spacer(Modifier.width(4.dp))
        Text("刷新")
    }
}
