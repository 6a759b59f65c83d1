package com.evberel.ui.adapters;

import android.widget.ListAdapter;

/**
 * Told when the deactivate button of a list row is tapped.
 */
public interface IListAdapterListener {
    void onDeactivateSelected(ListAdapter adapter, int position);
}
