/*
 * Lists the attachments of the current workstep in a navigation-drawer tab and opens one when it
 * is tapped. newInstance sets the attachments mode and stores it in the arguments so the base
 * class can restore it in onCreate. update rebuilds the rows from the workstep returned by
 * NavigationDrawer.getAktWorkstep and hands them to the adapter through listChanged.
 * onListItemClick passes the chosen attachment to the hosting DocumentImage activity.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerAttachmentAdapter;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.WorkStepInformation;

public class AttachmentTabFragment extends NavigationDrawerTabFragment {

	/**
	 * Sets the attachments mode directly and also saves it under the "MODE" argument key, which
	 * retainData reads back when the fragment is recreated.
	 */
	public static AttachmentTabFragment newInstance() {

		AttachmentTabFragment fragment = new AttachmentTabFragment();
		fragment.mCurMode = NavigationDrawerTabFragment.M_MODE_ATTACHMENTS;
		fragment.initializeArrayList();
		Bundle args = new Bundle();
		args.putByte("MODE",
				fragment.mCurMode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void update() {
		// The adapter is created here if update runs before onActivityCreated has set one.
		if (getListAdapter() == null) {
			setListAdapter();
		}

		// A fresh list replaces the old one, so rows from a previously shown workstep do not
		// linger; if no attachment is added, listChanged inserts a placeholder row.
		initializeArrayList();

		// get current workstep
		WorkstepDocument docActWorkstep = NavigationDrawer.getAktWorkstep();

		// add attachments
		if (docActWorkstep != null) {
			// first get workstep information
			WorkStepInformation workstepInfo = docActWorkstep.getWorkstepInfo();

			// again check for null
			if (workstepInfo != null) {
				if (workstepInfo.mAttachments != null) {
					// Each attachment becomes one row that also carries its workstep, which the
					// adapter and the click handler can use.
					for (Attachment attachment : docActWorkstep.mWorkstepInfo.mAttachments) {
						mItems.add(new NavigationDrawerItem(attachment,
								docActWorkstep));
					}
				}
			}
		}

		/*
		 * notify data changed
		 */
		listChanged();
	}
	
	/**
	 * Only the top drawable is provided and the other three sides return null; before
	 * onActivityCreated sets the context this returns null as well.
	 */
	@Override
	public Drawable getCompoundDrawableTop() {

		// sanity check
		if (mContext == null) {
			return null;
		}

		// return drawable
		return mContext.getResources().getDrawable(R.drawable.tab_attach);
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
	 * Rows of type -1 are ignored, as is any tap while the fragment has no activity; otherwise the
	 * row's attachment goes to DocumentImage.showAttachment.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// get activity
		DocumentImage docActivity = (DocumentImage) this.getActivity();

		// get attachment item and open attachment
		NavigationDrawerItem attachmentItem = (NavigationDrawerItem) l
				.getItemAtPosition(position);

		/*
		 * show attachment
		 */
		if ((attachmentItem != null) && (attachmentItem.getType() != -1)
				&& (docActivity != null)) {
			docActivity.showAttachment(attachmentItem.getAttachment());
		}
	}
	
	@Override
	public void setListAdapter() {
		setListAdapter(new NavigationDrawerAttachmentAdapter(mContext, mItems));
	}

}
