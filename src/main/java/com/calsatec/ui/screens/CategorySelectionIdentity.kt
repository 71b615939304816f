package com.calsatec.ui.screens

/** Uses the category itself as the lazy list item key. */
internal object CategorySelectionIdentity : Function1<String, String> {

    /**
     * Lazy list keys must be unique, so duplicate category strings would clash.
     */
    override fun invoke(category: String): String {
        return category
    }
}
