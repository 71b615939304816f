package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

/**
 * Selects an asset's id.
 */
private object ProjectAssetIdOf : (ProjectAsset) -> String {
    override fun invoke(it: ProjectAsset): String = it.id
}
