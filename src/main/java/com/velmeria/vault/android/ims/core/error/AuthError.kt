/*
 * Serializable error kind tagged "AuthError"; the transient index is left out of JSON and comes
 * back as 106_000 on decoding.
 */
package com.velmeria.vault.android.ims.core.error

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("AuthError")
class AuthError(@Transient val index: Int = 106_000) : VaultErrorType(index)
