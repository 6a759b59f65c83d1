/*
 * Decides which action bar items are visible and enabled for the loaded workstep document each
 * time a menu is prepared. The constructor captures the document and its workstep information.
 * applyPolicyToMenu stores the preferences, context and document list it is given, then combines
 * user preferences, resource defaults, lock state, the workstep's general policies and current
 * possible actions, screen width and the document list. A single show flag, cleared when the
 * document is locked and spectator mode is on, hides most items at once and also sets the shared
 * sync state button. lockState and iabManager are package-visible and only read here.
 */
package com.evberel.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.DocumentLockState;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.inapp.openiab.OpenIABManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ActionBarPolicy
{
	/**
	 * Lock state of the displayed document. While null, the lock and unlock items stay hidden and
	 * the show flag is never cleared.
	 */
	DocumentLockState lockState;

	/**
	 * A null document leaves mDocument and mWorkstepInfo null, so every workstep-dependent item
	 * ends hidden and the general policy loop runs on an all-false map. The document list starts
	 * empty and is replaced on each applyPolicyToMenu call.
	 */
	public ActionBarPolicy(WorkstepDocument loadedDocument)
	{
		if (loadedDocument != null)
		{
			mWorkstepInfo = loadedDocument.getWorkstepInfo();
			mDocument = loadedDocument;
		}
		mDocuments = new ArrayList<WorkstepDocument>();
	}

	/**
	 * Sets visibility and enabled state together for every item it touches. regularPreferences and
	 * context are dereferenced at once, so neither may be null. opt_lock_document and
	 * opt_unlock_document are used without null checks, so the menu must contain them; most other
	 * items are skipped when absent. isCurrentDocument may be forced to false further down when
	 * policy info is incomplete.
	 */
	public void applyPolicyToMenu(Menu menu, SharedPreferences regularPreferences, Context context, boolean isCurrentDocument, ArrayList<WorkstepDocument> documents)
	{
		mPreferences = regularPreferences;
		mContext = context;
		this.mDocuments = documents;

		// Both flags read the same spectator mode preference, so hiding on lock and showing the
		// lock controls switch together.
		boolean hideActionbarWhenLocked = mPreferences.getBoolean(mContext.getResources().getString(R.string.pref_key_spectator_mode), mContext.getResources().getBoolean(R.bool.pref_default_spectator_mode));
		boolean isSpectatorMode = mPreferences.getBoolean(context.getResources().getString(R.string.pref_key_spectator_mode), context.getResources().getBoolean(R.bool.pref_default_spectator_mode));
		MenuItem actionBarLockDocument = menu.findItem(R.id.opt_lock_document);
		MenuItem actionBarUnlockDocument = menu.findItem(R.id.opt_unlock_document);
		boolean isActionBarLockDocumentEnabled = false;
		boolean isActionBarUnlockDocumentEnabled = false;

		// The lock and unlock items appear only for the current document in spectator mode with a
		// known lock state, and at most one at a time: UNLOCKED offers lock, LOCKED offers unlock.
		if (isCurrentDocument && isSpectatorMode && lockState != null && mDocument != null)
		{
			isActionBarLockDocumentEnabled = lockState == DocumentLockState.UNLOCKED;
			isActionBarUnlockDocumentEnabled = lockState == DocumentLockState.LOCKED;
		}
		actionBarLockDocument.setEnabled(isActionBarLockDocumentEnabled);
		actionBarLockDocument.setVisible(isActionBarLockDocumentEnabled);
		actionBarUnlockDocument.setEnabled(isActionBarUnlockDocumentEnabled);
		actionBarUnlockDocument.setVisible(isActionBarUnlockDocumentEnabled);

		boolean show = true;
		// Example: spectator mode on and lockState LOCKED gives show false, which hides close,
		// feedback, preferences, help, about and most other items, and sets the sync state button
		// to GONE at the end.
		if (lockState != null && hideActionbarWhenLocked && lockState == DocumentLockState.LOCKED)
		{
			// do not show it!
			show = false;
		}
		HashMap<GeneralPolicyTypes, Boolean> generalPolicies;
		// Without workstep info, an all-false map makes the loop below hide the email and save
		// groups of items.
		if (mWorkstepInfo == null)
		{
			HashMap<GeneralPolicyTypes, Boolean> tempMap = new HashMap<GeneralPolicyTypes, Boolean>();
			tempMap.put(GeneralPolicyTypes.AllowSaveDocument, false);
			tempMap.put(GeneralPolicyTypes.AllowEmailDocument, false);
			tempMap.put(GeneralPolicyTypes.AllowPrintDocument, false);
			tempMap.put(GeneralPolicyTypes.AllowRejectWorkstep, false);
			tempMap.put(GeneralPolicyTypes.AllowUndoLastAction, false);
			tempMap.put(GeneralPolicyTypes.AllowFinishWorkstep, false);
			generalPolicies = tempMap;
		}
		else
		{
			// Used without a null check, so workstep info taken from a document must carry policy
			// info with a general policies map.
			generalPolicies = mWorkstepInfo.mPolicyInfo.mGeneralPolicies;
		}

		Set<GeneralPolicyTypes> generalPolicyTypes = generalPolicies.keySet();

		MenuItem actionBarClose = menu.findItem(R.id.opt_close);
		if (actionBarClose != null)
		{
			if (mDocument != null)
			{
				actionBarClose.setVisible(show);
				actionBarClose.setEnabled(show);
			}
			else
			{
				actionBarClose.setVisible(false);
				actionBarClose.setEnabled(false);
			}
		}
		MenuItem actionBarSendFeedback = menu.findItem(R.id.opt_send_feedback);
		if (actionBarSendFeedback != null)
		{
			// Feedback also needs the document's workstep id and mURLpre; without either it stays
			// hidden even when show is true.
			if (mDocument != null && mDocument.getWorkstepId() != null && mDocument.mURLpre != null)
			{
				actionBarSendFeedback.setVisible(show);
				actionBarSendFeedback.setEnabled(show);
			}
			else
			{
				actionBarSendFeedback.setVisible(false);
				actionBarSendFeedback.setEnabled(false);
			}
		}

		MenuItem actionBarSyncAll = menu.findItem(R.id.opt_sync_all);
		if (actionBarSyncAll != null)
		{
			// default true
			boolean showItem = true;
			// the sync button needs a display width of at least 540 pixels
			int width = 541;
			// When no real width is read, the starting value of 541 passes the 540 pixel check and
			// the item is not hidden for width.
			if (mPreferences != null && mContext != null)
			{
				showItem = mPreferences.getBoolean(mContext.getResources().getString(R.string.pref_key_show_sync_button), mContext.getResources().getBoolean(R.bool.pref_default_show_sync_button));
				width = mContext.getResources().getDisplayMetrics().widthPixels;
			}
			boolean actionbarSyncAllIsEnabled = false;
			// Sync all is offered only if at least one listed document reports isUnSynced; a null
			// or empty list hides it.
			if (mDocuments != null)
			{
				for (WorkstepDocument doc : mDocuments)
				{
					if (doc.isUnSynced())
					{
						actionbarSyncAllIsEnabled = true;
						break;
					}
				}
			}
			// Example: on a 480 pixel wide display sync all is hidden even with unsynced
			// documents; at 540 or more its state follows show.
			if (!showItem || !actionbarSyncAllIsEnabled || width < 540)
			{
				actionBarSyncAll.setVisible(false);
				actionBarSyncAll.setEnabled(false);
			}
			else
			{
				actionBarSyncAll.setVisible(show);
				actionBarSyncAll.setEnabled(show);
			}
		}

		// Only AllowEmailDocument and AllowSaveDocument map to menu items; other keys find no item
		// and change nothing. Each found item gets policy value AND show. Values are unboxed, so a
		// null Boolean in the map throws NullPointerException.
		for (GeneralPolicyTypes generalPolicy : generalPolicyTypes)
		{
			MenuItem actionBarSave = null;
			MenuItem actionBarSaveGroupAsTemplate = null;
			MenuItem actionBarSendEmail = null;
			MenuItem actionBarOtherApp = null;
			MenuItem actionBarSendAsDocumentLink = null;
			MenuItem actionBarViewIn = null;
			switch (generalPolicy)
			{
			case AllowEmailDocument:
				actionBarSendEmail = menu.findItem(R.id.opt_send);
				actionBarOtherApp = menu.findItem(R.id.opt_open_with);
				actionBarSendAsDocumentLink = menu.findItem(R.id.opt_send_documentlink);
				actionBarViewIn = menu.findItem(R.id.opt_view_in);
				break;
			case AllowSaveDocument:
				actionBarSave = menu.findItem(R.id.opt_save);
				actionBarSaveGroupAsTemplate = menu.findItem(R.id.opt_set_as_template);
				break;
			default:
				break;
			}

			if (actionBarSendEmail != null)
			{
				// access ends as policy && show. Example: policy true with show false hides and
				// disables the item.
				boolean access = generalPolicies.get(generalPolicy).booleanValue();
				if (access && show)
				{
					access = true;
				}
				else
				{
					access = false;
				}
				actionBarSendEmail.setVisible(access);
				actionBarSendEmail.setEnabled(access);
			}
			if (actionBarOtherApp != null)
			{
				boolean access = generalPolicies.get(generalPolicy).booleanValue();
				if (access && show)
				{
					access = true;
				}
				else
				{
					access = false;
				}
				actionBarOtherApp.setVisible(access);
				actionBarOtherApp.setEnabled(access);
			}
			if (actionBarSendAsDocumentLink != null)
			{
				boolean access = generalPolicies.get(generalPolicy).booleanValue();
				if (access && show)
				{
					access = true;
				}
				else
				{
					access = false;
				}
				actionBarSendAsDocumentLink.setVisible(access);
				actionBarSendAsDocumentLink.setEnabled(access);
			}
			if (actionBarViewIn != null)
			{
				boolean access = generalPolicies.get(generalPolicy).booleanValue();
				if (access && show)
				{
					access = true;
				}
				else
				{
					access = false;
				}
				actionBarViewIn.setVisible(access);
				actionBarViewIn.setEnabled(access);
			}
			if (actionBarSave != null)
			{
				boolean access = generalPolicies.get(generalPolicy).booleanValue();
				if (access && show)
				{
					access = true;
				}
				else
				{
					access = false;
				}
				actionBarSave.setVisible(access);
				actionBarSave.setEnabled(access);
			}
			if (actionBarSaveGroupAsTemplate != null)
			{
				boolean access = generalPolicies.get(generalPolicy).booleanValue();
				if (access && show)
				{
					access = true;
				}
				else
				{
					access = false;
				}
				actionBarSaveGroupAsTemplate.setVisible(access);
				actionBarSaveGroupAsTemplate.setEnabled(access);
			}
		}

		/*
		 * actionBarSaveGroup
		 */
		MenuItem actionBarSaveGroup = menu.findItem(R.id.opt_submenu_save_send);
		// Runs after the policy loop, so hasVisibleItems reflects the save and send items just
		// set; when all are hidden the whole group is hidden.
		if (actionBarSaveGroup != null)
		{
			SubMenu actionBarSaveGroupSubMenu = actionBarSaveGroup.getSubMenu();
			if (actionBarSaveGroupSubMenu != null)
			{
				// disable save group if no items are inside
				boolean hasVisible = actionBarSaveGroupSubMenu.hasVisibleItems();
				actionBarSaveGroup.setVisible(hasVisible);

				/*
				 * re-enable save_as_template
				 */
				MenuItem setAsTemplate = actionBarSaveGroupSubMenu.findItem(R.id.opt_set_as_template);
				// The template item's state is then overwritten by the resource default alone,
				// ignoring AllowSaveDocument and show, and after the group's visibility was
				// computed. The submenu must contain opt_set_as_template, as it is used without a
				// null check.
				boolean templateUsageEnabled = mContext.getResources().getBoolean(R.bool.pref_default_enable_template_usage);
				setAsTemplate.setEnabled(templateUsageEnabled);
				setAsTemplate.setVisible(templateUsageEnabled);
			}
		}

		/*
		 * actionBarEditDocument
		 */
		boolean useSubmenuTitles = this.mContext.getResources().getBoolean(R.bool.pref_default_edit_document_submenu_use_titles);
		boolean actionbarEditDocumentAttachment = false;
		boolean actionbarEditDocumentAnnotation = false;
		boolean actionbarEditDocumentSignature = false;

		boolean policyInfosPresent = false;
		boolean workstepPolicyInfosPresent = false;
		// Both flags are set together, so they always hold the same value. The undo, annotation,
		// sign, attachment, finish and reject checks read both policy maps and rely on this guard.
		if (mDocument != null && mDocument.mWorkstepInfo != null && mDocument.mWorkstepInfo.mPolicyInfo != null
				&& mDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies != null
				&& mDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null)
		{
			policyInfosPresent = true;
			workstepPolicyInfosPresent = true;
		}
		else
		{
			// Treating a document with incomplete policy info as not current hides tasks, sync,
			// finish and reject, and also undo through its fallback branch.
			isCurrentDocument = false;
			policyInfosPresent = false;
			workstepPolicyInfosPresent = false;
		}

		/*
		 * tasks or sync_all
		 */
		MenuItem actionBarTasksOrSyncAll = menu.findItem(R.id.opt_tasks);
		// The tasks item additionally needs the document to offer the navigation drawer task tab.
		if (mDocument != null && mDocument.isNavigationDrawerTaskTabFragmentAvailable())
		{
			if (actionBarTasksOrSyncAll != null)
			{
				actionBarTasksOrSyncAll.setVisible(isCurrentDocument && show);
				actionBarTasksOrSyncAll.setEnabled(isCurrentDocument && show);
			}
		}
		else
		{
			if (actionBarTasksOrSyncAll != null)
			{
				actionBarTasksOrSyncAll.setVisible(false);
				actionBarTasksOrSyncAll.setEnabled(false);
			}
		}

		/*
		 * sync
		 */
		MenuItem actionBarSync = menu.findItem(R.id.opt_sync);
		if (actionBarSync != null)
		{
			// default true
			boolean showItem = true;
			// the sync button needs a display width of at least 540 pixels
			int width = 541;
			if (mPreferences != null && mContext != null)
			{
				showItem = mPreferences.getBoolean(mContext.getResources().getString(R.string.pref_key_show_sync_button), mContext.getResources().getBoolean(R.bool.pref_default_show_sync_button));
				width = mContext.getResources().getDisplayMetrics().widthPixels;
			}
			boolean syncable = false;
			if (policyInfosPresent)
			{
				// isSyncable is asked only when policy info is complete, so a document without it
				// never shows sync.
				if (mDocument.isSyncable())
				{
					syncable = true;
				}
			}
			if (!showItem || !syncable || width < 540)
			{
				actionBarSync.setVisible(false);
				actionBarSync.setEnabled(false);
			}
			else
			{
				actionBarSync.setVisible(isCurrentDocument && show);
				actionBarSync.setEnabled(isCurrentDocument && show);
			}
		}

		/*
		 * undo
		 */
		MenuItem actionBarUndo = menu.findItem(R.id.opt_undo);
		boolean actionAllowed = false;
		if (policyInfosPresent)
		{
			// A missing UndoLastAction key would unbox null and throw.
			actionAllowed = mDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.UndoLastAction).booleanValue();
		}
		if (actionBarUndo != null)
		{
			// Three cases: policy forbids undo and hides it, policy allows it and show decides, or
			// no policy info, where isCurrentDocument was cleared above so undo is hidden too.
			if (policyInfosPresent && !actionAllowed)
			{
				actionBarUndo.setVisible(false);
				actionBarUndo.setEnabled(false);
			}
			else if (policyInfosPresent && actionAllowed)
			{
				actionBarUndo.setVisible(show);
				actionBarUndo.setEnabled(show);
			}
			else
			{
				actionBarUndo.setVisible(isCurrentDocument && show);
				actionBarUndo.setEnabled(isCurrentDocument && show);
			}
		}

		/*
		 * annotation
		 */
		MenuItem actionBarEditDocumentAnnotation = menu.findItem(R.id.opt_annotation);
		if (actionBarEditDocumentAnnotation != null)
		{
			actionAllowed = false;
			if (policyInfosPresent)
			{
				actionAllowed = mDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddTextAnnotations).booleanValue();
			}

			if (policyInfosPresent && actionAllowed)
			{
				// The result is kept for the page category header below.
				actionbarEditDocumentAnnotation = isCurrentDocument && show;
				actionBarEditDocumentAnnotation.setVisible(actionbarEditDocumentAnnotation);
				actionBarEditDocumentAnnotation.setEnabled(actionbarEditDocumentAnnotation);
			}
			else
			{
				actionBarEditDocumentAnnotation.setVisible(false);
				actionBarEditDocumentAnnotation.setEnabled(false);
			}
		}

		/*
		 * sign
		 */
		MenuItem actionBarEditDocumentSignature = menu.findItem(R.id.opt_sign);
		if (actionBarEditDocumentSignature != null)
		{
			actionAllowed = false;
			if (policyInfosPresent)
			{
				actionAllowed = mDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddAndSignField).booleanValue();
			}
			if (policyInfosPresent && actionAllowed)
			{
				actionbarEditDocumentSignature = isCurrentDocument && show;
				actionBarEditDocumentSignature.setVisible(actionbarEditDocumentSignature);
				actionBarEditDocumentSignature.setEnabled(actionbarEditDocumentSignature);
			}
			else
			{
				actionBarEditDocumentSignature.setVisible(false);
				actionBarEditDocumentSignature.setEnabled(false);
			}
		}

		/*
		 * attachment
		 */
		MenuItem actionBarEditDocumentAttachment = menu.findItem(R.id.opt_attachment);
		if (actionBarEditDocumentAttachment != null)
		{
			actionAllowed = false;
			if (policyInfosPresent)
			{
				// Either adding an attachment or appending a document is enough to offer the
				// attachment item.
				actionAllowed = mDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddAttachment).booleanValue()
						|| mDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AppendDocument).booleanValue();
			}
			if (policyInfosPresent && actionAllowed)
			{
				actionbarEditDocumentAttachment = isCurrentDocument && show;
				actionBarEditDocumentAttachment.setVisible(actionbarEditDocumentAttachment);
				actionBarEditDocumentAttachment.setEnabled(actionbarEditDocumentAttachment);
			}
			else
			{
				actionBarEditDocumentAttachment.setVisible(false);
				actionBarEditDocumentAttachment.setEnabled(false);
			}
		}

		// The page category header shows only with submenu titles on and sign or annotation shown;
		// the document header likewise depends on attachment.
		MenuItem actionBarEditCategory1 = menu.findItem(R.id.opt_edit_document_category_page);
		if (actionBarEditCategory1 != null)
		{
			actionBarEditCategory1.setVisible(useSubmenuTitles && (actionbarEditDocumentSignature || actionbarEditDocumentAnnotation));
		}
		MenuItem actionBarEditCategory2 = menu.findItem(R.id.opt_edit_document_category_document);
		if (actionBarEditCategory2 != null)
		{
			actionBarEditCategory2.setVisible(useSubmenuTitles && actionbarEditDocumentAttachment);
		}

		MenuItem actionBarEditDocument = menu.findItem(R.id.opt_document_editing);
		if (actionBarEditDocument != null)
		{
			SubMenu actionBarEditDocumentSubMenu = actionBarEditDocument.getSubMenu();
			if (actionBarEditDocumentSubMenu != null)
			{
				// disable submenu if no items are inside
				boolean hasVisible = actionBarEditDocumentSubMenu.hasVisibleItems();
				// Evaluated after annotation, sign, attachment and both headers are set, so the
				// editing submenu hides when none of them is visible.
				actionBarEditDocument.setVisible(hasVisible);
			}
		}

		/*
		 * actionBarFinish
		 */
		MenuItem actionBarFinish = menu.findItem(R.id.opt_finish);
		if (actionBarFinish != null)
		{
			// Finish needs the finish/reject preference, the finish resource flag,
			// AllowFinishWorkstep and the FinishDocument action. The && chain short-circuits: when
			// an earlier term is false, the policy maps are never read, so a null document is not
			// dereferenced.
			boolean showFinishAndReject = mPreferences.getBoolean(mContext.getResources().getString(R.string.pref_key_actionbar_finish_reject_buttons), mContext.getResources().getBoolean(R.bool.pref_default_actionbar_finish_reject_buttons));
			boolean showFinish = mContext.getResources().getBoolean(R.bool.pref_default_actionbar_finish);
			boolean finishOK = showFinishAndReject && showFinish;
			finishOK = finishOK && (policyInfosPresent && workstepPolicyInfosPresent && mDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep));
			finishOK = finishOK && mDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument);
			if (!finishOK)
			{
				actionBarFinish.setVisible(false);
				actionBarFinish.setEnabled(false);
			}
			else
			{
				actionBarFinish.setVisible(isCurrentDocument && show);
				actionBarFinish.setEnabled(isCurrentDocument && show);
			}
		}

		/*
		 * actionBarReject
		 */
		MenuItem actionBarReject = menu.findItem(R.id.opt_reject);
		if (actionBarReject != null)
		{
			// Same chain as finish, using the reject resource flag, AllowRejectWorkstep and the
			// RejectWorkstep action.
			boolean showFinishAndReject = mPreferences.getBoolean(mContext.getResources().getString(R.string.pref_key_actionbar_finish_reject_buttons), mContext.getResources().getBoolean(R.bool.pref_default_actionbar_finish_reject_buttons));
			boolean showReject = mContext.getResources().getBoolean(R.bool.pref_default_actionbar_reject);
			boolean rejectOK = showFinishAndReject && showReject;

			rejectOK = rejectOK && (policyInfosPresent && workstepPolicyInfosPresent && mDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep));
			rejectOK = rejectOK && mDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep);
			if (!rejectOK)
			{
				actionBarReject.setVisible(false);
				actionBarReject.setEnabled(false);
			}
			else
			{
				actionBarReject.setVisible(isCurrentDocument && show);
				actionBarReject.setEnabled(isCurrentDocument && show);
			}
		}

		/*
		 * actionBarRemoveList
		 */
		boolean hasFile = new File(mContext.getFilesDir(), "recentWorkstepDocLinks").exists();
		// Clearing the recent list stays available while either the document list has entries or
		// the recentWorkstepDocLinks file exists in the app's files directory.
		boolean hasItems = (mDocuments == null || mDocuments.isEmpty()) ? false : true;

		MenuItem actionBarRemoveList = menu.findItem(R.id.opt_remove_recentlist);
		if (actionBarRemoveList != null)
		{
			if (!hasItems && !hasFile)
			{
				actionBarRemoveList.setEnabled(false);
				actionBarRemoveList.setVisible(false);
			}
			else
			{
				actionBarRemoveList.setEnabled(show);
				actionBarRemoveList.setVisible(show);
			}
		}
		MenuItem actionBarPreferences = menu.findItem(R.id.opt_prefs);
		if (actionBarPreferences != null)
		{
			actionBarPreferences.setVisible(show);
			actionBarPreferences.setEnabled(show);
		}

		MenuItem actionBarHelp = menu.findItem(R.id.opt_submenu_help);
		if (actionBarHelp != null)
		{
			actionBarHelp.setVisible(show);
			actionBarHelp.setEnabled(show);
		}

		MenuItem actionBarInAppSubmenu = menu.findItem(R.id.opt_inapp_purchase);
		if (actionBarInAppSubmenu != null)
		{
			boolean inApp = false;
			// A null iabManager, or one that disables purchases, keeps the in-app purchase item
			// hidden whatever show is.
			if (iabManager != null)
			{
				inApp = iabManager.enableInAppPurchases();
			}
			if (!inApp)
			{
				actionBarInAppSubmenu.setVisible(false);
				actionBarInAppSubmenu.setEnabled(false);
			}
			else
			{
				actionBarInAppSubmenu.setVisible(show);
				actionBarInAppSubmenu.setEnabled(show);
			}
		}

		MenuItem actionBarAbout = menu.findItem(R.id.opt_about);
		if (actionBarAbout != null)
		{
			actionBarAbout.setVisible(show);
			actionBarAbout.setEnabled(show);
		}

		// Changes shared state in the SyncStateManager singleton, not just this menu: the sync
		// state button is GONE when show is false and VISIBLE otherwise.
		if (!show)
		{
			SyncStateManager.sharedInstance().setSyncStateButtonVisibility(View.GONE);

		}
		else
		{
			SyncStateManager.sharedInstance().setSyncStateButtonVisibility(View.VISIBLE);

		}
	}

	/**
	 * Both are null until the first applyPolicyToMenu call and are then replaced on every call.
	 */
	private SharedPreferences mPreferences;
	private Context mContext;

	private ArrayList<WorkstepDocument> mDocuments;
	/**
	 * Assigned only by the constructor; its workstep info backs all policy lookups.
	 */
	private WorkstepDocument mDocument = null;
	private WorkStepInformation mWorkstepInfo = null;

	/**
	 * Package-visible and only read in this class.
	 */
	OpenIABManager iabManager;
}
