/*
 * Flips one asset's membership in a shared set of selected ids. It uses the selected flag captured
 * at construction rather than rereading the set.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.VideoReferenceAsset

private class ReferenceAssetToggle(
    private val selected: Boolean,
    private val asset: VideoReferenceAsset,
    private val selection: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Selected assets are removed, unselected ones are added
        selection.value =
            if (selected) selection.value - asset.id else selection.value + asset.id
    }
}
