/*
 * Binds one config to onEdit as a no-argument action for click handlers.
 */
package com.calsatec.ui.screens

import com.calsatec.model.MotionApiConfig

private class MotionApiConfigEditAction(val onEdit: (MotionApiConfig) -> Unit, val cfg: MotionApiConfig) : () -> Unit {
    override fun invoke() {
        onEdit(cfg)
    }
}
