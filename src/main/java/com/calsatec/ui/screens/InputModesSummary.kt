/*
 * Joins the observed input modes with "、" and falls back to "未知" when the profile or its list is
 * null.
 */
package com.calsatec.ui.screens

import com.calsatec.model.UserVideoCapabilityProfile

internal class InputModesSummary(
    private val observed: UserVideoCapabilityProfile?
) : () -> String {
    override fun invoke(): String {
        return observed?.inputModes?.joinToString("、") ?: "未知"
    }
}
