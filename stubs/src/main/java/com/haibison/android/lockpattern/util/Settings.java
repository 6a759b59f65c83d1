// Stand-in for the lockpattern library's com.haibison.android.lockpattern.util.Settings (no
// registry serves the library): the stored pattern and the pattern screen's options, kept in the
// app's private preferences. Written for this project from its callers.
package com.haibison.android.lockpattern.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings {

    private Settings() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("lockpattern_settings", Context.MODE_PRIVATE);
    }

    public static final class Security {

        private Security() {
        }

        /**
         * The saved pattern, or null while none is saved.
         */
        public static char[] getPattern(Context context) {
            String pattern = prefs(context).getString("pattern", null);
            return pattern == null ? null : pattern.toCharArray();
        }

        public static void setPattern(Context context, char[] pattern) {
            prefs(context).edit().putString("pattern", String.valueOf(pattern)).commit();
        }

        public static boolean isAutoSavePattern(Context context) {
            return prefs(context).getBoolean("auto_save_pattern", false);
        }

        public static void setAutoSavePattern(Context context, boolean autoSave) {
            prefs(context).edit().putBoolean("auto_save_pattern", autoSave).commit();
        }
    }

    public static final class Display {

        private Display() {
        }

        public static boolean isStealthMode(Context context) {
            return prefs(context).getBoolean("stealth_mode", false);
        }

        public static void setStealthMode(Context context, boolean stealthMode) {
            prefs(context).edit().putBoolean("stealth_mode", stealthMode).commit();
        }
    }
}
