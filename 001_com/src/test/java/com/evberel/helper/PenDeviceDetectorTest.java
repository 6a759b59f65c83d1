package com.evberel.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PenDeviceDetectorTest {

    /**
     * On a device without a pen each detector says so, whatever the pen mode setting (on by
     * default), and the Samsung pen library is loaded from its raw jar on the way.
     */
    @Test
    public void deviceWithoutPenIsNotPenEnabledAndThePenLibraryLoads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        assertFalse(PenDeviceDetector.isPenEnabledInPrefs(prefs, activity));
        assertFalse(PenDeviceDetector.isFlyer(activity));
        assertFalse(PenDeviceDetector.isGalaxyNote(activity));

        assertTrue(LibraryLoader.isEventSpen(touch(MotionEvent.TOOL_TYPE_STYLUS)));
        assertFalse(LibraryLoader.isEventSpen(touch(MotionEvent.TOOL_TYPE_FINGER)));
        assertFalse(LibraryLoader.isHTCPenEvent(touch(MotionEvent.TOOL_TYPE_STYLUS)));
    }

    private static MotionEvent touch(int toolType) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 10;
        coords.y = 10;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, new MotionEvent.PointerProperties[] { properties },
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
