/*
 * Tests whether a project's type string equals "drama" exactly, so a value such as "Drama" does
 * not match.
 */
package com.calsatec.ui.screens

import com.calsatec.model.VideoProject

private object QuickVideoHistoryIsDrama : (VideoProject) -> Boolean {
    override fun invoke(project: VideoProject): Boolean = project.projectType == "drama"
}
