/*
 * Click callback that switches the page state to "推广邀请" and sets the referral page counter.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class ReferralPageAction(
    private val page: MutableState<String>,
    private val referralPage: MutableIntState
) : Function0<Unit> {

    override fun invoke() {
        page.value = "推广邀请"
        // Writing 1 on every open restarts at page 1 instead of keeping an earlier value.
        referralPage.intValue = 1
    }
}
