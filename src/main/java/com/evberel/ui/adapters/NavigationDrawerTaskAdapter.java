/*
 * Binds the task rows of the drawer. Row position n is matched to task n of the workstep returned
 * by NavigationDrawer.getAktWorkstep(). Each bind fixes the layout weights, tints the icons, and
 * enables or greys out the row from the workstep's finished or rejected flags and the task's
 * enabled flag. It also picks whether the progress icon shows. Clicking the progress icon of an
 * incomplete SignField task passes that task to the hosting DocumentImage.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evberel.enums.TaskType;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.workstepcontroller.Task;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class NavigationDrawerTaskAdapter extends NavigationDrawerAdapter
{
	/**
	 * The alpha values use ImageView's 0 to 255 scale, so 100 dims a disabled row's progress icon
	 * to about 39 percent opacity.
	 */
	private final int disabledAlpha = 100;
	private final int enabledAlpha = 255;
	
	public NavigationDrawerTaskAdapter(Context context, ArrayList<NavigationDrawerItem> items)
	{
		super(context, items);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		
		final NavigationDrawerAdapterContainer.NavigationDrawerViewHolder holder = (NavigationDrawerAdapterContainer.NavigationDrawerViewHolder) view.getTag();
		
		try
		{
			final NavigationDrawerItem item = mItems.get(position);
			
			// manage layout weight
			LinearLayout.LayoutParams iconLay = (LinearLayout.LayoutParams)holder.iconLayout.getLayoutParams();
			// Task rows always use a 0.8/0.2 split, overwriting whatever weights a recycled row
			// had.
			iconLay.weight = 0.8f;
			holder.iconLayout.setLayoutParams(iconLay);
			
			LinearLayout.LayoutParams descLay = (LinearLayout.LayoutParams)holder.descriptionLayout.getLayoutParams();
			descLay.weight = 0.2f;
			holder.descriptionLayout.setLayoutParams(descLay);

			int drawerIconColor = mContext.getResources().getColor(R.color.nav_drawer_icon_color);
			
			Drawable workstepImage = mContext.getResources().getDrawable(item.getIcon()); 
			holder.iconImage.setImageDrawable(workstepImage);
			holder.iconImage.setBackgroundColor(Color.TRANSPARENT);
			// set the color filter for task icons
			// use special colors for rejected tasks
			if(item.getIcon() == R.drawable.ic_workstep_list_rejected)
				holder.iconImage.setColorFilter(Color.TRANSPARENT);
			else
				holder.iconImage.setColorFilter(drawerIconColor);
			
			// try to load the progress image
			Drawable progressImage = (item.getProgressIcon() != -1) ? mContext.getResources().getDrawable(item.getProgressIcon()) : null;
			// A progress icon of -1 means none, which leaves the loaded drawable null. Only the
			// checkmark and the transparent placeholder get the drawer tint; any other icon gets a
			// filter of Color.TRANSPARENT.
			if(item.getProgressIcon() == R.drawable.btn_task_ok || item.getProgressIcon() == R.drawable.icon_transparent)
				holder.progressImage.setColorFilter(drawerIconColor);
			else
				holder.progressImage.setColorFilter(Color.TRANSPARENT);
			
			// Gathers two reasons to hide the progress icon: a failed task lookup, or the
			// placeholder icon on a disabled row.
			boolean hideProgressImage = false;
			WorkstepDocument workstepDocument = NavigationDrawer.getAktWorkstep();
			if(workstepDocument != null)
			{
				Task task = null;
				
				try
				{
					// the task lookup may fail
					task = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().get(position);
				}
				catch(Exception e)
				{
					// hide the progress image if the task lookup failed
					hideProgressImage = true;
				}

				// If the lookup failed, task is null, so only the workstep's finished and rejected
				// flags decide whether the row is disabled.
				if(workstepDocument.isFinished() || workstepDocument.isRejected() ||
					(task != null && !task.mIsEnabled))
				{
					// disable task layout if workstep/task is finished/rejected
					holder.nameText.setTextColor(getContext().getResources().getColor(R.color.task_list_task_disabled));				
					holder.progressImage.setAlpha(disabledAlpha);
					
					// Example: on a finished workstep with progress icon icon_transparent, the
					// drawable is non-null and matches, so the placeholder is hidden rather than
					// dimmed.
					if(progressImage != null && item.getProgressIcon() == R.drawable.icon_transparent)
					{
						// hide the transparent icon
						hideProgressImage = true;
					}
				}
				else
				{
					// enable task layout
					holder.nameText.setTextColor(getContext().getResources().getColor(R.color.task_list_task_enabled));
					holder.progressImage.setAlpha(enabledAlpha);
					
				}
			}
			else
			{
				// enable task layout
				holder.nameText.setTextColor(getContext().getResources().getColor(R.color.task_list_task_enabled));
				holder.progressImage.setAlpha(enabledAlpha);
			}
			
			// set icon to imageView
			if(item.getProgressIcon() != -1 && !hideProgressImage)
			{
				// Visible only when an icon exists and nothing asked to hide it; otherwise
				// INVISIBLE, so the row keeps the icon's width.
				holder.progressImage.setVisibility(View.VISIBLE);
				holder.progressImage.setImageDrawable(mContext.getResources().getDrawable(item.getProgressIcon()));
			}
			else
			{
				// keep the progress image's space as placeholder
				holder.progressImage.setVisibility(View.INVISIBLE);
			}
			
			// The click handler looks up the current workstep again at click time, using the
			// position captured at bind time. Any failure, such as no current workstep or an index
			// past the task list, is printed and the click does nothing.
			holder.progressImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Task task;
					
					try
					{
						task = NavigationDrawer.getAktWorkstep().mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().get(position);
						
						// Only SignField tasks that are not yet completed are forwarded; other
						// task types and completed tasks ignore the click.
						if(task.mType == TaskType.SignField && !task.isCompleted())
						{
							((DocumentImage)mContext).taskClicked(task, true);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
			
			// Task rows never show attachments or the extra container, whatever a recycled view
			// showed before.
			holder.attachmentsIcon.setVisibility(View.GONE);
			holder.extraContainer.setVisibility(View.GONE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return view;
	}
}
