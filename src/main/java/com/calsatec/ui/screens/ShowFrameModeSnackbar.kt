/*
 * Shows a snackbar saying first-and-last-frame mode accepts only images and asking for new
 * material.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showFrameModeSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "首尾帧模式仅支持图片，请重新选择素材")
}
