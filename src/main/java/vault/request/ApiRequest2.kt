package vault.request

/**
 * Base of the request objects that VaultClient.execute dispatches on their exact class.
 */
abstract class ApiRequest2
