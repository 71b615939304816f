/*
 * Function object that maps each remote task to its id string.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi

private object TaskIdSelector : (UnifiedAppApi.RemoteTask) -> String {
    override fun invoke(task: UnifiedAppApi.RemoteTask): String = task.id
}
