/*
 * Drives EnrollActivity under Robolectric from each way it can be started: the launcher, the
 * ENROLL and VERIFY actions, and the enroll and verify URIs. A fresh StandInServer runs for every
 * test, and its URL is written into the default SharedPreferences. Each test first writes the
 * settings it needs, then starts the screen through start(), which checks that the manifest routes
 * the intent to EnrollActivity. It feeds strokes through sign() and answers dialogs through
 * dialog() and click(). Web service calls finish on their own threads, so waitFor() polls a
 * condition while it idles the main looper. Tests finally read the result intent, or the redirect
 * URI the screen started.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.GetProfileInformationResult;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The enrollment screen's jobs, each from one of its starts, against the stand-in biometric server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnrollActivityTest
{
	/**
	 * Created in startServer and stopped in stopServer, so no test sees users or credentials that
	 * another test left behind.
	 */
	private StandInServer server;
	/**
	 * The port the server returned from start; serverExtras and the URI tests pass it on as a
	 * string.
	 */
	private int port;
	/**
	 * The application's default preferences, which the activity also reads; tests change them
	 * before or during a run.
	 */
	private SharedPreferences prefs;

	/**
	 * Runs before each test, so every test begins with the settings' server URL pointing at a
	 * running server.
	 */
	@Before
	public void startServer() throws Exception
	{
		server = new StandInServer();
		port = server.start(0);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit() writes synchronously, so the value is stored before any activity is built;
		// tests that must show the caller's server is used overwrite this URL afterwards.
		prefs.edit().putString("pref_key_bioserver_url", server.url()).commit();
	}

	@After
	public void stopServer()
	{
		// Runs after each test, even a failed one.
		server.stop();
	}

	/** From the launcher: three signatures, then the user data, user-not-found and add-user dialogs. */
	@Test
	public void launcherEnrollsAnUnknownUserThroughItsDialogs() throws Exception
	{
		// The launcher intent carries no user id or profile, so after signing the screen has to
		// ask for them in its dialogs.
		EnrollActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// Three strokes match the required count that the default settings give, which the
		// settings test shows as the summary "3".
		for (int i = 0; i < 3; i++)
		{
			sign(activity, 20);
		}

		AlertDialog userData = dialog(activity, "EnrollmentDataDialog");
		((EditText) userData.findViewById(R.id.editTextDialogUserId)).setText("anna");
		((EditText) userData.findViewById(R.id.editTextDialogProfileName)).setText("signing");
		click(userData, DialogInterface.BUTTON_POSITIVE);
		// The server has no such user yet, so accepting the data dialog leads to the
		// user-not-found dialog, and accepting that leads to the add-user dialog.
		click(dialog(activity, "UserNotFoundDialog"), DialogInterface.BUTTON_POSITIVE);
		AlertDialog addUser = dialog(activity, "AddUserDialog");
		// The add-user dialog is prefilled with the user id typed into the first dialog.
		assertEquals("anna", ((EditText) addUser.findViewById(R.id.editTextDialogAddUserId)).getText().toString());
		((EditText) addUser.findViewById(R.id.editTextDialogDisplayName)).setText("Anna");
		click(addUser, DialogInterface.BUTTON_POSITIVE);

		// Adding the user and enrolling run on background threads, so the success image is waited
		// for rather than checked at once.
		waitFor(() -> activity.findViewById(R.id.imageViewSucess).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.enroll_signingText_success), text(activity, R.id.textViewSignHint));
		assertEquals("anna", text(activity, R.id.textViewUserID));
	}

	/** ENROLL action for a known user and profile: user and profile information, then enrollment, result to the caller. */
	@Test
	public void enrollActionReturnsTheResultToTheCaller() throws Exception
	{
		// A client built directly against the server creates the user and the profile before the
		// screen starts, so the screen finds both.
		WebService bio = new WebService(server.url(), 10000, false);
		bio.user_Add_v1("anna", "Anna", true);
		bio.profile_Add_v1("anna", "signing", true);
		// The settings URL does not reach the running server, so a success can only come from the
		// server named in the extras; two signatures are required, and with auto-accept off,
		// sign() presses the OK button.
		prefs.edit().putString("pref_key_bioserver_url", "http://127.0.0.1:1/").putString("pref_key_numberOfRequiredSignatures", "2")
				.putBoolean("pref_key_auto_accept_signature", false).commit();

		EnrollActivity activity = start(serverExtras(new Intent(EnrollActivity.KEY_ENROLL_ACTION)));
		// The profile name from the extras is shown before any signature is taken.
		assertEquals("signing", text(activity, R.id.textViewProfileName));
		sign(activity, 20);
		sign(activity, 20);
		waitFor(() -> activity.findViewById(R.id.imageViewSucess).getVisibility() == View.VISIBLE);

		// The finish item both sets the result and finishes the activity; the assertions below
		// read what it left behind.
		Shadows.shadowOf(activity).clickMenuItem(R.id.action_finish);
		Intent result = Shadows.shadowOf(activity).getResultIntent();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		assertTrue(result.getBooleanExtra(EnrollActivity.KEY_SUCCESS, false));
		assertEquals("anna", result.getStringExtra(EnrollActivity.KEY_BIOUSER_ID));
		assertEquals("signing", result.getStringExtra(EnrollActivity.KEY_PROFILE_NAME));
		assertNotNull(result.getStringExtra(EnrollActivity.KEY_REQUEST_ID));
		// The server-side profile holds exactly the two signatures taken, matching the required
		// count set above.
		assertEquals(2, new GetProfileInformationResult(bio.profile_GetInfo_v2("anna", "signing", true)).getActiveSignatures());
	}

	/**
	 * Two of three signatures, then continuous enrollment is switched off: the server rejects the
	 * one-shot enrollment, and one more signature continues its request to completion.
	 */
	@Test
	public void rejectedEnrollmentAsksForAnotherSignature() throws Exception
	{
		// Only the user exists, with no profile, so the screen has to enroll a profile for it.
		new WebService(server.url(), 10000, false).user_Add_v1("anna", "Anna", true);
		prefs.edit().putBoolean("pref_key_auto_accept_signature", false).commit();
		EnrollActivity activity = start(serverExtras(new Intent(EnrollActivity.KEY_ENROLL_ACTION)));
		sign(activity, 20);
		sign(activity, 20);

		// This is changed while the activity is running, so the screen must pick the change up
		// from the preferences; the next step waits for the "add" hint, which shows after the
		// server has refused the enrollment.
		prefs.edit().putBoolean("pref_key_useContinuesEnrollment", false).commit();
		waitFor(() -> activity.getString(R.string.enroll_signingText_add).equals(text(activity, R.id.textViewSignHint)));
		// The pad is enabled again, so one more stroke can be taken for the same request.
		assertTrue(activity.findViewById(R.id.SignatureView).isEnabled());

		sign(activity, 20);
		waitFor(() -> activity.findViewById(R.id.imageViewSucess).getVisibility() == View.VISIBLE);
	}

	/** Continuous enrollment, one of three signatures taken: two required keep the signature beside one placeholder. */
	@Test
	public void fewerRequiredSignaturesKeepTheOnesTaken() throws Exception
	{
		new WebService(server.url(), 10000, false).user_Add_v1("anna", "Anna", true);
		// With continuous enrollment on, each signature is kept as it is taken, so one signature
		// exists before the required count changes.
		prefs.edit().putBoolean("pref_key_auto_accept_signature", false).putBoolean("pref_key_useContinuesEnrollment", true).commit();
		EnrollActivity activity = start(serverExtras(new Intent(EnrollActivity.KEY_ENROLL_ACTION)));
		sign(activity, 20);

		// Lowering the required count from 3 to 2 while one is taken leaves the taken one plus one
		// empty slot.
		prefs.edit().putString("pref_key_numberOfRequiredSignatures", "2").commit();
		ListAdapter signatures = ((GridView) activity.findViewById(R.id.gridViewEnroll)).getAdapter();
		assertEquals(2, signatures.getCount());
		// Different objects at the two positions show that the taken signature was kept next to a
		// placeholder, not repeated.
		assertNotSame(signatures.getItem(0), signatures.getItem(1));
	}

	/** VERIFY action with a profile name: the same signature matches, after a retry a short one does not. */
	@Test
	public void verifyActionShowsMatchAndNoMatch() throws Exception
	{
		// Enrolls with 150-point strokes, so the stroke below is the same one that was enrolled.
		enroll();
		EnrollActivity activity = start(serverExtras(new Intent(EnrollActivity.KEY_VERIFY_ACTION)));
		sign(activity, 150);
		waitFor(() -> activity.getString(R.string.verify_success).equals(text(activity, R.id.textViewVerifyResult)));
		// sign() draws the same path for the same point count on the same pad, so the score is
		// full.
		assertEquals("100 %", text(activity, R.id.textViewVerifyScoreValue));

		Shadows.shadowOf(activity).clickMenuItem(R.id.action_retry);
		// A 2-point stroke is only three touch events, too unlike the enrolled ones to match.
		sign(activity, 2);
		waitFor(() -> activity.getString(R.string.verify_no_success).equals(text(activity, R.id.textViewVerifyResult)));

		Shadows.shadowOf(activity).clickMenuItem(R.id.action_finish);
		Intent result = Shadows.shadowOf(activity).getResultIntent();
		// The last verification failed, so the result reports no success; the default of true
		// makes a missing extra fail the assertion.
		assertFalse(result.getBooleanExtra(EnrollActivity.KEY_SUCCESS, true));
		assertNotNull(result.getStringExtra(EnrollActivity.KEY_REQUEST_ID));
	}

	/** Enroll URI with its own server: the result goes to the redirection URL. */
	@Test
	public void enrollUriRedirectsWithTheResult() throws Exception
	{
		new WebService(server.url(), 10000, false).user_Add_v1("anna", "Anna", true);
		// Settings point away from the running server, so only the protocol, server, port and path
		// in the URI can reach it.
		prefs.edit().putString("pref_key_bioserver_url", "http://127.0.0.1:1/").putBoolean("pref_key_auto_accept_signature", false).commit();
		Uri uri = new Uri.Builder().scheme(EnrollActivity.KEY_SIGNIFICANT_SCHEME).authority(EnrollActivity.KEY_SIGNIFICANT_ENROLLMENT_HOST)
				.appendQueryParameter(EnrollActivity.KEY_BIOUSER_ID, "anna").appendQueryParameter(EnrollActivity.KEY_PROFILE_NAME, "signing")
				.appendQueryParameter(EnrollActivity.KEY_PROTOCOL, EnrollActivity.KEY_HTTP_SCHEME).appendQueryParameter(EnrollActivity.KEY_SERVER, "127.0.0.1")
				.appendQueryParameter(EnrollActivity.KEY_PORT, String.valueOf(port)).appendQueryParameter(EnrollActivity.KEY_PATH, "bio")
				.appendQueryParameter(EnrollActivity.KEY_REDIRECT_URL, "caller://enrolled").build();
		EnrollActivity activity = start(new Intent(Intent.ACTION_VIEW, uri));
		for (int i = 0; i < 3; i++)
		{
			sign(activity, 20);
		}
		waitFor(() -> activity.findViewById(R.id.imageViewSucess).getVisibility() == View.VISIBLE);

		Shadows.shadowOf(activity).clickMenuItem(R.id.action_finish);
		// Finishing starts an activity whose data is the redirect URL, with the result added as
		// query parameters.
		Uri redirect = Shadows.shadowOf(activity).getNextStartedActivity().getData();
		// Scheme and authority are joined again because the query parameters change the full URI
		// string.
		assertEquals("caller://enrolled", redirect.getScheme() + "://" + redirect.getAuthority());
		assertEquals("true", redirect.getQueryParameter(EnrollActivity.KEY_SUCCESS));
		assertNotNull(redirect.getQueryParameter(EnrollActivity.KEY_REQUEST_ID));
	}

	/** Verify URI without a profile name: the server from the settings, any profile of the user, result to the redirection URL. */
	@Test
	public void verifyUriRedirectsWithTheResult() throws Exception
	{
		// No server is named in the URI below, so the screen uses the settings URL that
		// startServer wrote.
		enroll();
		Uri uri = new Uri.Builder().scheme(EnrollActivity.KEY_SIGNIFICANT_SCHEME).authority(EnrollActivity.KEY_SIGNIFICANT_VERIFY_HOST)
				.appendQueryParameter(EnrollActivity.KEY_BIOUSER_ID, "anna").appendQueryParameter(EnrollActivity.KEY_REDIRECT_URL, "caller://verified").build();
		EnrollActivity activity = start(new Intent(Intent.ACTION_VIEW, uri));
		sign(activity, 150);
		waitFor(() -> activity.getString(R.string.verify_success).equals(text(activity, R.id.textViewVerifyResult)));

		Shadows.shadowOf(activity).clickMenuItem(R.id.action_finish);
		Uri redirect = Shadows.shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("true", redirect.getQueryParameter(EnrollActivity.KEY_SUCCESS));
		assertNotNull(redirect.getQueryParameter(EnrollActivity.KEY_REQUEST_ID));
	}

	/** A 401 is retried with the stored credentials, then the wrong-credentials dialog asks and saves new ones. */
	@Test
	public void wrongCredentialsAskForNewOnes() throws Exception
	{
		// From here on the server asks for credentials; none are stored in the settings, so the
		// first call is refused.
		server.setCredentials("clerk:secret");
		prefs.edit().putBoolean("pref_key_auto_accept_signature", false).commit();
		EnrollActivity activity = start(serverExtras(new Intent(EnrollActivity.KEY_VERIFY_ACTION)));
		sign(activity, 20);

		// The refusal opens the login dialog under this tag; entering the right credentials with
		// save ticked retries the call.
		AlertDialog login = dialog(activity, "Enrollment_Generic_Error");
		((EditText) login.findViewById(R.id.serverusername_dialog)).setText("clerk");
		((EditText) login.findViewById(R.id.serverpassword_dialog)).setText("secret");
		((CheckBox) login.findViewById(R.id.checkBoxSave)).setChecked(true);
		click(login, DialogInterface.BUTTON_POSITIVE);

		// the server now answers: there is no such user
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Generic_Error") != null);
		// An unknown-user answer shows that the retried call got through with the new credentials,
		// since no user was ever added.
		assertEquals(DialogType.BIOUSER_UNKNOWN, ((GenericSimpleDialog) activity.getSupportFragmentManager().findFragmentByTag("Generic_Error")).getType());
		// Because save was ticked, the typed credentials now sit in the settings.
		assertEquals("clerk", prefs.getString("pref_key_bioserver_username", null));
		assertEquals("secret", prefs.getString("pref_password_enroll", null));
	}

	/** A server that the caller names does not get the login of the settings: the wrong-credentials dialog asks for one. */
	@Test
	public void callersServerDoesNotGetTheLoginOfTheSettings() throws Exception
	{
		server.setCredentials("clerk:secret");
		// The settings hold the right credentials with credentials switched on, but their URL is
		// not the server the intent names.
		prefs.edit().putString("pref_key_bioserver_url", "http://127.0.0.1:1/").putBoolean("pref_key_bioserver_use_credentials", true)
				.putString("pref_key_bioserver_username", "clerk").putString("pref_password_enroll", "secret")
				.putBoolean("pref_key_auto_accept_signature", false).commit();
		EnrollActivity activity = start(serverExtras(new Intent(EnrollActivity.KEY_VERIFY_ACTION)));
		sign(activity, 20);

		// Waiting for either dialog keeps the test from hanging if the wrong one appears; the
		// assertion then requires the login dialog.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Enrollment_Generic_Error") != null
				|| activity.getSupportFragmentManager().findFragmentByTag("Generic_Error") != null);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Enrollment_Generic_Error"));
	}

	/** Server URL and credentials entered in the settings screen are used by the next call; the demo licence shows the watermark. */
	@Test
	public void settingsScreenValuesAreUsedByTheNextCall() throws Exception
	{
		server.setCredentials("clerk:secret");
		// At launch the settings URL cannot reach the server, so the call below succeeds only if
		// the settings screen's values are used.
		prefs.edit().putString("pref_key_bioserver_url", "http://127.0.0.1:1/").putBoolean("pref_key_auto_accept_signature", false).commit();
		EnrollActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

		// The settings item starts EnrollmentSettingsActivity; it is built from that same intent
		// so that it gets the same extras.
		Shadows.shadowOf(activity).clickMenuItem(R.id.opt_prefs);
		Intent open = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(EnrollmentSettingsActivity.class.getName(), open.getComponent().getClassName());
		EnrollmentSettingsActivity settings = Robolectric.buildActivity(EnrollmentSettingsActivity.class, open).setup().get();
		((EditTextPreference) settings.findPreference("pref_key_bioserver_url")).setText(server.url());
		((CheckBoxPreference) settings.findPreference("pref_key_bioserver_use_credentials")).setChecked(true);
		((EditTextPreference) settings.findPreference("pref_key_bioserver_username")).setText("clerk");
		((EditTextPreference) settings.findPreference("pref_password_enroll")).setText("secret");
		// The preference setters store their values at once; finishing returns to the signing
		// screen.
		settings.finish();

		// verification: one signature, then the user id it asks for
		activity.onNavigationItemSelected(1, 1);
		sign(activity, 20);
		AlertDialog userData = dialog(activity, "EnrollmentDataDialog");
		((EditText) userData.findViewById(R.id.editTextDialogUserId)).setText("bob");
		click(userData, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Generic_Error") != null);
		// Unknown user rather than a login dialog shows that the new URL and credentials were both
		// used.
		assertEquals(DialogType.BIOUSER_UNKNOWN, ((GenericSimpleDialog) activity.getSupportFragmentManager().findFragmentByTag("Generic_Error")).getType());

		SigView pad = (SigView) activity.findViewById(R.id.SignatureView);
		// Without the demo licence, nothing on the pad is drawn in pure red.
		assertEquals(0, redPixels(pad));
		prefs.edit().putBoolean("pref_key_DemoLicense", true).commit();
		// The preference changes while the screen is open, and redPixels draws the pad again, so
		// the watermark shows without a restart.
		assertTrue(redPixels(pad) > 0);
	}

	/** An ENROLL action with an empty user id is refused with the invalid-start dialog. */
	@Test
	public void emptyUserIdIsRefused() throws Exception
	{
		// An empty user id counts as invalid even though a profile name is given.
		EnrollActivity activity = start(new Intent(EnrollActivity.KEY_ENROLL_ACTION).putExtra(EnrollActivity.KEY_BIOUSER_ID, "")
				.putExtra(EnrollActivity.KEY_PROFILE_NAME, "signing"));
		// Lets the refusal dialog be added before it is looked up.
		ShadowLooper.idleMainLooper();
		GenericSimpleDialog refused = (GenericSimpleDialog) activity.getSupportFragmentManager().findFragmentByTag("Generic_Error");
		assertEquals(DialogType.INVALID_START_PARAMETERS, refused.getType());
		// The profile name is never shown, because the start is refused first.
		assertEquals("", text(activity, R.id.textViewProfileName));
	}

	/** Enrolls user anna with profile signing through the ENROLL action. */
	private void enroll() throws Exception
	{
		new WebService(server.url(), 10000, false).user_Add_v1("anna", "Anna", true);
		prefs.edit().putBoolean("pref_key_auto_accept_signature", false).commit();
		EnrollActivity activity = start(serverExtras(new Intent(EnrollActivity.KEY_ENROLL_ACTION)));
		for (int i = 0; i < 3; i++)
		{
			sign(activity, 150);
		}
		waitFor(() -> activity.findViewById(R.id.imageViewSucess).getVisibility() == View.VISIBLE);
	}

	/**
	 * Draws the view into a new ARGB bitmap and counts the pixels that equal Color.RED exactly, so
	 * anti-aliased edges are not counted; callers only compare against zero. The view must already
	 * be laid out, or its width and height are 0.
	 */
	private static int redPixels(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
		{
			for (int y = 0; y < bitmap.getHeight(); y++)
			{
				count += bitmap.getPixel(x, y) == Color.RED ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * Adds the user id, the profile name and the running server's address to the intent; the port
	 * goes as a string, and the path is "/".
	 */
	private Intent serverExtras(Intent intent)
	{
		return intent.putExtra(EnrollActivity.KEY_BIOUSER_ID, "anna").putExtra(EnrollActivity.KEY_PROFILE_NAME, "signing")
				.putExtra(EnrollActivity.KEY_PROTOCOL, EnrollActivity.KEY_HTTP_SCHEME).putExtra(EnrollActivity.KEY_SERVER, "127.0.0.1")
				.putExtra(EnrollActivity.KEY_PORT, String.valueOf(port)).putExtra(EnrollActivity.KEY_PATH, "/");
	}

	/** Starts the screen with an intent that the manifest routes to it (as a launcher lists it, or as startActivity resolves it). */
	private static EnrollActivity start(Intent intent)
	{
		// Launcher entries are matched without MATCH_DEFAULT_ONLY, because they need not carry the
		// DEFAULT category; every other intent is resolved as startActivity would resolve it,
		// which requires that category.
		int flags = intent.hasCategory(Intent.CATEGORY_LAUNCHER) ? 0 : PackageManager.MATCH_DEFAULT_ONLY;
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, flags).stream()
				.anyMatch(found -> found.activityInfo.name.equals(EnrollActivity.class.getName())));
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views have sizes before sign() reads them.
		return Robolectric.buildActivity(EnrollActivity.class, intent).setup().get();
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Draws one signature on the SigView and lets the screen take it (auto-accept or its OK button). */
	private static void sign(EnrollActivity activity, int points) throws Exception
	{
		// The stroke starts at one eighth of the width and half the height; each move lies 20 ms
		// after the last. For example, on an 800 px wide pad x is 100, and move i lies at 100 +
		// (7i mod 600) with y 20 px above or below the middle. That keeps every point left of
		// seven eighths of the width, and the path depends only on the pad size and the point
		// count.
		SigView pad = (SigView) activity.findViewById(R.id.SignatureView);
		long down = SystemClock.uptimeMillis() + 10;
		float x = pad.getWidth() / 8f;
		float y = pad.getHeight() / 2f;
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= points; i++)
		{
			pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, x + (7 * i) % (6 * x), y + (i % 2 == 0 ? 20 : -20), 0));
		}
		// The pen lifts at the start point, 20 ms after the last move.
		pad.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * points + 20, MotionEvent.ACTION_UP, x, y, 0));
		View ok = activity.findViewById(R.id.button_enroll_ok);
		// The OK button is shown when auto-accept is off; otherwise the screen accepts the stroke
		// after a pause.
		if (ok.getVisibility() == View.VISIBLE)
		{
			ok.performClick();
		}
		else
		{
			// SigView reports the pause after 1.2 s of wall-clock time, checked on the main looper
			Thread.sleep(1300);
			// Runs the main-looper tasks due in the next 600 ms, so the pause check posted by
			// SigView can run.
			ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		}
	}

	/** The showing dialog of the fragment with this tag. */
	private static AlertDialog dialog(EnrollActivity activity, String tag) throws Exception
	{
		// The fragment is looked up again on each call, because it may be added only after a
		// background call returns.
		Callable<DialogFragment> fragment = () -> (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment can exist before its dialog is created or shown, so all three are checked.
		waitFor(() -> fragment.call() != null && fragment.call().getDialog() != null && fragment.call().getDialog().isShowing());
		return (AlertDialog) fragment.call().getDialog();
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Runs what the click posted, such as the dismissal and the next fragment transaction,
		// before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds; the web service tasks run on their own threads. */
	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// The deadline is 30 seconds of wall-clock time, because the web service threads run in
		// real time.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call() && System.currentTimeMillis() < end)
		{
			// Delivers whatever the background threads have posted to the main looper, then sleeps
			// briefly so they can progress.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// Checks once more after the loop, so a timeout fails the test here.
		assertTrue(condition.call());
	}
}
