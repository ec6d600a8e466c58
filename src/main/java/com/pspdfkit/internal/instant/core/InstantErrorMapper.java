/*
 * Converts between the native Instant layer and the public and OkHttp types. An OkHttp response
 * becomes a NativeHTTPResponse whose header map has lower-cased names and merged repeats. Native
 * error codes and document-layer states are switched onto the public enums, and a native error
 * becomes an InstantException. Native values with no public counterpart become UNKNOWN, and some
 * of them are also passed to Preconditions.reportError. All methods are static and keep no state,
 * so they can be called in any order.
 */
package com.pspdfkit.internal.instant.core;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.instant.document.InstantDocumentState;
import com.pspdfkit.instant.exceptions.InstantErrorCode;
import com.pspdfkit.instant.exceptions.InstantException;
import com.pspdfkit.instant.internal.jni.NativeHTTPResponse;
import com.pspdfkit.instant.internal.jni.NativeInstantError;
import com.pspdfkit.instant.internal.jni.NativeInstantErrorCode;
import com.pspdfkit.instant.internal.jni.NativeServerDocumentLayerState;
import com.pspdfkit.internal.utilities.Preconditions;

import java.util.HashMap;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Response;

/**
 * Helper methods for mapping between native and public properties.
 */
public class InstantErrorMapper {
    /**
     * Builds a map keyed by lower-cased header name, so a lookup by name ignores case. Headers
     * with no entries give an empty map.
     */
    @NonNull
    static HashMap<String, String> headersToMap(@NonNull Headers headers) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            // Locale.US keeps lower-casing the same on every device; under a locale such as
            // Turkish, "I" would not lower-case to "i".
            String key = headers.name(i).toLowerCase(Locale.US);
            String value = headers.value(i);
            // A repeated header is joined in arrival order. For example, "Set-Cookie: a" followed
            // by "set-cookie: b" yields "set-cookie" mapped to "a, b".
            if (map.containsKey(key)) {
                value = map.get(key) + ", " + value;
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Converts OkHttp Response to NativeHTTPResponse.
     *
     * @param response The response to convert.
     * @return NativeHTTPResponse with given response headers and body.
     */
    @NonNull
    static NativeHTTPResponse toNativeResponse(@NonNull Response response, @Nullable byte[] body) {
        // The status code is copied as is, and the body is passed through unchanged, including
        // when it is null.
        return new NativeHTTPResponse(response.code(), headersToMap(response.headers()), body);
    }

    /**
     * Converts native code to InstantErrorCode.
     */
    @SuppressLint("Assert")
    public static InstantErrorCode toInstantErrorCode(@Nullable NativeInstantErrorCode code) {
        // Null has to be handled before the switch, because switching on a null enum throws a
        // NullPointerException.
        if (code == null || code == NativeInstantErrorCode.UNKNOWN) {
            return InstantErrorCode.UNKNOWN;
        }

        switch (code) {
            case USER_CANCELLED:
                return InstantErrorCode.USER_CANCELLED;
            case AUTHENTICATION_FAILED:
                return InstantErrorCode.AUTHENTICATION_FAILED;
            // This code has no public counterpart and becomes UNKNOWN without being reported,
            // unlike the default branch.
            case ALREADY_AUTHENTICATING:
                return InstantErrorCode.UNKNOWN;
            case ALREADY_SYNCING:
                return InstantErrorCode.ALREADY_SYNCING;
            case REQUEST_FAILED:
                return InstantErrorCode.REQUEST_FAILED;
            case OLD_CLIENT:
                return InstantErrorCode.OLD_CLIENT;
            case OLD_SERVER:
                return InstantErrorCode.OLD_SERVER;
            case INVALID_REQUEST:
                return InstantErrorCode.INVALID_REQUEST;
            case PAYLOAD_SIZE_LIMIT_EXCEEDED:
                return InstantErrorCode.PAYLOAD_SIZE_LIMIT_EXCEEDED;
            case INVALID_SERVER_DATA:
                return InstantErrorCode.INVALID_SERVER_DATA;
            case WRITE_FAILED:
                return InstantErrorCode.WRITE_FAILED;
            case READ_FAILED:
                return InstantErrorCode.READ_FAILED;
            case DATABASE_ERROR:
                return InstantErrorCode.DATABASE_ERROR;
            // Both migration codes are reported as an IllegalArgumentException and mapped to
            // UNKNOWN.
            case DATABASE_NEEDS_CONTENT_MIGRATION:
            case DATABASE_IS_PERFORMING_CONTENT_MIGRATION:
                Preconditions.reportError(new IllegalArgumentException("Android neither needs nor supports content migrations - yet."));
                return InstantErrorCode.UNKNOWN;
            case SERVER_UUID_PENDING:
                return InstantErrorCode.SERVER_UUID_PENDING;
            case INVALID_JWT:
                return InstantErrorCode.INVALID_JWT;
            case USER_MISMATCH:
                return InstantErrorCode.USER_MISMATCH;
            case ATTACHMENT_NOT_LOADED:
                return InstantErrorCode.ATTACHMENT_NOT_LOADED;
            case NO_SUCH_ATTACHMENT:
                return InstantErrorCode.NO_SUCH_ATTACHMENT;
            case ATTACHMENT_TRANSFER_IN_PROGRESS:
                return InstantErrorCode.ATTACHMENT_TRANSFER_IN_PROGRESS;
            case ATTACHMENT_ALREADY_TRANSFERRED:
                return InstantErrorCode.ATTACHMENT_ALREADY_TRANSFERRED;
            case NO_SUCH_ATTACHMENT_TRANSFER:
                return InstantErrorCode.NO_SUCH_ATTACHMENT_TRANSFER;
            case UNMANAGED_ANNOTATION:
                return InstantErrorCode.UNMANAGED_ANNOTATION;
            case INVALID_CUSTOM_DATA:
                return InstantErrorCode.INVALID_CUSTOM_DATA;
            case INVALID_JSON_STRUCTURE:
                return InstantErrorCode.INVALID_JSON_STRUCTURE;
            // Catches any native code that has no case above, such as a newly added one; it is
            // reported with the code's name and mapped to UNKNOWN.
            default:
                Preconditions.reportError(new IllegalArgumentException("Not implemented conversion for NativeInstantErrorCode: " + code));
                return InstantErrorCode.UNKNOWN;
        }
    }

    /**
     * Most states keep their name, but PENDING_CHANGES maps to DIRTY, PUSHING_CHANGES to
     * SENDING_CHANGES and FETCHING_CHANGES to RECEIVING_CHANGES. Unlisted states become UNKNOWN
     * without a report, and a null state throws at the switch.
     */
    @NonNull
    public static InstantDocumentState toDocumentState(@NonNull NativeServerDocumentLayerState state) {
        switch (state) {
            case NEEDS_RECORD_CONTENT_MIGRATION:
            case MIGRATING_RECORD_CONTENT:
                Preconditions.reportError(new IllegalArgumentException("Android neither needs nor supports content migrations - yet."));
                return InstantDocumentState.UNKNOWN;
            case NEEDS_RESET_FOR_DATABASE_MIGRATION:
                return InstantDocumentState.NEEDS_RESET_FOR_DATABASE_MIGRATION;
            case RESETTING_FOR_DATABASE_MIGRATION:
                return InstantDocumentState.RESETTING_FOR_DATABASE_MIGRATION;
            case CLEAN:
                return InstantDocumentState.CLEAN;
            case PENDING_CHANGES:
                return InstantDocumentState.DIRTY;
            case PUSHING_CHANGES:
                return InstantDocumentState.SENDING_CHANGES;
            case FETCHING_CHANGES:
                return InstantDocumentState.RECEIVING_CHANGES;
            case INVALID:
                return InstantDocumentState.INVALID;
            default:
                return InstantDocumentState.UNKNOWN;
        }
    }

    /**
     * The code goes through toInstantErrorCode, so a null or unmapped native code becomes UNKNOWN;
     * the message and underlying error are passed on unchanged.
     */
    @NonNull
    public static InstantException toInstantException(@NonNull NativeInstantError nativeError) {
        final InstantErrorCode code = toInstantErrorCode(nativeError.getCode());
        return new InstantException(code, nativeError.getMessage(), nativeError.getUnderlyingError());
    }
}
