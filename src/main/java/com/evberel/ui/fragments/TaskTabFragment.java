/*
 * Lists the tasks of the current workstep above a panel with finish and reject buttons.
 * onCreateView inflates a custom layout that holds the list and the panel. update rebuilds the
 * task rows, then sets each button's visibility and enabled state from the workstep's general
 * policies and its currently possible actions. It hides the whole panel when the document is
 * locked, when there is no workstep, when both buttons are hidden or when anything throws. Taps on
 * rows and on the buttons go to the hosting DocumentImage activity.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.adapters.NavigationDrawerTaskAdapter;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;

public class TaskTabFragment extends NavigationDrawerTabFragment implements
		View.OnClickListener {

	public static TaskTabFragment newInstance() {

		TaskTabFragment fragment = new TaskTabFragment();
		fragment.mCurMode = NavigationDrawerTabFragment.M_MODE_TASKS;
		fragment.initializeArrayList();
		Bundle args = new Bundle();
		args.putByte("MODE",
				fragment.mCurMode);
		fragment.setArguments(args);
		return fragment;
	}

	private LinearLayout finishRejectButtonPanel;
	private Button finishButton;
	private Button rejectButton;

	/**
	 * The button fields stay null until this runs, and the catch block in update allows for a null
	 * panel.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// get view
		View v = inflater.inflate(R.layout.task_tab_fragment_custom_layout,
				container, false);

		finishRejectButtonPanel = (LinearLayout) v
				.findViewById(R.id.task_fragment_finish_reject_button_panel);
		finishButton = (Button) v.findViewById(R.id.task_fragment_finish_button);
		rejectButton = (Button) v.findViewById(R.id.task_fragment_reject_button);

		// attach onClickListeners
		finishButton.setOnClickListener(this);
		rejectButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void update() {
		if (getListAdapter() == null) {
			setListAdapter();
		}

		// A fresh list drops the tasks of a previously shown workstep; listChanged adds a
		// placeholder row if no task is found.
		initializeArrayList();

		// get current workstep
		WorkstepDocument docActWorkstep = NavigationDrawer.getAktWorkstep();

		// add tasks
		if (docActWorkstep != null) {
			// first get workstep information
			WorkStepInformation workstepInfo = docActWorkstep.getWorkstepInfo();

			// again check for null
			if ((workstepInfo != null) && (workstepInfo.mPolicyInfo != null)) {
				// One row per task, in getTasks order; onListItemClick relies on row positions
				// matching this order.
				if ((workstepInfo.mPolicyInfo.mWorkstepTasks != null)) {
					for (Task t : workstepInfo.mPolicyInfo.mWorkstepTasks
							.getTasks()) {
						mItems.add(new NavigationDrawerItem(t));
					}
				}
			}
		}

		/*
		 * notify data changed
		 */
		listChanged();

		// set update button panel
		try {
			// Requires the host to be a DocumentImage; a failed cast, or missing policy data
			// further down, lands in the catch block, which hides the panel.
			DocumentImage documentActivity = (DocumentImage) mContext;
			boolean isLocked = documentActivity.isDocumentLocked();

			// update button panel
			WorkstepDocument docAktWorkstep = NavigationDrawer
					.getAktWorkstep();

			//  first check for doc
			if ((docAktWorkstep != null) && (!isLocked)) {
				// The panel is shown first, and the checks below may hide it again.
				finishRejectButtonPanel.setVisibility(View.VISIBLE);

				// get policy information
				Policy tasksPolicy = docAktWorkstep.mWorkstepInfo.mPolicyInfo;

				// Reject WS
				if (tasksPolicy.mGeneralPolicies
						.get(GeneralPolicyTypes.AllowRejectWorkstep)) {

					// When the policy allows rejecting, the button stays visible and is enabled
					// only if RejectWorkstep is a current possible action; a null action map
					// leaves it visible but disabled.
					if ((tasksPolicy.mCurrentPossibleActions != null)
							&& (tasksPolicy.mCurrentPossibleActions
									.get(CurrentPossibleActionTypes.RejectWorkstep))) {
						rejectButton.setVisibility(View.VISIBLE);
						rejectButton.setEnabled(true);
					} else {
						rejectButton.setVisibility(View.VISIBLE);
						rejectButton.setEnabled(false);
					}
				}
				// no reject allowed, disable reject button
				else {
					// INVISIBLE rather than GONE keeps the button's space, and the check below
					// relies on INVISIBLE to tell that both buttons are hidden.
					rejectButton.setVisibility(View.INVISIBLE);
					rejectButton.setEnabled(false);
				}

				// Finish WS
				if (tasksPolicy.mGeneralPolicies
						.get(GeneralPolicyTypes.AllowFinishWorkstep)) {

					// Same scheme for finishing: the policy flag is AllowFinishWorkstep, but
					// enabling depends on the FinishDocument action.
					if ((tasksPolicy.mCurrentPossibleActions != null)
							&& (tasksPolicy.mCurrentPossibleActions
									.get(CurrentPossibleActionTypes.FinishDocument))) {
						finishButton.setVisibility(View.VISIBLE);
						finishButton.setEnabled(true);
					} else {
						finishButton.setVisibility(View.VISIBLE);
						finishButton.setEnabled(false);
					}
				}
				// no finish allowed, disable finish button
				else {
					finishButton.setVisibility(View.INVISIBLE);
					finishButton.setEnabled(false);
				}

				// check buttons
				if ((finishButton.getVisibility() == View.INVISIBLE)
						&& rejectButton.getVisibility() == View.INVISIBLE) {
					// For example, a policy that allows neither rejecting nor finishing makes both
					// buttons INVISIBLE, so the whole panel collapses.
					finishRejectButtonPanel.setVisibility(View.GONE);
				}
			}
			// else document is locked or empty -> set button panel invisible
			else {
				// Covers a locked document and a missing current workstep.
				finishRejectButtonPanel.setVisibility(View.GONE);
			}
		} catch (Exception ex) {

			if (finishRejectButtonPanel != null) {
				finishRejectButtonPanel.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public Drawable getCompoundDrawableTop() {

		// sanity check
		if (mContext == null) {
			return null;
		}

		// return drawable
		return mContext.getResources().getDrawable(R.drawable.tab_task);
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
	 * The position indexes the workstep's task list directly rather than the adapter's rows. If
	 * there is no workstep or no task at that position, the exception is printed and nothing else
	 * happens.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		try {
			// get task
			Task clickTask = NavigationDrawer.getAktWorkstep()
					.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()
					.get(position);

			// start task interaction
			DocumentImage activity = (DocumentImage) this.getActivity();
			activity.taskClicked(clickTask, false);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void setListAdapter() {
		setListAdapter(new NavigationDrawerTaskAdapter(mContext, mItems));
	}

	/**
	 * Both buttons act only when a current workstep exists, and exceptions are printed. Finish
	 * calls finishWorkstep(true) and reject calls rejectWorkstep(null) on the hosting activity.
	 */
	@Override
	public void onClick(View v) {
		WorkstepDocument aktWorkstep = NavigationDrawer.getAktWorkstep();
		
		// only finish, if workstep could be loaded
		if (v.getId() == R.id.task_fragment_finish_button) {
			if (aktWorkstep != null) {
				try {

					// get sub activity of navigation drawer
					DocumentImage docImage = (DocumentImage) mContext;

					// finish workstep
					docImage.finishWorkstep(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else if(v.getId() == R.id.task_fragment_reject_button) {
			if (aktWorkstep != null) {
				try {

					// get sub activity of navigation drawer
					DocumentImage docImage = (DocumentImage) mContext;

					docImage.rejectWorkstep(null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
