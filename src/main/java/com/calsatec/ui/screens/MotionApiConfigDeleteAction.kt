/*
 * Wraps a delete callback and one config as a no-argument action calling onDelete(cfg).
 */
package com.calsatec.ui.screens

import com.calsatec.model.MotionApiConfig

private class MotionApiConfigDeleteAction(val onDelete: (MotionApiConfig) -> Unit, val cfg: MotionApiConfig) : () -> Unit {
    override fun invoke() {
        onDelete(cfg)
    }
}
