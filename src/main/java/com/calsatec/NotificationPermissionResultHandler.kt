package com.calsatec

// The permission result is ignored.
private object NotificationPermissionResultHandler : (Boolean) -> kotlin.Unit {
    /**
     * Granted and denied outcomes are treated alike; nothing is stored.
     */
    override fun invoke(granted: Boolean) = Unit
}
