/*
 * Draws a card for editing the raw script: a header with a character count above a multi-line text
 * field bound to scriptText. Each keystroke is written straight into scriptText, so the count and
 * every other reader of that state recompose from the same value. The field also writes its focus
 * into scriptHasFocus and registers the shared BringIntoViewRequester, so code outside the card
 * can scroll the field into view.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textTertiary

/**
 * The caller owns all three values, and this card only reads and writes them.
 */
internal class ScriptCardItem(
    private val scriptBringIntoViewRequester: BringIntoViewRequester,
    private val scriptHasFocus: MutableState<Boolean>,
    private val scriptText: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = cardBackground),
            border = BorderStroke(1.dp, cardBorder)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // weight(1f) lets the title take the spare width, which pushes the count to the
                // right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("原始剧本", modifier = Modifier.weight(1f), color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    // String.length counts UTF-16 units, so a 300-character Chinese script shows
                    // 300 字, while characters outside the BMP count twice.
                    Text("${scriptText.value.length} 字", color = textTertiary, fontSize = 10.sp)
                }
                // minLines 6 and maxLines 12 bound the visible lines, and heightIn holds the field
                // between 160dp and 260dp; longer text scrolls inside the field.
                OutlinedTextField(
                    value = scriptText.value,
                    onValueChange = { scriptText.value = it },
                    placeholder = scriptPlaceholder,
                    singleLine = false,
                    maxLines = 12,
                    minLines = 6,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 160.dp, max = 260.dp)
                        .bringIntoViewRequester(scriptBringIntoViewRequester)
                        .onFocusChanged { scriptHasFocus.value = it.isFocused }
                )
            }
        }
    }
}

/**
 * As a top-level value, the same placeholder lambda is passed on every recomposition.
 */
private val scriptPlaceholder: @Composable () -> Unit = {
    Text("先粘贴或改写本集剧本", color = textTertiary, fontSize = 12.sp)
}
