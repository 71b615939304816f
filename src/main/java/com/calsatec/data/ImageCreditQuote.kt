/*
 * Carries a credit quote for one model, resolution and image count.
 */
package com.calsatec.data

data class ImageCreditQuote(
  val modelKey: String,
  val resolution: Int,
  val imageCount: Int,
  val unitCredits: Double,
  val requiredCredits: Double,
  val balanceCredits: Double,
)
