/*
 * Tests QrDecoder on codes drawn by ZXing's QRCodeWriter. qr turns a code into pixels at a chosen
 * module size, margin and pair of colours. frame places such pixels as luma in a white NV21 frame.
 * The tests pass both to decodeImage, decodeFrame and estimateModulePx, and ScanTest reuses qr and
 * frame to build camera preview frames.
 */
package com.obdevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class QrDecoderTest {
    static final String URL = "http://127.0.0.1:8000/subscription.json";

    /** A QR code of text as ARGB pixels, `module` px per module (nearest, so uneven when fractional). */
    static int[] qr(String text, double module, int margin, int dark, int light, int[] side) throws Exception {
        // Width and height 0 give the matrix at its natural size: one cell per module plus the
        // quiet zone set by MARGIN.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.MARGIN, margin));
        int w = (int) Math.round(m.getWidth() * module);
        int[] px = new int[w * w];
        // Each pixel takes the module under its floored coordinate. At 1.5 px per module, modules
        // alternate between 1 and 2 pixels wide.
        for (int y = 0; y < w; y++) for (int x = 0; x < w; x++) px[y * w + x] = m.get((int) (x / module), (int) (y / module)) ? dark : light;
        // side is an out-parameter for the image width, which is also its height.
        side[0] = w;
        return px;
    }

    /** An NV21 frame, white, with the pixels' luma at (100, 100). */
    static byte[] frame(int[] px, int side, int w, int h) {
        byte[] f = new byte[w * h * 3 / 2];
        Arrays.fill(f, 0, w * h, (byte) 255);
        // Only the Y plane is written, and each px value is cast to a byte, so callers pass luma
        // values such as 0 and 255 rather than ARGB. Nothing checks bounds, so side + 100 must fit
        // in both w and h.
        for (int y = 0; y < side; y++) for (int x = 0; x < side; x++) f[(y + 100) * w + x + 100] = (byte) px[y * side + x];
        return f;
    }

    private static String decode(double module, int margin, int dark, int light) throws Exception {
        int[] side = new int[1];
        int[] px = qr(URL, module, margin, dark, light, side);
        return QrDecoder.decodeImage(px, side[0], side[0]);
    }

    @Test
    public void decodeImagePasses() throws Exception {
        assertEquals("plain", URL, decode(4, 4, 0xFF000000, 0xFFFFFFFF));
        assertEquals("no quiet zone: white border pass", URL, decode(1.5, 0, 0xFF000000, 0xFFFFFFFF));
        assertEquals("1 px modules: scale pass", URL, decode(1, 10, 0xFF000000, 0xFFFFFFFF));
        assertEquals("translucent over transparent: blended on white", URL, decode(4, 4, 0x80000000, 0x00000000));
        // An all-zero ARGB image is fully transparent.
        assertNull("none found", QrDecoder.decodeImage(new int[200 * 200], 200, 200));
    }

    @Test
    public void decodeFrameAndModuleEstimate() throws Exception {
        int[] side = new int[1];
        byte[] f = frame(qr(URL, 3, 4, 0, 255, side), side[0], 640, 480);
        assertEquals(URL, QrDecoder.decodeFrame(f, 640, 480));
        // The code was drawn at exactly 3 px per module. A frame with no code gives -1.
        assertEquals(3f, QrDecoder.estimateModulePx(f, 640, 480), 0.01f);

        byte[] blank = frame(new int[0], 0, 640, 480);
        assertNull(QrDecoder.decodeFrame(blank, 640, 480));
        assertEquals(-1f, QrDecoder.estimateModulePx(blank, 640, 480), 0f);
    }
}
