/*
 * Adapts a per-series content-type function to lookup by index; an index outside the list throws.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi.RemoteVideoSeries

class ItemContentTypeAt(
    private val contentType: (RemoteVideoSeries) -> Any?,
    private val items: List<RemoteVideoSeries>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
