/*
 * Bundles a page number, a model count and a message into one value.
 */
package com.calsatec.data

data class ModelDiscoveryProgress(
    val page: Int,
    val modelCount: Int,
    val message: String
)
