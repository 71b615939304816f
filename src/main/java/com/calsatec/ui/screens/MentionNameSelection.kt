/*
 * Binds one name to a callback, so invoking it reports that name.
 */
package com.calsatec.ui.screens

private class MentionNameSelection(
    private val onSelected: (String) -> Unit,
    private val name: String
) : () -> Unit {
    override fun invoke() = onSelected(name)
}
