/*
 * Shows the current analysis status as a rounded card inside a lazy list item, driven by two
 * states the caller owns. While the analyzing flag is true, a small spinner comes before the
 * message text. Once the flag turns false, the spinner goes away and the same message stays on
 * screen in the accent green color.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.surfaceColor
import com.calsatec.ui.theme.textSecondary

/**
 * Only reads its two state holders. Other code updates them, and this row recomposes to match.
 */
internal class DramaScriptStageAnalysisStatusRow(
    private val isAnalyzing: MutableState<Boolean>,
    private val analysisMessage: MutableState<String>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(9.dp))
                    .background(surfaceColor(Color(0xFF202124)))
                    .border(1.dp, cardBorder, RoundedCornerShape(9.dp))
                    .padding(11.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner is added only while analyzing, so the 9.dp spacing appears only when
                // both children are present.
                if (isAnalyzing.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = purple700,
                        strokeWidth = 2.dp
                    )
                }
                // An empty message still renders, as an empty Text inside the bordered card.
                Text(
                    text = analysisMessage.value,
                    color = if (isAnalyzing.value) textSecondary else accentGreen,
                    fontSize = 11.sp
                )
            }
    }
}
