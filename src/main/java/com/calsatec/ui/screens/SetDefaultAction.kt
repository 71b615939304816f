/*
 * Click handler that passes an entry's API id and model to the set-default callback.
 */
package com.calsatec.ui.screens

internal class SetDefaultAction(
    private val onSetDefault: (String, String) -> Unit,
    private val entry: ImagePickerEntry
) : () -> Unit {
    override fun invoke() {
        onSetDefault(
            entry.api.id,
            entry.model
        )
    }
}
