/*
 * Callable that, on invoke, hands the shared page state and a fixed page name to setSettingsPage.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectAppearancePage(
    private val pageDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() = selectPage()

    private inline fun selectPage() {
        setSettingsPage(pageDelegate, "外观与通知")
    }
}
