/*
 * Pairs a media API kind with its draft config, so the two travel together as one value.
 */
package com.calsatec.ui.screens

internal data class PendingMediaApiDelete(
    val kind: MediaApiKind,
    val config: MediaApiDraft,
)
