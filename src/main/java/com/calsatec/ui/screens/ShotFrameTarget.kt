/*
 * Marks which frame of a shot, first or last, is targeted, and gives each a display label.
 */
package com.calsatec.ui.screens

internal enum class ShotFrameTarget(val label: String) { FIRST("首帧"), LAST("尾帧") }
