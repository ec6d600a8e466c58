/*
 * Holds two lists of vault documents, one named valid and one named failed.
 */
package app.station.state

import app.cache2.VaultDocument

data class ValidAndFailedDocLists(
    val validDocList: ArrayList<VaultDocument>,
    val failedDocList: ArrayList<VaultDocument>
)
