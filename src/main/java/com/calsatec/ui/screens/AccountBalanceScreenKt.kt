/*
 * Each function here does one get or one set on a Compose state holder that the caller creates and
 * owns, and keeps no state of its own. Snapshot state tracks only the assignment, so a composable
 * that read a holder recomposes after the matching write.
 */
package com.calsatec.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.calsatec.data.AppAccountSession
import com.calsatec.data.RechargeConfig
import org.json.JSONObject

// State readers and writers used by the account edit and settings credits dialogs.

internal fun writeAccountEditDialogText78(state: MutableState<String>, s: String) {
    // Replacing value is the only step; readers of this holder see the new text on their next
    // recomposition.
    state.value = s
}

internal fun writeAccountEditDialogText81(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun writeAccountEditDialogText84(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun writeAccountEditDialogText87(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun writeAccountEditDialogText90(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * A read made during composition records a dependency, so the calling composable recomposes when a
 * matching write runs.
 */
internal fun readAccountEditDialogText77(state: MutableState<String>): String {
    return state.value
}

internal fun readAccountEditDialogText80(state: MutableState<String>): String {
    return state.value
}

internal fun readAccountEditDialogText83(state: MutableState<String>): String {
    return state.value
}

internal fun readAccountEditDialogText86(state: MutableState<String>): String {
    return state.value
}

internal fun readAccountEditDialogText89(state: MutableState<String>): String {
    return state.value
}

/**
 * Reads the dialog's flag holder, which writeAccountEditDialogFlag93 sets.
 */
internal fun readAccountEditDialogFlag92(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeAccountEditDialogFlag93(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Passing null clears the stored session, and the holder stays null until a session is written.
 */
private fun writeAppAccountSession4(state: MutableState<AppAccountSession?>, s: AppAccountSession?) {
    state.value = s
}

/**
 * Only the new reference is tracked, so changing fields of the JSONObject already held does not
 * notify readers.
 */
private fun writeJsonObject7(state: MutableState<JSONObject>, s: JSONObject) {
    state.value = s
}

private fun writeJsonObject10(state: MutableState<JSONObject>, s: JSONObject) {
    state.value = s
}

private fun writeRechargeConfig13(state: MutableState<RechargeConfig>, s: RechargeConfig) {
    state.value = s
}

internal fun writeCreditsText19(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun writeCreditsText22(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun writeCreditsText28(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun writeCreditsText37(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun writeJsonObject40(state: MutableState<JSONObject>, s: JSONObject) {
    state.value = s
}

/**
 * Mutating a list that was written earlier does not notify readers; only a new assignment here
 * does.
 */
private fun writeJsonObjectList43(state: MutableState<List<JSONObject>>, s: List<JSONObject>) {
    state.value = s
}

private fun writeJsonObject46(state: MutableState<JSONObject>, s: JSONObject) {
    state.value = s
}

/**
 * Writes through intValue, which holds a primitive Int without boxing.
 */
internal fun writeCreditsInt49(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun writeCreditsText52(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun writeCreditsText55(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeCreditsText58(state: MutableState<String>, s: String) {
    state.value = s
}
