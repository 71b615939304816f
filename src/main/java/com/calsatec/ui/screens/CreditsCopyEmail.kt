/*
 * Copies the session user's email to the clipboard. If the session, user or email is null, it
 * passes an empty string instead.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calsatec.data.AppAccountSession

internal class CreditsCopyEmail(
    private val session: MutableState<AppAccountSession?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(context, session.value?.user?.email.orEmpty())
    }
}
