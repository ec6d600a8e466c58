package vault.request

/**
 * HTTP methods the vault requests use; the name is sent as the request method.
 */
enum class HttpMethod {
    GET,
    POST,
    PUT
}
