// Stand-in for the native JniBitmapHolder library (no registry serves it, and this project ships
// no .so): the same operations in plain Java on android.graphics.Bitmap. Like the native one it
// holds its own copy of the stored pixels, so each result is a new bitmap. Written for this
// project from its callers.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {

    public enum ScaleMethod {
        BilinearInterpolation
    }

    private Bitmap stored;

    public JniBitmapHolder() {
    }

    public JniBitmapHolder(Bitmap bitmap) {
        storeBitmap(bitmap);
    }

    public void storeBitmap(Bitmap bitmap) {
        freeBitmap();
        stored = bitmap.isRecycled() ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Keeps the region from (left, top) up to, not including, (right, bottom).
     */
    public void cropBitmap(int left, int top, int right, int bottom) {
        if (stored != null) {
            replace(Bitmap.createBitmap(stored, left, top, right - left, bottom - top));
        }
    }

    public void scaleBitmap(int newWidth, int newHeight, ScaleMethod scaleMethod) {
        if (stored != null) {
            replace(Bitmap.createScaledBitmap(stored, newWidth, newHeight, scaleMethod == ScaleMethod.BilinearInterpolation));
        }
    }

    /**
     * Hands the held bitmap over (null when none is held) and holds nothing afterwards.
     */
    public Bitmap getBitmapAndFree() {
        Bitmap result = stored;
        stored = null;
        return result;
    }

    public void freeBitmap() {
        if (stored != null) {
            stored.recycle();
            stored = null;
        }
    }

    private void replace(Bitmap result) {
        if (result != stored) {
            stored.recycle();
            stored = result;
        }
    }
}
