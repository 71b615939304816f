/*
 * Callback usable anywhere a () -> Unit is expected; calling it sets the pending category model
 * state to null.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.DiscoveredModelInfo

internal class ClearPendingCategoryModel(
    private val pendingCategoryModel: MutableState<DiscoveredModelInfo?>
) : () -> Unit {
    override fun invoke() {
        setPendingCategoryModel(pendingCategoryModel, null)
    }
}
