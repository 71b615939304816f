/*
 * Draws the inside of the trim-confirm button. While the shared isTrimming flag is true it shows
 * only a small white spinner, and otherwise a check icon, a 5 dp gap and the label.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── 辅助组件 ──────────────────────────────────────────────────────────────────

@Composable
internal fun androidx.compose.foundation.layout.RowScope.TrimButtonContent(
    isTrimming: MutableState<Boolean>
) {
    // Reading isTrimming.value here makes the button recompose whenever the flag flips, which
    // swaps the two layouts.
    if (isTrimming.value) {
        // The spinner replaces the icon and the label together, so the button shows no text while
        // busy.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // The null content description marks the icon as decorative, and the label beside it
        // carries the meaning.
        Icon(Icons.Default.Check, null, Modifier.size(17.dp))
        Spacer(Modifier.width(5.dp))
        Text("使用此片段", fontSize = 13.sp)
    }
}
