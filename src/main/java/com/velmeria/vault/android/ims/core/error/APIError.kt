/*
 * Serializable error kind tagged "APIError"; its index is never encoded and decodes as 106_000.
 */
package com.velmeria.vault.android.ims.core.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("APIError")
class APIError(@Transient val index: Int = 106_000) : VaultErrorType(index)
