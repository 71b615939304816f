/*
 * Lambda that returns an asset's id, usable as a list key selector.
 */
package com.calsatec.ui.screens

import com.calsatec.model.ProjectAsset

private val ProjectAssetIdOf: (ProjectAsset) -> String = { it.id }
