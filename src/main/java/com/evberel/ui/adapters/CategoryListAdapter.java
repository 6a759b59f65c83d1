/*
 * Adapts a FolderCategoryList into spinner rows that show each category's label and a color
 * swatch, or, in search mode, a checkbox in place of the label TextView. getView fills a recycled
 * or new row through a cached CategoryContainer. getDropDownView reuses it, then sets the row
 * background and, in search mode, wires the checkbox. Each toggle then writes into the shared
 * boolean filter array and passes the whole array to the registered MultiSelectionSpinnerListener.
 * The filter array is sized to the category count at construction and can only be replaced by one
 * of the same length.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.evberel.helper.listeners.MultiSelectionSpinnerListener;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature_sdk.R;

public class CategoryListAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
    private Context context;
    private FolderCategoryList categoryList;

    // this array has the same length than the categoryList but the user can choose to hide specific categories
    private boolean[] categoryFilterArray;

    /**
     * Set from the constructor's filterVisibility flag; chooses checkbox versus label in getView
     * and the background in getDropDownView.
     */
    private boolean searchMode = false;

    /**
     * Public and mutable, default 6: only the row at this position has its checkbox made
     * unclickable in getView and clickable again in getDropDownView.
     */
    public int mDisplayedSearchLabelIndex = 6;

    private MultiSelectionSpinnerListener spinnerListener;

    @SuppressWarnings("WeakerAccess")
    static public class CategoryContainer {
        public ImageView mCategoryColor;
        public TextView mCategoryName;
        public CheckBox mCategoryFilter;
    }

    public CategoryListAdapter(Context context, FolderCategoryList categoryList) {
        // Delegates with search mode off.
        this(context, categoryList, false);
    }

    public CategoryListAdapter(Context context, FolderCategoryList categoryList, boolean filterVisibility) {
        // Only the layout id is passed, so ArrayAdapter's own item list stays empty and the row
        // count comes from the getCount override.
        super(context, R.layout.category_list_item);
        this.context = context;
        this.categoryList = categoryList;
        // All entries start false, one per category present at construction.
        categoryFilterArray = new boolean[categoryList.getSize()];
        this.searchMode = filterVisibility;
    }

    // custom view object pattern in listview
    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        CategoryContainer categoryContainer;
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.category_list_item, null);
            categoryContainer = new CategoryContainer();
            categoryContainer.mCategoryColor = (ImageView) convertView.findViewById(R.id.category_list_color);
            categoryContainer.mCategoryName = (TextView) convertView.findViewById(R.id.category_list_title);
            categoryContainer.mCategoryFilter = (CheckBox) convertView.findViewById(R.id.category_list_check);
            convertView.setTag(categoryContainer);
        } else
            categoryContainer = (CategoryContainer) convertView.getTag();

        try {
            final FolderCategory current_category = categoryList.get(position);
            categoryContainer.mCategoryName.setText(current_category.getLabel());
            if (searchMode) {
                categoryContainer.mCategoryName.setVisibility(View.GONE);
                categoryContainer.mCategoryFilter.setVisibility(View.VISIBLE);
                // The old listener is removed before restoring the stored state, so setChecked on
                // a recycled row does not fire a listener bound to another position and overwrite
                // that entry.
                categoryContainer.mCategoryFilter.setOnCheckedChangeListener(null);
                categoryContainer.mCategoryFilter.setChecked(categoryFilterArray[position]);
                if (position == mDisplayedSearchLabelIndex)
                    categoryContainer.mCategoryFilter.setClickable(false);
            } else {
                categoryContainer.mCategoryName.setVisibility(View.VISIBLE);
                categoryContainer.mCategoryFilter.setVisibility(View.GONE);
            }
            int category_color = current_category.getColor();
            // A color of 0 means no color; INVISIBLE rather than GONE keeps the swatch's space so
            // labels stay aligned.
            if (category_color != 0) {
                categoryContainer.mCategoryColor.setVisibility(View.VISIBLE);
                categoryContainer.mCategoryColor.setColorFilter(category_color);
            } else {
                categoryContainer.mCategoryColor.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // Any failure, such as a position outside the list, is only printed, and the row is
            // returned as far as it was filled.
            e.printStackTrace();
        }
        return convertView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        // getView has already set the CategoryContainer tag that the next line reads back.
        convertView = getView(position, convertView, parent);
        CategoryContainer categoryContainer = (CategoryContainer) convertView.getTag();
        if (position == mDisplayedSearchLabelIndex) {
            categoryContainer.mCategoryFilter.setClickable(true);
        }

        // decide which background color is needed
        int backgroundColor;
        if (searchMode) {
            backgroundColor = context.getResources().getColor(R.color.search_view_bgcolor);
            // The listener is attached only to drop-down rows, so only toggles there write into
            // the filter array; getView clears it first on each bind.
            categoryContainer.mCategoryFilter
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Writes into whichever array is current, including one passed through
                            // setCategoryFilterArray.
                            categoryFilterArray[position] = isChecked;
                            if (spinnerListener != null)
                                spinnerListener.onSelectionChanged(categoryFilterArray);
                        }
                    });
        } else {
            backgroundColor = Color.WHITE;
        }
        convertView.setBackgroundColor(backgroundColor);

        return convertView;
    }

    @Override
    public int getCount() {
        // A null list yields an empty spinner.
        return categoryList == null ? 0 : categoryList.getSize();
    }

    public void setCategoryFilterArray(boolean[] categoryFilterArray) {
        // The passed array is ignored when either array is null or the lengths differ; with 5
        // categories a length-4 array is dropped and the old state kept. The reference itself is
        // stored, so the caller and later checkbox toggles share it.
        if (this.categoryFilterArray != null && categoryFilterArray != null && this.categoryFilterArray.length == categoryFilterArray.length) { // array needs to be re-created if len is different
            this.categoryFilterArray = categoryFilterArray;
        }
    }

    public boolean[] getCategoryFilterArray() {
        // Returns the live array, not a copy.
        return categoryFilterArray;
    }

    public void setMultiSelectionSpinnerListener(MultiSelectionSpinnerListener listener) {
        spinnerListener = listener;
    }
}
