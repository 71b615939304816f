/*
 * Copies the episode with its shots passed through reorderStoryboardShots, using this shot's id
 * and -1, and hands that copy to saveEpisode together with the project, repository and callback.
 */
package com.calsatec.ui.screens

internal fun ShortDramaShotReorderAction(
  episode: com.calsatec.model.DramaEpisode,
  shot: com.calsatec.model.StoryboardShot,
  project: com.calsatec.model.VideoProject,
  onWorkspaceChanged: (com.calsatec.model.VideoWorkspace) -> Unit,
  repository: com.calsatec.data.VideoProjectRepository
) {
                                                            saveEpisode(project, onWorkspaceChanged, repository, episode.copy(shots = reorderStoryboardShots(episode.shots, shot.id, -1)))
}
