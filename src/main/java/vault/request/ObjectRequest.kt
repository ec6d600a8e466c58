/*
 * Request against a Vault that can name one object by its ID.
 */
package vault.request

import com.velmeria.vault.android.ims.core.model.Vault

class ObjectRequest constructor(
    val apiVersion: String = "v22.3",
    val vault: Vault,
    val objectId: String? = null,
) : ApiRequest2()
