package app.cache

/**
 * Errors found in a deep link. DeepLinkInfo parcels them by ordinal, so the order stays fixed.
 */
enum class DeepLinkError {
    NoError,
    NotLoggedIn,
    NoVaultId,
    IncorrectVault,
    NoDocID,
    DocIDNotOnDevice,
    MinorMissing,
    MajorMissing,
    MultipleVersionsOfDoc,
    DocNotFound,
    PageNumberTooBig,
    InvalidPageNumber,
    NegativeTimeNumber,
    InvalidTimeNumber,
    InvalidCategory,
    MaxCategoriesExceeded,
    CategoriesNotAvailable
}
