/*
 * Lets callers refresh, reset, show or hide a navigation drawer and set its mode, either alone or
 * during a refresh.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.NavigationDrawerModes;

public interface NavigationDrawerListener {
    void updateNavigationDrawer();
    void updateNavigationDrawer(NavigationDrawerModes newMode);
    void resetNavigationDrawer();
    void displayNavigationDrawer(boolean display);
    void setCurrentNavigationDrawerMode(NavigationDrawerModes mode);
}
