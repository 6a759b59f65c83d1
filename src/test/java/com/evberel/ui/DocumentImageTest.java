/*
 * Robolectric tests of the launcher's signing screen. Each test builds a RecordingLauncher with an
 * intent that either names a workstep added to the base class's server or names none. It waits on
 * a background condition with waitFor: the download callback or the error dialog. It then checks
 * the views, the options menu and the callbacks the activity recorded in `calls`. Work posted to
 * the main thread, such as drawer and pager animations or click handlers, only runs when a test
 * idles the main looper through ShadowLooper.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.ZoomMode;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.fragments.WorkstepDocumentTabFragment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main signing screen started as the launcher (SIGNificant) against the stand-in server:
 * the start, opening a workstep, its pages and the drawer's workstep list.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentImageTest extends StandInServerTestBase
{
	/**
	 * setup() drives the activity through create, start, post-create, resume and visible, so the
	 * views are laid out and the menu exists before any check reads them.
	 */
	private RecordingLauncher launch(Intent intent)
	{
		ActivityController<RecordingLauncher> controller = Robolectric.buildActivity(RecordingLauncher.class, intent);
		return controller.setup().get();
	}

	/**
	 * Builds a condition for waitFor that is polled until true. It is true once the fragment
	 * manager holds the fragment tagged "Generic_Error", the tag the error dialog is looked up by
	 * in these tests.
	 */
	private static Callable<Boolean> errorDialogShown(final RecordingLauncher activity)
	{
		return new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return activity.getSupportFragmentManager().findFragmentByTag("Generic_Error") != null;
			}
		};
	}

	/** Whether the action bar's menu shows Finish, which a workstep's policy allows. */
	private static boolean finishShown(RecordingLauncher activity)
	{
		// A fresh menu is built on each call, so the result reflects the workstep shown right now
		// and not a cached menu. Prepare runs after create, as the framework does, so any
		// visibility the activity sets there is applied.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.opt_finish).isVisible();
	}

	/**
	 * Launched with a plain MAIN intent, so no workstep is loaded: the page bar is empty and the
	 * document actions are hidden.
	 */
	@Test
	public void startShowsDrawerActionBarMenuAndPageBar()
	{
		RecordingLauncher activity = launch(new Intent(Intent.ACTION_MAIN));

		assertTrue(activity.getSupportActionBar().isShowing());
		assertNotNull(activity.findViewById(R.id.navigation_drawer));
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		assertFalse(drawer.isDrawerOpen(activity.findViewById(R.id.navigation_drawer)));
		// the home button shows the drawer icon and opens the drawer
		Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		// getCreatedFromResId gives the resource the drawable was inflated from, so this checks
		// which icon the home button shows.
		assertEquals(android.R.drawable.ic_menu_sort_by_size, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
		// True means the activity handled the home item itself.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		// The drawer opens with an animation that runs on the main looper; one second of idling
		// lets it finish. computeScroll then moves the drawer to its final position so
		// isDrawerVisible sees it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		drawer.computeScroll();
		assertTrue(drawer.isDrawerVisible(activity.findViewById(R.id.navigation_drawer)));
		// With no document the label has no "page / pages" text, and next is disabled because
		// there is no page to go to.
		assertEquals("", ((TextView) activity.findViewById(R.id.page_label)).getText().toString());
		assertFalse(activity.findViewById(R.id.page_next).isEnabled());
		assertNotNull(activity.findViewById(R.id.di_sync_button));
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.opt_about));
		// without a document the policy hides what works on one
		assertFalse(menu.findItem(R.id.opt_finish).isVisible());
		assertTrue(menu.findItem(R.id.opt_prefs).isVisible());
	}

	/**
	 * Opens a real three-page document through the intent and checks both the view state and the
	 * recorded SDK callbacks.
	 */
	@Test
	public void workstepFromTheIntentShowsItsFirstPageAndFiresTheCallbacks() throws Exception
	{
		// addDocument returns the id of the new workstep. The third argument, null here, is where
		// the workflow tests pass a workstep configuration.
		String workstepId = server.addDocument("contract.pdf", pdf(3), null);
		RecordingLauncher activity = openWorkstep(workstepId);

		// The label counts pages from 1, while getAktBitmapIndex below counts from 0, so the first
		// of three pages reads "1 / 3" with index 0.
		assertEquals("1 / 3", ((TextView) activity.findViewById(R.id.page_label)).getText().toString());
		assertNotNull(activity.mDocumentView.getCurView().mBitmap);
		assertEquals(0, activity.mDocumentView.getAktBitmapIndex());
		// The recorded calls are passed as the failure message, so a failing run shows everything
		// that was recorded.
		assertTrue(activity.calls.toString(), activity.calls.toString().contains("loaded "));
		assertTrue(activity.calls.contains("downloaded " + workstepId));
	}

	/**
	 * An id the server does not know: the information call fails, and the test expects no page
	 * data to be loaded.
	 */
	@Test
	public void unknownWorkstepShowsTheErrorDialogAndFiresTheError() throws Exception
	{
		RecordingLauncher activity = launch(intentFor("no-such-workstep"));
		waitFor(errorDialogShown(activity));

		GenericSimpleDialog dialog = (GenericSimpleDialog) activity.getSupportFragmentManager().findFragmentByTag("Generic_Error");
		assertEquals(GenericSimpleDialog.DialogType.UNKNOWN_ERROR, dialog.getType());
		// The error callback records the result and the web service call that produced it, in that
		// order.
		assertTrue(activity.calls.contains("error " + WebServiceResult.WorkstepInformation_v1_Error + " " + WebServiceCall.GetWorkstepInformation_v2));
		assertNull(activity.mDocumentView.getBitmapRefVector());
	}

	/**
	 * A second, unknown link arrives while a workstep is shown. The failure must leave the shown
	 * workstep current, so its policy still offers Finish.
	 */
	@Test
	public void unknownWorkstepLinkLeavesTheWorkstepOnScreenCurrent() throws Exception
	{
		RecordingLauncher activity = openWorkstep(server.addDocument("contract.pdf", pdf(1), null));
		activity.onNewIntent(intentFor("no-such-workstep"));
		waitFor(errorDialogShown(activity));

		assertTrue(finishShown(activity));
	}

	@Test
	public void turnWhileAnUnknownWorkstepOpensKeepsTheWorkstepOnScreen() throws Exception
	{
		final String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		// The controller is kept, rather than only the activity, because recreate() below replaces
		// the activity instance.
		final ActivityController<RecordingLauncher> controller = Robolectric.buildActivity(RecordingLauncher.class, intentFor(workstepId)).setup();
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return controller.get().calls.contains("downloaded " + workstepId);
			}
		});
		// the device is turned before the server answers
		synchronized (serverLock())
		{
			// Holding the server lock keeps the information call unanswered until both the new
			// intent and the recreate have happened. The answer therefore reaches the recreated
			// activity.
			controller.get().onNewIntent(intentFor("no-such-workstep"));
			controller.recreate();
		}
		// After recreate, get() returns the new activity instance, and the checks run against that
		// instance.
		RecordingLauncher activity = controller.get();
		waitFor(errorDialogShown(activity));

		// The recreated activity still has the original workstep's page bitmap and its Finish
		// action.
		assertNotNull(activity.mDocumentView.getCurView().mBitmap);
		assertTrue(finishShown(activity));
	}

	@Test
	public void swipeCarriesTheZoomModeToThePageSwipedTo() throws Exception
	{
		RecordingLauncher activity = openWorkstep(server.addDocument("contract.pdf", pdf(2), null));
		// One click switches the current page from FullPage to Fit2Width.
		activity.findViewById(R.id.page_zoom).performClick();
		// the pager settles on the page the finger swiped to
		activity.mDocumentView.setCurrentItem(1, true);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertEquals("2 / 2", ((TextView) activity.findViewById(R.id.page_label)).getText().toString());
		assertEquals(ZoomMode.Fit2Width, activity.mDocumentView.getCurView().mAktZoomMode);
		// The zoom button shows the icon of the mode it would switch to next. In Fit2Width that is
		// the full-page icon.
		assertEquals(R.drawable.btn_zoom_page, shadowOf(((ImageButton) activity.findViewById(R.id.page_zoom)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pageBarStepsThroughThePagesAndZooms() throws Exception
	{
		RecordingLauncher activity = openWorkstep(server.addDocument("contract.pdf", pdf(2), null));
		TextView label = (TextView) activity.findViewById(R.id.page_label);

		activity.findViewById(R.id.page_next).performClick();
		assertEquals("2 / 2", label.getText().toString());
		// Next is disabled on the last page. The click that follows checks that the page still
		// stays at index 1.
		assertFalse(activity.findViewById(R.id.page_next).isEnabled());
		activity.findViewById(R.id.page_next).performClick();
		assertEquals(1, activity.mDocumentView.getAktBitmapIndex());
		activity.findViewById(R.id.page_previous).performClick();
		assertEquals("1 / 2", label.getText().toString());

		TouchImageView page = activity.mDocumentView.getCurView();
		// The scale is read from the page's matrix before zooming, so the width-fit scale can be
		// compared with it.
		float fullPageScale = TouchImageView.getScaleFromMatrix(page.matrix);
		activity.findViewById(R.id.page_zoom).performClick();
		assertEquals(ZoomMode.Fit2Width, activity.mDocumentView.getCurView().mAktZoomMode);
		// For these pages, fitting the width scales up more than fitting the whole page.
		assertTrue(TouchImageView.getScaleFromMatrix(activity.mDocumentView.getCurView().matrix) > fullPageScale);
		// the next page keeps the zoom mode, and the button the icon of the mode it switches to
		activity.findViewById(R.id.page_next).performClick();
		assertEquals(ZoomMode.Fit2Width, activity.mDocumentView.getCurView().mAktZoomMode);
		assertEquals(R.drawable.btn_zoom_page, shadowOf(((ImageButton) activity.findViewById(R.id.page_zoom)).getDrawable()).getCreatedFromResId());
		activity.findViewById(R.id.page_zoom).performClick();
		assertEquals(ZoomMode.FullPage, activity.mDocumentView.getCurView().mAktZoomMode);

		// The thumbnail button shows the strip. Picking a thumbnail then sets the page through
		// setPageBitmapFromThumbnailList.
		activity.findViewById(R.id.page_thumbnails).performClick();
		assertEquals(View.VISIBLE, activity.mThumbnailListView.getVisibility());
		// Index 7 is past the last of two pages; the label shows the screen ends on the last page,
		// "2 / 2".
		activity.setPageBitmapFromThumbnailList(7, ZoomMode.FullPage);
		assertEquals("2 / 2", label.getText().toString());
	}

	/** A tap at the view's x and y (its own coordinates) on the activity's window. */
	private static void tap(RecordingLauncher activity, View view, float x, float y)
	{
		// getLocationInWindow gives the view's offset in the window. Adding it turns view
		// coordinates into window coordinates, because the events are sent to the decor view. Hit
		// testing and interception then run as they would for a real finger.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		// The up event comes 50 ms after the down at the same point, so it reads as a tap and not
		// as a move or a long press.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		// Click handlers post work to the main looper; idling runs it before the caller checks the
		// result.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void thumbnailStripTakesItsThumbnailsHeightAndOnlyAThumbnailSelects() throws Exception
	{
		RecordingLauncher activity = openWorkstep(server.addDocument("contract.pdf", pdf(3), null));
		activity.findViewById(R.id.page_thumbnails).performClick();
		// Idling lets the strip be measured and laid out, so the heights and positions below are
		// real.
		ShadowLooper.idleMainLooper();
		ViewGroup strip = (ViewGroup) activity.findViewById(R.id.thumbnail_list);
		View second = strip.getChildAt(1);
		assertEquals(second.getHeight(), strip.getHeight());
		// The strip's bottom edge lies on the page bar's top edge, so the strip sits directly
		// above the bar.
		assertEquals(activity.findViewById(R.id.page_bar).getTop(), activity.mThumbnailListView.getBottom());

		// the page above the strip, in the second thumbnail's column
		tap(activity, activity.mDocumentView, second.getLeft() + second.getWidth() / 2, 20);
		// The tap hit the page above the strip, not a thumbnail, so the page does not change.
		assertEquals("1 / 3", ((TextView) activity.findViewById(R.id.page_label)).getText().toString());
		// A tap in the middle of the second thumbnail selects page 2 and hides the strip.
		tap(activity, second, second.getWidth() / 2, second.getHeight() / 2);
		assertEquals("2 / 3", ((TextView) activity.findViewById(R.id.page_label)).getText().toString());
		assertEquals(View.GONE, activity.mThumbnailListView.getVisibility());
	}

	@Test
	public void drawerListsTheLocalWorkstepsAndOpensThePickedOne() throws Exception
	{
		String first = server.addDocument("first.pdf", pdf(1), null);
		RecordingLauncher activity = openWorkstep(first);
		// The first activity is finished but its workstep stays in the local list. The second
		// launch is a new activity that lists both worksteps.
		activity.finish();
		final String second = server.addDocument("second.pdf", pdf(2), null);
		activity = openWorkstep(second);

		WorkstepDocumentTabFragment list = tab(activity, WorkstepDocumentTabFragment.class);
		assertNotNull(list);
		// update() refreshes the list from the current local worksteps before the adapter is read.
		list.update();
		ExpandableListView view = list.getListView();
		assertEquals(2, view.getExpandableListAdapter().getChildrenCount(0));

		// The list order is not fixed by the test. If child 0 holds the second workstep, the first
		// is at position 1; otherwise it is at 0.
		int firstPosition = view.getExpandableListAdapter().getChild(0, 0).toString().contains(second) ? 1 : 0;
		// a workstep without a task section, bound on the recycled row of the other, is the one its row deletes
		((WorkstepDocument) view.getExpandableListAdapter().getChild(0, 1 - firstPosition)).mWorkstepInfo.mPolicyInfo.mWorkstepTasks = null;
		View recycled = view.getExpandableListAdapter().getChildView(0, firstPosition, false, null, view);
		view.getExpandableListAdapter().getChildView(0, 1 - firstPosition, false, recycled, view).findViewById(R.id.nav_drawer_item_delete).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("second.pdf"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Picking the first workstep in the list opens it. It has one page, so the label reads "1
		// / 1".
		list.onChildItemClick(view, null, 0, firstPosition, 0);
		assertEquals("1 / 1", ((TextView) activity.findViewById(R.id.page_label)).getText().toString());
	}
}
