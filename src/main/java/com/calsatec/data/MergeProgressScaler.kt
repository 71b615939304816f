package com.calsatec.data

internal class MergeProgressScaler(
    private val onProgress: (Int, String) -> Unit,
) : (Int) -> Unit {
    // Maps composition progress 0..100 onto the 35..99 range of the overall merge.
    override fun invoke(compositionProgress: Int) {
        // E.g. 50% gives 35 + 32 = 67; 100% gives 100, clamped to 99.
        val merged = 35 + (compositionProgress * 0.65f).toInt()
        onProgress(merged.coerceIn(35, 99), "正在拼接 ${merged.coerceIn(35, 99)}%")
    }
}
