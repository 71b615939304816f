/*
 * Shows a snackbar asking the user to upload a first-frame image first.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showUploadFirstFrameSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "请先上传首帧图片")
}
