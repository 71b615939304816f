/*
 * Moves one asset to the given category, reloads the library so the list shows the change, then
 * closes the move dialog by clearing its target.
 */
package com.calsatec.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.AssetLibraryData
import com.calsatec.data.AssetLibraryStore
import com.calsatec.data.LibraryAsset

internal class MoveConfirmAction(
    private val context: Context,
    private val asset: LibraryAsset,
    private val category: String,
    private val libraryState: MutableState<AssetLibraryData>,
    private val moveTargetState: MutableState<LibraryAsset?>,
) : () -> Unit {
    override fun invoke() {
        // The store call must come before load, or the reloaded data would not yet show the new
        // category.
        AssetLibraryStore.moveAsset(context, asset, category)
        libraryState.value = AssetLibraryStore.load(context)
        moveTargetState.value = null
    }
}
