package com.calsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calsatec.ui.theme.accentRed
import com.calsatec.ui.theme.darkBackground2
import com.calsatec.ui.theme.textPrimary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
private fun AccountEditDialog(
    kind: String,
    initial: String,
    dismiss: () -> Unit,
    save: suspend (String, String, String) -> String?,
) {
    // remember has no key, so a changed initial is ignored while the dialog stays composed.
    var name by remember { mutableStateOf(initial) }
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        title = { Text("修改$kind", color = textPrimary) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only "昵称" selects nickname mode; any other kind shows the password fields.
                if (kind == "昵称") {
                    OutlinedTextField(
                        name,
                        { name = it },
                        label = { Text("昵称") },
                        singleLine = true,
                        enabled = !busy,
                    )
                } else {
                    OutlinedTextField(
                        current,
                        { current = it },
                        label = { Text("当前密码") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !busy,
                    )
                    OutlinedTextField(
                        next,
                        { next = it },
                        label = { Text("新密码") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !busy,
                    )
                    OutlinedTextField(
                        confirm,
                        { confirm = it },
                        label = { Text("确认新密码") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !busy,
                    )
                }
                if (error.isNotBlank()) Text(error, color = accentRed, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (kind == "昵称") {
                        coroutineScope.launch {
                            // While busy, fields, both buttons and outside-tap dismissal are all
                            // disabled.
                            busy = true
                            // save returns null on success. A non-blank message keeps the dialog
                            // open and is shown in red.
                            error = save(name, "", "") ?: ""
                            busy = false
                            if (error.isBlank()) dismiss()
                        }
                    } else {
                        // Validation runs synchronously, so save is never called with invalid
                        // input.
                        error =
                            when {
                                current.isBlank() -> "请输入当前密码"
                                // Length counts UTF-16 chars, inclusive of 6 and 32.
                                next.length !in 6..32 -> "新密码长度需为6到32位"
                                next != confirm -> "两次输入的新密码不一致"
                                else -> ""
                            }
                        if (error.isBlank()) {
                            coroutineScope.launch {
                                busy = true
                                error = save("", current, next) ?: ""
                                busy = false
                                if (error.isBlank()) dismiss()
                            }
                        }
                    }
                },
                enabled = !busy,
            ) {
                Text(if (busy) "保存中..." else "确定")
            }
        },
        dismissButton = { TextButton(onClick = dismiss, enabled = !busy) { Text("取消") } },
        containerColor = darkBackground2,
    )
}

private data class PlanAllowance(
    val baseUrl: String = "",
    val quota: Double = 0.0,
    val used: Double = 0.0,
    val cycle: String = "",
    val resetTime: String = "",
    val source: String = "",
    val baseId: String = "",
)

// The usage JSON is embedded in the content inside an HTML comment marker.
private fun parseUsageSafe(content: String): UsageWithPlanInfo? =
    runCatching {
            /**
             * If the marker is missing, substringAfter keeps the whole content, decoding fails,
             * and the result is null instead of an exception.
             */
            hyJson.decodeFromString<UsageWithPlanInfo>(
                content.substringAfter("<!-- CALSATEC_WHOLESALE_USAGE:").substringBefore("-->"),
            )
        }
        .getOrNull()

private fun parseAccountsSafe(content: String): List<AccountListItem> =
    runCatching {
            // Missing or malformed account data yields an empty list.
            hyJson.decodeFromString<List<AccountListItem>>(
                content.substringAfter("<!-- CALSATEC_ACCOUNTS:").substringBefore("-->"),
            )
        }
        .getOrDefault(emptyList())

/**
 * Divides by 100000 and multiplies by 7, so 100000 gives "CN¥ 7.00" and 250000 gives "CN¥ 17.50".
 */
internal fun amountCnyText(value: Double): String = "CN¥ ${amountText(value / 100000.0 * 7.0)}"

private fun amountText(value: Double): String =
    when {
        // At 1000 and above, decimals are dropped, so 1234.5 gives "1,235". Between 1 and 1000 two
        // decimals are kept, and below 1 there is no grouping, so 0.5 gives "0.50".
        value >= 1000 -> String.format(Locale.US, "%,.0f", value)
        value >= 1 -> String.format(Locale.US, "%,.2f", value)
        else -> String.format(Locale.US, "%.2f", value)
    }

/**
 * Uses "quota", then falls back to "balance", then to 0.0.
 */
private fun quotaNumber(params: JsonObject): Double =
    params["quota"]?.jsonPrimitive?.doubleOrNull
        ?: params["balance"]?.jsonPrimitive?.doubleOrNull
        ?: 0.0

/**
 * The first numeric key wins. Returns null when the object is absent or none of its keys are
 * numeric.
 */
private fun usedSpentNumber(params: JsonObject): Double? =
    (params["current_usage"] as? JsonObject)?.let {
        it["spent"]?.jsonPrimitive?.doubleOrNull
            ?: it["used"]?.jsonPrimitive?.doubleOrNull
            ?: it["current"]?.jsonPrimitive?.doubleOrNull
    }

private fun usedPeriodNumber(params: JsonObject): Double? =
    (params["usage"] as? JsonObject)?.let {
        it["total_usage"]?.jsonPrimitive?.doubleOrNull
            ?: it["used_budget"]?.jsonPrimitive?.doubleOrNull
            ?: it["used"]?.jsonPrimitive?.doubleOrNull
    }

private fun usedMonthNumber(params: JsonObject): Double? =
    (params["usage"] as? JsonObject)?.let {
        it["monthly_usage"]?.jsonPrimitive?.doubleOrNull
            ?: it["used_budget"]?.jsonPrimitive?.doubleOrNull
            ?: it["used"]?.jsonPrimitive?.doubleOrNull
    }

private fun monthlyQuotaNumber(params: JsonObject): Double? =
    (params["subscription"] as? JsonObject)?.let {
        it["monthly_quota"]?.jsonPrimitive?.doubleOrNull
            ?: it["monthly_limit"]?.jsonPrimitive?.doubleOrNull
            ?: it["monthly_budget"]?.jsonPrimitive?.doubleOrNull
            ?: it["quota"]?.jsonPrimitive?.doubleOrNull
    }

private fun formatResetTime(value: Any?): String {
    if (value == null) return ""
    val number =
        when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: return value
            else -> return ""
        }
    // Zero or negative timestamps show as empty.
    if (number <= 0.0) return ""
    // Values above 10^10 are taken as milliseconds and smaller ones as seconds, so 1_700_000_000
    // becomes 1_700_000_000_000 ms before formatting.
    val millis = if (number > 10_000_000_000.0) number else number * 1000.0
    return runCatching {
            SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA).format(Date(millis.toLong()))
        }
        .getOrDefault(number.toLong().toString())
}

private fun formatNumber(value: Double?): String {
    if (value == null) return "-"
    // Values within 0.000001 of a whole number print as grouped integers, so 3.0000001 gives "3".
    // Other values print with two decimals.
    return if (kotlin.math.abs(value - kotlin.math.round(value)) < 0.000001) {
        "%,d".format(kotlin.math.round(value).toLong())
    } else {
        String.format(Locale.CHINA, "%.2f", value)
    }
}

private fun greetingFor(date: Date = Date()): String {
    // The hour is read in the device's default time zone.
    val hour = Calendar.getInstance().apply { time = date }.get(Calendar.HOUR_OF_DAY)
    return when (hour) {
        in 0..10 -> "早上好"
        in 11..12 -> "中午好"
        in 13..17 -> "下午好"
        else -> "晚上好"
    }
}
