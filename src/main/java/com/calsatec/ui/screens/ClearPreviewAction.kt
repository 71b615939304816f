/*
 * Defines a callback that closes the export file preview by setting the shared preview state to
 * null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.data.UnifiedAppApi

internal class ClearPreviewAction(
    private val preview: MutableState<UnifiedAppApi.ChatExportFile?>,
) : () -> Unit {
    override fun invoke() {
        preview.value = null
    }
}
