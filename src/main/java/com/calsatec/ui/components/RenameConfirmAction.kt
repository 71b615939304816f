/*
 * Renames one asset to the current draft text, reloads the library, then closes the rename dialog.
 */
package com.calsatec.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.AssetLibraryData
import com.calsatec.data.AssetLibraryStore
import com.calsatec.data.LibraryAsset

internal class RenameConfirmAction(
    private val context: Context,
    private val asset: LibraryAsset,
    private val renameDraftState: MutableState<String>,
    private val libraryState: MutableState<AssetLibraryData>,
    private val renameTargetState: MutableState<LibraryAsset?>,
) : () -> Unit {
    /**
     * The draft is read when the user confirms, not when the action is built, so the latest edit
     * is the one used.
     */
    override fun invoke() {
        AssetLibraryStore.renameAsset(context, asset, renameDraftState.value)
        // Reloading after the store call makes the list show the new name; closing comes last.
        libraryState.value = AssetLibraryStore.load(context)
        renameTargetState.value = null
    }
}
