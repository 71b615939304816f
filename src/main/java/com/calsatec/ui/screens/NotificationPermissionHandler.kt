/*
 * A permission-result callback that takes the granted flag and does nothing with it.
 */
package com.calsatec.ui.screens

private object NotificationPermissionHandler : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
    }
}
