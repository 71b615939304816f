/*
 * A key function that returns null for every item, supplying no key.
 */
package com.calsatec.ui.screens

private object MotionApiConfigNoKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
