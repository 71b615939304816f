package com.calsatec.ui.screens

private class ItemContentTypeFunction(
    private val items: List<Any>
) : (Int) -> Any? {
    // The item is looked up, but no content type is assigned.
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index, the same as the key lookup.
        items[index]
        return null
    }
}
