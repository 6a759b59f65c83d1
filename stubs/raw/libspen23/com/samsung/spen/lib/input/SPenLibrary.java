// Stand-in for Samsung's S Pen library class com.samsung.spen.lib.input.SPenLibrary (no registry
// serves it). The build packs it into res/raw/libspen23.jar, which helper/LibraryLoader loads at
// run time; it is not on the app's class path. Guava's Files, which the loader also asks that jar
// for, comes from the app's own Guava through the loader's parent. Written for this project from
// its callers.
package com.samsung.spen.lib.input;

import android.view.MotionEvent;

public final class SPenLibrary {

    private SPenLibrary() {
    }

    public static SPenEvent getEvent(MotionEvent event) {
        return new SPenEvent(event);
    }
}
