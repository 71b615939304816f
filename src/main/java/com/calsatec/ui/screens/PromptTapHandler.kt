/*
 * Handles a tap on the prompt area. A tap switches between expanding the prompt and committing it.
 * While the prompt is collapsed, a tap only sets promptExpanded to true. While it is expanded,
 * focus is cleared first. The shared draft and expansion state then go to persistPrompt, together
 * with the repository, the project, shot and episode identity, the context and the workspace
 * callback.
 */
package com.calsatec.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.TextFieldValue
import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

internal class PromptTapHandler(
    private val focusManager: FocusManager,
    private val promptExpanded: MutableState<Boolean>,
    private val repository: VideoProjectRepository,
    private val project: VideoProject,
    private val shot: StoryboardShot,
    private val assetTraceTag: String,
    private val episodeId: String,
    private val onWorkspaceChanged: Function1<VideoWorkspace, Unit>,
    private val context: Context,
    private val promptDraft: MutableState<TextFieldValue>,
) : Function0<Unit> {
  override fun invoke() {
    if (promptExpanded.value) {
      // Forcing the clear drops focus even if a component has captured it, so text editing ends
      // before the prompt is persisted.
      focusManager.clearFocus(force = true)
      // persistPrompt gets promptExpanded, so any change to the expansion after this tap is left
      // to it rather than done here.
      persistPrompt(
          repository = this@PromptTapHandler.repository,
          project = this@PromptTapHandler.project,
          shot = this@PromptTapHandler.shot,
          assetTraceTag = this@PromptTapHandler.assetTraceTag,
          episodeId = this@PromptTapHandler.episodeId,
          onWorkspaceChanged = this@PromptTapHandler.onWorkspaceChanged,
          context = this@PromptTapHandler.context,
          promptDraft = this@PromptTapHandler.promptDraft,
          promptExpanded = this@PromptTapHandler.promptExpanded,
      )
    } else {
      // Expanding only flips the flag; nothing is persisted and focus is left untouched.
      this@PromptTapHandler.promptExpanded.value = true
    }
  }
}
