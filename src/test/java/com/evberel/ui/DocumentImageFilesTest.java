/*
 * Runs the main screen's file, template, save, send, lock, settings and licence features through a
 * launcher subclass whose overridden callbacks log each event into calls. Each test builds the
 * launcher from an intent, then uses waitForCall to wait until some logged entry starts with the
 * expected prefix, because downloads, uploads and saves finish off the main thread. answer and
 * drawPattern play the user's part in text dialogs and in the pattern screen that the launcher
 * starts for a result. The @Before hook stores the server URL in the default preferences before
 * any launcher is built, so every workstep is fetched from the test server.
 */
package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.fragments.TemplateTabFragment;
import com.haibison.android.lockpattern.LockPatternActivity;

import cz.caltelix.portablecheckin.SIGNificant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen's files, templates, save and send, lock mode, settings and licence, each run
 * from the launcher (SIGNificant) against the stand-in server set in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentImageFilesTest extends StandInServerTestBase
{
	/** The launcher, recording the SDK callbacks of these jobs. */
	public static class Launcher extends SIGNificant
	{
		/**
		 * Kept in callback order; tests read it by index or by prefix, and clear it to see only
		 * the entries of the next job.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public boolean onWorkstepDocumentCreated(String path)
		{
			// add always returns true for an ArrayList, so each callback logs its event and
			// returns false.
			return !calls.add("created");
		}

		@Override
		public boolean onWorkstepDocumentCompleteleyDownloaded(String workstepId)
		{
			return !calls.add("downloaded " + workstepId);
		}

		@Override
		public boolean onTemplateCompletelyDownloaded(String workstepId, String path)
		{
			return !calls.add("template " + workstepId);
		}

		@Override
		public boolean onWorkstepDocumentSaved2Disk(String path, File file)
		{
			// Logs the file name only, so tests can match names such as copy_flattened.pdf
			// whatever the folder.
			return !calls.add("saved " + file.getName());
		}

		@Override
		public boolean onSendDocument(Intent intent)
		{
			// Logs the intent's action, which tells ACTION_SEND from ACTION_SEND_MULTIPLE.
			return !calls.add("send " + intent.getAction());
		}

		@Override
		public boolean onViewDocumentIn(Intent intent)
		{
			return !calls.add("view in");
		}

		@Override
		public boolean onWebServiceResultError(WebServiceResult result, WebServiceCall call, Exception ex)
		{
			// Logs which web service call failed; the licence test waits on these entries.
			return !calls.add("error " + call);
		}
	}

	/**
	 * The app's default preferences; the lock test also writes to them before launching.
	 */
	private SharedPreferences preferences;
	/** The launcher's controller, for its lifecycle. */
	private ActivityController<Launcher> controller;

	@Before
	public void pointSettingsAtServer()
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// replaceFirst with /$ removes one trailing slash from the server URL, if there is one,
		// before it is stored.
		preferences.edit().putString("pref_key_server_url", server.url().replaceFirst("/$", "")).commit();
	}

	private Launcher launch(Intent intent)
	{
		// setup runs create, start and resume; the controller is kept so that tests can pause,
		// resume or recreate the same activity.
		controller = Robolectric.buildActivity(Launcher.class, intent).setup();
		return controller.get();
	}

	private static void waitForCall(final Launcher activity, final String prefix) throws Exception
	{
		// Polls until any logged call starts with the prefix, e.g. downloaded matches downloaded
		// followed by any workstep id.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				for (String call : activity.calls)
				{
					if (call.startsWith(prefix))
						return true;
				}
				return false;
			}
		});
	}

	private Launcher openFromSettings(String workstepId) throws Exception
	{
		// A workstep id extra makes the launcher fetch that workstep; the method returns only
		// after its download callback.
		Launcher activity = launch(new Intent(Intent.ACTION_MAIN).putExtra(StaticIdentifier.URL_KEY_WORKSTEPID, workstepId));
		waitForCall(activity, "downloaded");
		return activity;
	}

	/** The latest dialog's text field gets the text (unless null), and its button is pressed. */
	private static AlertDialog answer(String text, int button)
	{
		// Takes the latest dialog of any kind, so call it right after the dialog to answer has
		// been shown.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (text != null)
			((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
		dialog.getButton(button).performClick();
		// Runs the click's posted work, so the next dialog or background job has started when this
		// returns.
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	/** The pattern screen the activity started gets the dots tapped; its answer goes back. */
	private static void drawPattern(Activity activity, int... dots)
	{
		// Takes the next request the activity started for a result, which must be the pattern
		// screen.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(LockPatternActivity.class, request.intent).setup().get();
		// The screen's first content child; the helper taps dots in its child 1 and confirms with
		// its child 3.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		for (int dot : dots)
			((ViewGroup) layout.getChildAt(1)).getChildAt(dot).performClick();
		layout.getChildAt(3).performClick();
		// The pattern screen's result code and intent go back to the requesting activity.
		shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static String pageLabel(Activity activity)
	{
		// The label reads current / total, e.g. 1 / 2 on the first page of a two-page document.
		return ((TextView) activity.findViewById(R.id.page_label)).getText().toString();
	}

	private static GenericSimpleDialog genericDialog(Launcher activity)
	{
		// The about dialog and the error dialogs share this fragment tag.
		return (GenericSimpleDialog) activity.getSupportFragmentManager().findFragmentByTag("Generic_Error");
	}

	/**
	 * Saves to memory and closes the document, so each document can pass through this helper once.
	 */
	private static byte[] save(PDDocument document) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.save(out);
		document.close();
		return out.toByteArray();
	}

	@Test
	public void drawerPlusUploadsThePickedPdfInChunksAndOpensItsNewWorkstep() throws Exception
	{
		// Fills the sigdata folder on external storage with a text file, a folder and the PDF.
		File folder = new File(Environment.getExternalStorageDirectory(), "sigdata");
		folder.mkdirs();
		Files.write(new File(folder, "notes.txt").toPath(), new byte[1]);
		// a folder of the same name is listed beside the PDF
		new File(folder, "offer").mkdir();
		PDDocument document = new PDDocument();
		document.addPage(new PDPage());
		document.addPage(new PDPage());
		// more than two upload chunks
		document.getDocumentInformation().setCustomMetadataValue("Padding", "x".repeat(600000));
		// The 600000 padding characters make the PDF large enough to need several upload chunks.
		Files.write(new File(folder, "offer.pdf").toPath(), save(document));
		Launcher activity = launch(new Intent(Intent.ACTION_MAIN));

		activity.findViewById(R.id.nav_file_add).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		AndroidExplorer explorer = Robolectric.buildActivity(AndroidExplorer.class, request.intent).setup().get();
		// A count of 2 shows that the text file is left out, while the folder and the PDF are
		// listed.
		assertEquals(2, explorer.getListAdapter().getCount());
		// The folder and the PDF can come in either order, so the PDF's row is found by its name.
		int row = explorer.getListAdapter().getItem(0).equals("offer.pdf") ? 0 : 1;
		explorer.onListItemClick(explorer.getListView(), new View(explorer), row, row);
		// Hands the explorer's pick back as the result of the launcher's request.
		shadowOf(activity).receiveResult(request.intent, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		waitForCall(activity, "downloaded");

		// created is logged before the download of the new workstep.
		assertEquals("created", activity.calls.get(0));
		// 1 / 2 shows the new workstep holds both pages.
		assertEquals("1 / 2", pageLabel(activity));
	}

	@Test
	public void pdfToViewAsksForItsPasswordAgainWhenItIsWrong() throws Exception
	{
		PDDocument document = new PDDocument();
		document.addPage(new PDPage());
		// Owner password owner and user password secret, with a 128-bit key; the user password is
		// the one that opens the file for viewing.
		StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "secret", new AccessPermission());
		policy.setEncryptionKeyLength(128);
		document.protect(policy);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "secret.pdf");
		Files.write(file.toPath(), save(document));
		// The file is opened through a file URI with ACTION_VIEW and the PDF MIME type.
		final Launcher activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"));
		// Waits for the password prompt to appear.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return ShadowDialog.getLatestDialog() != null;
			}
		});

		final AlertDialog asked = answer("wrong", DialogInterface.BUTTON_POSITIVE);
		// A wrong answer replaces the prompt with a new dialog, so the wait ends once the latest
		// dialog differs.
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return ShadowDialog.getLatestDialog() != asked;
			}
		});
		// The new prompt's title says the password was wrong, and no workstep has been created
		// yet.
		assertEquals(activity.getString(R.string.di_password_wrong), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertFalse(activity.calls.contains("created"));
		answer("secret", DialogInterface.BUTTON_POSITIVE);
		waitForCall(activity, "downloaded");
		assertEquals("1 / 1", pageLabel(activity));
	}

	@Test
	public void workstepSavedAsTemplateStartsANewWorkstepUntilItIsRemoved() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(2), null);
		Launcher activity = openFromSettings(workstepId);

		// The menu item asks for a template name in a text dialog.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_set_as_template));
		answer("Contract", DialogInterface.BUTTON_POSITIVE);
		waitForCall(activity, "template " + workstepId);
		TemplateTabFragment templates = tab(activity, TemplateTabFragment.class);
		// Reloads the tab so that the new template is listed.
		templates.update();
		ListView list = templates.getListView();
		assertEquals("Contract", ((NavigationDrawerItem) list.getItemAtPosition(0)).getName());

		// Picking the template asks for a name for a new workstep; calls is cleared before
		// answering, so only that job's entries remain.
		templates.onListItemClick(list, null, 0, 0);
		activity.calls.clear();
		answer("Second contract", DialogInterface.BUTTON_POSITIVE);
		waitForCall(activity, "downloaded");
		// A new workstep is created from the template, which is not itself opened.
		assertEquals("created", activity.calls.get(0));
		assertEquals("1 / 2", pageLabel(activity));

		// The first row's delete button asks for a confirmation, which answer gives.
		list.getAdapter().getView(0, null, list).findViewById(R.id.nav_drawer_item_delete).performClick();
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.getTemplateList().isEmpty());
	}

	@Test
	public void documentIsSavedSentViewedAndLinkedInTheModesOfTheSettings() throws Exception
	{
		String workstepId = server.addDocument("contract.pdf", pdf(1), null);
		Launcher activity = openFromSettings(workstepId);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_prefs));
		// Builds the settings screen from the intent the launcher started.
		MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((ListPreference) settings.findPreference(settings.getString(R.string.pref_key_send_file_mode))).setValue("both");
		((EditTextPreference) settings.findPreference(settings.getString(R.string.pref_key_sigdata_folder))).setText("archive");
		// pause and resume bring the launcher back with the changed send mode and folder.
		controller.pause().resume();
		activity.calls.clear();

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_send));
		waitForCall(activity, "send");
		// In the both mode, three entries are logged: the second is a _flattened.pdf save and the
		// third a send with ACTION_SEND_MULTIPLE.
		assertEquals(3, activity.calls.size());
		assertTrue(activity.calls.get(1).endsWith("_flattened.pdf"));
		assertEquals("send " + Intent.ACTION_SEND_MULTIPLE, activity.calls.get(2));
		// The started intent wraps the send intent in EXTRA_INTENT.
		Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Two streams are attached in the both mode.
		assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_save));
		// The typed name is saved as copy_flattened.pdf in the archive folder set above.
		answer("copy", DialogInterface.BUTTON_POSITIVE);
		waitForCall(activity, "saved copy_flattened.pdf");
		byte[] saved = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "archive/copy_flattened.pdf").toPath());
		// Every PDF file begins with %PDF.
		assertEquals("%PDF", new String(saved, 0, 4, "US-ASCII"));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_view_in));
		waitForCall(activity, "view in");
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_send_documentlink));
		sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The link text carries the workstep id as a WorkstepId parameter.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("WorkstepId=" + workstepId));

		activity.calls.clear();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_send_feedback));
		waitForCall(activity, "send");
		sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File reportFile = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		byte[] report = Files.readAllBytes(reportFile.toPath());
		// The feedback report is a zip archive, which begins with PK.
		assertEquals("PK", new String(report, 0, 2, "US-ASCII"));

		// a report that cannot be written is not sent, and the error is shown
		reportFile.delete();
		// With a folder in the report's place, writing the next report fails.
		reportFile.mkdir();
		activity.calls.clear();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_send_feedback));
		// The failed attempt still logs a saved entry; the test waits for it, then runs the looper
		// so that the error fragment is added.
		waitForCall(activity, "saved");
		ShadowLooper.idleMainLooper();
		assertFalse(activity.calls.contains("send " + Intent.ACTION_SEND));
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Generic_Error"));
	}

	@Test
	public void lockedDocumentUnlocksWithItsPatternOrWhenItsTimeRunsOut() throws Exception
	{
		// Lock mode with a time of 1, which the counter shows as 00:01:00.
		preferences.edit().putBoolean("pref_key_spectator_mode", true).putString("pref_key_spectator_mode_time", "1").commit();
		Launcher activity = openFromSettings(server.addDocument("contract.pdf", pdf(1), null));
		View remaining = activity.findViewById(R.id.document_lock_remaining_time);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_lock_document));
		// Confirms the lock, then sets dots 0, 4 and 8 as the pattern.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		drawPattern(activity, 0, 4, 8);
		assertTrue(activity.isDocumentLocked());
		assertEquals(View.VISIBLE, remaining.getVisibility());
		assertEquals("00:01:00", ((TextView) remaining.findViewById(R.id.document_lock_remaining_time_value)).getText().toString());
		// a rotation keeps the document locked
		activity = controller.recreate().get();
		// The views are looked up again because recreate builds a new activity.
		remaining = activity.findViewById(R.id.document_lock_remaining_time);
		assertTrue(activity.isDocumentLocked());
		assertEquals(View.VISIBLE, remaining.getVisibility());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_unlock_document));
		// Two dots do not match the stored pattern, so the document stays locked.
		drawPattern(activity, 0, 4);
		assertTrue(activity.isDocumentLocked());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_unlock_document));
		drawPattern(activity, 0, 4, 8);
		assertFalse(activity.isDocumentLocked());
		assertEquals(View.GONE, remaining.getVisibility());

		// Locking again takes effect at once, without a pattern screen.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_lock_document));
		assertTrue(activity.isDocumentLocked());
		// 61 seconds on the main looper's clock passes the one-minute limit, so the lock ends.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertFalse(activity.isDocumentLocked());
	}

	@Test
	public void settingsShowTheDeviceIdAndStoredLicencesAndAboutItsVersion()
	{
		Launcher activity = launch(new Intent(Intent.ACTION_MAIN));
		// Stores one licence under its URL key, with the user as the value.
		DocumentImage.getLicensePreference().edit().putString("http://licence.example", "user@example.com").commit();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_prefs));
		MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

		Preference licensing = settings.findPreference(settings.getString(R.string.pref_key_licensing));
		// The licensing entry shows the device id as its summary.
		assertEquals(DeviceUuidFactory.getDeviceIdAsString(), licensing.getSummary());
		licensing.getOnPreferenceClickListener().onPreferenceClick(licensing);
		// The list item joins the key and the value with a newline.
		assertEquals("http://licence.example\nuser@example.com", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_about));
		// Runs the posted work that adds the about fragment.
		ShadowLooper.idleMainLooper();
		assertEquals(GenericSimpleDialog.DialogType.ABOUT, genericDialog(activity).getType());
	}

	@Test
	public void licenceCallsReachTheServerWhichRefusesThem() throws Exception
	{
		// A licenseactivation query in the view URI makes the launcher ask for a user when it
		// starts.
		Launcher activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://launch.vendor.example/?licenseactivation=1")));

		// The neutral button sends the lookup; the server refuses it, and the error callback logs
		// the call.
		answer("user@example.com", DialogInterface.BUTTON_NEUTRAL);
		waitForCall(activity, "error " + WebServiceCall.GetLicenseDetailsForUser_v1);
		// The activation dialog is opened directly, and its positive button sends the active-state
		// update, which is also refused.
		activity.showDialog(StaticIdentifier.DIALOG_LICENSE_ACTIVATION);
		answer(null, DialogInterface.BUTTON_POSITIVE);
		waitForCall(activity, "error " + WebServiceCall.UpdateLicenseActiveState_v1);

		GenericSimpleDialog refusal = genericDialog(activity);
		assertEquals(GenericSimpleDialog.DialogType.UNKNOWN_ERROR, refusal.getType());
		// The refusal's title argument is LicenseRefused, and no licence is left stored.
		assertEquals("LicenseRefused", refusal.getArguments().getString("UNKNOWN_ERROR_TITLE"));
		assertTrue(DocumentImage.getLicensePreference().getAll().isEmpty());
	}
}
