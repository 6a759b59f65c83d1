/*
 * Drives SignOnPhoneActivity and SignOnPhoneCaptureSignature under Robolectric against the
 * StandInServer that the base class starts before each test. The helpers run in a fixed order:
 * seed a sign task on the server (addTask), point the preferences at it (useServer), launch the
 * screen and wait for its provider dialog, then type a token and take the intent the screen
 * starts. Network work runs on other threads, so each check of a started activity or a shown
 * dialog goes through waitFor, which idles the main looper until the condition holds. The signing
 * tests build the capture screen from that intent and pass its result back with receiveResult.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberel.signature_sdk.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.SignOnPhone;
import standin.StandInServer;

/**
 * The sign-on-phone screen against the stand-in server: branding, a sign task by token, link
 * and QR code, and the settings' server and login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignOnPhoneActivityTest extends StandInServerTestBase
{
	/**
	 * Uses peekNextStartedActivity so the intent stays queued and the caller can still take it
	 * with getNextStartedActivity.
	 */
	static void waitForStart(final Activity activity) throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
	}

	static AlertDialog waitForDialog(final String title) throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Only the most recent dialog counts; while an older dialog with another title is
				// still the latest, the wait goes on.
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
			}
		});
		// Read again after the wait, because the dialog seen inside the callable is not kept
		// outside it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A sign task with texts, a page image, a signing area and the app's encryption certificate. */
	SignOnPhone.SignTask addTask(String token) throws Exception
	{
		SignOnPhone.SignTask task = new SignOnPhone.SignTask();
		task.token = token;
		task.texts.put("Order", "Service 4711");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 400 by 300 image is enough as the page the signing screen shows behind the
		// signing area.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
		task.backgroundImage = png.toByteArray();
		// The values are read as left, top, width and height: the signing screen later reports a
		// right edge of 50 + 300 = 350 and a document rectangle of (50, 100, 350, 220).
		task.signingArea = new float[] {50, 100, 300, 120};
		InputStream pem = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.encryptioncertificate);
		// The "\A" delimiter makes next() return the whole stream; the regex then drops the
		// BEGIN/END marker lines and all whitespace, leaving only the base64 body.
		task.certificate = new Scanner(pem, "US-ASCII").useDelimiter("\\A").next().replaceAll("-----[A-Z ]+-----|\\s", "");
		server.addSignTask(task);
		return task;
	}

	/** Points the custom server URL preference at the stand-in server. */
	void useServer()
	{
		// commit() writes synchronously, so the screen sees both keys as soon as it starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_signonphone_use_custom_url", true)
				.putString("pref_key_signonphone_custom_url", server.url() + "SignOnPhone.svc").commit();
	}

	/** Starts the screen from the launcher; it loads the mapping first and asks for the service provider. */
	static SignOnPhoneActivity launch() throws Exception
	{
		// setup() takes the activity through create, start and resume; ACTION_MAIN without data is
		// a plain launcher start with no link.
		SignOnPhoneActivity activity = Robolectric.buildActivity(SignOnPhoneActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The provider list can only be shown after the mapping has loaded, so waiting for this
		// dialog also waits for the mapping.
		waitForDialog(activity.getString(R.string.signonphone_dialog_title_select_service_provider));
		return activity;
	}

	static void submit(SignOnPhoneActivity activity, String token)
	{
		((EditText) activity.findViewById(R.id.editTextToken)).setText(token);
		// Does not wait; each caller waits for whatever outcome it expects (a started activity, a
		// toast or an error dialog).
		activity.findViewById(R.id.AcceptTokenButton).performClick();
	}

	/** The signing screen's intent after a typed token. */
	Intent signingIntent(SignOnPhoneActivity activity, String token) throws Exception
	{
		submit(activity, token);
		waitForStart(activity);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A sign-on-phone link naming the provider, its server, colours and logo. */
	Uri link(String scheme, String textColour)
	{
		// Colours go in as hex without '#': a textColour of "3E2723" must later show up as
		// Color.parseColor("#3E2723") on the token field.
		return new Uri.Builder().scheme(scheme).authority("sign")
				.appendQueryParameter("fn", "Workshop").appendQueryParameter("server", server.url() + "SignOnPhone.svc")
				.appendQueryParameter("c_bg", "FFF8E1").appendQueryParameter("c_text", textColour)
				.appendQueryParameter("c_buttonbg", "FF6F00").appendQueryParameter("c_buttonfg", "FFFFFF")
				.appendQueryParameter("c_sigbuttonbg", "FF6F00").appendQueryParameter("c_sigbuttonfg", "FFFFFF")
				.appendQueryParameter("i_logo", server.url() + "SopMapping/logo.png").build();
	}

	static Bitmap waitForLogo(SignOnPhoneActivity activity) throws Exception
	{
		final ImageView logo = (ImageView) activity.findViewById(R.id.imageViewServiceProvider);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The logo is fetched in the background, so the view may still hold no drawable,
				// or a drawable of another kind, when the screen first resumes.
				return logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null;
			}
		});
		return ((BitmapDrawable) logo.getDrawable()).getBitmap();
	}

	/**
	 * Runs the same launch twice: first with nothing listening on port 8080, so the mapping comes
	 * from the bundled resource, then with a server on 8080 whose mapping replaces it.
	 */
	@Test
	public void brandingComesFromTheBundledMappingThenFromTheServer() throws Exception
	{
		// the mapping comes from the resource pref_default_signonphone_server_url, port 8080 here,
		// and from res/raw while nothing answers there
		SignOnPhoneActivity offline = launch();
		AlertDialog providers = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Portable Check-in", providers.getListView().getAdapter().getItem(0));
		// Picking the first provider applies its branding, which the following colour check reads
		// from the token field.
		shadowOf(providers).clickOnItem(0);
		assertEquals(Color.parseColor("#212121"), ((TextView) offline.findViewById(R.id.editTextToken)).getCurrentTextColor());

		StandInServer mappingServer = new StandInServer();
		// Must be port 8080, because that is the port the default mapping URL resource points at.
		mappingServer.start(8080);
		try
		{
			SignOnPhoneActivity online = launch();
			providers = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Stand-in", providers.getListView().getAdapter().getItem(0));
			shadowOf(providers).clickOnItem(0);
			// The logo width of 240 shows that the image the server sends was actually loaded.
			assertEquals(240, waitForLogo(online).getWidth());
			assertEquals(Color.BLACK, ((TextView) online.findViewById(R.id.editTextToken)).getCurrentTextColor());
		}
		finally
		{
			// Stopped in finally so that port 8080 is free again even when an assertion fails.
			mappingServer.stop();
		}
	}

	@Test
	public void typedTokenOpensTheSigningScreenWithTheTaskDescription() throws Exception
	{
		SignOnPhone.SignTask task = addTask("T-100");
		useServer();
		Intent signing = signingIntent(launch(), "T-100");

		assertEquals(SignOnPhoneCaptureSignature.class.getName(), signing.getComponent().getClassName());
		assertEquals("T-100", signing.getStringExtra(SignOnPhoneCaptureSignature.BUNDLE_TOKEN));
		assertTrue(signing.getBooleanExtra(SignOnPhoneCaptureSignature.BUNDLE_HAS_DESCRIPTION, false));
		assertEquals(Collections.singletonMap("Order", "Service 4711"),
				(HashMap<?, ?>) signing.getSerializableExtra(SignOnPhoneCaptureSignature.BUNDLE_TEXTS));
		// The right edge is worked out from the task's area: left 50 + width 300 = 350.
		assertEquals(350f, signing.getFloatExtra(SignOnPhoneCaptureSignature.BUNDLE_SIGNRECTDOCRIGHT, 0), 0);
		assertEquals(task.creationTicks, signing.getLongExtra(SignOnPhoneCaptureSignature.BUNDLE_CREATION_TICKS, 0));
		// The page image travels as a file path rather than as bytes, so the file has to exist
		// once the intent is built.
		assertTrue(new File(signing.getStringExtra(SignOnPhoneCaptureSignature.BUNDLE_BACKGROUND_IMAGE_PATH)).isFile());
	}

	@Test
	public void linkSetsTheProviderAndTheQrCodeGivesTheToken() throws Exception
	{
		addTask("T-200");
		// ACTION_VIEW with the link as data is how a tapped link opens the screen; the link sets
		// the provider directly, without the provider dialog.
		ActivityController<SignOnPhoneActivity> controller = Robolectric.buildActivity(SignOnPhoneActivity.class,
				new Intent(Intent.ACTION_VIEW, link("significantsop", "3E2723")));
		SignOnPhoneActivity activity = controller.setup().get();
		assertEquals(Color.parseColor("#3E2723"), ((TextView) activity.findViewById(R.id.editTextToken)).getCurrentTextColor());
		assertEquals(240, waitForLogo(activity).getWidth());
		// the action bar takes the provider's button colours
		View bar = activity.findViewById(R.id.action_bar_container);
		// The bar already has a size here because setup() has laid the views out; its drawn pixel
		// at (1, 1) must be c_buttonbg.
		Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		assertEquals(Color.parseColor("#FF6F00"), drawn.getPixel(1, 1));
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
		// Every TextView in the toolbar must take c_buttonfg (white); children of other kinds are
		// skipped.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			assertTrue(!(toolbar.getChildAt(i) instanceof TextView) || ((TextView) toolbar.getChildAt(i)).getCurrentTextColor() == Color.WHITE);

		// a link in one of the other schemes the screen accepts, named by its own decoding
		Method decode = SignOnPhoneActivity.class.getDeclaredMethod("decodeKeyedString", int.class, int.class, int.class);
		Field keys = SignOnPhoneActivity.class.getDeclaredField("sDecodeKey");
		decode.setAccessible(true);
		keys.setAccessible(true);
		byte[] key = (byte[]) keys.get(null);
		// The second scheme is not written out in the test; it is whatever the screen's own
		// private decoding method returns when called statically with arguments taken from its key
		// array, so the test follows that method.
		String scheme = (String) decode.invoke(null, key[10] - 1, key[10], key[10] - 1);
		// newIntent hands the link to the activity that is already running, and the new text
		// colour shows it was applied.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, link(scheme, "1B5E20")));
		assertEquals(Color.parseColor("#1B5E20"), ((TextView) activity.findViewById(R.id.editTextToken)).getCurrentTextColor());

		activity.findViewById(R.id.imageButtonQRCode).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Limiting the intent to the app's own package means only a scanner bundled in the app can
		// answer the scan action.
		assertEquals(activity.getPackageName(), scan.getPackage());
		// the app's own scanner takes the action
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity", activity.getPackageManager().resolveActivity(scan, 0).activityInfo.name);
		// no scanner answered
		shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
		// A cancelled scan only shows a toast; it starts nothing.
		assertEquals(activity.getString(R.string.signonphone_dialog_text_qr_code_scanner), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.imageButtonQRCode).performClick();
		scan = shadowOf(activity).getNextStartedActivity();
		// SCAN_RESULT carries the token, which then goes the same way as a typed token.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "T-200"));
		waitForStart(activity);
		Intent signing = shadowOf(activity).getNextStartedActivity();
		assertEquals("T-200", signing.getStringExtra(SignOnPhoneCaptureSignature.BUNDLE_TOKEN));
	}

	/** Opens the signing screen for a typed token, as the sign-on-phone screen starts it. */
	SignOnPhoneCaptureSignature openSigning(SignOnPhoneActivity activity, String token) throws Exception
	{
		// The capture screen is built separately because Robolectric records the start intent but
		// does not create the activity it names.
		return Robolectric.buildActivity(SignOnPhoneCaptureSignature.class, signingIntent(activity, token)).setup().get();
	}

	/** Hands the signing screen's result back to the sign-on-phone screen and returns the dialog it shows. */
	static AlertDialog resultShown(SignOnPhoneActivity activity, final SignOnPhoneCaptureSignature pad) throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Accept and Cancel both end the capture screen; its result code and intent can
				// only be read once it is finishing.
				return pad.isFinishing();
			}
		});
		// Only the component is given: Robolectric matches this intent against the one the screen
		// started in order to find the request code.
		shadowOf(activity).receiveResult(new Intent(activity, SignOnPhoneCaptureSignature.class),
				shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
		// The outcome of the signing is shown in a dialog with the information title.
		return waitForDialog(activity.getString(R.string.signonphone_dialog_title_information));
	}

	@Test
	public void signatureIsSentEncryptedWithItsImage() throws Exception
	{
		SignOnPhone.SignTask task = addTask("T-400");
		useServer();
		SignOnPhoneActivity activity = launch();
		SignOnPhoneCaptureSignature pad = openSigning(activity, "T-400");
		SigView view = (SigView) pad.findViewById(R.id.SigView);
		// The document rectangle comes from the task's area (50, 100, 300, 120), giving right 300
		// + 50 = 350 and bottom 120 + 100 = 220.
		assertEquals(new RectF(50, 100, 350, 220), view.getSignRectDoc());
		assertNotNull(view.getGrayBackgroundBitmap());

		// the user signs inside the signing area shown on the screen
		RectF area = view.getSignRectScreenLast();
		// The signing area must lie inside the view, or the touches below would land outside it.
		assertTrue(area.bottom <= view.getHeight());
		// All event times are relative to one down time; each move is 20 ms later and shifts 10 px
		// right and 5 px down, ending 50 px right and 25 px down at 120 ms.
		long down = SystemClock.uptimeMillis() + 10;
		float x = area.left + 10;
		float y = area.centerY();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y + 5 * i, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + 50, y + 25, 0));
		pad.findViewById(R.id.AcceptButton).performClick();

		AlertDialog result = resultShown(activity, pad);
		assertEquals(activity.getString(R.string.signonphone_dialog_text_accepted, "T-400"), shadowOf(result).getMessage().toString());
		// The state is read from the server's task object, so it shows what the screen actually
		// sent back.
		assertEquals("InactiveAccepted", task.state);
		assertNotNull(task.resultSignatureDataXml);
		assertTrue(task.resultSignatureImage.length > 0);
		int[] r = task.resultRectangle;
		// The returned rectangle is x, y, width and height and must fit inside the signing area
		// from (50, 100) to (350, 220).
		assertTrue(new Rect(50, 100, 350, 220).contains(new Rect(r[0], r[1], r[0] + r[2], r[1] + r[3])));
	}

	@Test
	public void waitingLineLeavesTheSigningAreaInSight() throws Exception
	{
		addTask("T-600");
		useServer();
		SignOnPhoneCaptureSignature pad = openSigning(launch(), "T-600");
		View panel = pad.findViewById(R.id.sigViewProgressContainer);
		SigView view = (SigView) pad.findViewById(R.id.SigView);
		assertTrue(panel.isShown());
		assertEquals(pad.getString(R.string.signonphone_text_view_connected_with_token, "T-600"),
				((TextView) pad.findViewById(R.id.textViewProgressSigViewInfo)).getText().toString());

		int[] panelAt = new int[2];
		int[] viewAt = new int[2];
		panel.getLocationInWindow(panelAt);
		view.getLocationInWindow(viewAt);
		// Compared in window coordinates: the panel's bottom edge must not go below the top of the
		// signing rectangle on screen, so the panel never covers where the user signs.
		assertTrue(panelAt[1] + panel.getHeight() <= viewAt[1] + view.getSignRectScreenLast().top);
	}

	@Test
	public void cancelRejectsTheTask() throws Exception
	{
		SignOnPhone.SignTask task = addTask("T-500");
		useServer();
		SignOnPhoneActivity activity = launch();
		SignOnPhoneCaptureSignature pad = openSigning(activity, "T-500");
		pad.findViewById(R.id.CancelButton).performClick();

		AlertDialog result = resultShown(activity, pad);
		assertEquals(activity.getString(R.string.signonphone_dialog_text_rejected, "T-500"), shadowOf(result).getMessage().toString());
		// Cancelling sends a rejection to the server rather than just leaving the task open.
		assertEquals("InactiveRejected", task.state);
	}

	@Test
	public void serverAndLoginFromTheSettingsServeTheNextCall() throws Exception
	{
		addTask("T-300");
		// The server now asks for a login; useServer is not called, so the URL and the login can
		// only come from the settings screen.
		server.setCredentials("sop:secret");
		SignOnPhoneActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.opt_prefs);
		Intent prefsIntent = shadowOf(activity).getNextStartedActivity();
		// Built from the intent the menu item started, which carries the extras the settings
		// screen expects.
		SignOnPhoneSettingsActivity settings = Robolectric.buildActivity(SignOnPhoneSettingsActivity.class, prefsIntent).setup().get();
		((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_key_signonphone_custom_url)))
				.setText(server.url() + "SignOnPhone.svc");
		((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_key_signonphone_use_custom_url))).setChecked(true);
		((CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_key_signonphone_server_use_credentials))).setChecked(true);
		((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_key_signonphone_server_username))).setText("sop");
		((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_key_signonphone_server_password))).setText("secret");
		settings.finish();
		// The result code is RESULT_CANCELED, so the screen has to pick up the new settings
		// whatever the result.
		shadowOf(activity).receiveResult(prefsIntent, Activity.RESULT_CANCELED, null);

		// The task is only found if the next call uses both the custom URL and the login.
		assertEquals("T-300", signingIntent(activity, "T-300").getStringExtra(SignOnPhoneCaptureSignature.BUNDLE_TOKEN));
	}

	@Test
	public void emptyTokenAsksForOne() throws Exception
	{
		useServer();
		SignOnPhoneActivity activity = launch();
		submit(activity, "");
		assertEquals(activity.getString(R.string.signonphone_toast_message_no_token_available), ShadowToast.getTextOfLatestToast());
		// Leaves time for any background work that might still start an activity; the assertion
		// then shows that nothing was started.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unknownTokenIsReported() throws Exception
	{
		useServer();
		SignOnPhoneActivity activity = launch();
		submit(activity, "NO-SUCH");
		AlertDialog dialog = waitForDialog(activity.getString(R.string.signonphone_dialog_title_token_error));
		// A token the server does not know produces the token-error dialog naming that token, not
		// the signing screen.
		assertEquals(activity.getString(R.string.signonphone_dialog_text_no_task_found, "NO-SUCH"), shadowOf(dialog).getMessage().toString());
	}
}
