/*
 * Shows a ComboBox's items as single-choice rows in the platform's select_dialog_singlechoice
 * layout. Every call reads comboBox.getItems() anew, so setComboBox swaps the data source in
 * place. Observer registration is ignored, so list views are not notified when the items change.
 */
package com.evberel.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBoxItem;

public class FormFillingComboBoxListAdapter implements ListAdapter {

    private ComboBox comboBox;
    private Context context;

    public FormFillingComboBoxListAdapter(ComboBox comboBox, Context context) {
        this.comboBox = comboBox;
        this.context = context;
    }

    public void setComboBox(ComboBox newCombobox) {
        comboBox = newCombobox;
    }

    public ComboBox getComboBox() {
        return comboBox;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        return comboBox.getItems().size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing; getView then leaves the row's
        // previous text and check state.
        if (position >= comboBox.getItems().size())
            return null;
        return comboBox.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // A recycled view is reused only when its view id equals the layout resource id; in every
        // other case a new row with a light background is inflated.
        if (convertView == null || convertView.getId() != android.R.layout.select_dialog_singlechoice) {
            LayoutInflater mlayoutInflater = LayoutInflater.from(context);
            view = mlayoutInflater.inflate(android.R.layout.select_dialog_singlechoice, null);
            view.setBackgroundColor(context.getResources().getColor(android.R.color.background_light));
        } else
            view = convertView;

        CheckedTextView mFillingFormsTxt = (CheckedTextView) view.findViewById(android.R.id.text1);
        ListBoxItem item = (ListBoxItem) getItem(position);
        if (item != null) {
            mFillingFormsTxt.setText(item.getScreenValue());
            // The check mark mirrors the item's on-screen selection on every bind, which matters
            // because rows are recycled.
            mFillingFormsTxt.setChecked(item.isSelectedOnScreen());
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // One layout for all rows, matching getItemViewType's constant 0.
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

}
