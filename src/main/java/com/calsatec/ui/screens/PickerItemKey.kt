/*
 * Key selector for lazy list items that uses the pair's first element.
 */
package com.calsatec.ui.screens

internal object PickerItemKey : (Pair<String, String>) -> String {
    override fun invoke(pair: Pair<String, String>): String = pair.first
}
