/*
 * Joins the observed resolutions with "、" and falls back to a fixed "unknown, keep all options"
 * label when the profile or list is null.
 */
package com.calsatec.ui.screens

import com.calsatec.model.UserVideoCapabilityProfile

internal class ResolutionsSummary(
    private val observed: UserVideoCapabilityProfile?
) : () -> String {
    override fun invoke(): String {
        return observed?.resolutions?.joinToString("、") ?: "未知，生成前保留全部选项"
    }
}
