package com.calsatec.data

import kotlinx.coroutines.sync.Semaphore

/**
 * Process-wide limit on concurrent media jobs.
 */
object GenerationConcurrency {
    /**
     * At most ten jobs hold a permit at once; the rest suspend.
     */
    val mediaSlots = Semaphore(10)
}
