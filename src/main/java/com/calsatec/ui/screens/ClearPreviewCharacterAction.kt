/*
 * Closes the character image preview by setting both the character ID and the selected asset ID to
 * null, so no stale asset stays selected.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0

internal class ClearPreviewCharacterAction constructor(
    private val previewCharacterId: MutableState<String?>,
    private val previewCharacterAssetId: MutableState<String?>
) : Function0<Unit> {
    public override operator fun invoke() {
        previewCharacterId.value = null
        previewCharacterAssetId.value = null
    }
}
