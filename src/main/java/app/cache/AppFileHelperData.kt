/*
 * Groups a vault, a user name and an Android context into one value.
 */
package app.cache

import android.content.Context
import com.velmeria.vault.android.ims.core.model.Vault

data class AppFileHelperData(
    val vault: Vault, val username: String, val context: Context
)
