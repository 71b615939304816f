/*
 * Tells image-generation APIs apart from chat APIs.
 */
package com.calsatec.data

enum class ApiType {
    IMAGE_GEN,
    CHAT
}
