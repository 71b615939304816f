/*
 * Maps an output version to its id, for use as an item key.
 */
package com.calsatec.ui.screens

import com.calsatec.model.EpisodeOutputVersion

internal object EpisodeOutputVersionIdSelector : Function1<EpisodeOutputVersion, Any?> { override fun invoke(version: EpisodeOutputVersion): Any? = version.id }
