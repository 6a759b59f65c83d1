/*
 * Binds the template rows of the drawer. The icon shows the template's thumbnail on black when one
 * exists, and otherwise the item's default icon on a transparent background. Items whose type is
 * not -1 show the extra container with the original workstep's name and a delete button. That
 * button opens the remove dialog on the hosting DocumentImage and passes the template's name in a
 * Bundle. Items of type -1 hide the container and make delete unclickable.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.Thumbnail;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class NavigationDrawerTemplateAdapter extends NavigationDrawerAdapter
{
	/**
	 * Dialog id passed to showDialog below; the activity's dialog handling has to recognise the
	 * same value, 71.
	 */
	protected static final int DIALOG_REMOVETEMPLATE = 71;
	
	public NavigationDrawerTemplateAdapter(Context context, ArrayList<NavigationDrawerItem> items)
	{
		super(context, items);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		final NavigationDrawerAdapterContainer.NavigationDrawerViewHolder holder = (NavigationDrawerAdapterContainer.NavigationDrawerViewHolder) view.getTag();
		
		try
		{
			final NavigationDrawerItem item = mItems.get(position);

			Template template = item.getTemplate();
			
			// load the default template icon
			Drawable templateImage = mContext.getResources().getDrawable(item.getIcon());
			
			// set thumbnail to imageView
			try
			{
				// A null template or a failing thumbnail call lands in the catch, which falls back
				// to the default icon just as a missing thumbnail does.
				Thumbnail tThumbnail = template.getThumbnail();
				if( (tThumbnail != null) && tThumbnail.getThumbnail() != null)
				{
					holder.iconImage.setImageDrawable(tThumbnail.getThumbnail());
					// The background is set on every branch because a recycled view may still
					// carry the previous row's black or transparent background.
					holder.iconImage.setBackgroundColor(Color.BLACK);
				}
				else
				{
					holder.iconImage.setImageDrawable(templateImage);
					holder.iconImage.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			catch(Exception e)
			{	
				holder.iconImage.setImageDrawable(templateImage);
				holder.iconImage.setBackgroundColor(Color.TRANSPARENT);
			}
			
			holder.attachmentsIcon.setVisibility(View.GONE);
			holder.progressImage.setVisibility(View.GONE);
			
			// items of type -1 use a simpler layout
			if(item.getType() != -1)
			{
				holder.extraContainer.setVisibility(View.VISIBLE);
				
				// Fills the template's original workstep name into the original_workstep format
				// string.
				String workstepName = String.format(mContext.getResources().getString(R.string.original_workstep), template.getOriginalWorkstepName());
				holder.expireDateText.setVisibility(View.VISIBLE);
				holder.expireDateText.setText(workstepName);
				
				// INVISIBLE rather than GONE keeps the sync button's space, so delete stays at the
				// same position as in other rows.
				holder.syncImage.setVisibility(View.INVISIBLE);
				holder.openTasksText.setVisibility(View.GONE);
				holder.syncProgress.setVisibility(View.GONE);

				// load delete action
				holder.deleteImage.setClickable(true);
				holder.deleteImage.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						Bundle b = new Bundle();
						// The dialog receives the item's display name under the key
						// "templateToRemove", not the Template object; the dialog code must read
						// the same key.
						b.putString("templateToRemove", item.getName());
						((DocumentImage)v.getContext()).showDialog(DIALOG_REMOVETEMPLATE, b);
					}
				});
			}
			else
			{
				holder.extraContainer.setVisibility(View.GONE);
				holder.deleteImage.setClickable(false);
			}
			
			holder.attachmentsIcon.setVisibility(View.GONE);
		}
		catch(Exception e)
		{	
		}

		return view;
	}
}
