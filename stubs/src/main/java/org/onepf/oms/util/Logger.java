// Stand-in for OpenIAB's org.onepf.oms.util.Logger (no registry serves OpenIAB): the billing
// stand-in's log switch. Written for this project from its callers.
package org.onepf.oms.util;

import android.util.Log;

public final class Logger {

    private static boolean loggable = false;

    private Logger() {
    }

    public static void setLoggable(boolean value) {
        loggable = value;
    }

    public static void log(String message) {
        if (loggable) {
            Log.d("OpenIAB", message);
        }
    }
}
