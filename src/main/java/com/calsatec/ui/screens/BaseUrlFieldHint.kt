/*
 * Composable placeholder for the base URL field: the video kind shows a video endpoint example,
 * and any other kind a generic example URL, both at 13sp.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textTertiary

private class BaseUrlFieldHint(
    private val kind: MediaApiKind
) {
    @Composable
    operator fun invoke() {
        Text(if (kind == MediaApiKind.VIDEO) "https://api.klingai.com/v1" else "https://api.example.com/v1",
            color = textTertiary, fontSize = 13.sp)
    }
}
