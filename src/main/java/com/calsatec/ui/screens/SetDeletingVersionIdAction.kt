/*
 * Callback that marks the captured version as the one being deleted by storing its id in the
 * shared state.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableState
import com.calsatec.model.EpisodeOutputVersion

internal class SetDeletingVersionIdAction(private val version: EpisodeOutputVersion, private val deletingVersionId: MutableState<String?>) : Function0<Unit> {
    override fun invoke() { deletingVersionId.value = version.id }
}
