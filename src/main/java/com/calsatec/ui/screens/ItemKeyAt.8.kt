/*
 * Turns a per-series key function into one keyed by index over the fixed list.
 */
package com.calsatec.ui.screens

import com.calsatec.data.UnifiedAppApi.RemoteVideoSeries

class ItemKeyAt(
    private val key: (RemoteVideoSeries) -> Any,
    private val items: List<RemoteVideoSeries>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
