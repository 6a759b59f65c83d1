/*
 * Shows the sync state of the worksteps held by SyncStateManager's shared instance, one row per
 * WorkstepSyncState. setListAdapter registers the new adapter with SyncStateManager as well as
 * with the list, so the manager and the list share one adapter. It casts mContext to
 * DocumentImage, so the context must already be set and must be that activity. Tapping an unsynced
 * row asks the activity to select that workstep document.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.evberel.enums.SyncState;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerSyncStateAdapter;
import com.evberel.workstepcontroller.SyncStateManager;

import java.util.ArrayList;

public class SyncStateTabFragment extends NavigationDrawerTabFragment {

	public static SyncStateTabFragment newInstance() {

		SyncStateTabFragment fragment = new SyncStateTabFragment();
		fragment.mCurMode = NavigationDrawerTabFragment.M_MODE_SYNC;
		fragment.initializeArrayList();
		Bundle args = new Bundle();
		args.putByte("MODE",
				fragment.mCurMode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void update() {
		// Builds the adapter if onActivityCreated has not done so, which also registers it with
		// SyncStateManager.
		if (getListAdapter() == null) {
			setListAdapter();
		}

		initializeArrayList();
		
		// When the manager returns null, or when any exception occurs, the tab shows a single
		// placeholder row rather than an empty or stale list.
		try {
			ArrayList<WorkstepSyncState> liste = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();
			
			if(liste == null) {
				mItems.add(new NavigationDrawerItem());
			} else {
				for (WorkstepSyncState workstep : liste) {
					mItems.add(new NavigationDrawerItem(workstep));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			mItems.add(new NavigationDrawerItem());
		}
		
		/*
		 * notify data changed
		 */
		listChanged();
	}
	
	@Override
	public Drawable getCompoundDrawableTop() {

		// sanity check
		if (mContext == null) {
			return null;
		}

		// return drawable
		return mContext.getResources().getDrawable(R.drawable.tab_sync);
	}
	
	@Override
	public Drawable getCompoundDrawableLeft() {
		return null;
	}
	
	@Override
	public Drawable getCompoundDrawableRight() {
		return null;
	}
	
	@Override
	public Drawable getCompoundDrawableBottom() {
		return null;
	}

	/**
	 * Only rows whose state is SyncState.unsynced react; synced rows and rows without a sync state
	 * do nothing.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		NavigationDrawerItem syncStateFile = (NavigationDrawerItem) this
				.getListView().getItemAtPosition(position);
		WorkstepSyncState wsyncState = syncStateFile.getSyncState();

		if ((wsyncState != null) && (wsyncState.getSyncState() == SyncState.unsynced)) {
			
			// get sub activity of navigation drawer
			DocumentImage docImage = (DocumentImage) mContext;

			// select the unsynced workstep document
			docImage.selectWorkstepDocumentFromNavigationDrawer(wsyncState.getWorkstepDocument());
		}
	}

	@Override
	public void setListAdapter() {
		// The activity's sync-state listener is given to the adapter; update calls this again only
		// while no adapter is set.
		NavigationDrawerSyncStateAdapter adapter = new NavigationDrawerSyncStateAdapter(mContext, mItems,
				((DocumentImage)mContext).getWorkstepSyncStateListListener());
		// the sync states' changes and progress reach the list through SyncStateManager
		SyncStateManager.sharedInstance().setListAdapter(adapter);
		setListAdapter(adapter);
	}

}
