package com.calsatec.ui.screens

/** Holds the id of the current image reverse task. */
object ImageReverseTaskHolder {
    /**
     * Empty until a task id is assigned.
     */
    var id: String = ""
}
