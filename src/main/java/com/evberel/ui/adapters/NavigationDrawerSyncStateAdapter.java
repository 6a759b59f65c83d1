/*
 * Binds each row of the drawer's sync-state list on top of the base adapter's row view. It sets
 * layout weights, icons, text colour and which buttons show from the item's WorkstepSyncState. The
 * delete, sync and reload buttons send their clicks to the WorkstepSyncStateListListener given at
 * construction, passing either the row's state or its workstep. The row's progress bar is handed
 * to the state object. The bar's tag records which state holds it, so a recycled row can take the
 * bar back from its former owner.
 */
package com.evberel.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.WorkstepSyncState;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class NavigationDrawerSyncStateAdapter extends NavigationDrawerAdapter
{
	/**
	 * Receives the remove, sync and reload requests from every row's buttons; it is only called
	 * when a button is clicked, never during binding.
	 */
	private WorkstepSyncStateListListener syncStateListener;
	
	public NavigationDrawerSyncStateAdapter(Context context, ArrayList<NavigationDrawerItem> items, WorkstepSyncStateListListener syncStateListener)
	{
		super(context, items);
		
		this.syncStateListener = syncStateListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		// The cast assumes the base adapter stored a NavigationDrawerViewHolder as the view's tag.
		final NavigationDrawerAdapterContainer.NavigationDrawerViewHolder holder = (NavigationDrawerAdapterContainer.NavigationDrawerViewHolder) view.getTag();
		
		try
		{
			final NavigationDrawerItem item = mItems.get(position);
			final WorkstepSyncState syncState = item.getSyncState();
			final WorkstepDocument workstep = item.getWorkstep();
			
			LinearLayout.LayoutParams iconLay = (LinearLayout.LayoutParams)holder.iconLayout.getLayoutParams();
			LinearLayout.LayoutParams descLay = (LinearLayout.LayoutParams)holder.descriptionLayout.getLayoutParams();

			// manage descriptionLayout and iconLayout weights, depending if
			// workstep is unsynced or not
			if (syncState != null)
			{
				// An unsynced row hides its icon and puts weight 1.0 on the icon layout and 0.0 on
				// the description. Every other state, and a null state, shows the icon with a
				// 0.7/0.3 split.
				if (syncState.getSyncState() == SyncState.unsynced)
				{
					holder.iconImage.setVisibility(View.GONE);
					iconLay.weight = 1.0f;
					descLay.weight = 0.0f;
				}
				else
				{
					holder.iconImage.setVisibility(View.VISIBLE);
					iconLay.weight = 0.7f;
					descLay.weight = 0.3f;
				}
			}
			else
			{
				holder.iconImage.setVisibility(View.VISIBLE);
				iconLay.weight = 0.7f;
				descLay.weight = 0.3f;
			}

			// Writing the changed params back makes the views request a new layout, so the new
			// weights also apply to a recycled row.
			holder.iconLayout.setLayoutParams(iconLay);
			holder.descriptionLayout.setLayoutParams(descLay);

			Drawable workstepImage = mContext.getResources().getDrawable(item.getIcon());
			holder.iconImage.setImageDrawable(workstepImage);
			holder.iconImage.setBackgroundColor(Color.TRANSPARENT);

			// The progress image always shows the download drawable and doubles as the reload
			// button wired up below.
			Drawable progressImage = mContext.getResources().getDrawable(R.drawable.ic_workstep_sync_list_download);
			holder.progressImage.setImageDrawable(progressImage);

			// handle delete button
			holder.deleteImage.setClickable(true);
			// Listeners are set on every bind because a recycled view still holds the previous
			// row's listeners. The final syncState and workstep captured here replace that row's
			// targets.
			holder.deleteImage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					syncStateListener.onRemoveWorkstepSelected(syncState);
				}
			});

			// handle sync button
			holder.syncImage.setClickable(true);
			holder.syncImage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Sync hands over the workstep rather than the state object, tagged with
					// PostSyncAction.ShowWorkstepSyncStateDialog.
					syncStateListener.onSyncWorkstepSelected(workstep, PostSyncAction.ShowWorkstepSyncStateDialog);
				}
			});
			
			// handle reload button
			holder.progressImage.setClickable(true);
			holder.progressImage.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					syncStateListener.onReloadWorkstepSelected(syncState);
				}
			});

			int drawerIconColor = mContext.getResources().getColor(R.color.nav_drawer_icon_color);
			holder.progressImage.setColorFilter(drawerIconColor);

			// Every optional widget is reset to hidden first, so nothing carries over from a
			// recycled row; the state branches below show only what applies.
			holder.extraContainer.setVisibility(View.VISIBLE);
			holder.openTasksText.setVisibility(View.GONE);
			holder.expireDateText.setVisibility(View.GONE);
			holder.syncProgress.setVisibility(View.GONE);

			holder.syncImage.setVisibility(View.GONE);
			holder.deleteImage.setVisibility(View.GONE);
			holder.progressImage.setVisibility(View.GONE);

			// A reused bar is taken back from the state object that held it before, unless that
			// state has since been given another row's bar.
			Object previousState = holder.syncProgress.getTag();
			// Example: the bar was tagged with state X and X still points at this bar; rebinding
			// to state Y clears X's reference. If X already holds another row's bar, X is left
			// untouched.
			if (previousState != syncState && previousState instanceof WorkstepSyncState
					&& ((WorkstepSyncState) previousState).getProgressBar() == holder.syncProgress)
			{
				((WorkstepSyncState) previousState).setProgressBar(null);
			}
			// The tag always records the current owner, null included, so the next rebind of this
			// view can run the check above.
			holder.syncProgress.setTag(syncState);

			if (syncState != null)
			{
				// On error, delete and reload show and sync is INVISIBLE, which keeps its space.
				// Unsynced shows only sync. Downloading and syncing set the info text but keep it
				// hidden, showing the progress bar instead. A state matching none of these keeps
				// every button hidden.
				if (syncState.getSyncState() == SyncState.error)
				{
					// error during syncing/downloading
					holder.deleteImage.setVisibility(View.VISIBLE);
					holder.syncImage.setVisibility(View.INVISIBLE);
					holder.progressImage.setVisibility(View.VISIBLE);

					int errorColor = mContext.getResources().getColor(R.color.workstep_state_color_rejected);
					holder.nameText.setTextColor(errorColor);
					holder.expireDateText.setText(R.string.sync_state_list_info_error);
					holder.expireDateText.setVisibility(View.VISIBLE);
					holder.syncProgress.setVisibility(View.GONE);
				}
				else if(syncState.getSyncState() == SyncState.unsynced)
				{
					// still in queue, waiting for sync/download
					holder.syncImage.setVisibility(View.VISIBLE);
					holder.nameText.setTextColor(Color.BLACK);
					holder.expireDateText.setText(R.string.sync_state_list_info_unsynced);
					holder.expireDateText.setVisibility(View.VISIBLE);
					holder.syncProgress.setVisibility(View.GONE);
				}
				else if(syncState.getSyncState() == SyncState.downloading)
				{
					// currently downloading the workstep
					holder.nameText.setTextColor(Color.BLACK);
					holder.expireDateText.setText(R.string.sync_state_list_info_downloading);
					holder.expireDateText.setVisibility(View.GONE);
					holder.syncProgress.setVisibility(View.VISIBLE);
				}
				else if(syncState.getSyncState() == SyncState.syncing)
				{
					// currently synchronizing the workstep
					holder.nameText.setTextColor(Color.BLACK);
					holder.expireDateText.setText(R.string.sync_state_list_info_syncing);
					holder.expireDateText.setVisibility(View.GONE);
					holder.syncProgress.setVisibility(View.VISIBLE);
				}
				
				// This runs for any non-null state, even when the bar is hidden. Max is set before
				// progress because ProgressBar clamps progress to the current max.
				syncState.setProgressBar(holder.syncProgress);
				holder.syncProgress.setMax(syncState.getProgressMax());
				holder.syncProgress.setProgress(syncState.getProgress());
			}
			else
			{
				// With no state, only the name colour is reset; all buttons stay hidden from the
				// reset above.
				holder.nameText.setTextColor(Color.BLACK);
			}
		}
		catch(Exception e)
		{
		}

		return view;
	}
}
