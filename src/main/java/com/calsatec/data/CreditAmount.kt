package com.calsatec.data

import kotlin.math.abs
import kotlin.math.roundToLong

fun formatCreditAmount(value: Double): String {
    // NaN would make roundToLong throw, so non-finite values show as 0.
    if (value.isInfinite() || value.isNaN()) return "0"
    // Rounded to one decimal place, kept as an integer count of tenths
    val tenths = (value * 10).roundToLong()
    // Whole values drop the decimal: 2.96 becomes 30 tenths, printed "3".
    if (tenths % 10L == 0L) return (tenths / 10L).toString()
    // The sign is kept apart because abs drops it: -0.4 becomes "-0.4", not "0.4".
    val sign = if (tenths < 0) "-" else ""
    return "$sign${abs(tenths) / 10}.${abs(tenths) % 10}"
}
