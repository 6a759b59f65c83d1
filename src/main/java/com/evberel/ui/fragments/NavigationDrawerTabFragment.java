/*
 * Base for the drawer's list tabs, where each subclass fixes a mode byte that selects its title
 * and filters which items addItem accepts. The lifecycle sets the order of calls: onCreate
 * restores the mode from the "MODE" argument and creates an empty list, then onActivityCreated
 * stores the activity as context and calls setListAdapter before update. Subclasses implement
 * update to rebuild mItems and call listChanged, which passes the list to the adapter. setItems
 * and listChanged insert a placeholder item whenever the list would otherwise be shown empty.
 */
package com.evberel.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerAdapter;

import java.util.ArrayList;

public abstract class NavigationDrawerTabFragment extends ListFragment {

	/**
	 * Mode values double as indexes into R.array.array_tab_titles and are compared with item types
	 * in addItem; M_HIGHEST_MODE names the last one.
	 */
	public static final byte M_MODE_FILES = 0;
	public static final byte M_MODE_TEMPLATE = 1;
	public static final byte M_MODE_SYNC = 2;
	public static final byte M_MODE_TASKS = 3;
	public static final byte M_MODE_ATTACHMENTS = 4;
	public static final byte M_HIGHEST_MODE = M_MODE_ATTACHMENTS;
	/**
	 * Set by the subclasses' newInstance and restored from the arguments in retainData; it stays
	 * 0, the files mode, if neither of these runs.
	 */
	protected byte mCurMode;

	protected ArrayList<NavigationDrawerItem> mItems;

	// android necessities
	protected Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// retain necessary data
		retainData();

		/*
		 * set Items
		 */
		initializeArrayList();
	}
	
	public abstract Drawable getCompoundDrawableBottom();
	public abstract Drawable getCompoundDrawableLeft();
	public abstract Drawable getCompoundDrawableRight();
	public abstract Drawable getCompoundDrawableTop();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * mContext has to be assigned before setListAdapter, because the subclasses build their
	 * adapters with it.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set context
		this.mContext = this.getActivity();

		/*
		 * define list adapter and update data
		 */
		setListAdapter();
		update();
	}
	
	public abstract void setListAdapter();

	/*
	 * functions
	 */

	public abstract void update();

	/**
	 * The mode indexes the title array directly; for example, mode 4 (attachments) reads the fifth
	 * entry, so the array needs at least M_HIGHEST_MODE + 1 entries.
	 */
	public String getTitle() {

		// sanity check
		if (mContext == null) {
			return "..........";
		}

		String[] tabtitle = mContext.getResources().getStringArray(
				R.array.array_tab_titles);

		// return title
		return tabtitle[mCurMode];
	}

	/**
	 * Linear search that compares ids with equals and returns the first match.
	 */
	public NavigationDrawerItem GetbyId(String id) {
		
		for (NavigationDrawerItem item : mItems) {
			if (item.getId().equals(id)) {
				return item;
			}
		}

		// return null if nothing was found
		return null;
	}

	/**
	 * A null or empty input gives one placeholder row. Otherwise each item goes through addItem,
	 * which drops items of a different type, and the placeholder is added if every item was
	 * dropped. An existing adapter receives the new list.
	 */
	public void setItems(ArrayList<NavigationDrawerItem> items) {

		// check for items
		if ((items == null) || (items.isEmpty())) {
			initializeArrayList();
			mItems.add(new NavigationDrawerItem());

		} else {
			/*
			 * only add if matching enum
			 */
			initializeArrayList();
			for (NavigationDrawerItem item : items) {
				addItem(item);
			}

			// check if still empty - add dummy
			if (mItems.isEmpty()) {
				mItems.add(new NavigationDrawerItem());
			}
		}

		if (getListAdapter() != null) {
			((NavigationDrawerAdapter) getListAdapter()).setItemList(mItems);
		}
	}

	public ArrayList<NavigationDrawerItem> getItems() {

		return mItems;
	}

	public byte getCurMode() {

		return mCurMode;
	}

	public void setCurMode(byte mode) {

		mCurMode = mode;
	}

	/**
	 * Keeps an item whose type equals the current mode or is -1; for example, in sync mode (2)
	 * items of type 2 or -1 are added and an item of type 3 is ignored.
	 */
	public void addItem(NavigationDrawerItem item) {

		// first check of correct type
		if ((item.getType() == mCurMode) || (item.getType() == -1)) {

			mItems.add(item);
		}
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	/*
	 * Custom
	 */

	protected void initializeArrayList() {
		mItems = new ArrayList<NavigationDrawerItem>();
	}

	/**
	 * Without an adapter this does nothing, and no placeholder is added either. invalidateViews
	 * redraws the visible rows, and the exception getListView throws when no content view exists
	 * yet is swallowed.
	 */
	protected void listChanged() {

		if (getListAdapter() != null) {

			NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) getListAdapter();

			if (mItems.isEmpty()) {
				mItems.add(new NavigationDrawerItem());
			}

			adapter.setItemList(mItems);
			adapter.notifyDataSetChanged();
			try {
				getListView().invalidateViews();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Missing arguments leave mCurMode unchanged, and Bundle.getByte returns 0 when the key is
	 * absent.
	 */
	protected void retainData() {

		// get arguments
		final Bundle args = getArguments();

		// sanity check
		if (args != null) {

			// get mode
			mCurMode = args.getByte("MODE");
		}
	}
}
