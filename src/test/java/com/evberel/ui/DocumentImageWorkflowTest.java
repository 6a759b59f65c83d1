/*
 * Robolectric tests of the launcher's document workflows. They cover finish, reject, undo, syncing
 * a queue of offline actions, and folder and category handling in the drawer's workstep list.
 * Launcher extends RecordingLauncher to also record the finish, reject, cancel and synced
 * callbacks. The helpers open a workstep and wait for its download, rebuild the options menu to
 * read item visibility, and answer the latest alert dialog through its buttons. finishedOffline
 * toggles the network around a finish so the finish is queued. Sync state is read from the
 * SyncStateManager singleton, which holds it by workstep id across activity instances.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SyncState;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature.Folder;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.fragments.SyncStateTabFragment;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Finish, reject, undo, the sync of what was done offline, and the workstep list's folders, each
 * from the launcher (SIGNificant) against the stand-in server. The screen is wide enough for the
 * sync items of the menu; dialogs are built with their arguments (see ShadowArgsActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1000dp")
public class DocumentImageWorkflowTest extends StandInServerTestBase
{
	/** The recording launcher, recording the SDK callbacks of these jobs too. */
	public static class Launcher extends RecordingLauncher
	{
		/**
		 * Each override records its event and then defers to RecordingLauncher, keeping that
		 * class's handling and return value.
		 */
		@Override
		public boolean onFinishDocument(String path)
		{
			calls.add("finish");
			return super.onFinishDocument(path);
		}

		@Override
		public boolean onRejectDocument(String path)
		{
			calls.add("reject");
			return super.onRejectDocument(path);
		}

		@Override
		public boolean onSyncCanceled(String path)
		{
			calls.add("canceled");
			return super.onSyncCanceled(path);
		}

		@Override
		public boolean onWorkstepDocumentSynced(String workstepId, String path)
		{
			calls.add("synced " + workstepId);
			return super.onWorkstepDocumentSynced(workstepId, path);
		}
	}

	/**
	 * A workstep configuration, passed as addDocument's third argument. Its finish client action
	 * sets closeApp="1" and RemoveDocumentFromRecentDocumentList="1", with
	 * CallClientActionOnlyAfterSuccessfulSync="0". The finish test checks each of these: the
	 * launcher closes, the action's address is opened, and the inbox is empty.
	 */
	private static final String FINISH_ACTION = "<workstepConfiguration><FinishAction><ClientAction clientName=\"SIGNificant AndroidApp\" closeApp=\"1\""
			+ " RemoveDocumentFromRecentDocumentList=\"1\" CallClientActionOnlyAfterSuccessfulSync=\"0\">https://example.org/done</ClientAction>"
			+ "</FinishAction></workstepConfiguration>";

	private Launcher launch(Intent intent)
	{
		// setup() runs the whole lifecycle up to visible, so the menu and views exist before the
		// test reads them.
		return Robolectric.buildActivity(Launcher.class, intent).setup().get();
	}

	private Launcher open(String workstepId) throws Exception
	{
		// The download callback marks the point where the workstep's pages and policy are in
		// place; the menu checks depend on it.
		Launcher activity = launch(intentFor(workstepId));
		waitFor(called(activity, "downloaded " + workstepId));
		return activity;
	}

	/**
	 * Built fresh on each call, so the polled conditions below see the visibility after the latest
	 * background result.
	 */
	private static Menu menu(Activity activity)
	{
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static boolean shown(Activity activity, int item)
	{
		return menu(activity).findItem(item).isVisible();
	}

	private static AlertDialog dialog()
	{
		// The cast also covers the progress dialog, because ProgressDialog extends AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void ok()
	{
		// Idling after the click runs the work the click handlers post to the main thread.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the login dialog the server's demand brings up and gives it the server's login. */
	private static void answerLogin() throws Exception
	{
		// The login dialog only appears once the server's refusal comes back on a background
		// thread, so the test polls for its username field. The credentials typed match the ones
		// the tests set with setCredentials.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return dialog().findViewById(R.id.serverusername_dialog) != null;
			}
		});
		((EditText) dialog().findViewById(R.id.serverusername_dialog)).setText("clerk");
		((EditText) dialog().findViewById(R.id.serverpassword_dialog)).setText("secret");
		ok();
	}

	/** Opens the workstep and finishes it while the device is offline: the finish is queued. */
	private Launcher finishedOffline(String workstepId) throws Exception
	{
		Launcher activity = open(workstepId);
		// Offline, the finish cannot reach the server and is queued. The network is turned back on
		// afterwards so a later sync can send the queue.
		network(false);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_finish));
		ok();
		network(true);
		return activity;
	}

	private static Callable<Boolean> called(final Launcher activity, final String call)
	{
		return new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return activity.calls.contains(call);
			}
		};
	}

	/** The first row of the drawer's sync state list, as the screen shows it. */
	private static View syncRow(Launcher activity)
	{
		// One second of idling lets the drawer open and the list adapter bind its rows;
		// getChildAt(0) is then the first visible row.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return tab(activity, SyncStateTabFragment.class).getListView().getChildAt(0);
	}

	private static WorkstepDocumentTabFragment workstepList(Launcher activity)
	{
		WorkstepDocumentTabFragment list = tab(activity, WorkstepDocumentTabFragment.class);
		list.update();
		return list;
	}

	/** An item of the workstep list's context menu, on the folder or workstep at the packed position. */
	private static void contextItem(Launcher activity, int item, final long packedPosition)
	{
		// The context menu item carries an ExpandableListContextMenuInfo with the packed position,
		// as a long press on that row would; the target view is null and the id is 0. For example,
		// getPackedPositionForChild(0, 0) targets the first workstep of the first group, the
		// inbox, and getPackedPositionForGroup(1) targets the second folder.
		workstepList(activity).onContextItemSelected(new RoboMenuItem(item)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return new ExpandableListView.ExpandableListContextMenuInfo(null, packedPosition, 0);
			}
		});
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void finishAsksFirstThenRunsTheClientActionOfTheWorkstep() throws Exception
	{
		final Launcher activity = open(server.addDocument("contract.pdf", pdf(1), FINISH_ACTION));
		assertTrue(shown(activity, R.id.opt_finish));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_finish));
		// Nothing is recorded yet: the finish first asks for confirmation, and only ok() sends it.
		assertFalse(activity.calls.contains("finish"));
		ok();
		// closeApp in the configuration makes the launcher finish itself after the finish goes
		// through. The test waits for that before checking the results.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return activity.isFinishing();
			}
		});

		assertTrue(activity.calls.contains("finish"));
		// The client action opens its address as a VIEW intent, and the launcher returns
		// RESULT_OK.
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.org/done", link.getDataString());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.getWorkstepsInFolder(Folder.inboxFolder).isEmpty());
	}

	@Test
	public void rejectAsksForTheReasonAndTheMenuFollowsTheRejectedWorkstep() throws Exception
	{
		final Launcher activity = open(server.addDocument("contract.pdf", pdf(1), null));
		assertTrue(shown(activity, R.id.opt_reject));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_reject));
		((EditText) dialog().findViewById(android.R.id.edit)).setText("wrong address");
		ok();
		// The reject runs in the background; once it is done the policy of the rejected workstep
		// hides both reject and finish.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return !shown(activity, R.id.opt_reject);
			}
		});

		assertTrue(activity.calls.contains("reject"));
		assertFalse(shown(activity, R.id.opt_finish));
		assertTrue(serverInformation(activity.getWorkstepsInFolder(Folder.inboxFolder).get(0).getWorkstepId()).contains("workstepRejected>1<"));
	}

	@Test
	public void undoTakesBackTheLastActionOnTheServer() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		// A change by another client gives the workstep a last action, and that action is what
		// makes undo available.
		changeByAnotherClient(workstepId);
		final Launcher activity = open(workstepId);
		assertTrue(shown(activity, R.id.opt_undo));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_undo));
		ok();
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return !shown(activity, R.id.opt_undo);
			}
		});

		// After the undo the server information no longer lists the note.txt the change added.
		assertFalse(serverInformation(workstepId).contains("note.txt"));
	}

	@Test
	public void finishTakenOfflineIsQueuedThenSyncedAndTheLauncherCloses() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		Launcher activity = finishedOffline(workstepId);
		// The queued finish has not reached the server. The menu offers sync instead of finish,
		// and the state is unsynced.
		assertFalse(serverInformation(workstepId).contains("workstepFinished>1<"));
		assertFalse(shown(activity, R.id.opt_finish));
		assertTrue(shown(activity, R.id.opt_sync));
		assertEquals(SyncState.unsynced, SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(workstepId));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_sync));
		// While the sync runs, a progress dialog shows and the action bar's custom view is a
		// ProgressBar. The state is syncing before the background result arrives.
		assertTrue(dialog() instanceof ProgressDialog);
		assertTrue(activity.getSupportActionBar().getCustomView() instanceof ProgressBar);
		assertEquals(SyncState.syncing, SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(workstepId));
		waitFor(called(activity, "synced " + workstepId));

		assertTrue(serverInformation(workstepId).contains("workstepFinished>1<"));
		// The sync performs the queued finish; the launcher then closes and the workstep leaves
		// the inbox.
		assertTrue(activity.isFinishing());
		assertTrue(activity.getWorkstepsInFolder(Folder.inboxFolder).isEmpty());
		assertFalse(dialog().isShowing());
	}

	@Test
	public void syncStateListShowsTheQueuedWorkstepsNameAndState() throws Exception
	{
		Launcher activity = finishedOffline(server.addDocument("wheel-alignment.pdf", pdf(1), null));
		// The drawer's sync button shows the sync state list that syncRow reads.
		activity.findViewById(R.id.di_sync_button).performClick();

		View row = syncRow(activity);
		TextView name = (TextView) row.findViewById(R.id.nav_drawer_item_name);
		TextView state = (TextView) row.findViewById(R.id.nav_drawer_item_expiredate);
		assertEquals("wheel-alignment.pdf", name.getText().toString());
		assertEquals(activity.getString(R.string.sync_state_list_info_unsynced), state.getText().toString());
		// Both texts have a width, so on this 800dp-wide screen the name and the state are each
		// laid out in the row.
		assertTrue(name.getWidth() > 0 && state.getWidth() > 0);
	}

	@Test
	public void autoSyncSendsTheQueueAfterItsInterval() throws Exception
	{
		// commit() writes synchronously, so auto sync is on before the launcher starts. The
		// interval is stored as the string "1", and idling the main looper 61 seconds lets it
		// pass.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_key_autosync", true)
				.putString("pref_key_autosync_intervall", "1").commit();
		String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		Launcher activity = finishedOffline(workstepId);

		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		waitFor(called(activity, "synced " + workstepId));
		assertTrue(serverInformation(workstepId).contains("workstepFinished>1<"));
	}

	@Test
	public void syncWhileTheServerIsDownKeepsTheQueue() throws Exception
	{
		final String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		final Launcher activity = finishedOffline(workstepId);
		// With the server stopped, the sync's request fails.
		server.stop();
		activity.findViewById(R.id.di_sync_button).performClick();

		WorkstepDocument doc = activity.getWorkstepsInFolder(Folder.inboxFolder).get(0);
		// The sync is started the way the drawer's list starts it, asking for the workstep list
		// dialog afterwards.
		activity.getWorkstepListListener().onSyncWorkstepSelected(doc, PostSyncAction.ShowWorkstepListDialog);
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return activity.getSupportFragmentManager().findFragmentByTag("Generic_Error") != null;
			}
		});

		// After the failure the state is error and the action bar shows the sync button again. The
		// workstep stays offline with sync still offered, and no synced callback fires.
		assertEquals(SyncState.error, SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(workstepId));
		assertSame(activity.findViewById(R.id.di_sync_button), activity.getSupportActionBar().getCustomView());
		TextView state = (TextView) syncRow(activity).findViewById(R.id.nav_drawer_item_expiredate);
		assertEquals(activity.getString(R.string.sync_state_list_info_error), state.getText().toString());
		assertTrue(doc.isOffline());
		assertTrue(shown(activity, R.id.opt_sync));
		assertFalse(activity.calls.contains("synced " + workstepId));
	}

	@Test
	public void collisionWithAnotherClientsChangeAsksToDiscardTheQueue() throws Exception
	{
		final String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		final Launcher activity = finishedOffline(workstepId);
		// The server's workstep is changed after the finish was queued, so the queued finish
		// collides with that change.
		changeByAnotherClient(workstepId);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_sync_all));
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Sync-all ends in the error state and asks whether to discard the queue. The
				// finish has not reached the server.
				return SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(workstepId) == SyncState.error;
			}
		});
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("changed on another device"));
		assertFalse(serverInformation(workstepId).contains("workstepFinished>1<"));

		// Confirming discards the queue. The workstep is then loaded from the server again, no
		// longer offline, and its finish is offered again.
		ok();
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return shown(activity, R.id.opt_finish);
			}
		});
		assertFalse(activity.getWorkstepsInFolder(Folder.inboxFolder).get(0).isOffline());
	}

	@Test
	public void loginTheServerAsksForSendsTheSyncAgain() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		Launcher activity = finishedOffline(workstepId);
		// From here on the server demands this login, so the sync's first request is refused and
		// the login dialog comes up.
		server.setCredentials("clerk:secret");

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_sync));
		answerLogin();

		// The sync is sent again with the typed login and then completes.
		waitFor(called(activity, "synced " + workstepId));
	}

	@Test
	public void loginTheServerAsksForSendsTheFinishAgain() throws Exception
	{
		final Launcher activity = open(server.addDocument("contract.pdf", pdf(1), null));
		server.setCredentials("clerk:secret");

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_finish));
		// Confirming sends the finish, which the server refuses until the login is answered. The
		// resend then finishes the workstep.
		ok();
		answerLogin();

		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return !shown(activity, R.id.opt_finish);
			}
		});
		assertTrue(activity.getWorkstepsInFolder(Folder.inboxFolder).get(0).isFinished());
	}

	@Test
	public void cancelledSyncFiresOnSyncCanceledAndKeepsTheQueue() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		Launcher activity = finishedOffline(workstepId);

		// the server answers no call while the test holds its workstep controller
		synchronized (ReflectionHelpers.getField(server, "controller"))
		{
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_sync));
			// The running sync task is found among the thread pool's tasks; if several match, the
			// last one checked is kept.
			ConfigChangeAwareSyncAsyncTask task = null;
			for (ConfigChangeAwareAsyncTask running : ThreadPool.sharedInstance().getTasksRunning().values())
				task = running instanceof ConfigChangeAwareSyncAsyncTask ? (ConfigChangeAwareSyncAsyncTask) running : task;
			// The index is negative until the task starts its first request. Waiting for it makes
			// the cancel land in the middle of a sync, while the server is still blocked by the
			// lock.
			while (task.mWorkstepWebserviceRequestDataArrayListIndex < 0)
				Thread.sleep(5);
			// The negative button of the sync's progress dialog cancels the sync.
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		waitFor(called(activity, "canceled"));

		assertFalse(activity.calls.contains("synced " + workstepId));
		assertFalse(serverInformation(workstepId).contains("workstepFinished>1<"));
		// The cancelled finish never reached the server; the queue stays unsynced and sync is
		// still offered.
		assertEquals(SyncState.unsynced, SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(workstepId));
		assertTrue(shown(activity, R.id.opt_sync));
	}

	@Test
	public void foldersAndCategoriesOfTheListSurviveARestart() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		Launcher activity = open(workstepId);

		// the drawer's "new folder" button
		activity.showDialog(StaticIdentifier.DIALOG_NAME_FOLDER, new Bundle());
		((EditText) dialog().findViewById(android.R.id.edit)).setText("Garage");
		// The first ok confirms the name, and the second closes the message that confirms the new
		// folder.
		ok();
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Garage"));
		ok();

		contextItem(activity, R.id.context_opt_workstep_move, ExpandableListView.getPackedPositionForChild(0, 0));
		// The move dialog lists the folders in folder-list order, so the Garage folder's index
		// picks it.
		dialog().getListView().performItemClick(null, activity.getFolderList().getFolderIndex("Garage"), 0);
		Folder garage = activity.getFolderList().getFolder("Garage");
		assertEquals(1, activity.getWorkstepsInFolder(garage).size());
		assertTrue(activity.getWorkstepsInFolder(Folder.inboxFolder).isEmpty());

		// Group 1 is the Garage folder, which follows the inbox. Item 4 of the category list is
		// the one labelled "Blue".
		contextItem(activity, R.id.context_opt_workstep_set_category, ExpandableListView.getPackedPositionForGroup(1));
		dialog().getListView().performItemClick(null, 4, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("Blue", garage.getCategory().getLabel());

		// the drawer's "edit category" button
		activity.showDialog(StaticIdentifier.DIALOG_RENAME_CATEGORY, new Bundle());
		EditText label = (EditText) dialog().findViewById(android.R.id.edit);
		((Spinner) ((ViewGroup) label.getParent()).getChildAt(0)).setSelection(4);
		label.setText("Urgent");
		ok();
		assertEquals("Urgent", garage.getCategory().getLabel());

		activity.finish();
		// A new launcher without a workstep reads the folders, categories and list from what the
		// first one saved.
		Launcher restarted = launch(new Intent(Intent.ACTION_MAIN));
		Folder kept = restarted.getFolderList().getFolder("Garage");
		assertNotNull(kept);
		assertEquals("Urgent", kept.getCategory().getLabel());
		assertEquals(workstepId, restarted.getWorkstepsInFolder(kept).get(0).getWorkstepId());
	}

	@Test
	public void renamedFolderKeepsItsWorkstepsAndMergingItEmptiesIt() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		Launcher activity = open(workstepId);
		activity.showDialog(StaticIdentifier.DIALOG_NAME_FOLDER, new Bundle());
		((EditText) dialog().findViewById(android.R.id.edit)).setText("Garage");
		// The first ok names the folder and the second closes the confirmation.
		ok();
		ok();
		contextItem(activity, R.id.context_opt_workstep_move, ExpandableListView.getPackedPositionForChild(0, 0));
		// Index 1 of the move dialog is Garage, after the inbox at 0.
		dialog().getListView().performItemClick(null, 1, 0);

		contextItem(activity, R.id.context_opt_workstep_rename, ExpandableListView.getPackedPositionForGroup(1));
		((EditText) dialog().findViewById(android.R.id.edit)).setText("Body shop");
		ok();
		assertEquals(workstepId, activity.getWorkstepsInFolder(activity.getFolderList().getFolder("Body shop")).get(0).getWorkstepId());

		// Moving a folder into the inbox at index 0 moves its worksteps there and removes the
		// folder, leaving only the inbox.
		contextItem(activity, R.id.context_opt_workstep_move, ExpandableListView.getPackedPositionForGroup(1));
		dialog().getListView().performItemClick(null, 0, 0);
		assertEquals(1, activity.getFolderList().getSize());
		assertEquals(workstepId, activity.getWorkstepsInFolder(Folder.inboxFolder).get(0).getWorkstepId());
	}

	@Test
	public void removingAWorkstepAndClearingTheList() throws Exception
	{
		String first = server.addDocument("first.pdf", pdf(1), null);
		// The first launcher is finished, but its workstep stays in the list, so the second launch
		// lists two.
		open(first).finish();
		Launcher activity = open(server.addDocument("second.pdf", pdf(1), null));
		assertEquals(2, activity.getWorkstepsInFolder(Folder.inboxFolder).size());

		// Child 0 of the inbox is the first workstep, as the delete dialog's message names
		// first.pdf.
		contextItem(activity, R.id.context_opt_workstep_delete, ExpandableListView.getPackedPositionForChild(0, 0));
		assertEquals(activity.getString(R.string.di_remove_workstep, "first.pdf"), shadowOf(dialog()).getMessage().toString());
		ok();
		assertEquals(1, activity.getWorkstepsInFolder(Folder.inboxFolder).size());

		// Clearing the list empties the inbox and deletes the saved list file, so the clear item
		// is hidden afterwards.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_remove_recentlist));
		ok();
		assertTrue(activity.getWorkstepsInFolder(Folder.inboxFolder).isEmpty());
		assertFalse(new File(activity.getFilesDir(), "recentWorkstepDocLinks").exists());
		assertFalse(shown(activity, R.id.opt_remove_recentlist));
	}
}
