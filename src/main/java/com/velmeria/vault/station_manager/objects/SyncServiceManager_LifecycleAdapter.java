/*
 * Maps lifecycle transitions onto the wrapped SyncServiceManager: ON_START calls onForeground,
 * ON_STOP calls onBackground, and any-event dispatches and other events do nothing.
 */
package com.velmeria.vault.station_manager.objects;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class SyncServiceManager_LifecycleAdapter implements GeneratedAdapter {
  final SyncServiceManager syncServiceManager;

  SyncServiceManager_LifecycleAdapter(SyncServiceManager receiver) {
    this.syncServiceManager = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    final boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onForeground", 1)) {
        syncServiceManager.onForeground();
      }
      // Returning here ends handling once the start case has matched.
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      // A null logger lets onBackground run; otherwise the logger must approve it first.
      if (!hasLogger || logger.approveCall("onBackground", 1)) {
        syncServiceManager.onBackground();
      }
    }
  }
}
