/*
 * Returns a character's id, for use as a key selector function.
 */
package com.calsatec.data

import com.calsatec.model.DramaCharacter

internal object MergeProjectSnapshotsCharacterId : (DramaCharacter) -> String {
    override fun invoke(it: DramaCharacter): String = it.id
}
