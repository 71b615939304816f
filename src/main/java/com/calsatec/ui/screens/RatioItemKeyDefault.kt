/*
 * Default key function that returns null for every item it receives.
 */
package com.calsatec.ui.screens

object RatioItemKeyDefault : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
