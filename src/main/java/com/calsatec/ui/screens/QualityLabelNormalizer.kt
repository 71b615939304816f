package com.calsatec.ui.screens

internal object QualityLabelNormalizer : (String) -> CharSequence {
    /**
     * Labels without a "<number>K" token, e.g. "HD", are returned unchanged.
     */
    override fun invoke(quality: String): CharSequence {
        // Reduce the label to its first "<number>K" token, e.g. "4 k" -> "4K"
        return Regex("""\d+\s*[Kk]""").find(quality)?.value?.replace(" ", "")?.uppercase() ?: quality
    }
}
