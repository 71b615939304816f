/*
 * Joins the observed durations with "、" and appends " 秒", so [5, 10] becomes "5、10 秒"; a null
 * profile or list gives "未知".
 */
package com.calsatec.ui.screens

import com.calsatec.model.UserVideoCapabilityProfile

internal class DurationsSummary(
    private val observed: UserVideoCapabilityProfile?
) : () -> String {
    override fun invoke(): String {
        return observed?.durationsSeconds?.joinToString("、")?.plus(" 秒") ?: "未知"
    }
}
