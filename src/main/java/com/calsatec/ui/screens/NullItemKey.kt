/*
 * Key function that returns null for any item it receives.
 */
package com.calsatec.ui.screens

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
