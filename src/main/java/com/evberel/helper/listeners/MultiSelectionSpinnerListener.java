package com.evberel.helper.listeners;

/**
 * Told when the checked entries of a multi-selection list change; the array holds one flag per
 * entry.
 */
public interface MultiSelectionSpinnerListener {
    void onSelectionChanged(boolean[] selected);
}
