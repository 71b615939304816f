/*
 * Maps a (key, path) image pair to its key, the first element.
 */
package com.calsatec.ui.screens

private class AssetCardShellImageKey : (Pair<String, String>) -> String {
    override fun invoke(it: Pair<String, String>): String = it.first
}
