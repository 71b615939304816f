/*
 * Click handler that closes the series dropdown by setting the shared visibility flag to false.
 */
package com.calsatec.ui.screens

internal class AddToVideoLibraryHideSeriesMenu(
    private val showSeriesMenu: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                        showSeriesMenu.value = false
    }
}
