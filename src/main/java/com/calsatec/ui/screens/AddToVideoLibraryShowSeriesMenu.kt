/*
 * Click handler that opens the series dropdown by setting the shared visibility flag to true.
 */
package com.calsatec.ui.screens

internal class AddToVideoLibraryShowSeriesMenu(
    private val showSeriesMenu: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                        showSeriesMenu.value = true
    }
}
