/*
 * Decodes QR codes only, through ZXing with try-harder, inverted-code and UTF-8 hints. Camera
 * frames get one pass over their luminance plane. Picked photos are converted to luminance and
 * tried as is, then inside a white border, then at several scales of the bordered image, stopping
 * at the first hit. Every decode attempt runs the hybrid binarizer first and the global-histogram
 * binarizer second, and null means all passes failed. A separate call estimates module size for
 * the scanner's zoom logic.
 */
package com.obdevan.app;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.detector.FinderProbe;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** Decodes a QR code out of camera luminance data or a picked image, with several fallback passes. */
final class QrDecoder {

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        HINTS.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
        HINTS.put(DecodeHintType.CHARACTER_SET, "UTF-8");
    }

    private QrDecoder() {
    }

    /** Live preview frame. */
    static String decodeFrame(byte[] luma, int previewW, int previewH) {
        // Reads the first previewW*previewH bytes as the luminance plane, uncropped and
        // unmirrored.
        return tryBoth(new PlanarYUVLuminanceSource(luma, previewW, previewH, 0, 0, previewW, previewH, false));
    }

    /**
     * Estimated module size in image pixels, or -1 if it can't be estimated.
     * Only called when {@link #decodeFrame} already failed.
     */
    static float estimateModulePx(byte[] luma, int previewW, int previewH) {
        try {
            LuminanceSource src = new PlanarYUVLuminanceSource(luma, previewW, previewH, 0, 0, previewW, previewH, false);
            // Any Throwable, errors included, yields -1.
            return FinderProbe.moduleSize(new HybridBinarizer(src).getBlackMatrix());
        } catch (Throwable e) {
            return -1;
        }
    }

    /** Picked photo. */
    static String decodeImage(int[] argb, int w, int h) {
        int[] lum = toLuma(argb);

        String r = tryLuma(lum, w, h);
        if (r != null) return r;

        // Border is at least 24 px or a twelfth of the shorter side; e.g. 600x400 gives 33, so the
        // padded image is 666x466, which adds a white margin around tightly cropped codes.
        int pad = Math.max(24, Math.min(w, h) / 12);
        int[] padded = new int[(w + pad * 2) * (h + pad * 2)];
        Arrays.fill(padded, 255);
        for (int y = 0; y < h; y++) {
            System.arraycopy(lum, y * w, padded, (y + pad) * (w + pad * 2) + pad, w);
        }
        r = tryLuma(padded, w + pad * 2, h + pad * 2);
        if (r != null) return r;

        double[] scales = {0.75, 0.5, 0.35, 1.5, 2.0, 3.0};
        for (double s : scales) {
            int nw = (int) Math.round(w * s), nh = (int) Math.round(h * s);
            // Limits are checked on the unpadded size; e.g. 400x300 at 0.35 gives 140x105 and is
            // skipped.
            if (nw < 120 || nh < 120 || (long) nw * nh > 12_000_000L) continue;
            int[] scaled = s < 1.0
                    ? areaDownscale(padded, w + pad * 2, h + pad * 2, (int) Math.round((w + pad * 2) * s), (int) Math.round((h + pad * 2) * s))
                    : nearestUpscale(padded, w + pad * 2, h + pad * 2, s);
            int sw = (int) Math.round((w + pad * 2) * s);
            // Width is rounded the same way both scalers round it, so the height follows from the
            // array length.
            int sh = scaled.length / sw;
            r = tryLuma(scaled, sw, sh);
            if (r != null) return r;
        }
        return null;
    }

    /** ARGB → luminance, with translucent pixels blended over white. */
    private static int[] toLuma(int[] argb) {
        int[] l = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int a = (argb[i] >>> 24), r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
            // Integer form of the 0.299/0.587/0.114 weights.
            int y = (r * 299 + g * 587 + b * 114) / 1000;
            // Blends over white; e.g. black at alpha 128 gives (0 + 255*127)/255 = 127.
            l[i] = a < 255 ? (y * a + 255 * (255 - a)) / 255 : y;
        }
        return l;
    }

    private static String tryLuma(int[] lum, int w, int h) {
        // RGBLuminanceSource takes packed ARGB — pack luminance into gray.
        int[] rgb = new int[lum.length];
        for (int i = 0; i < lum.length; i++) {
            int v = lum[i];
            // Each pixel becomes opaque gray with the same value in R, G and B.
            rgb[i] = 0xff000000 | (v << 16) | (v << 8) | v;
        }
        return tryBoth(new RGBLuminanceSource(w, h, rgb));
    }

    private static String tryBoth(LuminanceSource src) {
        for (Binarizer b : new Binarizer[]{new HybridBinarizer(src), new GlobalHistogramBinarizer(src)}) {
            try {
                // A new reader per attempt; any decode failure falls through to the next
                // binarizer.
                return new MultiFormatReader().decode(new BinaryBitmap(b), HINTS).getText();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static int[] areaDownscale(int[] lum, int w, int h, int nw, int nh) {
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            // Each output row averages its band of source rows; e.g. h=466, nh=233 maps row 0 to
            // rows 0..1, and the max keeps every band at least one row so n is never 0.
            int sy0 = y * h / nh, sy1 = Math.max(sy0 + 1, (y + 1) * h / nh);
            for (int x = 0; x < nw; x++) {
                int sx0 = x * w / nw, sx1 = Math.max(sx0 + 1, (x + 1) * w / nw);
                long sum = 0;
                int n = 0;
                for (int yy = sy0; yy < sy1; yy++) {
                    for (int xx = sx0; xx < sx1; xx++) {
                        sum += lum[yy * w + xx];
                        n++;
                    }
                }
                out[y * nw + x] = (int) (sum / n);
            }
        }
        return out;
    }

    private static int[] nearestUpscale(int[] lum, int w, int h, double s) {
        int nw = (int) Math.round(w * s), nh = (int) Math.round(h * s);
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            // Maps back by division and clamps to the last row; e.g. s=1.5, y=2 reads row 1.
            int sy = Math.min(h - 1, (int) (y / s));
            for (int x = 0; x < nw; x++) {
                out[y * nw + x] = lum[sy * w + Math.min(w - 1, (int) (x / s))];
            }
        }
        return out;
    }
}
