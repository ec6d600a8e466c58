/*
 * Invoking this object logs a settings-button-tap analytics event, with ContinuedToLogin set to
 * No.
 */
package com.velmeria.vault.station_manager.documentListScene

import com.velmeria.vault.station_manager.analytics.Analytics

object SettingsTapAction : Function0<Unit> {
  override fun invoke() = trackSettingsTap()

  fun trackSettingsTap() {
    Analytics.tracker.trackEvent(
      "Settings Button Tapped",
      "StationManager.SettingsButtonTapped",
      mapOf("ContinuedToLogin" to "No")
    )
  }
}
