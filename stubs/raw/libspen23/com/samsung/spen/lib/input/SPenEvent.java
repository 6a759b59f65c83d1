// Stand-in for the event that Samsung's S Pen library hands out (no registry serves it); packed
// into res/raw/libspen23.jar by the build. A pen event is one whose acting pointer is a stylus.
// Written for this project from its callers.
package com.samsung.spen.lib.input;

import android.view.MotionEvent;

public final class SPenEvent {

    private final MotionEvent event;

    SPenEvent(MotionEvent event) {
        this.event = event;
    }

    public boolean isPen() {
        return event.getToolType(event.getActionIndex()) == MotionEvent.TOOL_TYPE_STYLUS;
    }
}
