/*
 * Calls onService with the fixed key "公告" each time it runs.
 */
package com.calsatec.ui.screens

internal class CreditsServiceAction(
    private val onService: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onService("公告")
    }
}
