package com.calsatec.data

// Splits text into chunks of at most maxCharacters, preferring to break after a newline
// in the second half of a chunk and never splitting a surrogate pair.
fun chatTextLayoutRanges(text: String, maxCharacters: Int = 4_000): List<IntRange> {
    // At least 2, so stepping back off a surrogate pair still leaves a non-empty chunk.
    require(maxCharacters >= 2)
    val ranges = mutableListOf<IntRange>()
    var start = 0
    while (start < text.length) {
        var end = (start + maxCharacters).coerceAtMost(text.length)
        if (end < text.length) {
            val separator = text.lastIndexOf('\n', startIndex = end - 1)
            // Break at a newline only if the chunk stays at least half full: with 4000, the
            // newline must sit 2000 or more past start.
            if (separator >= start + maxCharacters / 2) {
                end = separator + 1
            }
            if (text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()) {
                end -= 1
            }
        }
        ranges += start until end
        start = end
    }
    return ranges
}
