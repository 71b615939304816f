/*
 * Click callback that passes the key "反馈" to the onService handler.
 */
package com.calsatec.ui.screens

import kotlin.Unit

internal class OpenFeedbackAction(
    private val onService: Function1<String, Unit>
) : Function0<Unit> {

    override fun invoke() {
        onService("反馈")
    }
}
