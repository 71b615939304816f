/*
 * Click callback that navigates by setting the page state to "账号管理"; readers of that state decide
 * what shows.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class OpenAccountManageAction(
    private val page: MutableState<String>
) : Function0<Unit> {

    override fun invoke() {
        page.value = "账号管理"
    }
}
