/*
 * Shows a tappable card with the current cloud video model inside a lazy list item. It reads the
 * shared currentApi state to build a model count, a title, a capability badge and an optional
 * price line. A tap sets showModelPicker to true so the caller can open a picker. The card can be
 * tapped only while currentApi holds a config.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.videoModelPriceText
import com.calsatec.model.ModelCapability
import com.calsatec.model.MotionApiConfig
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/**
 * isBuiltIn picks where the badge comes from: the config's built-in ratio and resolution lists, or
 * the passed capability.
 */
@Composable
internal fun LazyItemScope.QuickVideoConfigCard(
    isBuiltIn: Boolean,
    capability: ModelCapability?,
    showModelPicker: MutableState<Boolean>,
    currentApi: MutableState<MotionApiConfig?>
) = run {
        // Clip comes before background so the fill keeps the rounded corners. Clickable comes
        // before padding so the padded area is also part of the touch target.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardBackground).border(1.dp, cardBorder, RoundedCornerShape(12.dp)).clickable(enabled = currentApi.value != null) { showModelPicker.value = true }.padding(horizontal=14.dp, vertical=11.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // The count falls back to 0 when there is no config or its model list is null.
                Text("当前视频模型 · ${currentApi.value?.availableModels?.size ?: 0} 个可选", color = textTertiary, fontSize = 11.sp)
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null config shows the not-configured text in accentRed. A config whose
                    // display name is blank shows the no-model text. Otherwise the name from
                    // userFacingVideoModelName is shown.
                    Text(
                        currentApi.value?.let { userFacingVideoModelName(it) }?.ifBlank { "未选择模型" } ?: "未配置云端视频服务", color = if (currentApi.value==null) accentRed else textPrimary, fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                    )
                    // For example, 3 built-in ratios and resolutions ["720p","1080p"] give "3 种比例
                    // · 720p/1080p". An empty ratio list or an empty resolution list drops that
                    // part.
                    val badge = if (isBuiltIn) {
                        listOfNotNull(currentApi.value?.builtInVideoRatios?.size?.takeIf { it > 0 }?.let { "$it 种比例" }, currentApi.value?.builtInVideoResolutions?.joinToString("/")?.takeIf { it.isNotBlank() }).joinToString(" · ")
                    } else {
                        // A null capability yields an empty badge. Otherwise the last part depends
                        // on nativeAudio.
                        capability?.let { cap ->
                            listOfNotNull("${cap.ratios.size} 种比例", cap.resolutions.joinToString("/"), if (cap.nativeAudio) "支持原生声音" else "需云端音频服务").joinToString(" · ")
                        }.orEmpty()
                    }
                    // A blank badge hides both the spacer and the text.
                    if (badge.isNotBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Text(badge, color = accentGreen, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The price line appears only for serverManaged configs. Null resolution credits
                // are passed as an empty value.
                currentApi.value?.let { api ->
                    if (api.serverManaged) Text(videoModelPriceText(api.builtInBillingMode, api.builtInCreditsPerSecond, api.builtInCreditsPerUse, api.builtInPriceConfigured, api.builtInVideoTokens, api.builtInResolutionCredits.orEmpty()), color = accentGreen, fontSize = 10.sp, modifier = Modifier.padding(top = 5.dp))
                }
            }
            // The icon is decorative and has no content description.
            Icon(Icons.Default.ArrowDropDown, null, tint = textSecondary)
        }
    }
