package com.pspdfkit.internal.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.app.ActivityManagerCompat;

import com.pspdfkit.internal.jni.PSPDFKitNative;
import com.pspdfkit.utils.PdfLog;

/**
 * Device, memory and display probes. The pixel limit and high-memory results are cached in static
 * fields after the first call.
 */
public class DeviceUtils {

    /**
     * screenSize is in dp and compared with the smaller side, so orientation does not matter.
     * 1080x1920 px at density 2.625 is 411 x 731 dp, smallest 411.
     */
    public static boolean isScreenAtLeast(@NonNull Context context, int screenSize) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        int width = (int) (metrics.widthPixels / metrics.density);
        int height = (int) (metrics.heightPixels / metrics.density);
        int smallestDimension = Math.min(width, height);
        return smallestDimension >= screenSize;
    }

    public static boolean isChromebook() {
        String device = Build.DEVICE;
        // matches needs the whole name to end in "_cheets" with at least one character before it.
        return device != null && device.matches(".+_cheets");
    }

    private static long getTotalMemory(@NonNull Context context) {
        // Stays -1 without an ActivityManager. Callers then fall into the lowest pixel limit and
        // report no high memory.
        long totalMemory = -1;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            totalMemory = memInfo.totalMem;
        }

        return totalMemory;
    }

    /** Returns the maximum heap size allocated to our app in Bytes. */
    public static long getMaxHeapSize() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * Checks whether the package is enabled/disabled in the device settings.
     *
     * @return Whether the given package is enabled.
     */
    public static boolean isPackageEnabled(@NonNull PackageManager packageManager, @NonNull String packageName) {
        boolean isEnabled = false;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // A missing package is reported as disabled, not as an error.
            isEnabled = packageInfo != null && packageInfo.applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // Package is not found, assume disabled.
        }
        return isEnabled;
    }

    /**
     * Example: 1080x1920 is 2,073,600 px. That is under the 2304 * 1024 = 2,359,296 cap for 1 to 2
     * GB, so the full screen is allowed.
     */
    private static int computeBitmapPixelLimit(@NonNull DisplayMetrics displayMetrics, long totalMemory, boolean isLargeScreen) {
        final int maxPixels;

        // The long suffix keeps the byte thresholds out of int overflow. 2048 * 1024 * 1024 in int
        // alone would overflow.
        if ((totalMemory > 768 * 1024 * 1024l) && PSPDFKitNative.getNumberOfCPUCores() > 1) {
            if (totalMemory <= 1024 * 1024 * 1024l) {
                // 0.75 - 1GB with > 1 core, limit to 1MP
                maxPixels = Math.min(displayMetrics.widthPixels * displayMetrics.heightPixels, 1024 * 1024);
            } else if (totalMemory <= 2048 * 1024 * 1024l) {
                // 1 - 2 GB with > 1 core, limit to 2.25M
                maxPixels = Math.min(displayMetrics.widthPixels * displayMetrics.heightPixels, 2304 * 1024);
            } else if (isLargeScreen) {
                // > 2.0 GB with > 1 core, limit to 4M
                maxPixels = Math.min(displayMetrics.widthPixels * displayMetrics.heightPixels, 4096 * 1024);
            } else {
                // > 2.0 GB with > 1 core, unlimited
                maxPixels = displayMetrics.widthPixels * displayMetrics.heightPixels;
            }
        } else {
            // <= 0.75GB or only one core, limit 512 x 512
            maxPixels = 512 * 512;
        }
        return maxPixels;
    }

    /**
     * Resolves the biggest size bitmap in pixels which should be created from the device display size.
     *
     * @param context The context to resolve meassures from.
     * @return An integer indicating the maximum number of pixels a bitmap should have to look nice.
     */
    public static int getBitmapPixelLimit(@NonNull Context context) {
        // Cached after the first call. Later calls ignore their context, so display or memory
        // changes are not picked up.
        if (cachedPixelBudget != null) {
            return cachedPixelBudget.intValue();
        }

        long totalMemory = getTotalMemory(context);
        // Only the XLARGE size class counts as large, not LARGE.
        boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        int pixelBudget = computeBitmapPixelLimit(context.getResources().getDisplayMetrics(), totalMemory, isLargeScreen);
        cachedPixelBudget = pixelBudget;

        return pixelBudget;
    }

    /**
     * @return true if the app has requested a large heap.
     */
    public static boolean hasLargeHeap(@NonNull Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    private static @Nullable Integer cachedPixelBudget;

    /** @return true if the system reports a low RAM device or the maximum heap is below 96 MB. */
    public static boolean isLowMemoryDevice(@NonNull Context context) {
        // Devices reported as low RAM by the system.
        if (ActivityManagerCompat.isLowRamDevice((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))) {
            // The low-RAM check runs first, so such a device reports low memory even with a big
            // heap.
            return true;
        }

        // Big heaps (96+ MB) we assume the device is good.
        else if (getMaxHeapSize() / (1024L * 1024L) >= 96L) {
            // The heap is truncated to whole MB, so 95.9 MB counts as below 96.
            return false;
        }

        // This only logs on emulator builds; the result is still true.
        if (Build.FINGERPRINT.startsWith("generic")) {
            PdfLog.e("PSPDF.DeviceUtils",
                    "================ WARNING - Heap size in your emulator is set unrealistically low "
                            + "and might cause OOM issues which will not appear on actual devices. ================");
        }

        // With a small heap size we assume a low-memory device.
        return true;
    }

    /**
     * Null means not yet computed.
     */
    static @Nullable Boolean cachedHighMemory;

    /**
     * @return true if the device has at least 2 GB of total memory.
     */
    public static boolean hasHighTotalMemory(@NonNull Context context) {
        if (cachedHighMemory != null) {
            return cachedHighMemory.booleanValue();
        }

        // 2048 * 1024 * 1024L is 2,147,483,648 bytes. A -1 from a missing ActivityManager gives
        // false.
        boolean hasHighMemory = getTotalMemory(context) >= 2048 * 1024 * 1024L;
        cachedHighMemory = hasHighMemory;
        return hasHighMemory;
    }

    static boolean isLandscapeTablet(@NonNull Context context) {
        return isLandscape(context) && isTablet(context);
    }

    static public boolean isTablet(@NonNull Context context) {
        // A tablet here means a smallest side of at least 540 dp.
        return isScreenAtLeast(context, 540);
    }

    public static boolean isLandscape(@NonNull Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private static final String[] WEBVIEW_PACKAGES = {
            "com.android.chrome",
            "com.google.android.webview",
            "com.android.webview",
    };

    @UiThread
    public static boolean isWebViewAvailable(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Packages are checked in array order. The first enabled one ends the search without
        // creating a WebView.
        for (String webviewPackage : WEBVIEW_PACKAGES) {
            if (isPackageEnabled(packageManager, webviewPackage)) {
                return true;
            }
        }

        // Fall back to trying to instantiate a WebView. This should catch any non-standard
        // WebView implementation.
        try {
            // Any Throwable, Errors included, counts as unavailable. The probe WebView is
            // destroyed at once.
            createWebView(context).destroy();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether the app has been built for debug. */
    public static boolean isDebuggable(@NonNull Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Creates a WebView on the main thread, using a configuration context created from the given context.
     *
     * @param context {@link Context}
     *
     * @return {@link WebView} created with the configuration context.
     */
    @UiThread
    @NonNull
    public static WebView createWebView(@NonNull final Context context) {
        return (WebView) MainThreadExecutor.callOnMainThread(() -> createWebViewInstance(context));
    }

    private static WebView createWebViewInstance(Context context) {
        return new WebView(context.createConfigurationContext(new Configuration()));
    }

    /**
     * Checks whether the screen is larger than both given dimensions in width and height, with a margin of ~5%.
     */
    public static boolean exceedsDimensions(@NonNull Resources res, @DimenRes int smaller, @DimenRes int bigger) {
        // getDimension returns pixels, truncated to int here.
        final int smallerSide = (int) res.getDimension(smaller);
        final int biggerSide = (int) res.getDimension(bigger);
        final int unconstrainedWidth = res.getDisplayMetrics().widthPixels;
        final float unconstrainedHeight = res.getDisplayMetrics().heightPixels;

        // All four comparisons must hold, so each display side must exceed both dimensions by 5%.
        // A 600 px bigger side needs more than 630 px on both sides.
        return unconstrainedHeight > biggerSide * 1.05f && unconstrainedHeight > smallerSide * 1.05f && unconstrainedWidth > smallerSide * 1.05f && unconstrainedWidth > biggerSide * 1.05f;
    }
}
