/*
 * Returns null for every index, so list items get no explicit key.
 */
package com.calsatec.ui.screens

internal object DramaStageNoKey : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
