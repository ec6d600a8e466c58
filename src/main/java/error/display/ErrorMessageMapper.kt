/*
 * Turns error objects into DisplayableMessage values that hold localized text from Android string
 * and plural resources. There are two public entry points: stationErrorMessage for
 * StationManagerError and vaultErrorMessage for VaultError. Each one first branches on the kind of
 * errorType and then on its numeric id, and fills format placeholders from the named values in
 * messageArgs. A station error whose id has no mapping falls back to its wrapped vaultError, so
 * control can pass from the station section into the core section. A core error with no mapping
 * shows its own message text, and no state is kept between calls.
 */
package error.display

import android.content.Context
import app.response.VaultError
import com.velmeria.vault.android.ims.core.error.APIError
import com.velmeria.vault.android.ims.core.error.AuthError
import com.velmeria.vault.android.ims.core.error.NetworkError
import com.velmeria.vault.android.ims.core.error.VaultCacheError
import com.velmeria.vault.android.ims.core.error.VaultExceptionError
import com.velmeria.vault.android.ims.core.error.VaultServerError
import com.velmeria.vault.android.ims.core.error.VaultUndefinedError
import com.velmeria.vault.station_manager.errors.CacheError
import com.velmeria.vault.station_manager.errors.StationDeviceErrorCode
import com.velmeria.vault.station_manager.errors.VaultPickerError
import com.velmeria.vault.station_manager.errors.VaultStationManagerError
import com.velmeria.vault.station_manager.R

/**
 * Each function takes a Context only to read string and plural resources, so callers need no setup
 * and may call the functions in any order.
 */
object ErrorMessageMapper {

    // region Station Manager

    private fun stationCacheErrorMessage(context: Context, error: StationManagerError): DisplayableMessage {
        // Ids are matched as plain integers. Any id not listed here, including one that belongs to
        // another error kind, goes to messageForCause.
        return when (error.errorType.id) {
            200000 -> DisplayableMessage(message = context.getString(R.string.st_common_fileNotFound))
            200002 -> DisplayableMessage(message = context.getString(R.string.cm_common_cacheCleared))
            200004 -> DisplayableMessage(message = context.getString(R.string.cm_common_unzippingFailed))
            200005 -> DisplayableMessage(message = context.getString(R.string.cm_common_cacheFileEncryptionFailed))
            200006 -> DisplayableMessage(message = context.getString(R.string.cm_common_unzipFailed))
            200007 -> DisplayableMessage(message = context.getString(R.string.cm_common_cacheFileDecryptionFailed))
            else -> messageForCause(context, error)
        }
    }

    /**
     * Reuses the core mapping for the VaultError wrapped inside a station error, so the user sees
     * the underlying cause's text.
     */
    private fun messageForCause(context: Context, error: StationManagerError): DisplayableMessage {
        // The Elvis branch runs only when vaultError is null, giving a DisplayableMessage built
        // from its default values. vaultErrorMessage itself never returns null.
        return error.vaultError?.let { vaultErrorMessage(context, error = it) } ?: DisplayableMessage()
    }

    /**
     * Builds the detail text that the station mappings pass as a format argument. It is the string
     * from getMessageArgsJson, or the wrapped cause's text when that string is empty.
     */
    private fun resolveMessage(context: Context, error: StationManagerError): String {
        val args = (error.getMessageArgsJson())
        // When the args string is empty, the placeholder receives messageForCause's message, which
        // may in turn come from the core mappings.
        return if (args.isEmpty()) {
            messageForCause(context, error).message
        } else {
            args
        }
    }

    /**
     * Every listed device id passes resolveMessage's result as the last format argument. Ids
     * 202002 and 202003 also put the StationDeviceName arg before it.
     */
    private fun stationDeviceErrorMessage(context: Context, error: StationManagerError): DisplayableMessage {
        return when (error.errorType.id) {
            202000 -> DisplayableMessage(message = context.getString(R.string.st_device_anchorError, resolveMessage(context, error)))
            202001 -> DisplayableMessage(message = context.getString(R.string.sm_common_stationVerificationFailed, resolveMessage(context, error)))
            // getOrDefault yields an empty string when StationDeviceName is absent. A present
            // value that is not a String makes the cast throw ClassCastException, and the same
            // holds for every such cast below.
            202002 -> DisplayableMessage(message = context.getString(R.string.st_device_invalidValue, error.messageArgs.getOrDefault(key = "StationDeviceName", defaultValue = "") as String, resolveMessage(context, error)))
            202003 -> DisplayableMessage(message = context.getString(R.string.st_device_valueOutOfRange, error.messageArgs.getOrDefault(key = "StationDeviceName", defaultValue = "") as String, resolveMessage(context, error)))
            else -> messageForCause(context, error)
        }
    }

    /**
     * Picker ids 201000 and 201001 use fixed strings. Only 201002 adds detail text through
     * resolveMessage.
     */
    private fun pickerErrorMessage(context: Context, error: StationManagerError): DisplayableMessage {
        return when (error.errorType.id) {
            201000 -> DisplayableMessage(message = context.getString(R.string.cm_common_cacheFileEncryptionFailed))
            201001 -> DisplayableMessage(message = context.getString(R.string.cm_common_notProductionEnv))
            201002 -> DisplayableMessage(message = context.getString(R.string.cm_common_failedDownloadZip, resolveMessage(context, error)))
            else -> messageForCause(context, error)
        }
    }

    /**
     * This is the largest table. Its ids read named args such as Num, UserName, StationDeviceName,
     * JSON, StationDocumentName, ConfigName, AppVersion and VaultVersion, or detail text from
     * resolveMessage. Any id it does not list defers to the wrapped cause.
     */
    private fun vaultStationManagerErrorMessage(context: Context, error: StationManagerError): DisplayableMessage {
        return when (error.errorType.id) {
            203001 -> {
                // Num is passed twice: first as the quantity that picks the plural form, then as
                // the format argument. For example, Num = 3 picks the "other" form in English and
                // prints 3. A missing Num gives 0, and a present Num must be an Int.
                DisplayableMessage(message = context.resources.getQuantityString(
                        R.plurals.cm_common_filesNotInfoSet,
                        error.messageArgs.getOrDefault(key = "Num", defaultValue = 0) as Int,
                        error.messageArgs.getOrDefault(key = "Num", defaultValue = 0) as Int
                ))
            }
            // Follows the same quantity-then-argument pattern as 203001, but with the updates
            // plural.
            203002 -> {
                DisplayableMessage(
                        message = context.resources.getQuantityString(
                                R.plurals.cm_common_updatesNotInfoSet,
                                error.messageArgs.getOrDefault(key = "Num", defaultValue = 0) as Int,
                                error.messageArgs.getOrDefault(key = "Num", defaultValue = 0) as Int
                        )
                )
            }
            // This id produces a DisplayableMessage with its default values instead of reading a
            // string resource.
            203003 -> DisplayableMessage()
            // The UserName arg defaults to an empty string. Id 203005 uses it the same way with
            // the exceed-limit string.
            203004 -> DisplayableMessage(message = context.getString(R.string.cm_common_insufficientDeviceSpace, error.messageArgs.getOrDefault(key = "UserName", defaultValue = "") as String))
            203005 -> DisplayableMessage(message = context.getString(R.string.cm_common_insufficientDeviceSpaceExceedLimit, error.messageArgs.getOrDefault(key = "UserName", defaultValue = "") as String))
            // Takes two format arguments in order: the UserName arg first, then resolveMessage's
            // detail text.
            203006 -> DisplayableMessage(message = context.getString(R.string.cm_common_failedUpdateTemplateWProfileInfo, error.messageArgs.getOrDefault(key = "UserName", defaultValue = "") as String, resolveMessage(context, error)))
            203007 -> DisplayableMessage(message = context.getString(R.string.cm_common_updateOngoing, resolveMessage(context, error)))
            203008 -> DisplayableMessage(message = context.getString(R.string.sm_common_mfaChallengeError, resolveMessage(context, error)))
            203009 -> DisplayableMessage(message = context.getString(R.string.sm_error_station_documents_read, resolveMessage(context, error)))
            203010 -> DisplayableMessage(message = context.getString(R.string.sm_error_internal))
            203011 -> DisplayableMessage(message = context.getString(R.string.sm_error_station_not_found))
            // The device-specific string is used only when StationDeviceName is present in the
            // args. Otherwise a generic string with no arguments is shown.
            203012 -> if (error.messageArgs.containsKey(key = "StationDeviceName")) {
                DisplayableMessage(message = context.getString(R.string.cm_common_stationDeviceNameRemovedFromStation, error.messageArgs.get(key = "StationDeviceName") as String))
            } else {
                DisplayableMessage(message = context.getString(R.string.cm_common_devicesRemovedFromStation))
            }
            // The JSON arg goes straight into the format string without resolveMessage, so an
            // absent arg leaves an empty placeholder and no cause text.
            203014 -> DisplayableMessage(message = context.getString(R.string.st_common_failedUpdateSettings, error.messageArgs.getOrDefault(key = "JSON", defaultValue = "") as String))
            203015 -> DisplayableMessage(message = context.getString(R.string.st_common_noWorksheetsFound))
            203016 -> DisplayableMessage(message = context.getString(R.string.st_wm_worksheetStartFailed, resolveMessage(context, error)))
            203017 -> DisplayableMessage(message = context.getString(R.string.cm_common_fileNameUnavailable))
            // Ids 203018 and 203019 both format with StationDocumentName, which defaults to an
            // empty string.
            203018 -> DisplayableMessage(message = context.getString(R.string.st_common_omniDocFilesMissing, error.messageArgs.getOrDefault(key = "StationDocumentName", defaultValue = "") as String))
            203019 -> DisplayableMessage(message = context.getString(R.string.st_common_omniDeviceLocalTypeMissing, error.messageArgs.getOrDefault(key = "StationDocumentName", defaultValue = "") as String))
            203021 -> DisplayableMessage(message = context.getString(R.string.blem_invalidVaultQrFromat))
            // Id 203021 uses a fixed string, while 203022 adds the ConfigName arg.
            203022 -> DisplayableMessage(message = context.getString(R.string.cm_common_invalidVaultQr, error.messageArgs.getOrDefault(key = "ConfigName", defaultValue = "") as String))
            203023 -> DisplayableMessage(message = context.getString(R.string.cm_common_failedSaveConfigWithCustomError, resolveMessage(context, error)))
            203024 -> DisplayableMessage(message = context.getString(R.string.cm_common_noEnvironmentFound))
            203027 -> DisplayableMessage(message = context.getString(R.string.cm_common_sessionExpired, resolveMessage(context, error)))
            203028 -> DisplayableMessage(message = context.getString(R.string.cm_common_srMfaFailed, resolveMessage(context, error)))
            // Ids 203029 through 203032 share one shape: AppVersion and then VaultVersion, each
            // defaulting to an empty string, fill their strings in that order.
            203029 -> DisplayableMessage(message = context.getString(R.string.cm_common_tokenNull, error.messageArgs.getOrDefault(key = "AppVersion", defaultValue = "") as String, error.messageArgs.getOrDefault(key = "VaultVersion", defaultValue = "") as String))
            203030 -> DisplayableMessage(message = context.getString(R.string.cm_common_tokenExpired, error.messageArgs.getOrDefault(key = "AppVersion", defaultValue = "") as String, error.messageArgs.getOrDefault(key = "VaultVersion", defaultValue = "") as String))
            203031 -> DisplayableMessage(message = context.getString(R.string.cm_common_invalidToken, error.messageArgs.getOrDefault(key = "AppVersion", defaultValue = "") as String, error.messageArgs.getOrDefault(key = "VaultVersion", defaultValue = "") as String))
            203032 -> DisplayableMessage(message = context.getString(R.string.cm_common_serverTokenExpired, error.messageArgs.getOrDefault(key = "AppVersion", defaultValue = "") as String, error.messageArgs.getOrDefault(key = "VaultVersion", defaultValue = "") as String))
            203033 -> DisplayableMessage(message = context.getString(R.string.cm_common_failedLogin, resolveMessage(context, error)))
            203034 -> DisplayableMessage(message = context.getString(R.string.cm_common_failedSaveInputParameter, resolveMessage(context, error)))
            203035 -> DisplayableMessage(message = context.getString(R.string.cm_common_failedReadFile, resolveMessage(context, error)))
            203036 -> DisplayableMessage(message = context.getString(R.string.sm_common_unsupportedEnvironment))
            else -> messageForCause(context, error)
        }
    }

    /**
     * Maps a station manager error to a displayable message.
     */
    fun stationErrorMessage(ctx: Context, error: StationManagerError): DisplayableMessage {
        // The when has no else branch, so the compiler requires these four type checks to cover
        // every possible errorType. Adding a new subtype therefore needs a new branch here.
        return when (error.errorType) {
            is VaultStationManagerError -> vaultStationManagerErrorMessage(ctx, error)
            is StationDeviceErrorCode -> stationDeviceErrorMessage(ctx, error)
            is CacheError -> stationCacheErrorMessage(ctx, error)
            is VaultPickerError -> pickerErrorMessage(ctx, error)
        }
    }

    // endregion

    // region Core lib

    private fun apiErrorMessage(context: Context, error: VaultError): DisplayableMessage {
        // In each core mapping an unlisted id shows error.message unchanged. The station mappings
        // differ here, since they defer to a wrapped cause.
        return when (error.errorType.id) {
            104000 -> DisplayableMessage(message = context.getString(R.string.cm_URLClick_notSuported))
            104001 -> DisplayableMessage(message = context.getString(R.string.cm_common_no_vault_userprofile))
            // Formats the StationName arg, which defaults to an empty string, followed by the
            // error's own message.
            104003 -> DisplayableMessage(message = context.getString(R.string.cm_common_unexpectedDomainName, error.messageArgs.getOrDefault(key = "StationName", defaultValue = "") as String, error.message))

            else -> DisplayableMessage(message = error.message)
        }
    }

    private fun authErrorMessage(context: Context, error: VaultError): DisplayableMessage {
        // Each listed auth id maps to a fixed string with no format arguments.
        return when (error.errorType.id) {
            100000 -> DisplayableMessage(message = context.getString(R.string.cm_common_no_userprofile))
            100001 -> DisplayableMessage(message = context.getString(R.string.cm_common_noDomain))
            100002 -> DisplayableMessage(message = context.getString(R.string.cm_common_invalidLogin))
            100003 -> DisplayableMessage(message = context.getString(R.string.cm_common_invalidSession))
            100005 -> DisplayableMessage(message = context.getString(R.string.cm_common_unzippingFailed))

            else -> DisplayableMessage(message = error.message)
        }
    }

    private fun networkErrorMessage(context: Context, error: VaultError): DisplayableMessage {
        return when (error.errorType.id) {
            // The other listed network ids are described further down. An unlisted id falls
            // through to the raw message.
            103000 -> DisplayableMessage(message = context.getString(R.string.cm_common_noInternet))

            // The message is three pieces joined with no separator: the Num plural (Num picks the
            // form and is also printed), the FailedDocsList text, and the check-network string.
            // Any spacing must come from the resources or the list itself.
            103002 -> DisplayableMessage(message = context.resources.getQuantityString(R.plurals.cm_common_failedDownload, error.messageArgs.getOrDefault(key = "Num", defaultValue = 0) as Int, error.messageArgs.getOrDefault(key = "Num", defaultValue = 0) as Int) +
                    error.messageArgs.getOrDefault(key = "FailedDocsList", defaultValue = "") as String +
                    context.resources.getString(R.string.cm_common_checkNetwork))

            // Follows the same three-part concatenation as 103002, but uses the upload plural.
            103003 -> DisplayableMessage(message = context.resources.getQuantityString(R.plurals.cm_common_failedUpload,
                    error.messageArgs.getOrDefault(key = "Num", defaultValue = 0) as Int,
                    error.messageArgs.getOrDefault(key = "Num", defaultValue = 0) as Int) +
                    error.messageArgs.getOrDefault(key = "FailedDocsList", defaultValue = "") as String +
                    context.resources.getString(R.string.cm_common_checkNetwork))

            // Wraps the error's own message inside the network error string.
            103004 -> DisplayableMessage(message = context.getString(R.string.cm_common_networkError, error.message))

            else -> DisplayableMessage(message = error.message)
        }
    }

    private fun vaultCacheErrorMessage(context: Context, error: VaultError): DisplayableMessage {
        return when (error.errorType.id) {
            // Ids 105000 and 105001 are two not-found variants, and 105001 uses the string that
            // mentions checking the station.
            105000 -> DisplayableMessage(message = context.getString(R.string.st_common_fileNotFound))
            105001 -> DisplayableMessage(message = context.getString(R.string.st_common_fileNotFoundCheckStation))

            // Ids 105002 and 105003 form the matching multiple-files pair, with 105003 using the
            // station-check variant.
            105002 -> DisplayableMessage(message = context.getString(R.string.cm_common_multipleFilesFound))
            105003 -> DisplayableMessage(message = context.getString(R.string.cm_common_multipleFilesCheckStation))

            else -> DisplayableMessage(message = error.message)
        }
    }

    private fun exceptionErrorMessage(context: Context, error: VaultError): DisplayableMessage {
        // Only id 102000 is translated. Every other exception id shows its raw message.
        return if (error.errorType.id == 102000) {
            // Whether ErrorCode is present chooses between the invalid-input string and the
            // network error string.
            if (error.messageArgs.containsKey(key = "ErrorCode")) {
                // The default of 0 is never used, because containsKey has just confirmed the key
                // exists. The value must be an Int, or the cast throws.
                DisplayableMessage(message = context.getString(R.string.cm_common_invalidInput, error.messageArgs.getOrDefault(key = "ErrorCode", defaultValue = 0) as Int))
            } else {
                // Without an ErrorCode, the error's message is embedded in the network error
                // string.
                DisplayableMessage(message = context.getString(R.string.cm_common_networkError, error.message))
            }
        } else {
            DisplayableMessage(message = error.message)
        }
    }

    private fun serverErrorMessage(context: Context, error: VaultError): DisplayableMessage {
        // Ids 101000 through 101005 cover retrieval and configuration strings. The ids from 101006
        // on use server and station-manager strings, and the list has gaps that fall to the raw
        // message.
        return when (error.errorType.id) {
            101000 -> DisplayableMessage(message = context.getString(R.string.cm_common_metadataRetrievalFailed))
            101001 -> DisplayableMessage(message = context.getString(R.string.cm_common_documentsRetrievalFailed))
            // Ids 101001 and 101002 map to the same documents-retrieval string.
            101002 -> DisplayableMessage(message = context.getString(R.string.cm_common_documentsRetrievalFailed))
            101003 -> DisplayableMessage(message = context.getString(R.string.cm_common_mandatoryConfigFiles))
            101004 -> DisplayableMessage(message = context.getString(R.string.cm_common_missingStationConfig))
            101005 -> DisplayableMessage(message = context.getString(R.string.cm_common_unableToDecodeStation))

            101006 -> DisplayableMessage(message = context.getString(R.string.cm_server_operationPrivilegeError))
            101007 -> DisplayableMessage(message = context.getString(R.string.cm_server_invalidSession))
            101008 -> DisplayableMessage(message = context.getString(R.string.cm_server_invalidPrivilege))
            101009 -> DisplayableMessage(message = context.getString(R.string.cm_server_invalidAction))
            101010 -> DisplayableMessage(message = context.getString(R.string.cm_server_sizeExceedsLimit))
            101013 -> DisplayableMessage(message = context.getString(R.string.sm_error_vault_auth_failed))
            101014 -> DisplayableMessage(message = context.getString(R.string.sm_error_method_not_supported))
            101015 -> DisplayableMessage(message = context.getString(R.string.sm_error_invalid_token))
            101016 -> DisplayableMessage(message = context.getString(R.string.sm_error_expired_token))
            101020 -> DisplayableMessage(message = context.getString(R.string.sm_error_no_available_vaults))

            else -> DisplayableMessage(message = error.message)
        }
    }

    private fun undefinedErrorMessage(context: Context, error: VaultError): DisplayableMessage {
        // Id 106000 yields a DisplayableMessage with default values, like station id 203003. Any
        // other undefined id shows its raw message.
        return if (error.errorType.id == 106000) {
            DisplayableMessage()
        } else {
            DisplayableMessage(message = error.message)
        }
    }

    /**
     * Maps an error from the core library to a displayable message.
     */
    fun vaultErrorMessage(ctx: Context, error: VaultError): DisplayableMessage {
        // As in stationErrorMessage, the when has no else, so these seven checks must cover every
        // errorType kind. Each branch hands the whole error to exactly one category function.
        return when (error.errorType) {
            is NetworkError -> networkErrorMessage(ctx, error)
            is APIError -> apiErrorMessage(ctx, error)
            is AuthError -> authErrorMessage(ctx, error)
            is VaultServerError -> serverErrorMessage(ctx, error)
            is VaultCacheError -> vaultCacheErrorMessage(ctx, error)
            is VaultExceptionError -> exceptionErrorMessage(ctx, error)
            is VaultUndefinedError -> undefinedErrorMessage(ctx, error)
        }
    }
    // endregion
}
