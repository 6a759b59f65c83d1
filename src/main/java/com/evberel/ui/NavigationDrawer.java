/*
 * Implements a navigation drawer view that inflates its layout and switches between two pagers.
 * One pager holds the general lists (workstep, template and sync state lists, modes 0 to 2). The
 * other holds the current workstep's task and attachment lists (modes 3 and 4, at page mode minus
 * 3). Sidebar buttons and page swipes go through setCurMode or onPageSelected, which choose the
 * pager, move to the page and call prepareViewSettings to rebuild the title text, its right-hand
 * icon and whether that icon acts. Touches on that icon are hit-tested in onTouch and dispatched
 * by mode in onDrawableTouch to the hosting DocumentImage context. The current workstep sits in a
 * static field shared by every instance, and update does nothing until setViewPagerAdapter has
 * given both pagers adapters.
 */
package com.evberel.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.FeatureDetector;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.NavigationDrawerSpecificWorkstepTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerWorkstepAdapter;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own listener for page changes of both pagers, sidebar button clicks and touches on
 * the title.
 */
public class NavigationDrawer extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener
{
	/**
	 * Pager for modes 0 to 2; when templates are disabled, page 1 shows the sync state list, so
	 * mode 2 maps to page 1.
	 */
	public ViewPager mContentTabView;
	public PagerTitleStrip mContentTabViewTitleStrip;
	/**
	 * Pager for the workstep-specific modes 3 and 4, at pages 0 and 1.
	 */
	public ViewPager mContentWorkstepTabView;
	public PagerTitleStrip mContentWorkstepTabViewTitleStrip;
	private ImageView addFileButton;
	private ImageView fileTabButton;
	private ImageView templateTabButton;
	private ImageView editCategoryButton;
	/**
	 * Read once from resources in initViews; when false, a derived mode of 1 is treated as 2
	 * wherever a mode is computed from a page.
	 */
	private boolean templateUsageEnabled;
	private TextView titleView;
	/**
	 * Right-hand compound drawable of the title, re-read whenever prepareViewSettings swaps the
	 * icon; onTouch hit-tests its bounds and enableTitleButton sets its alpha.
	 */
	private Drawable titleDrawable;
	private View titleDivider;
	/**
	 * Selects which pager is shown and how the current mode follows from the page: page plus 3
	 * when true, the page itself when false.
	 */
	private boolean tabWorkstepSpecific;
	/**
	 * Mirrors the last enableTitleButton call.
	 */
	private boolean titleButtonEnabled;
	/**
	 * Static, so a workstep set through any instance is seen by all instances and by
	 * getAktWorkstep.
	 */
	private static WorkstepDocument aktWorkstep;
	private RelativeLayout sideBar;
	private View leftSeparator;
	/** Tolerance, in pixels, around the title drawable when checking whether a touch hits it */
	private final int touchTolerance = 30;
	/**
	 * Alpha passed to both title strips for the titles of pages other than the current one.
	 */
	private final float nonPrimaryAlpha = 0.3f;

	public NavigationDrawer(Context context)
	{
		super(context);
		initViews(context);
	}

	public NavigationDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public NavigationDrawer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Inflates the layout into this view, caches the child views and wires the listeners; an
	 * exception during the lookups ends setup early and leaves the later fields null.
	 */
	private void initViews(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.navigation_drawer_layout, this, true);

		this.templateUsageEnabled = getResources().getBoolean(R.bool.pref_default_enable_template_usage);

		try
		{
			this.titleView = (TextView) this.findViewById(R.id.nav_drawer_title);
			this.titleDivider = this.findViewById(R.id.nav_drawer_layout_title_divider);

			Drawable[] compoundDrawables = titleView.getCompoundDrawables();

			// getCompoundDrawables returns left, top, right and bottom, so index 2 is the
			// right-hand icon.
			if(compoundDrawables != null && compoundDrawables.length == 4)
			{
				this.titleDrawable = compoundDrawables[2];
			}
			else
			{
				this.titleDrawable = null;
			}

			this.titleView.setOnTouchListener(this);

			String title = this.getResources().getString(R.string.dialog_workstep_list_title);
			if(this.titleView != null)
			{
				this.titleView.setText(title);

				this.titleView.setPadding(6, 2, 2, 2);
			}

			// mContentTabView is still null at this point, so enableTitleButton skips its padding
			// step and the 6, 2, 2, 2 padding set above stays.
			this.enableTitleButton(true);

			// SideBar initialisieren
			this.sideBar = (RelativeLayout) this.findViewById(R.id.nav_drawer_sidebar);

			this.addFileButton = (ImageView) this.findViewById(R.id.nav_file_add);
			// When disabled, the open button stays in the layout but invisible, so it keeps its
			// space; the template and category buttons below use GONE and free theirs.
			if(!this.getResources().getBoolean(R.bool.pref_default_use_open_icon))
			{
				this.addFileButton.setClickable(false);
				this.addFileButton.setVisibility(View.INVISIBLE);
			}
			else
			{
				this.addFileButton.setClickable(true);
				this.addFileButton.setOnClickListener(this);
			}

			this.fileTabButton = (ImageView) this.findViewById(R.id.nav_file_tab);
			this.fileTabButton.setClickable(true);
			this.fileTabButton.setOnClickListener(this);

			this.templateTabButton = (ImageView) this.findViewById(R.id.nav_template_tab);
			if(!this.templateUsageEnabled)
			{
				this.templateTabButton.setClickable(false);
				this.templateTabButton.setVisibility(View.GONE);
			}
			else
			{
				this.templateTabButton.setClickable(true);
				this.templateTabButton.setOnClickListener(this);
			}

			this.editCategoryButton = (ImageView) this.findViewById(R.id.nav_drawer_edit_category);

			if(!this.getResources().getBoolean(R.bool.pref_default_enable_folder_category))
			{
				this.editCategoryButton.setClickable(false);
				this.editCategoryButton.setVisibility(View.GONE);
			}
			else
			{
				this.editCategoryButton.setClickable(true);
				this.editCategoryButton.setOnClickListener(this);
			}

			this.mContentTabView = (ViewPager) findViewById(R.id.nav_drawer_workstep_pager);
			this.mContentTabView.setOnPageChangeListener(this);
			// Keeps up to two pages on each side of the current one alive; the workstep pager
			// below keeps one.
			this.mContentTabView.setOffscreenPageLimit(2);

			this.mContentTabViewTitleStrip = (PagerTitleStrip) findViewById(R.id.nav_tab_selection_workstep);
			this.mContentTabViewTitleStrip.setNonPrimaryAlpha(this.nonPrimaryAlpha);

			this.mContentWorkstepTabView = (ViewPager) findViewById(R.id.nav_drawer_workstep_specific_pager);
			this.mContentWorkstepTabView.setOnPageChangeListener(this);
			this.mContentWorkstepTabView.setOffscreenPageLimit(1);

			this.mContentWorkstepTabViewTitleStrip = (PagerTitleStrip) findViewById(R.id.nav_tab_selection_workstep_specific);
			this.mContentWorkstepTabViewTitleStrip.setNonPrimaryAlpha(this.nonPrimaryAlpha);

			this.leftSeparator = this.findViewById(R.id.nav_drawer_left_seperator);
			// The left separator shows only on tablet displays in landscape orientation.
			if(FeatureDetector.hasTabletDisplay(this.getResources()) && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				this.leftSeparator.setVisibility(View.VISIBLE);
			}
			else
			{
				this.leftSeparator.setVisibility(View.GONE);
			}
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Dispatches sidebar clicks by view id: the open button asks the host to open a file explorer,
	 * the file and template buttons switch to modes 0 and 1, and the category button opens the
	 * rename dialog.
	 */
	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();
		if(viewId == R.id.nav_file_add)
		{
			// The resource flag is read again here, so the host is asked to open the explorer only
			// while the open icon is enabled.
			boolean shouldOpenFileExplorer = this.getResources().getBoolean(R.bool.pref_default_use_open_icon);

			if(shouldOpenFileExplorer)
			{
				((DocumentImage) this.getContext()).openFileExplorer();
			}
		}
		else if(viewId == R.id.nav_file_tab)
		{
			try
			{
				NavigationDrawerTabPagerAdapter contentTabViewAdapter = (NavigationDrawerTabPagerAdapter) mContentTabView.getAdapter();
				WorkstepDocumentTabFragment fragment = (WorkstepDocumentTabFragment) contentTabViewAdapter.getItem(0);
				NavigationDrawerWorkstepAdapter adapter = (NavigationDrawerWorkstepAdapter) fragment.getListAdapter();

				// Tapping the file button while the workstep list page is already shown collapses
				// its groups; setCurMode(0) below then does nothing, because it skips a page that
				// is already current.
				if(!this.tabWorkstepSpecific && mContentTabView.getCurrentItem() == 0 && adapter.isModeWorkstep())
				{
					fragment.onCollapseAllGroups();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			this.setCurMode((byte) 0);
		}
		else if(viewId == R.id.nav_template_tab)
		{
			this.setCurMode((byte) 1);
		}
		else if(viewId == R.id.nav_drawer_edit_category)
		{
			((DocumentImage) this.getContext()).showDialog(StaticIdentifier.DIALOG_RENAME_CATEGORY, new Bundle());
		}
	}

	/**
	 * Acts only on ACTION_DOWN and returns true only when onDrawableTouch consumes the touch;
	 * returning false leaves other touches and misses to the title's own handling.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if(titleDrawable != null)
			{
				// Ueber TouchEvent ermitteln, ob das rechte Drawable des Titels gedrückt wurde
				int touchX = (int) event.getX() + sideBar.getWidth();
				int touchY = (int) event.getY();
				Rect rect = titleDrawable.getBounds();
				// The view-relative X was offset by the sidebar width before comparing with
				// getRight. Example: view right 400, icon width 48, right padding 2 and tolerance
				// 30 give an X range of 322 to 428; a touch at 300 with a 60 pixel sidebar becomes
				// 360 and hits.
				final int drawableLeftXMarker = (view.getRight() - rect.width() - this.touchTolerance);
				final int drawableRightXMarker = (view.getRight() - view.getPaddingRight() + this.touchTolerance);
				// Vertically the box spans the padded height of the title, widened by the
				// tolerance at both ends.
				final int drawableTopYMarker = (view.getPaddingTop() - this.touchTolerance);
				final int drawableBottomYMarker = (view.getHeight() - view.getPaddingBottom() + this.touchTolerance);
				if(touchX >= drawableLeftXMarker && touchX <= drawableRightXMarker && touchY >= drawableTopYMarker && touchY <= drawableBottomYMarker)
				{
					return onDrawableTouch(event);
				}
			}
		}
		return false;
	}

	/**
	 * Works out the current mode the same way prepareViewSettings does and runs the title action
	 * for it; returns true whenever both pagers exist, even when the mode's action is skipped, and
	 * false otherwise.
	 */
	public boolean onDrawableTouch(MotionEvent event)
	{
		if(mContentTabView != null && mContentWorkstepTabView != null)
		{
			byte curSelected = 0;
			if(tabWorkstepSpecific)
			{
				// Workstep pager pages 0 and 1 become modes 3 and 4.
				curSelected = (byte) (mContentWorkstepTabView.getCurrentItem() + 3);
			}
			else
			{
				curSelected = (byte) mContentTabView.getCurrentItem();
			}

			// Check falls Templates deaktiviert sind
			if(!this.templateUsageEnabled && curSelected == 1)
			{
				// With templates disabled, page 1 of the general pager is the sync list, so mode 1
				// becomes 2.
				curSelected++;
			}

			// Modes 1 to 3 act only while the title button is enabled; mode 0 acts regardless.
			// Mode 4 does nothing, but the touch is still consumed.
			if(curSelected == 3)
			{
				if(titleButtonEnabled)
				{
					((DocumentImage) this.getContext()).startAutoStepping();
				}
			}
			else if(curSelected == 0)
			{
				if(curSelected == 0)
				{
					((DocumentImage) this.getContext()).showDialog(StaticIdentifier.DIALOG_NAME_FOLDER, new Bundle());
				}
			}
			else if(curSelected == 1 && titleButtonEnabled)
			{
				((DocumentImage) this.getContext()).showDialog(StaticIdentifier.DIALOG_REMOVETEMPLATE, null);
			}
			else if(curSelected == 2 && titleButtonEnabled)
			{
				((DocumentImage) this.getContext()).syncAllWorkstepDocuments(true, true);
			}

			return true;
		}
		return false;
	}

	/**
	 * Stores the workstep in the shared static field, then refreshes every list page and the title
	 * through update.
	 */
	public void setWorkstep(WorkstepDocument workstep)
	{
		aktWorkstep = workstep;
		this.update();
	}

	/**
	 * Does nothing when the title view is missing. Besides setting the flag and clickability, it
	 * resets the title padding to a right inset alone whenever the general pager exists, replacing
	 * any padding the caller set just before.
	 */
	public void enableTitleButton(boolean enable)
	{
		if(this.titleView != null)
		{
			titleButtonEnabled = enable;
			titleView.setClickable(enable);
			if(enable == true)
			{
				// Disabling hides the drawable by alpha instead of removing it, so onTouch still
				// hit-tests its bounds. onDrawableTouch then gates modes 1 to 3 on
				// titleButtonEnabled.
				titleDrawable.setAlpha(255);
			}
			else
			{
				titleDrawable.setAlpha(0);
			}

			if(mContentTabView != null)
			{
				int folderPadding = 5;
				int refreshPadding = 10;
				// Right inset in dp is 10 on general page 1 and 5 otherwise; at density 2.0 that
				// gives 20 or 10 pixels.
				float defaultPadding = mContentTabView.getCurrentItem() == 1 && !tabWorkstepSpecific ? refreshPadding : folderPadding;
				float scaledDensity = this.getResources().getDisplayMetrics().density;
				int paddingRight = (int) (scaledDensity * defaultPadding);
				titleView.setPadding(0, 0, paddingRight, 0);
			}
		}
	}

	/**
	 * Returns the workstep last set through any instance, or null after reset.
	 */
	public static WorkstepDocument getAktWorkstep()
	{
		return aktWorkstep;
	}

	/**
	 * Derives the current mode from the visible pager, then sets the caption, swaps the right-hand
	 * icon, re-reads it into titleDrawable and enables the button for that mode. Finally it
	 * highlights the file or template sidebar button for general pages 0 and 1.
	 */
	public void prepareViewSettings()
	{
		byte curSelected = (byte) mContentTabView.getCurrentItem();

		if(tabWorkstepSpecific)
		{
			curSelected = (byte) (mContentWorkstepTabView.getCurrentItem() + 3);
		}

		// Check falls Templates deaktiviert sind
		if(!this.templateUsageEnabled && curSelected == 1)
		{
			curSelected++;
		}

		switch(curSelected)
		{
			case 0:
				String workstepListCaption = this.getResources().getString(R.string.dialog_workstep_list_title);
				if(this.titleView != null)
				{
					this.titleView.setText(workstepListCaption);

					this.titleView.setPadding(6, 2, 2, 2);
				}

				// Each mode that swaps the icon must re-read it into titleDrawable, because
				// onTouch hit-tests and enableTitleButton fades whatever drawable that field
				// holds.
				this.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_new, 0);
				Drawable[] workstepListDrawables = this.titleView.getCompoundDrawables();

				if(workstepListDrawables != null && workstepListDrawables.length == 4)
				{
					this.titleDrawable = workstepListDrawables[2];
				}
				else
				{
					this.titleDrawable = null;
				}

				this.enableTitleButton(true);

				// Only the workstep list hides the divider under the title.
				this.titleDivider.setVisibility(View.GONE);
				break;
			case 1:
				String templateListCaption = this.getResources().getString(R.string.opt_templatelist_title);
				if(this.titleView != null)
				{
					this.titleView.setText(templateListCaption);

					this.titleView.setPadding(6, 2, 2, 2);
				}

				boolean anyTemplatesAvailable = false;
				// The clear-templates icon acts only when the host reports at least one template;
				// a null or empty Bundle disables it.
				Bundle templatePaths = ((DocumentImage) this.getContext()).getTemplateList();
				if(templatePaths != null && !templatePaths.isEmpty())
				{
					anyTemplatesAvailable = true;
				}

				this.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_clear_playlist, 0);
				Drawable[] templateListDrawables = this.titleView.getCompoundDrawables();

				if(templateListDrawables != null && templateListDrawables.length == 4)
				{
					this.titleDrawable = templateListDrawables[2];
				}
				else
				{
					this.titleDrawable = null;
				}

				this.enableTitleButton(anyTemplatesAvailable);

				this.titleDivider.setVisibility(View.VISIBLE);
				break;
			case 2:
				String syncCaption = this.getResources().getString(R.string.dialog_workstep_syncstate_list_title);
				if(this.titleView != null)
				{
					this.titleView.setText(syncCaption);

					this.titleView.setPadding(6, 2, 2, 2);
				}

				// The sync icon acts only when the shared SyncStateManager holds at least one sync
				// state.
				ArrayList<WorkstepSyncState> syncStates = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();
				boolean anySyncStatesAvailable = false;
				if(syncStates != null && !syncStates.isEmpty())
				{
					anySyncStatesAvailable = true;
				}

				this.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_sync, 0);
				Drawable[] syncListDrawables = this.titleView.getCompoundDrawables();

				if(syncListDrawables != null && syncListDrawables.length == 4)
				{
					this.titleDrawable = syncListDrawables[2];
				}
				else
				{
					this.titleDrawable = null;
				}

				this.enableTitleButton(anySyncStatesAvailable);

				this.titleDivider.setVisibility(View.VISIBLE);
				break;
			case 3:
				String taskListCaption = "";
				boolean showManualStepButton = true;

				if(aktWorkstep != null)
				{

					try
					{
						WorkStepInformation workstepInfo = aktWorkstep.mWorkstepInfo;
						HashMap<WorkstepStatusTypes, Integer> workstepStatus = workstepInfo.mWorkstepStatus;

						Policy policies = workstepInfo.mPolicyInfo;
						// Tasks being available is one of two conditions checked after the caption
						// is set to decide whether the auto-step button acts.
						showManualStepButton = aktWorkstep.hasTasksAvailable();

						// Reject block: the plain task list title is used unless rejecting is
						// allowed by policy, is not currently possible and the status counts at
						// least one rejection; in that case the already-rejected hint is added on
						// a second line.
						if(policies.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep).booleanValue())
						{
							if(policies.mCurrentPossibleActions != null && policies.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep).booleanValue())
							{
								taskListCaption = this.getResources().getString(R.string.dialog_tasklist_title);

								if(this.titleView != null)
								{
									this.titleView.setText(taskListCaption);

									this.titleView.setPadding(6, 2, 2, 2);
								}
							}
							else
							{
								// A missing workstepRejected entry gives null, and unboxing null
								// into int throws, which leads to the generic tasks caption in the
								// catch below.
								int rejectCount = workstepStatus.get(WorkstepStatusTypes.workstepRejected);

								if(rejectCount > 0)
								{
									taskListCaption = this.getResources().getString(R.string.dialog_tasklist_title);
									taskListCaption += "\n" + this.getResources().getString(R.string.hint_workstep_already_rejected);

									if(this.titleView != null)
									{
										this.titleView.setText(taskListCaption);

										this.titleView.setPadding(6, 2, 2, 2);
									}
								}
								else
								{
									taskListCaption = this.getResources().getString(R.string.dialog_tasklist_title);
									if(this.titleView != null)
									{
										this.titleView.setText(taskListCaption);

										this.titleView.setPadding(6, 2, 2, 2);
									}
								}
							}
						}
						else
						{
							taskListCaption = this.getResources().getString(R.string.dialog_tasklist_title);
							if(this.titleView != null)
							{
								this.titleView.setText(taskListCaption);

								this.titleView.setPadding(6, 2, 2, 2);
							}
						}

						// Unless the reject block chose the already rejected hint, every branch here
						// sets the caption again.
						if(!taskListCaption.endsWith(this.getResources().getString(R.string.hint_workstep_already_rejected)))
						{
						// Finish block, same pattern: the already-finished hint is added only when
						// finishing is allowed by policy, is not currently possible and at least
						// one finish is counted.
						if(policies.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep).booleanValue())
						{
							if(policies.mCurrentPossibleActions != null && policies.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument).booleanValue())
							{
								taskListCaption = this.getResources().getString(R.string.dialog_tasklist_title);
								if(this.titleView != null)
								{
									this.titleView.setText(taskListCaption);

									this.titleView.setPadding(6, 2, 2, 2);
								}
							}
							else
							{
								int finishCount = workstepStatus.get(WorkstepStatusTypes.workstepFinished);

								if(finishCount > 0)
								{
									taskListCaption = this.getResources().getString(R.string.dialog_tasklist_title);
									taskListCaption += "\n" + this.getResources().getString(R.string.hint_workstep_already_finished);

									if(this.titleView != null)
									{
										this.titleView.setText(taskListCaption);

										this.titleView.setPadding(6, 2, 2, 2);
									}
								}
								else
								{
									taskListCaption = this.getResources().getString(R.string.dialog_tasklist_title);
									if(this.titleView != null)
									{
										this.titleView.setText(taskListCaption);

										this.titleView.setPadding(6, 2, 2, 2);
									}
								}
							}
						}
						else
						{
							taskListCaption = this.getResources().getString(R.string.dialog_tasklist_title);
							if(this.titleView != null)
							{
								this.titleView.setText(taskListCaption);

								this.titleView.setPadding(6, 2, 2, 2);
							}
						}
						}
					}
					catch(Exception ex)
					{
						taskListCaption = this.getResources().getString(R.string.opt_tasks);

						if(this.titleView != null)
						{
							this.titleView.setText(taskListCaption);

							this.titleView.setPadding(6, 2, 2, 2);
						}
					}
				}
				else
				{
					// Without a workstep the generic tasks caption is shown, so the button below
					// is disabled.
					taskListCaption = this.getResources().getString(R.string.opt_tasks);
					if(this.titleView != null)
					{
						this.titleView.setText(taskListCaption);

						this.titleView.setPadding(6, 2, 2, 2);
					}
				}

				this.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_play_over_video, 0);
				Drawable[] taskListDrawables = this.titleView.getCompoundDrawables();

				if(taskListDrawables != null && taskListDrawables.length == 4)
				{
					this.titleDrawable = taskListDrawables[2];
				}
				else
				{
					this.titleDrawable = null;
				}

				this.titleDivider.setVisibility(View.VISIBLE);

				// The auto-step button acts only when tasks are available and the caption is
				// workstep-specific; the generic tasks caption always disables it.
				if(showManualStepButton && !this.titleView.getText().equals(this.getResources().getString(R.string.opt_tasks)))
				{
					this.enableTitleButton(true);
				}
				else
				{
					this.enableTitleButton(false);
				}
				break;
			case 4:
				// No new icon is set for attachments, so the previous mode's icon stays in
				// titleDrawable and is faded to alpha 0 by enableTitleButton(false). Touches on it
				// still reach onDrawableTouch, which does nothing for mode 4.
				String attachmentsListTitle = this.getResources().getString(R.string.attachments_list);
				if(this.titleView != null)
				{
					this.titleView.setText(attachmentsListTitle);

					this.titleView.setPadding(6, 2, 2, 2);
				}

				this.enableTitleButton(false);
				this.titleDivider.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}

		int colorFileTabButtonPressed = this.getResources().getColor(R.color.pressed_significant);
		int colorFileTabButtonUnpressed = this.getResources().getColor(R.color.nav_drawer_sidebar_color);
		boolean fileTabButtonPressed = false;
		boolean templateTabButtonPressed = false;

		// Highlighting applies only on the general pager: page 0 marks the file button and page 1
		// the template button, while on the workstep pager both are shown unpressed.
		if(!this.tabWorkstepSpecific && mContentTabView != null)
		{
			if(mContentTabView.getCurrentItem() == 0)
			{
				fileTabButtonPressed = true;
			}
			else if(mContentTabView.getCurrentItem() == 1)
			{
				templateTabButtonPressed = true;
			}
		}

		if(fileTabButtonPressed)
		{
			fileTabButton.setBackgroundColor(colorFileTabButtonPressed);
		}
		else
		{
			fileTabButton.setBackgroundColor(colorFileTabButtonUnpressed);
		}

		if(templateTabButtonPressed)
		{
			templateTabButton.setBackgroundColor(colorFileTabButtonPressed);
		}
		else
		{
			templateTabButton.setBackgroundColor(colorFileTabButtonUnpressed);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	/**
	 * Called by either pager on a page change; pages 0 to 4 are passed to whichever pager is
	 * active and the title is rebuilt, and other values are ignored.
	 */
	@Override
	public void onPageSelected(int page)
	{
		if(page >= 0 && page <= 4)
		{
			if(tabWorkstepSpecific)
			{
				mContentWorkstepTabView.setCurrentItem(page, true);
			}
			else
			{
				mContentTabView.setCurrentItem(page, true);
			}

			this.prepareViewSettings();
		}
	}

	/**
	 * Switches to mode 0 to 4. The target is first checked against the page of the pager shown
	 * now, so a mode that is already current does nothing. Example: on general page 0,
	 * setCurMode(3) passes the check, definePager(3) swaps to the workstep pager and its page 0 is
	 * selected.
	 */
	public void setCurMode(byte newMode)
	{
		if(mContentTabView != null && mContentWorkstepTabView != null && (tabWorkstepSpecific ? (mContentWorkstepTabView.getCurrentItem() != (newMode - 3)) : (mContentTabView.getCurrentItem() != newMode)))
		{
			if((newMode >= 0 && newMode <= 4))
			{
				this.definePager(newMode);

				if(tabWorkstepSpecific)
				{
					mContentWorkstepTabView.setCurrentItem((byte) (newMode - 3), true);
				}
				else
				{
					mContentTabView.setCurrentItem(newMode, true);
				}

				// Both adapters are told their data changed, so each pager re-queries its pages
				// after the switch.
				mContentTabView.getAdapter().notifyDataSetChanged();
				mContentWorkstepTabView.getAdapter().notifyDataSetChanged();

				this.prepareViewSettings();
			}
		}
	}

	/**
	 * Returns early until both pagers have adapters. Each page of both pagers is refreshed with
	 * refreshSettings false, so prepareViewSettings runs only once, after the loops.
	 */
	public void update()
	{
		if(mContentTabView.getAdapter() == null || mContentWorkstepTabView.getAdapter() == null)
		{
			return;
		}

		for(int i = 0; i < mContentTabView.getAdapter().getCount(); i++)
		{
			updateListFragmentAtPosition((byte) i, false, false);
		}
		for(int i = 0; i < mContentWorkstepTabView.getAdapter().getCount(); i++)
		{
			updateListFragmentAtPosition((byte) i, true, false);
		}

		this.prepareViewSettings();
	}

	/**
	 * Asks the matching adapter to refresh the page for a mode index. For the workstep pager the
	 * index is the page itself; for the general pager mode 2 moves to page 1 when templates are
	 * disabled, so the sync list refreshes page 1.
	 */
	public void updateListFragmentAtPosition(int modePosition, boolean refreshWorkstepSpecific, boolean refreshSettings)
	{
		if(refreshWorkstepSpecific)
		{
			NavigationDrawerSpecificWorkstepTabPagerAdapter contentTabViewAdapter = (NavigationDrawerSpecificWorkstepTabPagerAdapter) mContentWorkstepTabView.getAdapter();
			contentTabViewAdapter.updateItem(modePosition);
		}
		else
		{
			if(!this.templateUsageEnabled && modePosition == 2)
			{
				modePosition--;
			}

			NavigationDrawerTabPagerAdapter contentTabViewAdapter = (NavigationDrawerTabPagerAdapter) mContentTabView.getAdapter();
			contentTabViewAdapter.updateItem(modePosition);
		}

		if(refreshSettings)
		{
			this.prepareViewSettings();
		}
	}

	/**
	 * Maps a mode enum to its page and refreshes that page and the title. Unknown modes convert to
	 * -1 and are ignored; TaskList and AttachmentList give 3 and 4, which are shifted to workstep
	 * pages 0 and 1.
	 */
	public void updateListFragmentAtPosition(NavigationDrawerModes mode)
	{
		byte position = this.convertModeToByte(mode);

		if(position >= 0 && position <= 4)
		{
			boolean workstepSpecific = isModeWorkstepSpecific(mode);
			if(workstepSpecific)
			{
				position -= 3;
			}

			this.updateListFragmentAtPosition(position, workstepSpecific, true);
		}
	}

	/**
	 * Clears the shared workstep and refreshes the views through setWorkstep.
	 */
	public void reset()
	{
		aktWorkstep = null;
		this.setWorkstep(aktWorkstep);
	}

	/**
	 * update returns early until this has given both pagers adapters.
	 */
	public void setViewPagerAdapter(NavigationDrawerTabPagerAdapter menuAdapter, NavigationDrawerSpecificWorkstepTabPagerAdapter workstepSpecificMenuAdapter)
	{
		this.mContentTabView.setAdapter(menuAdapter);
		this.mContentWorkstepTabView.setAdapter(workstepSpecificMenuAdapter);
	}

	public boolean getTabWorkstepSpecific()
	{
		return this.tabWorkstepSpecific;
	}

	/**
	 * Changes only the flag; the pagers' visibility follows only through
	 * handleViewPagerVisibility, which definePager calls.
	 */
	public void setTabWorkstepSpecific(boolean value)
	{
		this.tabWorkstepSpecific = value;
	}

	/**
	 * The condition holds only for modes 3 and 4, so those select the workstep pager and every
	 * other value selects the general pager; visibility is switched only when that choice changes.
	 */
	public void definePager(int mode)
	{
		boolean newTabWorkstepSpecific = false;

		if((mode < 0 || mode > 2) && (mode >= 3 && mode <= 4))
		{
			newTabWorkstepSpecific = true;
		}

		if(newTabWorkstepSpecific != this.tabWorkstepSpecific)
		{
			this.tabWorkstepSpecific = newTabWorkstepSpecific;

			this.handleViewPagerVisibility();
		}
	}

	/**
	 * Shows exactly one of the two pagers, following tabWorkstepSpecific.
	 */
	public void handleViewPagerVisibility()
	{
		if(this.tabWorkstepSpecific)
		{
			mContentTabView.setVisibility(View.GONE);
			mContentWorkstepTabView.setVisibility(View.VISIBLE);
		}
		else
		{
			mContentTabView.setVisibility(View.VISIBLE);
			mContentWorkstepTabView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the mode index 0 to 4 used throughout this class, or -1 for null or any other value.
	 */
	public byte convertModeToByte(NavigationDrawerModes mode)
	{
		byte newMode = -1;

		if(mode == NavigationDrawerModes.WorkstepList)
		{
			newMode = 0;
		}
		else if(mode == NavigationDrawerModes.TemplateList)
		{
			newMode = 1;
		}
		else if(mode == NavigationDrawerModes.SyncStateList)
		{
			newMode = 2;
		}
		else if(mode == NavigationDrawerModes.TaskList)
		{
			newMode = 3;
		}
		else if(mode == NavigationDrawerModes.AttachmentList)
		{
			newMode = 4;
		}

		return newMode;
	}

	/**
	 * True only for TaskList and AttachmentList, the modes on the workstep pager; null and every
	 * other value give false.
	 */
	public boolean isModeWorkstepSpecific(NavigationDrawerModes mode)
	{
		boolean workstepSpecific = false;

		if(mode == NavigationDrawerModes.WorkstepList)
		{
			workstepSpecific = false;
		}
		else if(mode == NavigationDrawerModes.TemplateList)
		{
			workstepSpecific = false;
		}
		else if(mode == NavigationDrawerModes.SyncStateList)
		{
			workstepSpecific = false;
		}
		else if(mode == NavigationDrawerModes.TaskList)
		{
			workstepSpecific = true;
		}
		else if(mode == NavigationDrawerModes.AttachmentList)
		{
			workstepSpecific = true;
		}

		return workstepSpecific;
	}

	/**
	 * Does nothing when the sidebar was not found in the layout; hiding uses GONE, so the sidebar
	 * frees its space.
	 */
	public void showSideBar(boolean value)
	{
		if(sideBar != null)
		{
			if(value)
			{
				sideBar.setVisibility(View.VISIBLE);
			}
			else
			{
				sideBar.setVisibility(View.GONE);
			}
		}
	}
}
