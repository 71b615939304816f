package com.calsatec.ui.screens

private object FavoriteKeySelector : (ImagePickerEntry) -> Any {
    /**
     * Returns the entry's favorite key, typed as Any.
     */
    override fun invoke(it: ImagePickerEntry): Any = it.favoriteKey
}
