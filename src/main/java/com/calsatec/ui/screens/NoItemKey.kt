/*
 * A key function that ignores its argument and always returns null.
 */
package com.calsatec.ui.screens

val noItemKey: (Any?) -> Any? = { null }
