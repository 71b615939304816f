/*
 * Shows a snackbar asking the user to configure the cloud video service and choose a model first.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.SnackbarHostState

private suspend fun showConfigureServiceSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(message = "请先配置云端视频服务并选择模型")
}
