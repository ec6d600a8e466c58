package app.attrs

import android.os.Bundle

/**
 * One screen in NavHistory's own history: destination id, the vault object shown, its arguments.
 */
data class NavEntry(
    val routeId: Int,
    val entityId: String,
    val payload: Bundle,
    val isElemental: Boolean
)
