/*
 * A content-type function that returns null for every item, so no item is told apart.
 */
package com.calsatec.ui.screens

private class AssetCardShellNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
