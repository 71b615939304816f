/*
 * Draws the inside of the activation button as a full-size box whose background and content follow
 * two mutable states owned by the caller. Because it reads isActivating and activationCode through
 * .value, the button recomposes whenever either changes. While activating it shows a spinner;
 * otherwise it shows a bold white label chosen by isUpgrade.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.Purple700
import com.calsatec.ui.theme.Purple800

/**
 * Declared on RowScope so it can sit in a Row-scoped content lambda; it only reads the states and
 * never writes them.
 */
@Composable
internal fun RowScope.ActivationButtonContent(
    isActivating: MutableState<Boolean>,
    activationCode: MutableState<String>,
    isUpgrade: Boolean,
) {
    // Grey background while activating or when no code has been entered
    val buttonBackground = if (!isActivating.value && activationCode.value.isNotBlank()) {
        Brush.linearGradient(listOf(Purple700, Purple800))
    } else {
        // Both stops are the same grey, so this gives a flat fill while background still receives
        // a Brush.
        Brush.linearGradient(listOf(Color(0xFFCCCCCC), Color(0xFFCCCCCC)))
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(buttonBackground),
        contentAlignment = Alignment.Center,
    ) {
        // The purple gradient needs both not activating and a non-blank code, so isActivating true
        // with code "ABC" shows the spinner over grey.
        if (isActivating.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // isUpgrade only switches the label text; size, colour and weight stay the same.
            Text(
                if (isUpgrade) "升 级 授 权" else "激 活",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
