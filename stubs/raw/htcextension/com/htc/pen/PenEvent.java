// Stand-in for HTC's pen extension class com.htc.pen.PenEvent (no registry serves it). The build
// packs it into res/raw/htcextension.jar, which helper/LibraryLoader loads only on a device whose
// system has HTC's pen API; it is not on the app's class path, so elsewhere
// com.htc.pen.compat.PenEvent finds no such class and reports no pen. A pen event is one that
// comes from a stylus source. Written for this project from its callers.
package com.htc.pen;

import android.view.InputDevice;
import android.view.MotionEvent;

public final class PenEvent {

    private PenEvent() {
    }

    public static boolean isPenEvent(MotionEvent event) {
        return (event.getSource() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS;
    }
}
