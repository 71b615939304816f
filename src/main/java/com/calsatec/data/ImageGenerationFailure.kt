package com.calsatec.data

object ImageGenerationFailure {
    private const val SUBMISSION_OUTCOME_UNKNOWN_PREFIX = "submission_outcome_unknown:"

    fun submissionOutcomeUnknown(message: String): String = SUBMISSION_OUTCOME_UNKNOWN_PREFIX + message.trim()
    fun isSubmissionOutcomeUnknown(message: String): Boolean = message.startsWith(SUBMISSION_OUTCOME_UNKNOWN_PREFIX)
    /**
     * Strips the prefix, so "submission_outcome_unknown:timeout" shows as "timeout".
     */
    fun userMessage(message: String): String = message.removePrefix(SUBMISSION_OUTCOME_UNKNOWN_PREFIX).trim()
}

/**
 * A failure that querying again cannot mend: anything but an unknown submission outcome or a
 * dropped connection.
 */
internal fun String.hasDefinitiveTaskFailure(): Boolean =
    !ImageGenerationFailure.isSubmissionOutcomeUnknown(this) &&
        !ImageReverseFailure.isTransientNetworkError(Exception(this))
