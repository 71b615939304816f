package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

/** Uses the asset id as the lazy list item key. */
internal object ProjectAssetIdOf : Function1<ProjectAsset, Any> {

    /**
     * Ids must be unique within the list, or lazy item keys collide.
     */
    override fun invoke(asset: ProjectAsset): Any {
        return asset.id
    }
}
