/*
 * Shows a snackbar asking the user to get this run's estimated cost before generating.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showEstimateFirstSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "请先获取本次预估费用后再生成")
}
