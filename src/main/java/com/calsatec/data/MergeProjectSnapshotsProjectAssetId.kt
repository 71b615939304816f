/*
 * Returns a project asset's id, for use as a key selector.
 */
package com.calsatec.data

import com.calsatec.model.ProjectAsset

internal object MergeProjectSnapshotsProjectAssetId : (ProjectAsset) -> String {
    override fun invoke(it: ProjectAsset): String = it.id
}
