/*
 * Exercises the launcher's non-signing features against the test server: reading areas tapped on a
 * page, attachments from the camera or the file picker and their size limit, the drawer's workstep
 * and attachment lists, and auto-stepping through required tasks. Helpers open a workstep built
 * from a generated PDF, look up tasks of the current workstep, find the showing list dialog and
 * run AndroidExplorer to pick a file written under the public signature data folder, feeding its
 * result back to the launcher. Background work is awaited with waitFor and the main looper is
 * idled before views are read.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberel.enums.AttachMode;
import com.evberel.enums.AttachType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.fragments.AttachmentTabFragment;
import com.evberel.ui.fragments.TaskTabFragment;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Task;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading tasks, attachments, the task list and auto-stepping of the main screen, run from the
 * launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentImageTasksTest extends StandInServerTestBase
{
	/**
	 * The media store, which the platform asks to scan the camera's output file of an app that
	 * targets an SDK below 30; it hands back the file's own URI, where the camera writes.
	 */
	public static class MediaStoreProvider extends ContentProvider
	{
		@Override
		public Bundle call(String method, String path, Bundle extras)
		{
			// The camera output path the platform passes in becomes a file URI under EXTRA_STREAM,
			// so the camera writes to that same file.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate()
		{
			// Reports the provider as loaded; the remaining operations return null or zero.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	/**
	 * A reading area on page 1 at 100,400, 300 wide and 200 high; tests change its page number and
	 * id through replace.
	 */
	private static final String READ_PAGE_1 = "<ReadingTask id=\"Read1\" pageNumber=\"1\"><Position positionX=\"100\" positionY=\"400\" width=\"300\" height=\"200\"/></ReadingTask>";

	private RecordingLauncher open(int pages, String configuration) throws Exception
	{
		// Each call adds a new document to the server and opens it in a new launcher.
		return openWorkstep(server.addDocument("contract.pdf", pdf(pages), configuration));
	}

	private static WorkstepDocument workstep()
	{
		return NavigationDrawer.getAktWorkstep();
	}

	private static Task task(String id)
	{
		return workstep().mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(id);
	}

	/** The list dialog on the screen, or null. */
	private static AlertDialog listDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns the latest dialog only if it is an AlertDialog that is showing and has a list
		// view, so a message dialog gives null.
		return dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null ? (AlertDialog) dialog : null;
	}

	/** Picks "file" in the attachment dialog and the file in AndroidExplorer, which hands it back. */
	private static void attachFile(Activity activity, File file)
	{
		// The item position is taken from the AttachType constant's ordinal.
		shadowOf(listDialog()).clickOnItem(AttachType.FILE.ordinal());
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(StaticIdentifier.REQUESTCODE_GET_ANY_FILE, request.requestCode);
		AndroidExplorer explorer = Robolectric.buildActivity(AndroidExplorer.class, request.intent).setup().get();
		// Clicks every entry named like the file, which makes the explorer set its result.
		for (int i = 0; i < explorer.getListAdapter().getCount(); i++)
		{
			if (explorer.getListAdapter().getItem(i).equals(file.getName()))
				explorer.onListItemClick(explorer.getListView(), new View(explorer), i, i);
		}
		// The explorer's result code and intent are handed back as the answer to the launcher's
		// file request.
		shadowOf(activity).receiveResult(request.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
	}

	private static File publicFile(String name, byte[] content) throws Exception
	{
		// The file is created, or overwritten, under external storage in the public signature data
		// folder, creating its folders first.
		File file = new File(new File(Environment.getExternalStorageDirectory(), DocumentImage.mPublicsigdatafolder), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void readingAreaTappedOnThePageIsConfirmedAndThePageStaysShown() throws Exception
	{
		// A two-page workstep whose reading area is on page 2, measured in points from the lower
		// left corner.
		RecordingLauncher activity = open(2, "<WorkstepConfiguration><ReadingTaskInfo positionUnit=\"points\" positionReferenceCorner=\"Lower_Left\">"
				+ READ_PAGE_1.replace("pageNumber=\"1\"", "pageNumber=\"2\"") + "</ReadingTaskInfo></WorkstepConfiguration>");
		assertFalse(task("Read1").isCompleted());
		activity.findViewById(R.id.page_next).performClick();

		// Drawing the page gives the reading area a screen rectangle to tap.
		draw(activity);
		RectF area = workstep().mReadingRects.get(0).getScreenRect();
		tap(activity, area.centerX(), area.centerY());

		// the workstep is loaded again on the page shown
		waitFor(() -> task("Read1").isCompleted() && workstep().mReadingRects.get(0).isCompleted()
				&& Collections.frequency(activity.calls, "downloaded " + workstep().getWorkstepId()) == 2);
		// The reload keeps the second page shown.
		assertEquals("2 / 2", ((TextView) activity.findViewById(R.id.page_label)).getText().toString());
	}

	@Test
	public void photoAndFileAreAttachedListedInTheDrawerAndOpenedByTheirMimeType() throws Exception
	{
		// Registers the media store provider so the camera output file can be resolved.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		RecordingLauncher activity = open(1, null);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_attachment));
		shadowOf(listDialog()).clickOnItem(AttachType.CAMERA.ordinal());
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// An 80 by 60 JPEG is written to the path the camera intent names, as a camera would; the
		// result carries no data.
		Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(((android.net.Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The attachment mode dialog: the photo is attached as a file.
		shadowOf(listDialog()).clickOnItem(AttachMode.asFile.ordinal());
		waitFor(() -> workstep().mWorkstepInfo.mAttachments.size() == 1);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_attachment));
		attachFile(activity, publicFile("notes.txt", "to be read".getBytes()));
		shadowOf(listDialog()).clickOnItem(AttachMode.asFile.ordinal());
		// and the workstep loaded again, so that no result of its tasks is left for the next test
		waitFor(() -> workstep().mWorkstepInfo.mAttachments.size() == 2 && ThreadPool.sharedInstance().getTasksRunning().isEmpty()
				&& ThreadPool.sharedInstance().getTasksQueued().isEmpty());

		activity.updateNavigationDrawer(NavigationDrawerModes.AttachmentList);
		activity.displayNavigationDrawer(true);
		ShadowLooper.idleMainLooper();
		AttachmentTabFragment attachments = tab(activity, AttachmentTabFragment.class);
		attachments.update();
		ListView list = attachments.getListView();
		assertEquals(2, list.getCount());
		// The photo's name is generated as photo_ followed by digits.
		assertTrue(((NavigationDrawerItem) list.getItemAtPosition(0)).getAttachment().getFilename().matches("photo_\\d+\\.jpg"));
		// Maps txt to text/plain so the viewer intent gets that type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		// Clears earlier starts, so the next peek sees only the viewer.
		shadowOf(activity).clearNextStartedActivities();
		// Position 1 is the text file.
		attachments.onListItemClick(list, null, 1, 1);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// the viewer reads the copy in the app's cache through the app's provider, with a read grant
		assertEquals("content", view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("to be read", new String(ByteStreams.toByteArray(activity.getContentResolver().openInputStream(view.getData()))));

		// a copy for the viewer that cannot be written opens nothing
		File copy = new File(activity.getCacheDir(), view.getData().getPath());
		copy.delete();
		copy.mkdir();
		attachments.onListItemClick(list, null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}

	@Test
	public void drawerRowOfAWorkstepJustOpenedShowsItsThumbnailAndAttachmentIcon() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		// The workstep is changed by another client before opening, so its drawer row shows the
		// attachments icon.
		changeByAnotherClient(workstepId);
		RecordingLauncher activity = openWorkstep(workstepId);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		View list = tab(activity, WorkstepDocumentTabFragment.class).getListView();
		assertEquals(View.VISIBLE, list.findViewById(R.id.nav_drawer_has_attachments).getVisibility());
		// The row shows the very Drawable of the workstep's first thumbnail.
		assertSame(workstep().getFirstThumbnail().getThumbnail(), ((ImageView) list.findViewById(R.id.nav_drawer_item_icon)).getDrawable());
	}

	@Test
	public void fileOverTheMaxAttachmentSizeIsTurnedAway() throws Exception
	{
		RecordingLauncher activity = open(1, null);
		// The maximum attachment size is set to 1; the file below is 1024 × 1024 + 1 bytes, one
		// byte above 1024 × 1024.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(activity.getString(R.string.pref_key_max_attachment_size), "1").commit();
		File big = publicFile("scan.tif", new byte[1024 * 1024 + 1]);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_attachment));
		AlertDialog types = listDialog();
		shadowOf(types).clickOnItem(AttachType.FILE.ordinal());
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The path is delivered directly as the picker's result, without running AndroidExplorer.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(AndroidExplorer.INTENT_BUNDLE_ABSOLUTEPATH, big.getPath()));

		assertEquals(activity.getString(R.string.di_attachment_too_large, 1), ShadowToast.getTextOfLatestToast());
		// The type dialog is still the latest dialog, so no mode dialog followed the rejection.
		assertSame(types, ShadowDialog.getLatestDialog());
	}

	@Test
	public void autoSteppingLeadsToEachOpenTaskInTurn() throws Exception
	{
		// Three required tasks: reading on page 1, appending pages, and reading on page 2.
		RecordingLauncher activity = open(2, "<WorkstepConfiguration><Policy><WorkstepTasks>"
				+ "<Task id=\"Read1\" type=\"ConfirmReading\" displayName=\"Read the terms\" required=\"1\"/>"
				+ "<Task id=\"Card\" type=\"AppendPages\" displayName=\"Append the ID card\" required=\"1\"/>"
				+ "<Task id=\"Read2\" type=\"ConfirmReading\" displayName=\"Read the price\" required=\"1\"/>"
				+ "</WorkstepTasks></Policy><ReadingTaskInfo positionUnit=\"points\" positionReferenceCorner=\"Lower_Left\">" + READ_PAGE_1
				+ READ_PAGE_1.replace("Read1", "Read2").replace("pageNumber=\"1\"", "pageNumber=\"2\"") + "</ReadingTaskInfo></WorkstepConfiguration>");
		File card = publicFile("card.pdf", pdf(1));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_tasks));
		ShadowLooper.idleMainLooper();
		TaskTabFragment tasks = tab(activity, TaskTabFragment.class);
		tasks.update();
		assertEquals(3, tasks.getListView().getCount());

		((NavigationDrawer) activity.findViewById(R.id.navigation_drawer)).onDrawableTouch(null);
		waitFor(() -> listDialog() != null);
		assertTrue(task("Read1").isCompleted());
		assertFalse(task("Read2").isCompleted());
		attachFile(activity, card);

		// Appending the card lets stepping go on to Read2, and the page images are fetched again.
		waitFor(() -> task("Read2").isCompleted() && workstep().mBitmapRefVector != null && workstep().allPageImagesDownloaded());
		assertTrue(task("Card").isCompleted());
		// Two pages plus the one-page card.
		assertEquals(3, workstep().mBitmapRefVector.size());
	}
}
