/*
 * Records acceptance of the legal documents through the activity's prefsManager, then sets the two
 * Compose states so the agreement counts as accepted and is hidden.
 */
package com.calsatec

import androidx.compose.runtime.MutableState

internal class AcceptLegalAction(
    private val activity: MainActivity,
    private val legalAccepted: MutableState<Boolean>,
    private val showLegalAgreement: MutableState<Boolean>,
) : () -> kotlin.Unit {
    override fun invoke() {
        activity.prefsManager.acceptLegalDocuments("2026-08-04")
        legalAccepted.value = true
        showLegalAgreement.value = false
    }
}
