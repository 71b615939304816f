/*
 * Fixed string values for the character and project-asset match types.
 */
package com.calsatec.data

object ProjectAssetMatchType {
    const val CHARACTER = "character"
    const val PROJECT_ASSET = "project_asset"
}
