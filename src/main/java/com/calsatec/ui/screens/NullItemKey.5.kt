/*
 * Key function that returns null for every item it receives.
 */
package com.calsatec.ui.screens

internal object NullItemKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?) = null
}
