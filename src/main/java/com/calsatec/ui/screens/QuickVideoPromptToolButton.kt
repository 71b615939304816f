/*
 * Draws one 34dp rounded square that shows an emoji and calls onClick when tapped.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder

/** A square tool button of the prompt header: an emoji [icon], described by [label]. */
@Composable
internal fun QuickVideoPromptToolButton(icon: String, label: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the press ripple stays inside the 9dp corners. The
    // semantics block gives the emoji-only button its label as the spoken description.
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(cardBackground)
            .border(1.dp, cardBorder, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) {
        // The box's contentAlignment centres the 15sp emoji in the square.
        Text(icon, fontSize = 15.sp)
    }
}
