/*
 * Binds a list of NavigationDrawerItem objects into drawer rows. Each row's views are looked up
 * once and cached in a NavigationDrawerViewHolder stored as the row tag. The base getView fills
 * only the icon tints, the name and the required flag. Subclasses such as the attachment adapter
 * call it first and then fill the remaining views through the tag. Items live in mItems rather
 * than in ArrayAdapter's own list, which is why getItem and getCount are overridden.
 */
package com.evberel.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {

    protected final Context mContext;
    protected boolean mSyncButtonEnabled;
    /**
     * Shared with subclasses, which index it directly in their getView.
     */
    protected ArrayList<NavigationDrawerItem> mItems;

    public NavigationDrawerAdapter(Context context, ArrayList<NavigationDrawerItem> items) {
        // Only the layout id is passed; the backing list is kept in mItems instead.
        super(context, R.layout.nav_drawer_item);
        mContext = context;

        // A null list is replaced by a one-element list holding a default item, so the drawer
        // shows a single row instead of failing.
        if (items != null)
            setItemList(items);
        else {
            items = new ArrayList<>();
            items.add(new NavigationDrawerItem());
            setItemList(items);
        }
    }

    public void setItemList(ArrayList<NavigationDrawerItem> items) {
        // Replaces the reference only; no change notification is sent here.
        mItems = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavigationDrawerAdapterContainer.NavigationDrawerViewHolder container;

        // re-use old view if possible
        if (convertView == null) {
            convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.nav_drawer_item, null);
            // Every holder field is filled, including views the base class never binds, so
            // subclasses can reach them through the tag.
            container = new NavigationDrawerAdapterContainer.NavigationDrawerViewHolder();
            container.itemContainer = (LinearLayout) convertView.findViewById(R.id.nav_drawer_item_container);
            container.iconImage = (ImageView) convertView.findViewById(R.id.nav_drawer_item_icon);
            container.progressImage = (ImageView) convertView.findViewById(R.id.nav_drawer_item_progress);
            container.syncImage = (ImageView) convertView.findViewById(R.id.nav_drawer_item_sync);
            container.deleteImage = (ImageView) convertView.findViewById(R.id.nav_drawer_item_delete);
            container.attachmentsIcon = (ImageView) convertView.findViewById(R.id.nav_drawer_has_attachments);
            container.nameText = (TextView) convertView.findViewById(R.id.nav_drawer_item_name);
            container.requiredFlagText = (TextView) convertView.findViewById(R.id.nav_drawer_item_reqired_flag);
            container.openTasksText = (TextView) convertView.findViewById(R.id.nav_drawer_item_opentasks);
            container.expireDateText = (TextView) convertView.findViewById(R.id.nav_drawer_item_expiredate);
            container.titleContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_titlecontainer);
            container.extraContainer = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_extracontainer);
            container.iconLayout = (RelativeLayout) convertView.findViewById(R.id.nav_drawer_item_icon_layout);
            container.descriptionLayout = (RelativeLayout) convertView
                    .findViewById(R.id.nav_drawer_item_description_layout);
            container.syncProgress = (ProgressBar) convertView.findViewById(R.id.nav_drawer_syncstate_progress);
            convertView.setTag(container);
        } else
            container = (NavigationDrawerAdapterContainer.NavigationDrawerViewHolder) convertView.getTag();

        // put the content of current NavigationDrawerItem object into the given ViewHolder
        try {
            NavigationDrawerItem item = mItems.get(position);

            // The tint is reapplied on every bind because rows are recycled.
            int iconColor = mContext.getResources().getColor(R.color.nav_drawer_icon_color);
            container.syncImage.setColorFilter(iconColor);
            container.deleteImage.setColorFilter(iconColor);

            container.nameText.setText(item.getName());

            if (!item.isRequired())
                container.requiredFlagText.setVisibility(View.GONE);
            else {
                container.requiredFlagText.setVisibility(View.VISIBLE);
                // Raises the flag above overlapping siblings in the same parent.
                container.requiredFlagText.bringToFront();
            }
        } catch (Exception e) {
            // errors while filling the row are ignored
        }

        return convertView;
    }

    @Override
    public NavigationDrawerItem getItem(int position) {
        // Out-of-range positions yield null instead of throwing.
        return position < 0 || position >= mItems.size() ? null : mItems.get(position);
    }

    @Override
    public int getCount() {
        // A null list reports -1 rather than 0.
        return mItems != null ? mItems.size() : -1;
    }

}
