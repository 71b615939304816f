/*
 * Renders the prompt dialog's card as a function object. The constructor captures the title, the
 * current text and three callbacks, and invoke draws a rounded dark card that passes all five
 * values unchanged to the column content, so edits and button presses reach the caller only
 * through those callbacks.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calsatec.ui.theme.DarkBackground2

// Card of the fullscreen prompt dialog, 70% of the available height
internal class MotionFullscreenPromptDialogCardContent(
    private val title: String,
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.70f),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = DarkBackground2)
        ) {
            // The Card's content lambda has a ColumnScope receiver, and that receiver is passed on
            // as the column content's scope argument.
            MotionFullscreenPromptDialogColumnContent(title = title, text = text, onTextChange = onTextChange, onDismiss = onDismiss, onConfirm = onConfirm).invoke(this)
        }
    }
}
