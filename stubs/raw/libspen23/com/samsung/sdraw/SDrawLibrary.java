// Stand-in for Samsung's S Pen library class com.samsung.sdraw.SDrawLibrary (no registry serves
// it); packed into res/raw/libspen23.jar by the build. It knows no device with a Samsung pen, so
// it says that this model is not supported: such a device brings the real library. Written for
// this project from its callers.
package com.samsung.sdraw;

public final class SDrawLibrary {

    private SDrawLibrary() {
    }

    public static boolean isSupportedModel() {
        return false;
    }
}
