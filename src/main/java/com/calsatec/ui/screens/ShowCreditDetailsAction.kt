/*
 * Returns a callback that only sets the credit-details flag to true; nothing here clears it.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ShowCreditDetailsAction(showCreditDetails: MutableState<Boolean>): () -> Unit = {
    showCreditDetails.value = true
}
