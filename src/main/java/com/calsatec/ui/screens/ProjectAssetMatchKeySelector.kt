/*
 * Uses a match's key field as its lazy-list item key.
 */
package com.calsatec.ui.screens

import com.calsatec.data.ProjectAssetMatch

private object ProjectAssetMatchKeySelector : (ProjectAssetMatch) -> Any {
    override fun invoke(match: ProjectAssetMatch): Any = match.key
}
