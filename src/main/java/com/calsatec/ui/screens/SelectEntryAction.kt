/*
 * Click handler that passes an entry's API id and model to the select callback.
 */
package com.calsatec.ui.screens

internal class SelectEntryAction(
    private val onSelect: (String, String) -> Unit,
    private val entry: ImagePickerEntry
) : () -> Unit {
    override fun invoke() {
        onSelect(
            entry.api.id,
            entry.model
        )
    }
}
