/*
 * Exception type carrying a fixed message that asks for VaultCore to be initialized.
 */
package com.velmeria.vault.android.ims.core.error

class VaultCoreNotInitializedException : Exception("Please initialize VaultCore")
