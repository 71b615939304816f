/*
 * Maps a throwable to its wrapped cause, or null without one.
 */
package com.calsatec.data

private data object PollOnceNetworkError : (Throwable) -> Throwable? {
    override fun invoke(cause: Throwable): Throwable? = cause.cause
}
