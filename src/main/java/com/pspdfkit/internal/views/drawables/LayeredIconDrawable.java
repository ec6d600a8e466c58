/*
 * Draws up to two icon resources stacked in one Drawable: the first as the base icon and the
 * second on top, either alone or as a small badge in the bottom-right corner of the first. The
 * constructor loads and mutates each requested layer. setBounds, the intrinsic-size getters and
 * draw then work out and render the layout. Tint, tint list, tint mode and colour filter go to
 * every loaded layer, while the two alpha setters dim one layer each.
 */
package com.pspdfkit.internal.views.drawables;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

public class LayeredIconDrawable extends Drawable {
    /**
     * Base layer. It stays null when it was not requested or the resource did not load, and every
     * method checks for that.
     */
    @Nullable
    private Drawable firstDrawable;
    /**
     * Top layer, drawn over the first. It is also nullable and also checked everywhere.
     */
    @Nullable
    private Drawable secondDrawable;

    /**
     * The res id of a layer is only read when its flag is true, so an unused id may be any value.
     */
    public LayeredIconDrawable(@NonNull Context context, boolean hasFirstIcon, boolean hasSecondIcon, @DrawableRes int firstIconRes, @DrawableRes int secondIconRes) {
        if (hasFirstIcon) {
            Drawable firstDrawable = AppCompatResources.getDrawable(context, firstIconRes);
            if (firstDrawable != null) {
                // mutate() gives this layer its own state, so the alpha and tint changes made here
                // do not carry over to other drawables loaded from the same resource.
                this.firstDrawable = firstDrawable.mutate();
            }
        }
        if (hasSecondIcon) {
            Drawable secondDrawable = AppCompatResources.getDrawable(context, secondIconRes);
            if (secondDrawable != null) {
                this.secondDrawable = secondDrawable.mutate();
            }
        }
    }

    /**
     * Switches the second layer between full alpha (255) and about half (128) to show an enabled
     * or disabled look. It does nothing while that layer is null.
     */
    public void setSecondAlpha(boolean enabled) {
        Drawable drawable = this.secondDrawable;
        if (drawable != null) {
            drawable.setAlpha(enabled ? 255 : 128);
            invalidateSelf();
        }
    }

    public void setFirstAlpha(boolean enabled) {
        Drawable drawable = this.firstDrawable;
        if (drawable != null) {
            drawable.setAlpha(enabled ? 255 : 128);
            invalidateSelf();
        }
    }

    /**
     * The first layer is drawn before the second, so the second, used as a badge, is painted over
     * the base icon.
     */
    @Override // android.graphics.drawable.Drawable
    public void draw(@NonNull Canvas canvas) {
        Drawable drawable = this.firstDrawable;
        if (drawable != null) {
            drawable.draw(canvas);
        }
        if (this.secondDrawable != null) {
            this.secondDrawable.draw(canvas);
        }
    }

    /**
     * With both layers the height is the first icon's height plus a quarter of the second's. For
     * example, 24 + 24 / 4 = 30, which leaves room for the badge that setBounds places half
     * outside the base icon.
     */
    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicHeight() {
        int i;
        Drawable drawable = this.firstDrawable;
        if (drawable != null) {
            int intrinsicHeight = drawable.getIntrinsicHeight();
            if (this.secondDrawable != null) {
                i = this.secondDrawable.getIntrinsicHeight() / 4;
            } else {
                i = 0;
            }
            return intrinsicHeight + i;
        }
        // With only the second layer, its own intrinsic height is used unchanged.
        Drawable drawable2 = this.secondDrawable;
        if (drawable2 != null) {
            return drawable2.getIntrinsicHeight();
        }
        // With no layers, the Drawable default is used.
        return super.getIntrinsicHeight();
    }

    /**
     * Uses the same rule as the height. For example, a 24-wide first icon and a 24-wide second
     * icon give 30.
     */
    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicWidth() {
        int i;
        Drawable drawable = this.firstDrawable;
        if (drawable != null) {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            if (this.secondDrawable != null) {
                i = this.secondDrawable.getIntrinsicWidth() / 4;
            } else {
                i = 0;
            }
            return intrinsicWidth + i;
        }
        Drawable drawable2 = this.secondDrawable;
        if (drawable2 != null) {
            return drawable2.getIntrinsicWidth();
        }
        return super.getIntrinsicWidth();
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int alpha) {
    }

    @Override // android.graphics.drawable.Drawable
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        Drawable drawable = this.firstDrawable;
        // Example with bounds 0,0,30,30 and two 24x24 icons: the first gets 0,0,24,24, and the
        // second gets 18,18,30,30, so it overlaps the base icon by 6 px.
        if (drawable != null && this.secondDrawable != null) {
            // The second icon is drawn as a half-size badge in the bottom-right corner.
            drawable.setBounds(left, top, drawable.getIntrinsicWidth() + left, this.firstDrawable.getIntrinsicHeight() + top);
            this.secondDrawable.setBounds(right - (this.secondDrawable.getIntrinsicWidth() / 2), bottom - (this.secondDrawable.getIntrinsicHeight() / 2), right, bottom);
        } else if (drawable != null) {
            // A single layer fills the whole bounds.
            drawable.setBounds(left, top, right, bottom);
        } else {
            Drawable drawable2 = this.secondDrawable;
            if (drawable2 != null) {
                drawable2.setBounds(left, top, right, bottom);
            }
        }
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        Drawable drawable = this.firstDrawable;
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
        Drawable drawable2 = this.secondDrawable;
        if (drawable2 != null) {
            drawable2.setColorFilter(colorFilter);
        }
    }

    /**
     * Each tint setter forwards to both layers, so the base icon and the badge always recolour
     * together.
     */
    @Override // android.graphics.drawable.Drawable
    public void setTint(int tint) {
        Drawable drawable = this.firstDrawable;
        if (drawable != null) {
            drawable.setTint(tint);
        }
        Drawable drawable2 = this.secondDrawable;
        if (drawable2 != null) {
            drawable2.setTint(tint);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public void setTintList(@Nullable ColorStateList tint) {
        Drawable drawable = this.firstDrawable;
        if (drawable != null) {
            drawable.setTintList(tint);
        }
        Drawable drawable2 = this.secondDrawable;
        if (drawable2 != null) {
            drawable2.setTintList(tint);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public void setTintMode(@NonNull PorterDuff.Mode tintMode) {
        Drawable drawable = this.firstDrawable;
        if (drawable != null) {
            drawable.setTintMode(tintMode);
        }
        Drawable drawable2 = this.secondDrawable;
        if (drawable2 != null) {
            drawable2.setTintMode(tintMode);
        }
    }
}
