/*
 * Shows the given reference error text as a snackbar, suspending the caller until the snackbar is
 * dismissed or times out.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showReferenceErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    referenceError: String
) {
    snackbarHostState.showSnackbar(message = referenceError)
}
