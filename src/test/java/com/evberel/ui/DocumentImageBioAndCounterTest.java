/*
 * Drives the signing flow from the launcher to the signature pad and back. openAndCapture opens a
 * one-field workstep, runs its task and builds the pad from the intent the launcher started; draw
 * feeds strokes to the pad, and returnResult hands the pad's result to the launcher once the pad
 * finishes. The bio tests enroll the pad's own signature on the server before Accept, so a
 * matching stroke verifies and a different one is refused. The counter tests first save a
 * WorkstepCounter that sets how many free signs are used. launcher and captureIntent are set by
 * openAndCapture, so it must run before the other helpers.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.helper.XmlHandling;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.inapp.openiab.IABConfig;
import com.evberel.inapp.openiab.OpenIABManager;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.Task;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bio-verification of a field's signature against the stand-in biometric server, and the
 * free-workstep counter with its dialogs and the purchase dialog, all from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentImageBioAndCounterTest extends StandInServerTestBase
{
	/**
	 * Fills the signature field template with a bio flag and a UID; enroll adds its samples under
	 * this same UID, so verification has a reference to compare with.
	 */
	private static final String BIO_FIELD = String.format(SIGNATURE_FIELD, "<param name=\"bio\">1</param><param name=\"UID\">anna</param>");

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set by openAndCapture and read by returnResult, waitForSignedField and the tests.
	 */
	private RecordingLauncher launcher;
	/**
	 * The intent the launcher used to start the pad; receiveResult needs it to route the result
	 * back to that request.
	 */
	private Intent captureIntent;

	/**
	 * Runs before each test, before any screen reads the bio server setting.
	 */
	@Before
	public void pointAtServer()
	{
		// a new process: no screen of an earlier test listens to the local broadcasts
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// commit writes synchronously, so the URL is stored before the launcher starts.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_bioserver_url", server.url()).commit();
	}

	/** Opens the workstep from the launcher, runs its field's task and starts the signature pad. */
	private CaptureSignature openAndCapture(String configuration) throws Exception
	{
		// The server stores a one-page PDF with the given field configuration and returns the
		// workstep id the launcher opens.
		launcher = openWorkstep(server.addDocument("contract.pdf", pdf(1), configuration));
		// The first task of the shown workstep belongs to the single configured field.
		Task task = NavigationDrawer.getAktWorkstep().mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks().get(0);
		// Clicking the task makes the launcher start the pad for a result, which the next line
		// reads back.
		launcher.taskClicked(task, true);
		captureIntent = Shadows.shadowOf(launcher).getNextStartedActivityForResult().intent;
		// setup runs create, start and resume, so the pad's views and buttons exist for draw and
		// performClick.
		return Robolectric.buildActivity(CaptureSignature.class, captureIntent).setup().get();
	}

	/** A zigzag stroke of the given number of points on the pad. */
	private static void draw(CaptureSignature screen, int points)
	{
		SigView pad = (SigView) screen.findViewById(R.id.SigView);
		// Every event shares this down time, and each move comes 20 ms after the previous one, so
		// 40 points span 800 ms.
		long down = SystemClock.uptimeMillis() + 10;
		// Starts 30 px left of the pad's centre; x grows 3 px per point and wraps to the start
		// every 20 points through % 60, so the stroke stays within 60 px.
		float x = pad.getLeft() + pad.getWidth() / 2f - 30;
		float y = pad.getTop() + pad.getHeight() / 2f;
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// y alternates 8 px below and above the centre, giving the zigzag.
		for (int i = 1; i <= points; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + (3 * i) % 60, y + (i % 2 == 0 ? 8 : -8), 0));
		// The up event comes 20 ms after the last move and closes the stroke.
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * points + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Enrolls user anna with three copies of the signature on the pad, encrypted as the app does. */
	private void enroll(CaptureSignature screen) throws Exception
	{
		SigView pad = (SigView) screen.findViewById(R.id.SigView);
		// Copies the drawn packets into the pad's data container, which Encrypt reads.
		pad.StoreSignature2SignatureDataContainer(false);
		// Serialises the encrypted container to an XML string, the form the server takes as a
		// sample.
		String signature = XmlHandling.elementToString(pad.getSignatureDataContainer().Encrypt(context).ToElement());
		WebService bio = new WebService(server.url(), 10000, false);
		// The user and its profile named signing are created before the enrolment, which names
		// both.
		bio.user_Add_v1("anna", "Anna", true);
		bio.profile_Add_v1("anna", "signing", true);
		// Three identical samples make the enrolled reference equal to the stroke currently on the
		// pad.
		bio.enrollSignatureV1("anna", "signing", false, new String[] { signature, signature, signature });
	}

	/** Hands the pad's result back to the launcher once the pad has finished. */
	private void returnResult(final CaptureSignature screen, int resultCode) throws Exception
	{
		// The pad finishes only after verification is answered, so the result is read once
		// isFinishing turns true.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return screen.isFinishing();
			}
		});
		ShadowActivity shadow = Shadows.shadowOf(screen);
		// Fails if the pad ended with another code, e.g. RESULT_CANCELED where a bio match gives
		// RESULT_FIRST_USER.
		assertEquals(resultCode, shadow.getResultCode());
		// Delivers the pad's result to the launcher as Android would, against the request it
		// started.
		Shadows.shadowOf(launcher).receiveResult(captureIntent, resultCode, shadow.getResultIntent());
	}

	/**
	 * Both must hold: the logged capture of the field named Signature1, and the first rectangle of
	 * the current workstep marked completed.
	 */
	private void waitForSignedField() throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return launcher.calls.contains("captured Signature1") && NavigationDrawer.getAktWorkstep().mRects.get(0).mIsCompleted;
			}
		});
	}

	/**
	 * Asserts that the newest alert dialog is showing with exactly this message, and returns it so
	 * the caller can press its buttons.
	 */
	private static AlertDialog latestDialog(String message)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, Shadows.shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void matchingSignatureIsVerifiedThenSigned() throws Exception
	{
		CaptureSignature screen = openAndCapture(BIO_FIELD);
		// The bio parameter of the field reaches the pad as the verification extra.
		assertTrue(captureIntent.getBooleanExtra(CaptureSignature.BUNDLE_BIO_VERIFICATION, false));
		draw(screen, 3);
		// Retry clears the short stroke; the check after it proves that only the 40-point stroke
		// is enrolled and sent.
		screen.findViewById(R.id.RetryButton).performClick();
		assertTrue(((SigView) screen.findViewById(R.id.SigView)).getSignaturePackets().isEmpty());
		draw(screen, 40);
		// Enrolled after drawing, so the server holds exactly the stroke that Accept sends.
		enroll(screen);

		screen.findViewById(R.id.AcceptButton).performClick();
		// A verified signature ends the pad with RESULT_FIRST_USER rather than RESULT_OK.
		returnResult(screen, Activity.RESULT_FIRST_USER);
		waitForSignedField();
	}

	@Test
	public void refusedSignatureCanBeSignedAgainOrCancelled() throws Exception
	{
		CaptureSignature screen = openAndCapture(BIO_FIELD);
		draw(screen, 3);
		// The 3-point stroke is enrolled; Retry then replaces it with 200 points, so the stroke
		// sent differs from the reference.
		enroll(screen);
		screen.findViewById(R.id.RetryButton).performClick();
		draw(screen, 200);

		screen.findViewById(R.id.AcceptButton).performClick();
		final SigView pad = (SigView) screen.findViewById(R.id.SigView);
		// A refusal clears the pad, which shows that the server's answer has arrived.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return pad.getSignaturePackets().isEmpty();
			}
		});
		latestDialog(screen.getString(R.string.verify_no_success));
		// After the failure message the pad stays open, so the user can sign again.
		assertFalse(screen.isFinishing());

		// Cancel instead ends the pad with RESULT_CANCELED; the field then stays incomplete and no
		// capture is logged.
		screen.findViewById(R.id.CancelButton).performClick();
		returnResult(screen, Activity.RESULT_CANCELED);
		// Runs pending main-thread work, so a late completion would show before the checks.
		ShadowLooper.idleMainLooper();
		assertFalse(NavigationDrawer.getAktWorkstep().mRects.get(0).mIsCompleted);
		assertFalse(launcher.calls.contains("captured Signature1"));
	}

	@Test
	public void firstFreeWorkstepTellsTheSignsLeftAndBillingSellsNothing() throws Exception
	{
		CaptureSignature screen = openAndCapture(String.format(SIGNATURE_FIELD, ""));
		draw(screen, 10);
		screen.findViewById(R.id.AcceptButton).performClick();
		// With no counter saved, this first free workstep leaves 2 signs; the message also shows
		// the date getNextNewCounterDate returns.
		AlertDialog left = latestDialog(String.format(screen.getString(R.string.dialog_message_free_workstep_signs_left), 2,
				DocumentImage.getNextNewCounterDate().toLocaleString()));
		// The neutral button dismisses the notice, and the pad then finishes with RESULT_OK.
		left.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		returnResult(screen, Activity.RESULT_OK);
		waitForSignedField();

		// A MenuBuilder lets the launcher inflate and prepare its real options menu without a
		// window.
		Menu menu = new MenuBuilder(launcher);
		launcher.onCreateOptionsMenu(menu);
		launcher.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.opt_inapp_purchase).isVisible());
		launcher.onOptionsItemSelected(menu.findItem(R.id.opt_inapp_purchase));
		AlertDialog purchases = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(purchases.isShowing());
		ExpandableListView list = (ExpandableListView) purchases.findViewById(R.id.inapp_dialog_expandable_listview);
		ExpandableListAdapter offers = list.getExpandableListAdapter();
		// The first group of the offers dialog lists two offers.
		assertEquals(2, offers.getChildrenCount(0));
		// After the first offer's row is clicked and the looper has run, the second group is still
		// empty.
		offers.getChildView(0, 0, true, null, list).findViewById(R.id.inapp_purchase_item_container).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, offers.getChildrenCount(1));
		assertEquals(ShowSignedWithResult.DoBecauseNoMoreFreeWorkstepSignsAvailable, DocumentImage.getShowSignedWithResult(false));
	}

	@Test
	public void lastFreeWorkstepTellsThatNoneAreLeft() throws Exception
	{
		// A counter built with 3 and holding two earlier worksteps, so this workstep takes the
		// last free sign.
		WorkstepCounter used = new WorkstepCounter(3, null);
		used.getSignedWorksteps().add("earlier-1");
		used.getSignedWorksteps().add("earlier-2");
		// Saved to the file the app reads when the workstep is signed.
		assertTrue(WorkstepCounter.saveWorkstepCounter2File(used, context));

		CaptureSignature screen = openAndCapture(String.format(SIGNATURE_FIELD, ""));
		draw(screen, 10);
		screen.findViewById(R.id.AcceptButton).performClick();
		// Here the message has no count of signs left; it gives the date and the 3 the counter was
		// built with.
		AlertDialog none = latestDialog(String.format(screen.getString(R.string.dialog_message_free_workstep_signs),
				DocumentImage.getNextNewCounterDate().toLocaleString(), 3));
		none.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		returnResult(screen, Activity.RESULT_OK);
		waitForSignedField();
		// After this workstep, any further id such as next is refused a place on the free list.
		assertEquals(WorkstepFreeCounterlistCheckResult.noMoreFreeAvailable, DocumentImage.check4Workstep2BAdded2FreeCounterList("next"));
	}

	@Test
	public void withNoFreeWorkstepLeftOnlyASubscriptionSigns() throws Exception
	{
		// All three places are taken, so Accept no longer signs and the launcher shows the
		// purchase offers instead.
		WorkstepCounter used = new WorkstepCounter(3, null);
		for (String earlier : new String[] { "earlier-1", "earlier-2", "earlier-3" })
			used.getSignedWorksteps().add(earlier);
		assertTrue(WorkstepCounter.saveWorkstepCounter2File(used, context));

		CaptureSignature screen = openAndCapture(String.format(SIGNATURE_FIELD, ""));
		draw(screen, 10);
		screen.findViewById(R.id.AcceptButton).performClick();
		returnResult(screen, Activity.RESULT_OK);
		ShadowLooper.idleMainLooper();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertTrue(offer.findViewById(R.id.inapp_dialog_expandable_listview) != null);
		assertFalse(launcher.calls.contains("captured Signature1"));
		assertFalse(NavigationDrawer.getAktWorkstep().mRects.get(0).mIsCompleted);

		// the test's own purchase, reported as the app store would
		OpenIABManager billing = ReflectionHelpers.getStaticField(DocumentImage.class, "sOpenIABManager");
		// An empty purchase with the yearly subscription SKU is what the inventory check looks
		// for.
		Purchase subscription = new Purchase("");
		subscription.setSku(IABConfig.SKU_signature_subscription_year);
		billing.getInventory().addPurchase(subscription);
		// Calls the inventory listener directly with an OK result, as the store would after a
		// query.
		billing.getGotInventoryListener().onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, ""), billing.getInventory());
		// The same pad result is delivered again; with the subscription now owned, the field gets
		// signed.
		Shadows.shadowOf(launcher).receiveResult(captureIntent, Activity.RESULT_OK, Shadows.shadowOf(screen).getResultIntent());
		waitForSignedField();
	}
}
