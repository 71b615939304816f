/*
 * Draws the content of the refresh button, switching between an idle look and a busy look
 * according to the shared updating flag.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.CapabilityRefreshLabel(updating: MutableState<Boolean>) {
    // Because updating.value is read during composition, this label recomposes whenever the
    // refresh action flips the flag.
    if (updating.value) {
        // The 20dp white spinner with a 10dp gap stands where the 19dp icon with an 8dp gap sits
        // when idle.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(10.dp))
    } else {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = null,
            modifier = Modifier.size(19.dp)
        )
        Spacer(Modifier.width(8.dp))
    }
    // The text follows the same flag, so spinner and wording always change together.
    Text(
        if (updating.value) "正在更新" else "立即更新能力库",
        fontWeight = FontWeight.Bold
    )
}
