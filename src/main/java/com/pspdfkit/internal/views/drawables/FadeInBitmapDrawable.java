/*
 * Draws a bitmap that, when animation is requested, fades in over 100 ms counted from
 * construction, with an optional placeholder drawn beneath it during the fade. Once the fade
 * completes the placeholder is dropped and later draws are plain bitmap draws. Alpha and colour
 * filter changes are forwarded to the placeholder while it exists.
 */
package com.pspdfkit.internal.views.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A special Bitmap Drawable that can be given an optional placeholder drawable and fades in to the new bitmap when set.
 */
public class FadeInBitmapDrawable extends BitmapDrawable {

    private final long startTime;

    private boolean fading;

    @Nullable
    private Drawable placeholder;

    private int alpha = 255;

    public FadeInBitmapDrawable(@NonNull Resources res, @NonNull Bitmap bitmap, @Nullable Drawable placeholder, boolean shouldAnimate) {
        super(res, bitmap);
        if (shouldAnimate) {
            this.placeholder = placeholder;
        }
        this.fading = shouldAnimate;
        // The clock starts here, not at the first draw, so a drawable first drawn late fades for
        // less time or not at all.
        startTime = SystemClock.uptimeMillis();
    }

    @Override
    public void draw(Canvas canvas) {
        // A missing or recycled bitmap is skipped, because drawing a recycled bitmap throws.
        if (getBitmap() == null || getBitmap().isRecycled()) {
            return;
        }

        if (!fading) {
            super.draw(canvas);
        } else {
            // Elapsed milliseconds over 100: after 40 ms the progress is 0.4, which with alpha 255
            // gives a bitmap alpha of 102.
            final float progress = (SystemClock.uptimeMillis() - startTime) / 100.0f;
            if (progress >= 1.0f) {
                fading = false;
                placeholder = null;
                super.draw(canvas);
            } else {
                if (placeholder != null) {
                    placeholder.draw(canvas);
                }

                super.setAlpha((int) (progress * alpha));
                super.draw(canvas);
                // Restores the target alpha so the temporary fade value never stays on the
                // drawable.
                super.setAlpha(alpha);
                // Draws again until the fade has finished.
                invalidateSelf();
            }
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (placeholder != null) {
            placeholder.setBounds(bounds);
        }
        super.onBoundsChange(bounds);
    }

    @Override
    public void setAlpha(int alpha) {
        // Kept separately because the fade scales this target value.
        this.alpha = alpha;
        if (placeholder != null) {
            placeholder.setAlpha(alpha);
        }
        super.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        super.setColorFilter(colorFilter);

        if (placeholder != null) {
            placeholder.setColorFilter(colorFilter);
        }
    }
}
