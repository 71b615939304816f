/*
 * Key function that returns null for every item, whatever the input.
 */
package com.calsatec.ui.screens

private class NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
