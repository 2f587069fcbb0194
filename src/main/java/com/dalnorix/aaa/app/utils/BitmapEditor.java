/*
 * Builds blurred, faded and flipped copies of a bitmap. The blur and the fade work on a mutable
 * ARGB_8888 copy, so the source keeps its pixels and its config. The flip draws through a matrix
 * into a new bitmap.
 */
package com.dalnorix.aaa.app.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.dalnorix.xul.XulUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Image effects for the XUL image pipeline. Each returns a new bitmap and leaves its source as it
 * is.
 */
public final class BitmapEditor {
    private BitmapEditor() {
    }

    /**
     * Copies the pixels out into a direct buffer and passes them, with the width and height, to
     * XulUtils.doBlurOnBuffer. It then writes the buffer back into the copy.
     */
    public static Bitmap toBlur(Bitmap src, int radius) {
        Bitmap ret = src.copy(Bitmap.Config.ARGB_8888, true);
        // getByteCount() covers every pixel at 4 bytes each in ARGB_8888, e.g. 100 x 50 pixels
        // need 20000 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(ret.getByteCount());
        ret.copyPixelsToBuffer(buf);
        XulUtils.doBlurOnBuffer(buf, ret.getWidth(), ret.getHeight(), radius);
        ((Buffer) buf).rewind();
        // copyPixelsFromBuffer reads from the buffer's position, and copyPixelsToBuffer moved that
        // position past the pixels. The rewind above sets it back to 0.
        ret.copyPixelsFromBuffer(buf);
        return ret;
    }

    /**
     * Fades the image from top to bottom: the alpha of startColor at the top, of endColor at the
     * bottom. Only the colours' alpha counts.
     */
    public static Bitmap toGradient(Bitmap src, int startColor, int endColor) {
        Bitmap ret = src.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, 0, 0, ret.getHeight(), startColor, endColor, Shader.TileMode.CLAMP));
        // DST_IN keeps the image's colours and multiplies each pixel's alpha by the gradient's
        // alpha at that row. For example, a start alpha of 0xff and an end alpha of 0x00 leave the
        // top opaque and the middle row about half transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        new Canvas(ret).drawRect(0, 0, ret.getWidth(), ret.getHeight(), paint);
        return ret;
    }

    /**
     * Upside-down copy, as for a reflection.
     */
    public static Bitmap toInvertedBitmap(Bitmap src) {
        Matrix matrix = new Matrix();
        // A y scale of -1 mirrors the rows, so the top row of src becomes the bottom row of the
        // result.
        matrix.preScale(1, -1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
    }
}
