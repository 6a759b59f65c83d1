/*
 * Drives the launcher through signing signature fields end to end. A field's task, or a tap on the
 * page, starts CaptureSignature for a result. drawAndAccept builds that screen from the recorded
 * intent, draws a stroke, accepts it and feeds the returned intent back to the launcher, after
 * which the tests poll the test server's workstep information or the current workstep. A Launched
 * holder carries the launcher, the capture intent and the stroke end between helpers, so sign or
 * captureStarted has to run before drawAndAccept. The offline cases turn the network off after
 * opening and check the device-side state before a sync sends it.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MotionEvent;

import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Signing a signature field from the launcher: the field's task starts CaptureSignature, and the
 * signature drawn there is sent to the stand-in server, or kept for a sync when offline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentImageSigningTest extends StandInServerTestBase
{
	/**
	 * Fills SIGNATURE_FIELD's placeholder with a completed param of 0, so the field starts
	 * unsigned and the server's text holds no completed marker of 1 until a signature arrives.
	 */
	private static final String CONFIGURATION = String.format(SIGNATURE_FIELD, "<param name=\"completed\">0</param>");
	/**
	 * Inserts a second enabled field, Signature2, before the closing signatureTemplate tag: page
	 * 1, at 100,300, 200 wide and 60 high; one test moves it to page 2 by rewriting this text.
	 */
	private static final String TWO_FIELDS = CONFIGURATION.replace("</signatureTemplate>", "<sig id=\"Signature2\"><positionPage>1</positionPage>"
			+ "<positionX>100</positionX><positionY>300</positionY><width>200</width><height>60</height><param name=\"enabled\">1</param></sig></signatureTemplate>");

	/**
	 * State handed between the helpers: captureStarted sets capture, drawAndAccept reads it both
	 * to build CaptureSignature and to route the result back to activity.
	 */
	private static class Launched
	{
		RecordingLauncher activity;
		Intent capture;
		/** Where the last stroke drawn ended on the pad. */
		PointF end;
	}

	/** Opens the workstep and runs its signature field's task, which asks for a signature. */
	private Launched openAndSign(String workstepId) throws Exception
	{
		Launched launched = new Launched();
		launched.activity = openWorkstep(workstepId);
		sign(launched, 0, "Signature1");
		return launched;
	}

	/** Opens the workstep and signs both its fields while the device is offline. */
	private Launched signBothOffline(String workstepId) throws Exception
	{
		Launched launched = new Launched();
		launched.activity = openWorkstep(workstepId);
		// The workstep is opened while online; both signatures below are taken with the network
		// off.
		network(false);
		sign(launched, 0, "Signature1");
		// The first stroke's end is dropped; end keeps the second field's stroke, which the
		// offline test compares with the queued request data.
		drawAndAccept(launched);
		sign(launched, 1, "Signature2");
		launched.end = drawAndAccept(launched);
		return launched;
	}

	/** Runs the task of the given signature field, which asks for a signature. */
	private static void sign(Launched launched, int task, String fieldId)
	{
		// Runs the task at the given index of the current workstep's task list; captureStarted
		// then asserts that this task started capture for fieldId.
		launched.activity.taskClicked(NavigationDrawer.getAktWorkstep().mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().get(task), true);
		captureStarted(launched, fieldId);
	}

	private static void captureStarted(Launched launched, String fieldId)
	{
		// getNextStartedActivityForResult consumes the recorded start, so each capture is checked
		// once; a null means the task started nothing.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(launched.activity).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(StaticIdentifier.REQUESTCODECAPTURE, started.requestCode);
		// The rect id only has to begin with fieldId, which lets the ad hoc test pass the id
		// prefix.
		assertTrue(started.intent.getStringExtra(CaptureSignature.BUNDLE_AKT_RECT_ID).startsWith(fieldId));
		// The launcher must have recorded a "capture" call carrying the same rect id as the
		// intent.
		assertTrue(launched.activity.calls.contains("capture " + started.intent.getStringExtra(CaptureSignature.BUNDLE_AKT_RECT_ID)));
		launched.capture = started.intent;
	}

	/**
	 * Draws a stroke down to the right on CaptureSignature's pad, accepts it and hands the result
	 * back; returns the stroke's end on the pad.
	 */
	private PointF drawAndAccept(Launched launched)
	{
		// Built from the intent the launcher started, so the screen sees the same extras,
		// including the rect id.
		CaptureSignature screen = Robolectric.buildActivity(CaptureSignature.class, launched.capture).setup().get();
		SigView pad = (SigView) screen.findViewById(R.id.SigView);
		// All events share one down time, making one gesture; moves follow at 20 ms steps and the
		// up at 120 ms.
		long down = SystemClock.uptimeMillis() + 10;
		// Starts at the pad's centre; five moves of 4 right and 2 down each, then the up at x +
		// 20, y + 10, the point this method returns.
		float x = pad.getLeft() + pad.getWidth() / 2f;
		float y = pad.getTop() + pad.getHeight() / 2f;
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + 4 * i, y + 2 * i, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + 20, y + 10, 0));
		screen.findViewById(R.id.AcceptButton).performClick();
		// a free workstep's counter dialog hands the signature on with its OK
		if (!screen.isFinishing())
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs work posted to the main looper, so the screen's result is set before it is read.
		ShadowLooper.idleMainLooper();
		ShadowActivity shadow = Shadows.shadowOf(screen);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// Delivers the result to the launcher as the answer to the capture intent it started.
		Shadows.shadowOf(launched.activity).receiveResult(launched.capture, Activity.RESULT_OK, shadow.getResultIntent());
		return new PointF(x + 20, y + 10);
	}

	/** Waits until the server holds the workstep's two fields signed. */
	private void waitForBothSigned(final String workstepId) throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				// Splitting on the marker gives one more piece than there are markers, so 3 pieces
				// means exactly two fields marked completed.
				return serverInformation(workstepId).split("name=\"completed\">1<").length == 3;
			}
		});
	}

	private SignatureRectangle field()
	{
		// The first rectangle of the current workstep: the single configured field, or the ad hoc
		// field placed on a page with no fields.
		return NavigationDrawer.getAktWorkstep().mRects.get(0);
	}

	@Test
	public void signatureIsSentAndThePageShowsTheSignedField() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), CONFIGURATION);
		final Launched launched = openAndSign(workstepId);
		drawAndAccept(launched);

		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Waits until the launcher recorded the capture, the field is completed and the
				// page images were fetched again in full.
				return launched.activity.calls.contains("captured Signature1") && field().mIsCompleted
						&& NavigationDrawer.getAktWorkstep().mBitmapRefVector != null && NavigationDrawer.getAktWorkstep().allPageImagesDownloaded();
			}
		});
		assertTrue(NavigationDrawer.getAktWorkstep().isOnline());
	}

	@Test
	public void signaturesTakenOfflineShowTheStrokeAndReachTheServerWithTheSync() throws Exception
	{
		final String workstepId = server.addDocument("contract.pdf", pdf(1), TWO_FIELDS);
		Launched launched = signBothOffline(workstepId);
		PointF end = launched.end;
		// The second field counts as signed on the device although the server never received it.
		assertTrue(NavigationDrawer.getAktWorkstep().mRects.get(1).mIsCompleted);

		// the image holds the stroke where it was drawn in its box: its end is painted
		WorkstepWebserviceRequestData queued = NavigationDrawer.getAktWorkstep().getWorkstepWebserviceRequestData();
		// The request is kept with its transaction information, waiting for the sync.
		assertNotNull(queued.mTransactionInformationXMLString);
		RectF box = queued.mAktSignBoundingRect;
		// The stroke end is moved from screen to signature image coordinates by subtracting the
		// box's left and top, then stepped back one pixel onto the stroke; a non-zero alpha means
		// it was painted.
		assertTrue(Color.alpha(queued.mSignatureConfig.mSignatureImage.getPixel(Math.round(end.x - box.left) - 1, Math.round(end.y - box.top) - 1)) > 0);
		// the page shows it where it was signed, on screen and in the cached page image that a restart shows
		float[] onPage = { end.x - 1, end.y - 1 };
		queued.mScreen2DocMatrix.mapPoints(onPage);
		Bitmap cached = BitmapFactory.decodeFile(NavigationDrawer.getAktWorkstep().mBitmapRefVector.get(0).getPath2File());
		assertTrue(Color.red(cached.getPixel(Math.round(onPage[0]), Math.round(onPage[1]))) < 128);
		assertTrue(Color.red(launched.activity.mDocumentView.getCurView().mBitmap.getPixel(Math.round(onPage[0]), Math.round(onPage[1]))) < 128);

		// Back online, the sync menu item sends both queued signatures; the test waits until the
		// server holds both fields completed.
		network(true);
		launched.activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_sync));
		waitForBothSigned(workstepId);
	}

	@Test
	public void linkToAWorkstepSignedOfflineShowsItsSignaturesFromTheDevice() throws Exception
	{
		final String workstepId = server.addDocument("contract.pdf", pdf(1), TWO_FIELDS);
		signBothOffline(workstepId);
		network(true);

		// the app is started again through the same link while the signatures wait for the sync
		final RecordingLauncher again = Robolectric.buildActivity(RecordingLauncher.class, intentFor(workstepId)).setup().get();
		waitFor(() -> again.calls.stream().anyMatch(call -> call.startsWith("loaded ")));
		// Both fields read as completed although the server has none completed, so their state
		// comes from the device.
		assertTrue(NavigationDrawer.getAktWorkstep().mRects.get(0).mIsCompleted && NavigationDrawer.getAktWorkstep().mRects.get(1).mIsCompleted);
		assertFalse(serverInformation(workstepId).contains("name=\"completed\">1<"));
	}

	@Test
	public void aFieldTappedWhileThePagesAreFetchedAgainIsSigned() throws Exception
	{
		// Moves the field at 100,300 on page 1, which TWO_FIELDS adds as Signature2, to page 2 of
		// a two-page document.
		final String workstepId = server.addDocument("contract.pdf", pdf(2),
				TWO_FIELDS.replace("<positionPage>1</positionPage><positionX>100</positionX><positionY>300", "<positionPage>2</positionPage><positionX>100</positionX><positionY>300"));
		final Launched launched = openAndSign(workstepId);
		drawAndAccept(launched);
		// the signature is on the server; its answer waits on the main looper
		for (int i = 0; i < 1500 && !serverInformation(workstepId).contains("name=\"completed\">1<"); i++)
			Thread.sleep(20);
		// the server holds back its answers while the first signature's pages are fetched again
		synchronized (serverLock())
		{
			// Inside the lock the server's answers are held, so the page images stay unfetched
			// while the second field is tapped.
			waitFor(new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					return launched.activity.calls.contains("captured Signature1");
				}
			});
			// No page images yet: they are being fetched again after the first signature.
			assertNull(NavigationDrawer.getAktWorkstep().mBitmapRefVector);
			// Turns to page 2 and draws it, so the second field has a screen rectangle to tap at
			// its centre.
			launched.activity.findViewById(R.id.page_next).performClick();
			draw(launched.activity);
			RectF field = NavigationDrawer.getAktWorkstep().mRects.get(1).getScreenRect();
			tap(launched.activity, field.centerX(), field.centerY());
			captureStarted(launched, "Signature2");
		}
		// Outside the lock the server answers again and the second signature is taken and sent.
		drawAndAccept(launched);
		waitForBothSigned(workstepId);
	}

	@Test
	public void signMenuPlacesAFieldWhereThePageIsTappedAndSendsItsPosition() throws Exception
	{
		// No configuration, so the workstep has no fields and the sign menu item is shown.
		final String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		Launched launched = new Launched();
		launched.activity = openWorkstep(workstepId);
		// A MenuBuilder lets the launcher's menu callbacks run without a real action bar.
		Menu menu = new MenuBuilder(launched.activity);
		launched.activity.onCreateOptionsMenu(menu);
		launched.activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.opt_sign).isVisible());
		launched.activity.onOptionsItemSelected(menu.findItem(R.id.opt_sign));

		TouchImageView page = launched.activity.mDocumentView.getCurView();
		// Taps the centre of the shown page, where the ad hoc field is placed.
		tap(launched.activity, page.getWidth() / 2f, page.getHeight() / 2f);
		captureStarted(launched, StaticIdentifier.ADHOC_ID_PREFIX);
		SignatureRectangle placed = field();
		// the middle of an A4 page (595 x 842 points)
		assertEquals(297.5f, placed.mPDF_X + placed.mPDF_Width / 2, 1f);
		assertEquals(421f, placed.mPDF_Y + placed.mPDF_Height / 2, 1f);

		drawAndAccept(launched);
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				// The server must hold an adhoc_1 field whose positionX is the placed X rounded to
				// three decimals, for example 247.4996 giving 247.5.
				return serverInformation(workstepId).contains("<sig id=\"adhoc_1\"><positionX>" + Math.round(placed.mPDF_X * 1000) / 1000f + "<");
			}
		});
		assertTrue(serverInformation(workstepId).contains("name=\"completed\">1<"));
	}

	@Test
	public void signatureTheServerDoesNotGetIsQueuedForTheNextSync() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), CONFIGURATION);
		final Launched launched = openAndSign(workstepId);
		// The server stops after capture started but before the signature is accepted, so sending
		// it fails.
		server.stop();
		drawAndAccept(launched);

		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return launched.activity.calls.contains("captured Signature1");
			}
		});
		assertTrue(field().mIsCompleted);
		assertTrue(NavigationDrawer.getAktWorkstep().isOffline());
		// The failed signature is the one kept in the queued request data.
		assertEquals("Signature1", NavigationDrawer.getAktWorkstep().getWorkstepWebserviceRequestData().mSignatureConfig.mSignatureID);
	}
}
