/*
 * Pairs a category label with its public key as one value.
 */
package app.station.state

data class CategoryLabelAndPublicKey(val label: String, val publicKey: String)
