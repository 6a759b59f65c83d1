package com.evberel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapsTest {

    /**
     * A region is copied through the bitmap holder into a new mutable bitmap; a region reaching
     * past the source is clamped to it.
     */
    @Test
    public void copyBitmapWithCheckCopiesTheClampedRegion() {
        Bitmap source = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                source.setPixel(x, y, x < 2 ? Color.RED : Color.BLUE);
            }
        }

        Bitmap copy = Bitmaps.copyBitmapWithCheck(source, 1, 1, 5, 2, Bitmap.Config.ARGB_8888);

        assertEquals(3, copy.getWidth());
        assertEquals(2, copy.getHeight());
        assertTrue(copy.isMutable());
        assertEquals(Color.RED, copy.getPixel(0, 1));
        assertEquals(Color.BLUE, copy.getPixel(2, 0));
        assertEquals(Color.RED, source.getPixel(1, 1));
    }
}
