package com.calsatec.model

// Maps a resolution label (e.g. "2K" or a pixel size) to its resolution tier value.
fun imageResolutionValue(label: String): Int {
    val text = label.trim()
    return when {
        text.contains("4K", ignoreCase = true) -> 4096
        text.contains("2K", ignoreCase = true) -> 2048
        text.contains("1K", ignoreCase = true) -> 1024
        else -> {
            // All digits are joined, so "1024x1024" reads as 10241024 and falls to the default.
            val number = text.filter { it.isDigit() }.toIntOrNull()
            // 512 maps to 1024, 704 or 896 to 2048, and 1280 to 4096.
            if (number == 512) 1024 else if (number == 704 || number == 896) 2048 else if (number == 1280) 4096 else if (number == 1024 || number == 2048 || number == 4096) text.filter { it.isDigit() }.toInt() else 1024
        }
    }
}
