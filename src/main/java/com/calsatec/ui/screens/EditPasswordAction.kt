/*
 * Click callback that opens the password editor by setting the editor state to "密码".
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class EditPasswordAction(
    private val editor: MutableState<String>
) : Function0<Unit> {

    override fun invoke() {
        editor.value = "密码"
    }
}
