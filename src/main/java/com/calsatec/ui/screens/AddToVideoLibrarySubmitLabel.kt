/*
 * Label content for the submit button. It shows a progress text while a submission runs and the
 * confirm text otherwise, coloured purple700 when submitting is allowed and textTertiary when it
 * is not.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textTertiary

internal class AddToVideoLibrarySubmitLabel(
    private val canSubmit: Boolean,
    private val isSubmitting: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (androidx.compose.foundation.layout.RowScope) -> Unit {
    @Composable
    override fun invoke(p1: androidx.compose.foundation.layout.RowScope) {
                    Text(
                        text = if (isSubmitting.value) "加入中..." else "确认加入",
                        color = if (canSubmit) purple700 else textTertiary,
                        fontWeight = FontWeight.Bold,
                    )
    }
}
