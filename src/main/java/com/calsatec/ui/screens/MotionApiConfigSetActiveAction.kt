/*
 * Binds one config to onSetActive as a no-argument action that calls onSetActive(cfg).
 */
package com.calsatec.ui.screens

import com.calsatec.model.MotionApiConfig

private class MotionApiConfigSetActiveAction(val onSetActive: (MotionApiConfig) -> Unit, val cfg: MotionApiConfig) : () -> Unit {
    override fun invoke() {
        onSetActive(cfg)
    }
}
