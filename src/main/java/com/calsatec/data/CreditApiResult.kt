/*
 * Carries either a value or an error code with a message.
 */
package com.calsatec.data

data class CreditApiResult<T>(
    val value: T? = null,
    val errorCode: String = "",
    val message: String = ""
) {
    /**
     * Success depends only on the value, so a null value counts as failure even when errorCode is
     * blank.
     */
    val isSuccess: Boolean get() = value != null
}
