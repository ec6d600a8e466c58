/*
 * Navigation events. NavAction groups the targets: a chosen document, the QR code screen, or
 * settings.
 */
package app.documents3

import app.cache2.VaultDocument

sealed interface NavEvent {

    sealed interface NavAction : NavEvent

    data class NavToDocument(

        val document: VaultDocument,

    )

    : NavAction

    data object NavToQRCode : NavAction

    data object NavToSettings : NavAction

}
