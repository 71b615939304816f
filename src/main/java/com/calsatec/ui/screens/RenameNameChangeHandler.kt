/*
 * Text-change callback that stores the input cut to its first 160 characters.
 */
package com.calsatec.ui.screens

private class RenameNameChangeHandler(
    private val name: androidx.compose.runtime.MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        name.value = input.take(160)
    }
}
