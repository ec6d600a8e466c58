package com.pspdfkit.internal.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.activity.n_2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.ActivityUtils;
import com.pspdfkit.internal.utilities.DeviceUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Controls the system UI in immersive mode. The system UI is only hidden while no visibility locks are acquired.
 */
public class SystemUiController implements View.OnSystemUiVisibilityChangeListener {

    /**
     * Has no equals or hashCode, so each instance is a distinct entry in the lock set and must be
     * released with the same object.
     */
    public static class VisibilityLock {
    }

    /**
     * A callback that reports that the UI has been hidden or shown.
     */
    public interface UiVisibilityListener {
        /**
         * Called when the UI has been hidden.
         */
        void onUiHidden();

        /**
         * Called when the UI has been shown.
         */
        void onUiShown();

        /**
         * Checks if the user interface is currently visible.
         */
        boolean isUserInterfaceVisible();
    }

    /**
     * The system UI may be hidden only while this set is empty.
     */
    private final Set<VisibilityLock> visibilityLocks = new HashSet<>();

    /**
     * Used for listening to the UI changes.
     */
    @NonNull private final UiVisibilityListener uiListener;

    /**
     * Contains the host activity to be managed.
     */
    @NonNull private final Activity activity;

    /**
     * Moved up and down together with the system UI.
     */
    @Nullable private View contentView;

    /**
     * Whether the activity is in immersive mode or not.
     */
    private boolean immersive;

    public SystemUiController(@NonNull final Activity activity,
        @NonNull final UiVisibilityListener uiListener) {
        this.activity = activity;
        this.uiListener = uiListener;
    }

    public void hideUi() {
        setUiVisible(false);
    }

    /**
     * A false argument does nothing.
     */
    public void onLockChanged(boolean hasLocks) {
        if (hasLocks) {
            refreshUiVisibility(false);
        }
    }

    public boolean isImmersive() {
        return immersive;
    }

    public boolean setImmersive(final boolean immersive) {
        final int osVersion = Build.VERSION.SDK_INT;

        // Multi-window always forces non-immersive mode; callers read the mode actually applied
        // from the return value.
        this.immersive = activity.isInMultiWindowMode() ?
            false :
            immersive;

        if (this.immersive) {
            // Translucent navigation is used on tablets and in portrait orientation.
            int flags = (DeviceUtils.isTablet(activity) || !DeviceUtils.isLandscape(activity)) ?
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION :
                0;

            // Cutout modes exist from API 28: portrait extends into short-edge cutouts, landscape
            // never does.
            if (osVersion >= Build.VERSION_CODES.P) {
                if (!DeviceUtils.isLandscape(activity)) {
                    n_2.a(activity.getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                } else {
                    n_2.a(activity.getWindow().getAttributes(), WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER);
                }
            }

            activity.getWindow().addFlags(flags);

            // Only the layout flags are set, so the bars stay visible while content is laid out
            // behind them.
            setSystemUiFlags(0);
            activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        } else {
            // Leaving immersive mode clears both window flags and stops visibility callbacks.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            final View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }

        return this.immersive;
    }

    /**
     * Sets or clears the translucent navigation flag of the window.
     * <p>
     * Only supported in immersive mode.
     *
     * @param noLimits true for setting translucent navigation on tablets and in portrait orientation, false for clearing it.
     */
    public void setLayoutNoLimits(boolean noLimits) {
        if (!immersive) {
            return;
        }

        if (noLimits) {
            if (DeviceUtils.isTablet(activity) || !DeviceUtils.isLandscape(activity)) {
                activity.getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        } else {
            activity.getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    /**
     * @return true if the view has some locks in place, false otherwise.
     */
    private boolean hasLocks() {
        return !visibilityLocks.isEmpty();
    }

    /**
     * Removes the locks and hides the system UI.
     *
     * @param visible true to proceed even while locks are in place
     */
    public void setUiVisible(final boolean visible) {
        // We can't hide the UI if there are some locks in place.
        if (!visible && hasLocks()) {
            return;
        }

        // Hiding always runs from here; visible only decides whether existing locks block it.
        // Either way all locks are dropped.
        visibilityLocks.clear();

        // If we're not fullscreen then just do nothing.
        if (!immersive) {
            return;
        }

        // Plain IMMERSIVE, not sticky: a user swipe brings the bars back and is reported through
        // onSystemUiVisibilityChange.
        setSystemUiFlags(View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        if (contentView != null) {
            // Slides the content up by its own height, e.g. a 120 px view moves from 0 to -120
            // over 250 ms.
            final ObjectAnimator animator = ObjectAnimator.ofFloat(contentView, "translationY",
                0.0f, -contentView.getHeight());
            animator.setDuration(250);
            animator.setInterpolator(new AccelerateInterpolator(1.5f));
            animator.start();
        }
    }

    /**
     * Hides the system UI if the activity's user interface is not visible.
     *
     * @param forceShow If the locks must be removed first or not.
     */
    public void refreshUiVisibility(boolean forceShow) {
        // Clearing first means the later setUiVisible call cannot be stopped by locks.
        if (forceShow) {
            visibilityLocks.clear();
        }

        // Check the current visibility of the activity's UI.
        if (uiListener.isUserInterfaceVisible()) {
            return;
        }
        setUiVisible(forceShow);
    }

    /**
     * Will show the UI if hidden and animate.
     */
    public void showUiAnimated() {
        // If we're not fullscreen then just do nothing.
        if (!immersive) {
            return;
        }

        // SYSTEM_UI_FLAG_VISIBLE is 0, so only the layout flags added below remain.
        setSystemUiFlags(View.SYSTEM_UI_FLAG_VISIBLE);

        if (contentView == null) {
            return;
        }

        final ObjectAnimator animator = ObjectAnimator.ofFloat(contentView,
            "translationY", -contentView.getHeight(), 0f);
        animator.setDuration(250);
        animator.setInterpolator(new DecelerateInterpolator(1.5f));
        animator.start();
    }

    /**
     * Removes the visibility lock and refreshes the UI visibility.
     */
    public void releaseLock(@NonNull final VisibilityLock visibilityLock) {
        // Releasing an unknown or already released lock leaves the set unchanged; the refresh may
        // then hide the UI once no locks remain.
        visibilityLocks.remove(visibilityLock);
        refreshUiVisibility(false);
    }

    /**
     * The layout flags are always kept, so content layout does not jump when the bars appear or
     * disappear.
     */
    private void setSystemUiFlags(int flags) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
            flags |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public boolean isMultiWindowSupported() {
        return ActivityUtils.isMultiWindowSupported(this.activity);
    }

    /**
     * Acquires a visibility lock for the activity's UI, shows the UI if it is hidden and returns the lock.
     */
    @NonNull
    public VisibilityLock acquireLock() {
        VisibilityLock visibilityLock = new VisibilityLock();
        // Added before showing, so any hide attempt during the show is blocked by this lock.
        visibilityLocks.add(visibilityLock);
        if (!uiListener.isUserInterfaceVisible()) {
            showUiAnimated();
        }
        return visibilityLock;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Only the navigation bit decides hidden or shown; the fullscreen bit is ignored.
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            uiListener.onUiHidden();
        } else {
            uiListener.onUiShown();
        }
    }
}
