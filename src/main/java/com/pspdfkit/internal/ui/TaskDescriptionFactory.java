/*
 * Wraps the three-argument ActivityManager.TaskDescription constructor taking a label, icon
 * resource and primary color.
 */
package com.pspdfkit.internal.ui;

import android.app.ActivityManager;

public abstract class TaskDescriptionFactory {

  public static ActivityManager.TaskDescription createTaskDescription(String label, int iconRes, int colorPrimary) {
    return new ActivityManager.TaskDescription(label, iconRes, colorPrimary);
  }
}
