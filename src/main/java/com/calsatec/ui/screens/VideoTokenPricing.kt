/*
 * Renders two Compose pieces for token-billed video generation: a card with the cost estimate
 * shown before a run, covering loading, error and retry states, and a collapsible table of
 * per-million-token rates read from an API config. The card draws only from its parameters. Any
 * non-blank error turns the border and headline red, replaces the hint text and shows a retry
 * button that calls onRetry. The table takes its columns from the distinct reference kinds and its
 * rows from the distinct resolutions of the valid rates, and PriceCell draws every cell at a fixed
 * width inside a horizontal scroll.
 */
package com.calsatec.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.data.BillingDisplay
import com.calsatec.data.VideoTokenEstimate
import com.calsatec.model.MotionApiConfig
import com.calsatec.ui.theme.accentGreen
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.cardBackground
import com.calsatec.ui.theme.cardBorder
import com.calsatec.ui.theme.textPrimary
import com.calsatec.ui.theme.textSecondary
import com.calsatec.ui.theme.textTertiary

/** 视频任务前的费用预估卡片。 */
@Composable
fun VideoTokenEstimateCard(
    estimate: VideoTokenEstimate?,
    loading: Boolean,
    error: String,
    hasReferences: Boolean,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBackground, RoundedCornerShape(12.dp))
            .border(1.dp, if (error.isNotBlank()) accentRed else cardBorder, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("费用预估 · 按 Token 计费", color = textSecondary, fontSize = 11.sp)
        Text(
            text = when {
                loading -> if (hasReferences) "正在准备参考素材并计算费用…" else "正在计算预估费用…"
                estimate != null -> "本次预估 ${BillingDisplay.amount(estimate.estimatedCredits)}"
                else -> "暂时无法获取预估费用"
            },
            color = if (error.isNotBlank()) accentRed else textPrimary,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (estimate != null && !loading) {
            Text(estimate.parameterSummary(), color = textSecondary, fontSize = 11.sp)
        }
        Text(
            text = error.ifBlank {
                // The hint falls back in order: a non-blank error, then the estimate's own
                // message, then a fixed note that the amount is held in advance and settled by
                // actual upstream usage.
                estimate?.message ?: "按所选参数预估预扣，完成后按上游实际用量结算，多退少补。"
            },
            color = textTertiary,
            fontSize = 11.sp,
            lineHeight = 18.sp,
        )
        if (error.isNotBlank()) {
            TextButton(onClick = onRetry) { Text("重新预估") }
        }
    }
}

/** 可展开的视频价格明细。 */
@Composable
fun VideoTokenPriceDetails(api: MotionApiConfig) {
    val apiId = api.id
    // The state is keyed on the API id, so switching to a different config starts collapsed, while
    // recompositions for the same id keep the toggle.
    var expanded by remember(apiId) { mutableStateOf(false) }
    // A rate is kept only if creditsPer1m parses as a BigDecimal with sign at least zero. For
    // example, "12.5" and "0" stay, while "-1", "abc" and null are dropped. The comparison with
    // true is needed because the safe-call chain yields a nullable Boolean.
    val rates = api.builtInVideoTokens?.rates.orEmpty().filter {
        it.creditsPer1m?.toBigDecimalOrNull()?.signum()?.let { sign -> sign >= 0 } == true
    }
    Divider(color = cardBorder)
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        TextButton(
            onClick = { expanded = !expanded },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                if (expanded) "收起价格明细 ∧" else "价格明细 · 展开查看完整费率 ∨",
                color = accentGreen,
                fontSize = 11.sp,
            )
        }
        if (expanded) {
            Text(
                "单价 / 1M Token（100 万 Token）",
                color = textTertiary, fontSize = 10.sp,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            )
            if (rates.isEmpty()) {
                Text(
                    "暂无可展示的费率，请刷新模型列表",
                    color = textSecondary, fontSize = 11.sp,
                )
            } else {
                // Columns follow the order in which each reference kind first appears in the
                // rates.
                val references = rates.map { it.reference }.distinct()
                val referenceTitles = mapOf("none" to "无参考", "with" to "有参考", "any" to "统一价格")
                Column(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        PriceCell("分辨率", heading = true)
                        references.forEach { PriceCell(referenceTitles[it] ?: it, heading = true) }
                    }
                    // Each resolution becomes one row. Every cell takes the first rate matching
                    // both resolution and reference, so a duplicate pair shows only its first
                    // value and a missing pair shows a dash.
                    rates.map { it.resolution }.distinct().forEach { resolution ->
                        Row(verticalAlignment = Alignment.Top) {
                            PriceCell(resolution)
                            references.forEach { reference ->
                                val rate = rates.firstOrNull {
                                    it.resolution == resolution && it.reference == reference
                                }
                                PriceCell(rate?.creditsPer1m?.toBigDecimalOrNull()?.let(BillingDisplay::rate) ?: "—")
                            }
                        }
                    }
                }
            }
            // Only a referenceBasis of "video" selects the reference-video wording; anything else,
            // including null, gets the generic material wording.
            val referenceDimensionLabel =
                if (api.builtInVideoTokens?.referenceBasis == "video") "参考视频" else "参考素材"
            // The grouping note appears only when some rate uses "none" or "with". A table whose
            // rates are all "any" gets no note.
            val groupNote = if (rates.any { it.reference in setOf("none", "with") }) {
                "有参考 / 无参考按是否使用${referenceDimensionLabel}区分。"
            } else {
                ""
            }
            // A settlementSource of "xinbi_committed_charge" switches the text to settlement by
            // the upstream charged amount and configured price ratio without token counts. Every
            // other value describes settlement by actual token usage.
            Text(
                "$groupNote${
                    if (api.builtInVideoTokens?.settlementSource == "xinbi_committed_charge") {
                        "按上游已结算金额及配置价格比例结算，上游不提供 Token 数量；费用多退少补。"
                    } else {
                        "选择生成参数后查看预估费用，完成后按上游实际计费 Token 用量结算，多退少补。"
                    }
                }",
                modifier = Modifier.padding(6.dp),
                color = textTertiary,
                fontSize = 10.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

/**
 * Each row is laid out independently, so the fixed 120 dp width is what keeps the columns aligned
 * across rows. Headings use the tertiary color and normal weight, and values use the primary color
 * and medium weight.
 */
@Composable
private fun PriceCell(value: String, heading: Boolean = false) {
    Text(
        value,
        modifier = Modifier.width(120.dp).padding(horizontal = 10.dp, vertical = 7.dp),
        color = if (heading) textTertiary else textPrimary,
        fontSize = 11.sp,
        fontWeight = if (heading) FontWeight.Normal else FontWeight.Medium,
    )
}
