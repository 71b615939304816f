package com.calsatec.ui.screens

// Default content type for list items: none
internal object MotionModelPickerNoKey : (Any) -> Nothing? {

    override fun invoke(item: Any): Nothing? {
        // Nothing? admits only null, so every item gets the same content type.
        return null
    }
}
