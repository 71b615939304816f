package com.calsatec.data

object ImageComposerMetadata {
  /** Renumbers `@图片N` / `@图N` tags (N in 1..imageCount) by their sorted order among the referenced images. */
  fun promptForUploadedImages(prompt: String, imageCount: Int): String {
    val tag = Regex("@(?:图片|图)(\\d+)")
    val oldIndexes = tag.findAll(prompt)
      .mapNotNull { it.groupValues[1].toIntOrNull() }
      .filter { it in 1..imageCount }
      .distinct()
      .sorted()
      .toList()
    // Example with imageCount 5: "@图3 @图7 @图1" becomes "@图片2 @图7 @图片1". Out-of-range tags stay
    // unchanged.
    val oldToUpload = oldIndexes.withIndex().associate { (uploadIndex, oldIndex) -> oldIndex to uploadIndex + 1 }
    return tag.replace(prompt) { match ->
      oldToUpload[match.groupValues[1].toIntOrNull()]?.let { "@图片$it" } ?: match.value
    }
  }
}
