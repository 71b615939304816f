/*
 * Holds a validated video pre-charge estimate and joins its parameters into one summary line.
 */
package com.calsatec.data

import java.math.BigDecimal

/** 视频生成预扣额度的预估结果。 */
data class VideoTokenEstimate(
    val estimatedCredits: Double,
    val durationSeconds: Int,
    val referenceSeconds: Double,
    val width: Int,
    val height: Int,
    val adaptiveEstimate: Boolean,
    val message: String,
) {
    fun parameterSummary(): String = buildList {
        add("${durationSeconds}秒")
        add("约 ${width}×$height")
        if (referenceSeconds > 0.0) {
            // stripTrailingZeros plus toPlainString prints 2.50 as 2.5 without exponent notation;
            // this part is skipped when the value is zero.
            add("参考视频 ${BigDecimal.valueOf(referenceSeconds).stripTrailingZeros().toPlainString()}秒")
        }
        if (adaptiveEstimate) add("自适应比例预估")
    }.joinToString(" · ")
}
