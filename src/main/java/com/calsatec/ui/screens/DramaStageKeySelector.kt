/*
 * Maps a lazy-list index to its stage and returns that stage's key.
 */
package com.calsatec.ui.screens

internal class DramaStageKeySelector(
    private val key: (DramaWorkspaceStage) -> Any,
    private val items: List<DramaWorkspaceStage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
