/*
 * Composable placeholder for the API key field, drawn in the tertiary text colour at 12sp.
 */
package com.calsatec.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.textTertiary

private class ApiKeyFieldHint(
    private val kind: MediaApiKind
) {
    @Composable
    operator fun invoke() {
        // Video kind shows example key formats; any other kind shows a generic service-key prompt.
        Text(if (kind == MediaApiKind.VIDEO) "可灵: accessKeyId:secretKey  其他: sk-xxx" else "输入音频服务密钥",
            color = textTertiary, fontSize = 12.sp)
    }
}
