/*
 * Maps a lazy-list index to its stage and returns the content type computed for that stage.
 */
package com.calsatec.ui.screens

internal class DramaStageContentTypeSelector(
    private val contentType: (DramaWorkspaceStage) -> Any?,
    private val items: List<DramaWorkspaceStage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
