/*
 * Renders the scrollable body of the video capability details dialog from three sources: a manual
 * override profile, a capability record, and on-device runtime counters with an observed profile.
 * Each detail row builds its text from the capability's values, with a lambda that joins the
 * observed profile's values and shows 未知 when those are blank too. The presence of userProfile
 * decides which action is offered: adopting the observed profile through onUseObserved, or
 * clearing the override through onClearOverride. The function keeps no state, so every change goes
 * through the caller's callbacks.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope

import com.calsatec.model.ModelCapability
import com.calsatec.model.MotionApiConfig
import com.calsatec.model.UserVideoCapabilityProfile
import com.calsatec.model.VideoModelRuntimeStats
import com.calsatec.ui.theme.purple700
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

// Card content of the video capability details dialog.
@Composable
private fun ColumnScope.capabilityDetailsContent(
    userProfile: UserVideoCapabilityProfile?,
    capability: ModelCapability?,
    runtime: VideoModelRuntimeStats,
    observed: UserVideoCapabilityProfile?,
    onClearOverride: () -> Unit,
    onDismiss: () -> Unit,
    api: MotionApiConfig,
    onUseObserved: (UserVideoCapabilityProfile) -> Unit
) {
    // Padding is applied after verticalScroll, so it sits inside the scrolled content and scrolls
    // with it.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the title column take the remaining width, which keeps the close
            // button at the right edge.
            Column(Modifier.weight(1f)) {
                Text("模型能力详情", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(api.userFacingVideoModelName(), color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, null, tint = textTertiary) }
        }
        // Checks run in priority order: an override wins even when a builtin capability exists. A
        // capability whose source is not builtin counts only if the device has at least one
        // success; otherwise the row shows 尚未验证.
        CapabilityDetailLine("能力来源", when {
            userProfile != null -> "用户手动覆盖"
            capability?.source == "builtin" -> "内置/远程能力库"
            runtime.successCount > 0 -> "本机成功观察记录"
            else -> "尚未验证"
        })
        CapabilityDetailLine("支持比例", capability?.ratios?.joinToString("、").ifNullOrBlank { observed?.ratios?.joinToString("、").orEmpty().ifBlank { "未知" } })
        CapabilityDetailLine("支持清晰度", capability?.resolutions?.joinToString("、").ifNullOrBlank { observed?.resolutions?.joinToString("、").orEmpty().ifBlank { "未知" } })
        // The joined durations get the seconds unit appended, so [5, 10] shows as 5、10 秒.
        CapabilityDetailLine("支持时长", capability?.durationsSeconds?.joinToString("、")?.let { "$it 秒" }.ifNullOrBlank { observed?.durationsSeconds?.joinToString("、")?.let { "$it 秒" }.orEmpty().ifBlank { "未知" } })
        CapabilityDetailLine("输入方式", capability?.inputModes?.joinToString("、").ifNullOrBlank { observed?.inputModes?.joinToString("、").orEmpty().ifBlank { "未知" } })
        CapabilityDetailLine("原生声音", when {
            // A confirmed true from either source wins over false from the other. For example,
            // capability false with observed true shows 已确认支持.
            capability?.nativeAudio == true || observed?.nativeAudio == true -> "已确认支持"
            capability?.nativeAudio == false || observed?.nativeAudio == false -> "已确认不支持"
            else -> "未知"
        })
        // The success-rate part is added only when totalCount is above zero, so a model that has
        // never run shows just the two counts.
        Text(
            "本机记录：成功 ${runtime.successCount} 次，失败 ${runtime.failureCount} 次" + if (runtime.totalCount > 0) "，成功率 ${runtime.successRate}%" else "",
            color = textTertiary,
            fontSize = 10.sp
        )
        // This condition and the one below are exclusive, so the dialog offers at most one of the
        // two actions.
        if (observed != null && userProfile == null) {
            Text(
                "可以将本机成功观察到的能力转为手动能力档案，后续会优先使用该档案，不再依赖猜测。",
                color = textSecondary,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
            // Passes the captured, non-null observed profile to the caller, which decides how it
            // becomes the manual profile.
            Button(
                onClick = { onUseObserved(observed) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = purple700)
            ) { Text("将观察结果设为手动能力") }
        }
        if (userProfile != null) {
            TextButton(onClick = onClearOverride, modifier = Modifier.align(Alignment.End)) {
                Text("清除手动覆盖")
            }
        }
    }
}
