/*
 * Wraps a shared MutableState flag as a no-argument function; invoking it sets showCreateProject
 * to true, and nothing here resets it.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 创建短剧项目入口：打开创建项目面板。
 */
internal class ShortDramaShowCreateProjectAction(
    private val showCreateProject: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreateProjectDialog()
    }

    private fun showCreateProjectDialog() {
        showCreateProject.value = true
    }
}
