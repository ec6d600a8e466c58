/*
 * Sorts each InstantErrorCode into tracked or not tracked with one exhaustive when, and every code
 * except REQUEST_FAILED counts as tracked.
 */
package com.pspdfkit.internal.instant.utilities

import com.pspdfkit.instant.exceptions.InstantErrorCode

/**
 * Contains common logic related to the [InstantErrorCode]s.
 */
internal object InstantErrorUtils {

    @JvmStatic
    fun isTrackedError(errorCode: InstantErrorCode): Boolean {
        // The when is used as an expression and has no else branch, so it must name every enum
        // constant; a newly added InstantErrorCode will not compile until it is placed in one of
        // the two branches.
        return when (errorCode) {
            InstantErrorCode.INVALID_REQUEST,
            InstantErrorCode.INVALID_JWT,
            InstantErrorCode.OLD_CLIENT,
            InstantErrorCode.OLD_SERVER,
            InstantErrorCode.INVALID_JSON_STRUCTURE,
            InstantErrorCode.WRITE_FAILED,
            InstantErrorCode.READ_FAILED,
            InstantErrorCode.USER_MISMATCH,
            InstantErrorCode.DATABASE_ERROR,
            InstantErrorCode.PAYLOAD_SIZE_LIMIT_EXCEEDED,
            InstantErrorCode.INVALID_SERVER_DATA,
            InstantErrorCode.USER_CANCELLED,
            InstantErrorCode.NO_SUCH_ATTACHMENT,
            InstantErrorCode.ATTACHMENT_NOT_LOADED,
            InstantErrorCode.NO_SUCH_ATTACHMENT_TRANSFER,
            InstantErrorCode.ATTACHMENT_ALREADY_TRANSFERRED,
            InstantErrorCode.ATTACHMENT_TRANSFER_IN_PROGRESS,
            InstantErrorCode.AUTHENTICATION_FAILED,
            InstantErrorCode.ALREADY_AUTHENTICATING,
            InstantErrorCode.ALREADY_SYNCING,
            InstantErrorCode.UNMANAGED_ANNOTATION,
            InstantErrorCode.SERVER_UUID_PENDING,
            InstantErrorCode.UNKNOWN,
            InstantErrorCode.INVALID_CUSTOM_DATA -> true
            // This is the only code that returns false.
            InstantErrorCode.REQUEST_FAILED -> false
        }
    }
}
