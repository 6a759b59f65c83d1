package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.Task;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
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
	private static final String CONFIGURATION = String.format(SIGNATURE_FIELD, "<param name=\"completed\">0</param>");

	private static class Launched
	{
		RecordingLauncher activity;
		Intent capture;
	}

	/** Opens the workstep and runs its signature field's task, which asks for a signature. */
	private Launched openAndSign(String workstepId) throws Exception
	{
		Launched launched = new Launched();
		launched.activity = openWorkstep(workstepId);
		Task task = NavigationDrawer.getAktWorkstep().mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().get(0);
		launched.activity.taskClicked(task, true);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(launched.activity).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(StaticIdentifier.REQUESTCODECAPTURE, started.requestCode);
		assertEquals("Signature1", started.intent.getStringExtra(CaptureSignature.BUNDLE_AKT_RECT_ID));
		assertTrue(launched.activity.calls.contains("capture Signature1"));
		launched.capture = started.intent;
		return launched;
	}

	/** Draws a stroke on CaptureSignature's pad, accepts it and hands the result back. */
	private void drawAndAccept(Launched launched)
	{
		CaptureSignature screen = Robolectric.buildActivity(CaptureSignature.class, launched.capture).setup().get();
		SigView pad = (SigView) screen.findViewById(R.id.SigView);
		long down = SystemClock.uptimeMillis() + 10;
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
		ShadowLooper.idleMainLooper();
		ShadowActivity shadow = Shadows.shadowOf(screen);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Shadows.shadowOf(launched.activity).receiveResult(launched.capture, Activity.RESULT_OK, shadow.getResultIntent());
	}

	private SignatureRectangle field()
	{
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
				return launched.activity.calls.contains("captured Signature1") && field().mIsCompleted
						&& NavigationDrawer.getAktWorkstep().mBitmapRefVector != null && NavigationDrawer.getAktWorkstep().allPageImagesDownloaded();
			}
		});
		assertTrue(NavigationDrawer.getAktWorkstep().isOnline());
	}

	@Test
	public void signatureTheServerDoesNotGetIsQueuedForTheNextSync() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), CONFIGURATION);
		final Launched launched = openAndSign(workstepId);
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
		assertEquals("Signature1", NavigationDrawer.getAktWorkstep().getWorkstepWebserviceRequestData().mSignatureConfig.mSignatureID);
	}
}
