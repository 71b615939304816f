/*
 * Shows the full-width generation button for the chosen shots, gating it on both having a
 * selection and preflight.ready.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calsatec.model.StoryboardShot
import com.calsatec.ui.theme.purple700

internal class ShortDramaPreflightButton(
    private val selectedShots: List<StoryboardShot>,
    private val preflight: GenerationPreflight,
    private val showPreflightConfirm: MutableState<Boolean>
) : @Composable LazyItemScope.() -> Unit {
    @Composable override fun invoke(scope: LazyItemScope) {
        // With 2 selected shots but preflight not ready, enabled is false; with preflight ready
        // but an empty list, it is also false.
        val enabled = selectedShots.isNotEmpty() && preflight.ready
        // The click handler is remembered per showPreflightConfirm instance, while the label
        // content is rebuilt from selectedShots on each composition.
        Button(
            onClick = remember(showPreflightConfirm) { ShowPreflightConfirmOnClick(showPreflightConfirm) },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = purple700),
            content = ShortDramaButtonLabel(selectedShots)
        )
    }
}
