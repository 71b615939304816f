package com.calsatec.ui.screens

// Gives every list item the same (null) content type.
val NullItemKey: (Any?) -> Any? = { null }
