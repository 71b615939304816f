/*
 * Ignores its argument and returns null for every input value.
 */
package com.calsatec.ui.screens

private object CharacterItemNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
