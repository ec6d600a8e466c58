/*
 * Passes lifecycle events to the wrapped AlertDialogHelper, calling its onForeground only on
 * ON_START and ignoring every other event.
 */
package com.velmeria.vault.station_manager.helpers;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AlertDialogHelper_LifecycleAdapter implements GeneratedAdapter {
  final AlertDialogHelper alertDialogHelper;

  AlertDialogHelper_LifecycleAdapter(AlertDialogHelper receiver) {
    this.alertDialogHelper = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    final boolean hasLogger = logger != null;
    // Any-event dispatches are dropped at once, since nothing here handles them.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      // With no logger the call always goes ahead; otherwise it runs only if the logger approves
      // onForeground.
      if (!hasLogger || logger.approveCall("onForeground", 1)) {
        alertDialogHelper.onForeground();
      }
    }
  }
}
