/*
 * Pairs an endpoint path with the API format that detect picked.
 */
package com.calsatec.data

data class ImageEndpointHint(val endpoint: String, val apiFormat: String)
