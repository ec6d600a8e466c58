// Stand-in for the device's back camera, which does not exist under Robolectric. What it sees is an image
// file (set with see(file); an upright picture, as a phone held upright shows it). While the lifecycle
// it is bound to is resumed, it hands the analyzer of an ImageAnalysis a YUV_420_888 frame every 100 ms,
// as a phone's back camera does: landscape sensor frames with a rotation of 90 degrees, one frame at a
// time (the next one only after the analyzer has closed the last).
package standin.camera;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class BackCamera {
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "BackCamera");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile File scene;
    private static ScheduledFuture<?> running;
    private static volatile boolean frameOpen;

    private BackCamera() {
    }

    /** Points the camera at the picture in this file (null: at nothing). */
    public static void see(File file) {
        scene = file;
    }

    public static synchronized void start(LifecycleOwner owner, ImageAnalysis analysis) {
        stop();
        frameOpen = false;
        running = SENSOR.scheduleWithFixedDelay(() -> capture(owner, analysis), 100, 100, TimeUnit.MILLISECONDS);
    }

    public static synchronized void stop() {
        if (running != null) running.cancel(false);
        running = null;
    }

    private static void capture(LifecycleOwner owner, ImageAnalysis analysis) {
        File file = scene;
        if (frameOpen || file == null || !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
        ImageAnalysis.Analyzer analyzer = (ImageAnalysis.Analyzer) field(analysis, "mSubscribedAnalyzer");
        Executor executor = (Executor) field(analysis, "mSubscribedAnalyzerExecutor");
        if (analyzer == null || executor == null) return;
        Frame frame;
        try {
            frame = new Frame(ImageIO.read(file));
        } catch (Exception e) {
            return;
        }
        frameOpen = true;
        try {
            executor.execute(() -> analyzer.analyze(frame));
        } catch (Exception e) {
            // The analyzer's executor was shut down: the camera stops.
            frameOpen = false;
            stop();
        }
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = ImageAnalysis.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One sensor frame: the luminance of the picture turned to the landscape sensor, grey chroma. */
    private static final class Frame extends Image implements ImageProxy, ImageInfo {
        private final int width;
        private final int height;
        private final long timestamp = System.nanoTime();
        private final FramePlane[] planes;
        private Rect cropRect;

        Frame(BufferedImage picture) {
            width = picture.getHeight();
            height = picture.getWidth();
            byte[] luma = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Turning the sensor frame by 90 degrees clockwise gives the upright picture.
                    int rgb = picture.getRGB(height - 1 - y, x);
                    int lum = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
                    luma[y * width + x] = (byte) lum;
                }
            }
            byte[] chroma = new byte[(width / 2) * (height / 2)];
            Arrays.fill(chroma, (byte) 128);
            planes = new FramePlane[] {new FramePlane(luma, width), new FramePlane(chroma, width / 2), new FramePlane(chroma, width / 2)};
            cropRect = new Rect(0, 0, width, height);
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        // Both Image's planes and ImageProxy's planes.
        @Override public FramePlane[] getPlanes() { return planes; }
        @Override public Rect getCropRect() { return cropRect; }
        @Override public void setCropRect(Rect rect) { cropRect = rect; }
        @Override public Image getImage() { return this; }
        @Override public ImageInfo getImageInfo() { return this; }
        @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
        @Override public int getRotationDegrees() { return 90; }
        @Override public Matrix getSensorToBufferTransformMatrix() { return new Matrix(); }
        @Override public void populateExifData(ExifData.Builder builder) { }

        @Override
        public void close() {
            frameOpen = false;
        }
    }

    private static final class FramePlane extends Image.Plane implements ImageProxy.PlaneProxy {
        private final byte[] data;
        private final int rowStride;

        FramePlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
    }
}
