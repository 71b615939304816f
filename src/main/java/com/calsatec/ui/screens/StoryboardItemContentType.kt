/*
 * Maps a list index to the content type of that storyboard item.
 */
package com.calsatec.ui.screens

class StoryboardItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? by { index -> contentType(items[index]) }
