/*
 * Groups view-holder types for navigation drawer rows as static nested classes.
 * NavigationDrawerViewHolder is the one NavigationDrawerAdapter fills once per inflated row and
 * stores as the row tag, and subclasses read it back by that tag.
 */
package com.evberel.ui.adapters;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NavigationDrawerAdapterContainer {

    /**
     * Holds a subset of drawer row views plus a sync container that NavigationDrawerViewHolder
     * lacks.
     */
    static final class NavigationDrawerItemHolder {
        @SuppressWarnings("unused") public LinearLayout itemContainer;
        public ImageView iconImage;
        @SuppressWarnings("unused") public TextView nameText;
        @SuppressWarnings("unused") public TextView openTasksText;
        @SuppressWarnings("unused") public ImageView deleteImage;
        public RelativeLayout titleContainer;
        public RelativeLayout extraContainer;
        @SuppressWarnings("unused") public LinearLayout syncContainer;
        public ImageView attachmentsIcon;
    }

    // cache to avoid unnecessary calls to findViewById on each getView()
    static final class NavigationDrawerViewHolder {
        public ImageView iconImage;
        public TextView nameText;
        /**
         * Shown only for items marked required, hidden otherwise.
         */
        public TextView requiredFlagText;
        public TextView openTasksText;
        public ImageView syncImage;
        public ImageView deleteImage;
        public RelativeLayout titleContainer;
        public RelativeLayout extraContainer;
        public ImageView attachmentsIcon;
        /**
         * The attachment adapter hides this on every bind.
         */
        public ImageView progressImage;
        public TextView expireDateText;
        public LinearLayout itemContainer;
        public RelativeLayout iconLayout;
        public RelativeLayout descriptionLayout;
        /**
         * Hidden by the attachment adapter for rows that show a MIME type.
         */
        public ProgressBar syncProgress;
    }
}
