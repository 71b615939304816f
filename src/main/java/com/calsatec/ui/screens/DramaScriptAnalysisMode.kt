/*
 * Defines two script analysis modes, each with a display label.
 */
package com.calsatec.ui.screens

enum class DramaScriptAnalysisMode(val label: String) {
    AI_ANALYSIS("AI 分析"),
    ORIGINAL_SCRIPT("保留原文拆分")
}
