/*
 * Holds a kind, an owner id and an optional shot id, compared by value.
 */
package com.calsatec.ui.screens

data class VoiceTarget(val kind: String, val ownerId: String, val shotId: String = "")
