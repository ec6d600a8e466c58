/*
 * Keeps a Vault for subclasses and declares no members of its own.
 */
package com.velmeria.vault.station_manager.ims.Cache

import com.velmeria.vault.android.ims.core.model.Vault

abstract class VaultScopedBase protected constructor(private val vault: Vault)
{

}
