/*
 * Lists the three audio workspace tabs, each with its display label.
 */
package com.calsatec.ui.screens

private enum class AudioWorkspaceTab(val label: String) {
    DIALOGUE("对白配音"),
    MIX("音效配乐"),
    SUBTITLE("字幕口型"),
}
