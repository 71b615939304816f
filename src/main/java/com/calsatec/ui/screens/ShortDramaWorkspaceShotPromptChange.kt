/*
 * Applies an edit to one shot's prompt and references. The prompt text, character ids and
 * reference asset ids replace the shot's promptUsed, referenceCharacterIds and referenceAssetIds,
 * and the resulting episode copy is saved through shortDramaWorkspaceSaveEpisode.
 */
package com.calsatec.ui.screens

import com.calsatec.data.VideoProjectRepository
import com.calsatec.model.DramaEpisode
import com.calsatec.model.StoryboardShot
import com.calsatec.model.VideoProject
import com.calsatec.model.VideoWorkspace

private class ShortDramaWorkspaceShotPromptChange(
    private val episode: DramaEpisode,
    private val shot: StoryboardShot,
    private val project: VideoProject,
    private val onWorkspaceChanged: (VideoWorkspace) -> Unit,
    private val repository: VideoProjectRepository,
) : (String, List<String>, List<String>) -> Unit {
  override fun invoke(
      prompt: String,
      characterIds: List<String>,
      referenceAssetIds: List<String>,
  ) {
    shortDramaWorkspaceSaveEpisode(
        project = project,
        onWorkspaceChanged = onWorkspaceChanged,
        repository = repository,
        updatedEpisode =
            episode.copy(
                shots =
                    episode.shots.map { existing ->
                      if (existing.id == shot.id) {
                        // Both lists replace the old ones whole, so an empty list clears the
                        // references instead of keeping them. Every other field of the shot keeps
                        // its value.
                        existing.copy(
                            promptUsed = prompt,
                            referenceCharacterIds = characterIds,
                            referenceAssetIds = referenceAssetIds,
                        )
                      } else {
                        // Shots with other ids stay the same objects, so only the edited shot
                        // differs in the saved list.
                        existing
                      }
                    },
            ),
    )
  }
}
