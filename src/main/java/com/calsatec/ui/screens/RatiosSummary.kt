/*
 * Joins the observed ratios with "、" and falls back to a fixed "unknown, keep all options" label
 * when the profile or list is null.
 */
package com.calsatec.ui.screens

import com.calsatec.model.UserVideoCapabilityProfile

internal class RatiosSummary(
    private val observed: UserVideoCapabilityProfile?
) : () -> String {
    override fun invoke(): String {
        return observed?.ratios?.joinToString("、") ?: "未知，生成前保留全部选项"
    }
}
