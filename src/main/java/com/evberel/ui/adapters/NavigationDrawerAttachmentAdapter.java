/*
 * Extends the drawer adapter for attachment rows. After the base binding it picks the row icon,
 * preferring the attachment's thumbnail, then a file-type icon derived from its path, then the
 * item's own icon. It also looks up an app icon and MIME type for the attachment's file. When a
 * non-empty MIME type is found, it shows that type beside the scaled app icon and hides the other
 * extra widgets; otherwise the whole extra container is hidden. Failures along the way are caught
 * and leave the row filled only as far as it got.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evberel.helper.AttachmentFileHandler;
import com.evberel.helper.FileHandling;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.Thumbnail;
import com.evberel.workstepcontroller.Attachment;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class NavigationDrawerAttachmentAdapter extends NavigationDrawerAdapter {

    public NavigationDrawerAttachmentAdapter(Context context, ArrayList<NavigationDrawerItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Must run first: it inflates or recycles the row and sets the holder tag read on the next
        // line.
        convertView = super.getView(position, convertView, parent);
        NavigationDrawerAdapterContainer.NavigationDrawerViewHolder container =
                (NavigationDrawerAdapterContainer.NavigationDrawerViewHolder) convertView.getTag();

        try {
            NavigationDrawerItem navDrawerItem = mItems.get(position);

            // Default icon from the item's own resource, used when no thumbnail is available.
            Drawable icon = mContext.getResources().getDrawable(navDrawerItem.getIcon());
            String extension = "";
            Bitmap appIcon = null;

            // load attachment thumbnail image
            if (navDrawerItem.getAttachment() != null) {
                Attachment attachment = navDrawerItem.getAttachment();
                if (attachment.getPath2File() != null) {
                    // Get Icon file
                    int iconResId = AttachmentFileHandler.getIcon(attachment.getPath2File());
                    icon = mContext.getResources().getDrawable(iconResId);
                }
                // Get Thumbnail
                try {
                    Thumbnail thumbnails = attachment.getThumbnail();
                    // A thumbnail gets a black background and a cleared color filter. Otherwise
                    // the icon is drawn on a transparent background. Both values are set every
                    // time because rows are recycled.
                    if (thumbnails != null && thumbnails.getThumbnail() != null) {
                        container.iconImage.setImageDrawable(thumbnails.getThumbnail());
                        container.iconImage.setBackgroundColor(Color.BLACK);
                        container.iconImage.setColorFilter(Color.TRANSPARENT);
                    } else {
                        container.iconImage.setImageDrawable(icon);
                        container.iconImage.setBackgroundColor(Color.TRANSPARENT);
                    }
                } catch (Exception e1) {
                    // Any failure reading the thumbnail falls back to the chosen icon.
                    container.iconImage.setImageDrawable(icon);
                    container.iconImage.setBackgroundColor(Color.TRANSPARENT);
                }

                // get app icon and mimetype
                try {
                    BitmapDrawable bmpd = (BitmapDrawable) AttachmentFileHandler
                            .getMimeTypeIntentAppIcon(attachment.getPath2File());
                    if (bmpd != null) {
                        // Dividing by 3 / density scales the icon to size × density / 3; at
                        // density 2.0 a 96-pixel-wide icon gives a factor of 1.5 and a 64-pixel
                        // result.
                        float density = 3.0f / mContext.getResources().getDisplayMetrics().density;
                        appIcon = Bitmap.createScaledBitmap(bmpd.getBitmap(),
                                (int) (bmpd.getIntrinsicWidth() / density),
                                (int) (bmpd.getIntrinsicHeight() / density), false);
                    }
                    // Despite its name, extension holds the MIME type string returned here.
                    extension = FileHandling.getMimeType(attachment.getPath2File());
                    Locale.getDefault();
                } catch (Exception e) {
                    // Both a failed app-icon lookup and a failed MIME lookup land here; extension
                    // keeps whatever value it had, so the text may still show.
                    Log.e("Significant",
                            "Cannot get the mime tpye for the following path: " + attachment.getPath2File());
                    e.printStackTrace();
                }
            } else {
                // With no attachment, the item's icon is shown on a transparent background.
                container.iconImage.setImageDrawable(icon);
                container.iconImage.setBackgroundColor(Color.TRANSPARENT);
            }

            // Progress and attachment indicators are hidden for every attachment row.
            container.progressImage.setVisibility(View.GONE);
            container.attachmentsIcon.setVisibility(View.GONE);

            // A null or empty MIME type hides the extra container entirely.
            if (extension != null && !extension.equals("")) {
                container.extraContainer.setVisibility(View.VISIBLE);
                container.openTasksText.setVisibility(View.GONE);
                container.syncProgress.setVisibility(View.GONE);
                container.deleteImage.setVisibility(View.GONE);
                container.syncImage.setVisibility(View.GONE);
                container.expireDateText.setVisibility(View.VISIBLE);
                container.expireDateText.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(appIcon), null, null,
                        null);
                // The leading space separates the text from the app icon drawn to its left.
                container.expireDateText.setText(" " + extension);
            } else {
                container.extraContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // errors while filling the row are ignored
        }

        return convertView;
    }

}
