/*
 * Holds the callback and a non-null profile, so code that expects a no-argument function can pass
 * that profile to onUseObserved.
 */
package com.calsatec.ui.screens

import com.calsatec.model.UserVideoCapabilityProfile

internal class UseObservedAction(
    private val onUseObserved: (UserVideoCapabilityProfile) -> Unit,
    private val observed: UserVideoCapabilityProfile
) : () -> Unit {
    override fun invoke() {
        onUseObserved(observed)
    }
}
