package com.calsatec.ui.screens

// Maps a list index to the key of the item at that index
internal class MotionModelPickerItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        // An index outside the items list throws instead of producing a key.
        return key(items[index])
    }
}
