package com.calsatec.ui.screens

/**
 * Content-type function that returns null for every item.
 */
object ShortDramaOutputStageItemContentType : Function1<Any?, Nothing?> { override fun invoke(item: Any?): Nothing? = null }
