// Stand-in for ML Kit barcode scanning (com.google.mlkit, native, not served by the registries this
// build reaches): the scanner, which hands the decoding on to ZXing. It reads the luminance of a
// YUV camera frame (its Y plane) or of a bitmap, decodes every barcode of the asked formats, and
// gives each bounding box in the coordinates of the image turned upright by its rotation.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ZxingBarcodeScanner implements BarcodeScanner {
    private static final Object[][] FORMATS = {
            {Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_128},
            {Barcode.FORMAT_CODE_39, BarcodeFormat.CODE_39},
            {Barcode.FORMAT_CODE_93, BarcodeFormat.CODE_93},
            {Barcode.FORMAT_CODABAR, BarcodeFormat.CODABAR},
            {Barcode.FORMAT_DATA_MATRIX, BarcodeFormat.DATA_MATRIX},
            {Barcode.FORMAT_EAN_13, BarcodeFormat.EAN_13},
            {Barcode.FORMAT_EAN_8, BarcodeFormat.EAN_8},
            {Barcode.FORMAT_ITF, BarcodeFormat.ITF},
            {Barcode.FORMAT_QR_CODE, BarcodeFormat.QR_CODE},
            {Barcode.FORMAT_UPC_A, BarcodeFormat.UPC_A},
            {Barcode.FORMAT_UPC_E, BarcodeFormat.UPC_E},
            {Barcode.FORMAT_PDF417, BarcodeFormat.PDF_417},
            {Barcode.FORMAT_AZTEC, BarcodeFormat.AZTEC},
    };

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private boolean closed;

    ZxingBarcodeScanner(BarcodeScannerOptions options) {
        int flags = options.getBarcodeFormats();
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (Object[] pair : FORMATS) {
            if (flags == Barcode.FORMAT_ALL_FORMATS || (flags & (Integer) pair[0]) != 0) {
                formats.add((BarcodeFormat) pair[1]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> source = new TaskCompletionSource<>();
        try {
            if (closed) throw new IllegalStateException("The scanner is closed");
            // The task is already complete when it is returned, and a closed scanner or a decoding
            // error gives a failed task at once, unlike ML Kit, which runs detection on a
            // background executor and completes the task later.
            source.setResult(decode(image));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    @Override
    public void close() {
        // Only sets the flag that makes later process calls fail; ML Kit's close also releases the
        // detector's native resources, which this scanner does not have.
        closed = true;
    }

    private List<Barcode> decode(InputImage image) {
        List<Barcode> barcodes = new ArrayList<>();
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luminance(image)));
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
        } catch (NotFoundException e) {
            return barcodes;
        }
        for (Result result : results) {
            Point[] corners = upright(result.getResultPoints(), image);
            barcodes.add(new Barcode(formatFlag(result.getBarcodeFormat()), result.getText(), bounds(corners), corners));
        }
        return barcodes;
    }

    private static LuminanceSource luminance(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        }
        Image media = image.getMediaImage();
        Image.Plane luma = media.getPlanes()[0];
        ByteBuffer buffer = luma.getBuffer().duplicate();
        int width = media.getWidth();
        int height = media.getHeight();
        int rowStride = luma.getRowStride();
        int pixelStride = luma.getPixelStride();
        byte[] data = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * rowStride + x * pixelStride;
                data[y * width + x] = index < buffer.limit() ? buffer.get(index) : 0;
            }
        }
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    /** Turns points of the image as given into points of the image turned upright. */
    private static Point[] upright(ResultPoint[] points, InputImage image) {
        if (points == null) return new Point[0];
        int w = image.getWidth();
        int h = image.getHeight();
        List<Point> turned = new ArrayList<>();
        for (ResultPoint point : points) {
            if (point == null) continue;
            int x = Math.round(point.getX());
            int y = Math.round(point.getY());
            switch (image.getRotationDegrees()) {
                case 90: turned.add(new Point(h - y, x)); break;
                case 180: turned.add(new Point(w - x, h - y)); break;
                case 270: turned.add(new Point(y, w - x)); break;
                default: turned.add(new Point(x, y)); break;
            }
        }
        return turned.toArray(new Point[0]);
    }

    private static Rect bounds(Point[] points) {
        if (points.length == 0) return null;
        Rect rect = new Rect(points[0].x, points[0].y, points[0].x, points[0].y);
        for (Point point : points) rect.union(point.x, point.y);
        return rect;
    }

    private static int formatFlag(BarcodeFormat format) {
        for (Object[] pair : FORMATS) {
            if (pair[1] == format) return (Integer) pair[0];
        }
        return Barcode.FORMAT_UNKNOWN;
    }
}
