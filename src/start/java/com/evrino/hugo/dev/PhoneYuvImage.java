/*
 * Converts the chosen rectangle of the real image pixel by pixel into opaque ARGB ints, then
 * returns what Bitmap's JPEG compress returns for them.
 */
package com.evrino.hugo.dev;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * The phone's JPEG encoder of YuvImage, which Robolectric lacks (its native compressToJpeg writes
 * nothing): the NV21 (or YUY2) picture is turned into RGB and written with Bitmap's JPEG encoder.
 * Registered in robolectric.properties (shadows=).
 */
@Implements(YuvImage.class)
public class PhoneYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int w = real.getWidth(), h = real.getHeight();
        // The rectangle must lie inside the image and be non-empty; bad input throws instead of
        // returning false.
        if (rect.left < 0 || rect.top < 0 || rect.right > w || rect.bottom > h || rect.isEmpty()
                || quality < 0 || quality > 100 || stream == null) {
            throw new IllegalArgumentException("bad rectangle, quality or stream");
        }
        byte[] yuv = real.getYuvData();
        int[] strides = real.getStrides();
        boolean nv21 = real.getYuvFormat() == ImageFormat.NV21;
        int rw = rect.width(), rh = rect.height();
        int[] argb = new int[rw * rh];
        for (int row = 0; row < rh; row++) {
            int y = rect.top + row;
            for (int col = 0; col < rw; col++) {
                int x = rect.left + col, yy, u, v;
                if (nv21) {
                    yy = yuv[y * strides[0] + x] & 0xff;
                    // The NV21 chroma plane starts after h luma rows and holds one V,U pair per
                    // 2x2 block, so x is rounded down to even (x=5 gives 4).
                    int c = h * strides[0] + (y / 2) * strides[1] + (x & ~1);
                    v = yuv[c] & 0xff;
                    u = yuv[c + 1] & 0xff;
                } else { // YUY2: Y0 U Y1 V
                    // Four bytes hold two pixels: an even x reads Y0 at p, an odd x reads Y1 at
                    // p+2 (x=3 gives p = row start + 4).
                    int p = y * strides[0] + (x & ~1) * 2;
                    yy = yuv[p + (x & 1) * 2] & 0xff;
                    u = yuv[p + 1] & 0xff;
                    v = yuv[p + 3] & 0xff;
                }
                // The coefficients are 1.402, 0.344, 0.714 and 1.772 times 65536, and >>16 scales
                // back; yy=100 and v=228 give cr=100 and r=240.
                int cb = u - 128, cr = v - 128;
                int r = clamp(yy + (91881 * cr >> 16));
                int g = clamp(yy - ((22554 * cb + 46802 * cr) >> 16));
                int b = clamp(yy + (116130 * cb >> 16));
                argb[row * rw + col] = 0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, rw, rh, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Keeps each channel within 0..255, as the sums can overshoot.
     */
    private static int clamp(int x) {
        return x < 0 ? 0 : x > 255 ? 255 : x;
    }
}
