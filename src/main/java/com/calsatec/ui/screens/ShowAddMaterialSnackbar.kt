/*
 * Shows a snackbar saying the current input mode needs material added first.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showAddMaterialSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "当前输入方式需要先添加素材")
}
