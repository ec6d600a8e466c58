/*
 * General Vault API request: endpoint, HTTP method, optional params and converter, with JSON
 * content type and v22.3 unless overridden.
 */
package vault.request

import com.velmeria.vault.android.ims.core.model.Vault

open class VaultRequest (
    val contentType: String = "application/json",
    val vault: Vault,
    val endpoint: String,
    val propertyConverter: ApiRequest? = null,
    val params: Map<*, *>? = null,
    val method: HttpMethod,
    val apiVersion: String = "v22.3",
): ApiRequest2()
