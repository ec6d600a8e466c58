package com.velmeria.vault.station_manager.components.logout

/** What the logout screen sends to its view model. */
sealed class LogoutAction {
    data object AlertConfirmed : LogoutAction()
}

/** What the logout view model sends to its fragment. */
sealed class LogoutEvent {
    data object Logout : LogoutEvent()
}
