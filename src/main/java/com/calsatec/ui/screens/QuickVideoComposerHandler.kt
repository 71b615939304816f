/*
 * Default URI-list callback that ignores every list it receives.
 */
package com.calsatec.ui.screens

private object QuickVideoComposerHandler : (List<String>) -> Unit {
    override fun invoke(uris: List<String>) {
        // Default no-op callback.
    }
}
