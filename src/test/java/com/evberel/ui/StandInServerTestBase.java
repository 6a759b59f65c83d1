package com.evberel.ui;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.SyncStateManager;

import cz.caltelix.portablecheckin.SIGNificant;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/**
 * Shared set-up of the screen tests that run against the stand-in server: the server, started
 * before each test and stopped after it, PDFs for it to serve, waitFor, and the launcher
 * (SIGNificant) opening a workstep on it.
 */
public abstract class StandInServerTestBase
{
	/** The launcher, recording the SDK callbacks it receives. */
	public static class RecordingLauncher extends SIGNificant
	{
		final List<String> calls = new ArrayList<String>();

		@Override
		public boolean onDocumentInitiallyLoadedToScreen(String path)
		{
			calls.add("loaded " + path);
			return super.onDocumentInitiallyLoadedToScreen(path);
		}

		@Override
		public boolean onWorkstepDocumentCompleteleyDownloaded(String workstepId)
		{
			calls.add("downloaded " + workstepId);
			return super.onWorkstepDocumentCompleteleyDownloaded(workstepId);
		}

		@Override
		public boolean onCaptureSignature(String path, String fieldId)
		{
			calls.add("capture " + fieldId);
			return super.onCaptureSignature(path, fieldId);
		}

		@Override
		public boolean onCaptureSignatureResult(String path, String fieldId, int status)
		{
			calls.add("captured " + fieldId);
			return super.onCaptureSignatureResult(path, fieldId, status);
		}

		@Override
		public boolean onWebServiceResultError(WebServiceResult result, WebServiceCall call, Exception ex)
		{
			calls.add("error " + result + " " + call);
			return super.onWebServiceResultError(result, call, ex);
		}
	}

	/** A workstep configuration with one signature field on page 1; %s takes the field's further params. */
	static final String SIGNATURE_FIELD = "<WorkstepConfiguration><signatureTemplate>"
			+ "<sig id=\"Signature1\"><positionPage>1</positionPage><positionX>100</positionX><positionY>100</positionY>"
			+ "<width>200</width><height>60</height><param name=\"enabled\">1</param>%s</sig>"
			+ "</signatureTemplate></WorkstepConfiguration>";

	StandInServer server;

	@Before
	public void startServer() throws Exception
	{
		// the pool and the sync states are the process's; no task or state of another test stays
		ThreadPool.sharedInstance().getTasksRunning().clear();
		ThreadPool.sharedInstance().getTasksQueued().clear();
		SyncStateManager.sharedInstance().getWorkstepSyncStateListe().clear();
		server = new StandInServer();
		server.start(0);
	}

	@After
	public void stopServer() throws Exception
	{
		// the tasks still running end first, so that no result of theirs reaches the next test's start
		long end = System.currentTimeMillis() + 10000;
		while (!ThreadPool.sharedInstance().getTasksRunning().isEmpty() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		server.stop();
	}

	static byte[] pdf(int pages) throws Exception
	{
		PDDocument document = new PDDocument();
		for (int i = 0; i < pages; i++)
			document.addPage(new PDPage(PDRectangle.A4));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.save(out);
		document.close();
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds; the tasks run on their own threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(condition.call());
	}

	/** The page as the screen draws it, with its fields and annotations. */
	static Bitmap draw(DocumentImage activity)
	{
		TouchImageView page = activity.mDocumentView.getCurView();
		Bitmap screen = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(screen));
		return screen;
	}

	/** Taps the page there, as a finger would. */
	static void tap(DocumentImage activity, float x, float y)
	{
		TouchImageView page = activity.mDocumentView.getCurView();
		long now = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/** The screen's fragment of that type (a tab of the drawer), or null. */
	static <T extends Fragment> T tab(DocumentImage activity, Class<T> type)
	{
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
		{
			if (type.isInstance(fragment))
				return type.cast(fragment);
		}
		return null;
	}

	/** Connects the device to a network, or takes it offline. */
	static void network(boolean connected)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(manager).clearAllNetworks();
		Shadows.shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
		Shadows.shadowOf(manager).setActiveNetworkInfo(info);
	}

	/** The stand-in server answers no workstep call while a test holds this. */
	Object serverLock() throws Exception
	{
		Field controller = StandInServer.class.getDeclaredField("controller");
		controller.setAccessible(true);
		return controller.get(server);
	}

	/** Another client's change, made on the server directly (an attachment). */
	void changeByAnotherClient(String workstepId) throws Exception
	{
		new WebService(server.url() + "WorkstepController.", 10000, false).AddAttachmentToWorkstepDocument_v2(workstepId, "note".getBytes(), "note.txt", "a1",
				"<TransactionInformation><UserId>other</UserId><ClientId>other</ClientId><TransactionId>t1</TransactionId>"
						+ "<ReturnWorkstepInfo>0</ReturnWorkstepInfo></TransactionInformation>");
	}

	/** The workstep information as the stand-in server holds it. */
	String serverInformation(String workstepId) throws Exception
	{
		return new WebService(server.url() + "WorkstepController.", 10000, false).GetWorkstepInformation_v2(workstepId, null);
	}

	/** The launcher's intent for the workstep on the stand-in server. */
	Intent intentFor(String workstepId)
	{
		return new Intent(Intent.ACTION_MAIN).putExtra(StaticIdentifier.URL_KEY_WORKSTEPID, workstepId)
				.putExtra(StaticIdentifier.URL_KEY_URL_PRE, server.url() + "WorkstepController.");
	}

	/** Starts the recording launcher on the workstep and waits until the workstep is downloaded. */
	RecordingLauncher openWorkstep(final String workstepId) throws Exception
	{
		final RecordingLauncher activity = Robolectric.buildActivity(RecordingLauncher.class, intentFor(workstepId)).setup().get();
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return activity.calls.contains("downloaded " + workstepId);
			}
		});
		return activity;
	}
}
