/*
 * Bundles audio attempts, kept in list order, with a capability and a provider; either of those
 * two may be null.
 */
package com.calsatec.data

import com.calsatec.model.CapabilityProvider
import com.calsatec.model.ModelCapability

data class CompiledAudioPlan(
    val attempts: List<CompiledAudioAttempt>,
    val capability: ModelCapability?,
    val provider: CapabilityProvider?
)
