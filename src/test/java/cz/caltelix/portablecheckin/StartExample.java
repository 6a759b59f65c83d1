/*
 * Starts the app's launcher against a local StandInServer and reports what it shows. It builds a
 * two-page PDF with PDFBox and registers it on the server as a workstep. It then stores the server
 * URL in the default shared preferences and launches a Launcher with the workstep id. Next it runs
 * the main looper until the document is downloaded or 30 seconds pass, prints title, workstep and
 * page label, and renders the window to a PNG under target. The finally block stops the server
 * whether or not these steps succeed.
 */
package cz.caltelix.portablecheckin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The app's start in its host (README, "Start the app"): starts the stand-in server, points the
 * app's server setting at it, launches the launcher with a workstep made from a PDF, prints what
 * the screen shows and saves a screenshot as target/start-screenshot.png. Run by `mvn -Pstart test`
 * only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample
{
	/** The launcher, noting the screen's "document completely downloaded". */
	public static class Launcher extends SIGNificant
	{
		/**
		 * Set in the download callback on the main thread and polled by the wait loop in start.
		 */
		boolean downloaded;

		@Override
		public boolean onWorkstepDocumentCompleteleyDownloaded(String workstepId)
		{
			downloaded = true;
			// Keeps the launcher's own handling and returns its result unchanged.
			return super.onWorkstepDocumentCompleteleyDownloaded(workstepId);
		}
	}

	@Test
	public void start() throws Exception
	{
		StandInServer server = new StandInServer();
		// Port 0 lets the server take any free port; url() then reports the one it got.
		server.start(0);
		try
		{
			PDDocument document = new PDDocument();
			for (int i = 1; i <= 2; i++)
			{
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				PDPageContentStream text = new PDPageContentStream(document, page);
				text.beginText();
				// Each A4 page shows its number in 28-point bold Helvetica, 72 points from the
				// left and 700 up from the bottom.
				text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 28);
				text.newLineAtOffset(72, 700);
				text.showText("Vehicle check-in, page " + i);
				text.endText();
				text.close();
			}
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			document.save(pdf);
			document.close();
			// The id returned here is what the launcher receives as its workstep.
			String workstepId = server.addDocument("check-in.pdf", pdf.toByteArray(), null);

			Context app = RuntimeEnvironment.getApplication();
			// The last character of url() is cut off before the value is saved as the server URL
			// preference.
			String serverUrl = server.url().substring(0, server.url().length() - 1);
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(app.getString(R.string.pref_key_server_url), serverUrl).commit();
			Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(StaticIdentifier.URL_KEY_WORKSTEPID, workstepId);
			Launcher activity = Robolectric.buildActivity(Launcher.class, intent).setup().get();

			// Callbacks reach the activity only when the main looper is idled, so without this
			// loop downloaded would never be set. After 30 seconds the test carries on and prints
			// whatever is shown.
			long end = System.currentTimeMillis() + 30000;
			while (!activity.downloaded && System.currentTimeMillis() < end)
			{
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			// One more idle runs any work the download callback itself posted.
			ShadowLooper.idleMainLooper();

			WorkstepDocument shown = NavigationDrawer.getAktWorkstep();
			System.out.println("Server: " + serverUrl);
			System.out.println("Title: " + activity.getSupportActionBar().getTitle());
			// getAktWorkstep may return null, so "none" is printed in that case.
			System.out.println("Workstep: " + (shown == null ? "none" : shown.mWorkstepName + " (" + shown.getWorkstepId() + ")"));
			System.out.println("Page: " + ((TextView) activity.findViewById(R.id.page_label)).getText());

			View screen = activity.getWindow().getDecorView();
			// Drawing real pixels here depends on the NATIVE graphics mode set on the class.
			Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(screenshot));
			File file = new File("target", "start-screenshot.png");
			// Creates target if it is missing, so the FileOutputStream can open the file.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + file.getAbsolutePath());
		}
		finally
		{
			server.stop();
		}
	}
}
