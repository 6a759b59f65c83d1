/*
 * Starts CaptureSignature on a blank page image with a signature field and checks the toast it
 * shows when no pen is found. It then feeds the signature pad a short touch stroke, which must
 * leave packets.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evberel.enums.SigPositioningType;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode draws real bitmaps, so the white page is actually painted and compressed to
 * PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureSignatureTest {

    /**
     * On a device without a pen the signature screen's own detection finds none, says that
     * signing is by finger, and the pad records a finger stroke in the field.
     */
    @Test
    public void withoutPenTheScreenSignsByFinger() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File page = new File(context.getFilesDir(), "page.png");
        Bitmap pageBitmap = Bitmap.createBitmap(595, 842, Bitmap.Config.ARGB_8888);
        pageBitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(page)) {
            pageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The field spans 100 to 400 across and 600 to 700 down in page units at 72 dpi, making it
        // 300 by 100; withinfield positioning is requested.
        Intent intent = new Intent(context, CaptureSignature.class);
        intent.putExtra(CaptureSignature.BUNDLE_SIGPOSITIONING, SigPositioningType.withinfield);
        intent.putExtra(CaptureSignature.BUNDLE_DPI, 72f);
        intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCLEFT, 100f);
        intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCRIGHT, 400f);
        intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCTOP, 600f);
        intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCBOTTOM, 700f);
        intent.putExtra(CaptureSignature.BUNDLE_BACKGROUNDIIMAGEPATH, page.getAbsolutePath());

        CaptureSignature screen = Robolectric.buildActivity(CaptureSignature.class, intent).setup().get();
        // The latest toast must be the finger-only text, which is how the screen reports that it
        // found no pen.
        assertEquals(screen.getString(R.string.toast_signingOnlyFingerText), ShadowToast.getTextOfLatestToast());

        SigView pad = (SigView) screen.findViewById(R.id.SigView);
        // All events share this down time, set 10 ms ahead of the clock.
        long down = SystemClock.uptimeMillis() + 10;
        // the middle of the field, which the pad centres (it places the field in its parent's
        // coordinates)
        float x = pad.getLeft() + pad.getWidth() / 2f;
        float y = pad.getTop() + pad.getHeight() / 2f;
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves, 20 ms apart, each step 4 right and 2 down from the last, end at x+20, y+10,
        // the same point where the up event lifts at 120 ms.
        for (int i = 1; i <= 5; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + 4 * i, y + 2 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + 20, y + 10, 0));

        assertFalse(pad.getSignaturePackets().isEmpty());
    }
}
