/*
 * A single stateless instance that ignores its input and always returns null.
 */
package com.calsatec.ui.screens

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
