/*
 * Returns an entry's favorite key; one shared stateless instance serves every call.
 */
package com.calsatec.ui.screens

internal object FavoriteKeySelector : (ImagePickerEntry) -> Any {
    override fun invoke(it: ImagePickerEntry): Any = it.favoriteKey
}
