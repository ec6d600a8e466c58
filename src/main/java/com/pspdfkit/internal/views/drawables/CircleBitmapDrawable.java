package com.pspdfkit.internal.views.drawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Size;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pspdfkit.internal.utilities.DimensionUtils;
import com.pspdfkit.internal.utilities.GraphicsUtils;

/**
 * Circle bitmap drawable.
 */
public class CircleBitmapDrawable extends Drawable {
    /**
     * Creates a square bitmap with the icon cut out of a colored circle.
     */
    public static CircleBitmapDrawable create(@NonNull Context context, @NonNull Drawable drawable, @ColorInt int color) {
        return new CircleBitmapDrawable(context, drawable, color);
    }


    /**
     * Creates a custom icon drawable.
     *
     * @param context The context for app resources - drawables and metrics.
     * @param drawable Drawable used as the icon
     * @param color The color used for the background or the mask
     * @param size The size of the generated drawable
     * @param path Path which will get drawn on top of the icon
     * @param paint Paint for the path
     * @param eraseMask If false a rounded background is drawn behind the icon, otherwise the color is only drawn
     *                  where neither icon nor path were drawn
     */
    public static CircleBitmapDrawable createCustom(@NonNull Context context,
                                                    @NonNull Drawable drawable,
                                                    @ColorInt int color,
                                                    Size size,
                                                    @Nullable Path path,
                                                    Paint paint,
                                                    boolean eraseMask) {
        // Draws the icon into a bitmap of the given size, using a 12 dp corner radius.
        return new CircleBitmapDrawable(context, drawable, color, size, path, paint, eraseMask);
    }

    private Bitmap createBitmap(int width, int height) {
        // The bounds are set to the bitmap size, so draw() paints it at 1:1 from the origin.
        setBounds(0, 0, width, height);
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private Paint createMaskPaint(@ColorInt int color) {
        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        // The mask color is the given color with alpha forced to 240.
        maskPaint.setColor(Color.argb(240, Color.red(color), Color.green(color), Color.blue(color)));
        // SRC_OUT keeps the mask color only where nothing was drawn before and clears what was
        // drawn, so the icon and path become holes.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        return maskPaint;
    }

    public CircleBitmapDrawable(@NonNull Context context,
                                @NonNull Drawable drawable,
                                @ColorInt int color,
                                Size size,
                                @Nullable Path path,
                                Paint paint,
                                boolean eraseMask) {
        Bitmap bmp = GraphicsUtils.drawableToBitmap(drawable);
        int contentW = bmp.getWidth();
        int contentH = bmp.getHeight();
        this.bitmap = createBitmap(size.getWidth(), size.getHeight());

        Canvas canvas = new Canvas(bitmap);

        // Draw also background
        final int width = size.getWidth();
        final int height = size.getHeight();
        int radius = DimensionUtils.dpToPxInt(context, 12);
        // The background is drawn before the icon so the icon sits on top of it.
        if (!eraseMask) {
            final Paint backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.argb(240, Color.red(color), Color.green(color), Color.blue(color)));
            RectF rectf = new RectF(0, 0, width, height);
            canvas.drawRoundRect(rectf, radius, radius, backgroundPaint);
        }

        // The icon is centred. If it is larger than the target size, the offsets go negative and
        // it is cropped.
        canvas.drawBitmap(bmp, (float) (width - contentW) / 2, (float) (height - contentH) / 2, null);

        // Finally draw the path
        if (path != null) {
            canvas.drawPath(path, paint);
        }

        // The mask is drawn last so that it cuts out everything drawn before it.
        if (eraseMask) {
            RectF rectf = new RectF(0, 0, width, height);
            canvas.drawRoundRect(rectf, radius, radius, createMaskPaint(color));
        }
    }

    @NonNull
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @NonNull private final Bitmap bitmap;

    public CircleBitmapDrawable(@NonNull Context context, @NonNull Drawable drawable, @ColorInt int color) {
        Bitmap bmp = GraphicsUtils.drawableToBitmap(drawable);
        int contentW = bmp.getWidth();
        int contentH = bmp.getHeight();

        // Square size of the content width with padding on both sides.
        int contentWithPadding = DimensionUtils.dpToPxInt(context, 8) * 2 + contentW;

        float radius = contentWithPadding / 2.0f;

        bitmap = createBitmap(contentWithPadding, contentWithPadding);

        final Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bmp, (contentWithPadding - contentW) / 2.0f, (contentWithPadding - contentH) / 2.0f, null);
        // The masking circle fills the whole square, leaving the icon as a hole in the colored
        // disc.
        canvas.drawCircle(radius, radius, radius, createMaskPaint(color));
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
