package com.evberel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.evberel.enums.BaseResult;
import com.evberel.enums.DocumentLockState;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SignatureParams;
import com.evberel.helper.UrlUtils;
import com.evberel.helper.listeners.ConfirmReadingTaskFocusListener;
import com.evberel.helper.listeners.NavigationDrawerListener;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.inapp.openiab.OpenIABManager;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.adapters.NavigationDrawerSpecificWorkstepTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import org.jdom2.Element;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * The signing SDK's main screen: the pages of the open workstep in a TouchImageViewPager, a page
 * bar, the thumbnail strip, the text-annotation and form-filling bars, and a navigation drawer
 * with the local worksteps. Worksteps are opened from the start intent or from the drawer; their
 * information, page list and page images come from the server through the ConfigChangeAware tasks
 * run by the ThreadPool, whose listener this screen is.
 */
public class DocumentImage extends ActionBarActivity implements ConfigChangeAwareAsyncTaskListener,
		NavigationDrawerListener, FormFillingBarListener, ConfirmReadingTaskFocusListener, View.OnTouchListener
{
	/** Name of the file in getFilesDir() that lists the saved worksteps, one path a line. */
	private static final String RECENT_LIST_FILE = "recentWorkstepDocLinks";
	private static final String TASKS_KEY = "WebServiceTasks";

	private static Context sAppContext;
	public static String mPublicsigdatafolder;
	public static ImageButton sFullPageButton;
	public static FormFillingHandler sFormFillingHandler;
	private static TextView sPageLabel;
	private static View sPreviousButton;
	private static View sNextButton;
	private static WorkstepCounter sWorkstepCounter;
	private static OpenIABManager sOpenIABManager;

	public TouchImageViewPager mDocumentView;
	public ThumbnailListView mThumbnailListView;
	public boolean formFillingEnabled = false;

	private SharedPreferences mPreferences;
	private DrawerLayout mDrawerLayout;
	private NavigationDrawer mNavigationDrawer;
	private DocumentImage$36 mDrawerToggle;
	private View mThumbnailButton;
	private ArrayList<WorkstepDocument> mWorkstepDocuments = new ArrayList<WorkstepDocument>();
	private WorkstepDocument mCurrentDocument;
	private FolderList mFolderList;
	private FolderCategoryList mFolderCategoryList;
	private DocumentLockState mLockState = DocumentLockState.UNLOCKED;
	/** Worksteps whose first page was already shown, so onDocumentInitiallyLoadedToScreen fires once. */
	private ArrayList<String> mShownDocuments = new ArrayList<String>();

	// =============================================================================================
	// start
	// =============================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		sAppContext = getApplicationContext();
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mPublicsigdatafolder = mPreferences.getString(getString(R.string.pref_key_sigdata_folder), getString(R.string.pref_default_sigdata_folder));
		setContentView(R.layout.document_image);

		mDocumentView = (TouchImageViewPager) findViewById(R.id.document_view);
		mDocumentView.setOnTouchListener(this);
		mDocumentView.setOnConfirmReadingFocusListener(this);
		mThumbnailListView = (ThumbnailListView) findViewById(R.id.thumbnail_list_view);
		setupTextAnnotationBar();
		setupFormFillingBar();
		setupPageBar();
		setupActionBarAndDrawer();

		mFolderList = new FolderList();
		mFolderCategoryList = new FolderCategoryList();
		loadWorkstepDocuments();
		mNavigationDrawer.setViewPagerAdapter(new NavigationDrawerTabPagerAdapter(getSupportFragmentManager(), this),
				new NavigationDrawerSpecificWorkstepTabPagerAdapter(getSupportFragmentManager(), this));
		updateNavigationBar(-1, -1);

		// tasks of the previous instance of this screen report to this one from now on
		Object retained = getLastCustomNonConfigurationInstance();
		if (retained != null)
		{
			HashMap<String, Object> store = (HashMap<String, Object>) retained;
			mCurrentDocument = (WorkstepDocument) store.get(StaticIdentifier.LASTCONFIG_WORKSTEPDOC_DOCUMENT);
			for (ConfigChangeAwareAsyncTask task : (ArrayList<ConfigChangeAwareAsyncTask>) store.get(TASKS_KEY))
			{
				task.setListener(this);
				if (task.getStatus() == AsyncTask.Status.FINISHED)
					task.onPostFinished();
			}
			if (mCurrentDocument != null)
				showDocument(mCurrentDocument);
		}
		else
		{
			handleIntent(getIntent());
		}
	}

	private void setupPageBar()
	{
		sPreviousButton = findViewById(R.id.page_previous);
		sPreviousButton.setOnClickListener(new DocumentImage$86(this));
		sNextButton = findViewById(R.id.page_next);
		sNextButton.setOnClickListener(new DocumentImage$87(this));
		mThumbnailButton = findViewById(R.id.page_thumbnails);
		mThumbnailButton.setOnClickListener(new DocumentImage$88(this));
		sFullPageButton = (ImageButton) findViewById(R.id.page_zoom);
		sFullPageButton.setImageResource(R.drawable.btn_zoom_page_width);
		sFullPageButton.setOnClickListener(new DocumentImage$89(this));
		sPageLabel = (TextView) findViewById(R.id.page_label);
	}

	private void setupTextAnnotationBar()
	{
		((Spinner) findViewById(R.id.spinnerFont)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.font_namesValuesArray)));
		((Spinner) findViewById(R.id.spinnerFontSize)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.font_sizesValuesArray)));
		((Spinner) findViewById(R.id.spinnerFontColor)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.font_colorValuesArray)));
		findViewById(R.id.italicButton).setTag(R.id.TypefaceIsItalic, false);
		findViewById(R.id.boldButton).setOnClickListener(new DocumentImage$93(this));
		findViewById(R.id.italicButton).setOnClickListener(new DocumentImage$94(this));
		findViewById(R.id.text_annotation_done).setOnClickListener(new DocumentImage$90(this));
		findViewById(R.id.text_annotation_refresh).setOnClickListener(new DocumentImage$92(this));
		EditText textInput = (EditText) findViewById(R.id.textinput);
		mDocumentView.initializeEditTextAnnotationGuiElements(View.GONE);
		textInput.addTextChangedListener(mDocumentView.mTextWatcher);
	}

	private void setupFormFillingBar()
	{
		sFormFillingHandler = new FormFillingHandler(this);
		sFormFillingHandler.setContext(this);
		sFormFillingHandler.setFormFillingBar(findViewById(R.id.formfilling_bar));
		EditText editText = (EditText) findViewById(R.id.formfilling_edittext);
		sFormFillingHandler.setEdittext(editText);
		mDocumentView.setFormFillingEditText(editText);
		sFormFillingHandler.setCheckbox((CheckBox) findViewById(R.id.formfilling_checkbox));
		sFormFillingHandler.setRadiobutton((RadioButton) findViewById(R.id.formfilling_radiobutton));
		sFormFillingHandler.setSpinnerButton((Button) findViewById(R.id.formfilling_spinner_button));
		sFormFillingHandler.setmSpinnerButtonContainer(findViewById(R.id.formfilling_spinner_container));
		sFormFillingHandler.setRadiogroupPrevious((Button) findViewById(R.id.formfilling_radio_previous));
		sFormFillingHandler.setRadiogroupNext((Button) findViewById(R.id.formfilling_radio_next));
		sFormFillingHandler.setPreviousButton((Button) findViewById(R.id.formfilling_previous));
		sFormFillingHandler.setNextButton((Button) findViewById(R.id.formfilling_next));
		sFormFillingHandler.setFormFillingBarListener(this);
		findViewById(R.id.formfilling_cancel).setOnClickListener(new DocumentImage$95(this));
		findViewById(R.id.formfilling_apply).setOnClickListener(new DocumentImage$96(this));
		findViewById(R.id.formfilling_next).setOnClickListener(new DocumentImage$97(this));
		findViewById(R.id.formfilling_previous).setOnClickListener(new DocumentImage$98(this));
		findViewById(R.id.formfilling_radio_next).setOnClickListener(new DocumentImage$99(this));
		findViewById(R.id.formfilling_radio_previous).setOnClickListener(new DocumentImage$100(this));
	}

	private void setupActionBarAndDrawer()
	{
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationDrawer = (NavigationDrawer) findViewById(R.id.navigation_drawer);
		mDrawerToggle = new DocumentImage$36(this, this, mDrawerLayout, android.R.drawable.ic_menu_sort_by_size,
				R.string.di_drawer_open, R.string.di_drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// the sync state button, or its activity circle while a sync runs, is the action bar's
		// custom view; SyncStateManager switches between them
		ImageButton syncButton = new ImageButton(this);
		syncButton.setId(R.id.di_sync_button);
		syncButton.setImageResource(R.drawable.btn_sync);
		syncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				updateNavigationDrawer(NavigationDrawerModes.SyncStateList);
				displayNavigationDrawer(true);
			}
		});
		ProgressBar syncProgress = new ProgressBar(this);
		actionBar.setCustomView(syncButton);
		actionBar.setDisplayShowCustomEnabled(true);
		SyncStateManager.sharedInstance().setSyncStateButton(syncButton);
		SyncStateManager.sharedInstance().setSyncStateActivityCircle(syncProgress);
		SyncStateManager.sharedInstance().setSupportActionBar(actionBar);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * The running and queued tasks stay in the ThreadPool across the configuration change; they
	 * lose their listener here and get the new screen as listener in onCreate.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		ArrayList<ConfigChangeAwareAsyncTask> tasks = new ArrayList<ConfigChangeAwareAsyncTask>(ThreadPool.sharedInstance().getTasksRunning().values());
		tasks.addAll(ThreadPool.sharedInstance().getTasksQueued());
		for (ConfigChangeAwareAsyncTask task : tasks)
			task.removeListener();
		HashMap<String, Object> store = new HashMap<String, Object>();
		store.put(TASKS_KEY, tasks);
		store.put(StaticIdentifier.LASTCONFIG_WORKSTEPDOC_DOCUMENT, mCurrentDocument);
		return store;
	}

	/**
	 * A workstep is opened from the start intent: its id and the server come from the URL keys,
	 * either as the query of the intent's data or as extras.
	 */
	private void handleIntent(Intent intent)
	{
		if (intent == null)
			return;
		Uri uri = intent.getData();
		Bundle extras = intent.getExtras();
		if ((uri == null || uri.getQueryParameter(StaticIdentifier.URL_KEY_WORKSTEPID) == null) && extras != null
				&& extras.getString(StaticIdentifier.URL_KEY_WORKSTEPID) != null)
		{
			Uri.Builder builder = new Uri.Builder().scheme("significant").authority(StaticIdentifier.INTENT_FILTER_HOST);
			for (String key : new String[] { StaticIdentifier.URL_KEY_URL_PRE, StaticIdentifier.URL_KEY_SERVER, StaticIdentifier.URL_KEY_PATH,
					StaticIdentifier.URL_KEY_PROTOCOL, StaticIdentifier.URL_KEY_PORT, StaticIdentifier.URL_KEY_FOLDER, StaticIdentifier.URL_KEY_WORKSTEPID })
			{
				Object value = extras.get(key);
				if (value != null)
					builder.appendQueryParameter(key, value.toString());
			}
			uri = builder.build();
		}
		if (uri == null || uri.getQueryParameter(StaticIdentifier.URL_KEY_WORKSTEPID) == null)
			return;

		String urlPre = uri.getQueryParameter(StaticIdentifier.URL_KEY_URL_PRE);
		if (urlPre == null && uri.getQueryParameter(StaticIdentifier.URL_KEY_SERVER) != null)
			urlPre = UrlUtils.createUrlPreFromQueryParameters(uri, uri.getScheme());
		if (urlPre == null)
			urlPre = getServerUrlPre();
		String workstepId = uri.getQueryParameter(StaticIdentifier.URL_KEY_WORKSTEPID);
		WorkstepDocument doc = findWorkstepDocument(workstepId);
		if (doc == null)
		{
			doc = new WorkstepDocument(workstepId);
			doc.mWorkstepName = workstepId;
			String folderName = uri.getQueryParameter(StaticIdentifier.URL_KEY_FOLDER);
			if (folderName != null)
			{
				mFolderList.addFolder(folderName);
				doc.mFolder = mFolderList.getFolder(folderName);
			}
			mWorkstepDocuments.add(doc);
		}
		doc.mURLpre = urlPre;
		// the pages are fetched again for a workstep the intent names
		doc.mBitmapRefVector = null;
		openWorkstepDocument(doc);
	}

	private String getServerUrlPre()
	{
		String url = mPreferences.getString(getString(R.string.pref_key_server_url), "");
		return url + WebService.WORKSTEP_WEBSERVICEADDRESSpre;
	}

	/** A WebService for the workstep's server, with its or the settings' credentials. */
	private WebService createWebService(WorkstepDocument doc)
	{
		WebService ws = new WebService(doc.mURLpre, Integer.valueOf(getString(R.string.pref_default_network_timeout)), false);
		String user = doc.mServerUsername != null ? doc.mServerUsername : mPreferences.getString(getString(R.string.pref_key_server_username), "");
		String password = doc.mServerPassword != null ? doc.mServerPassword : mPreferences.getString(getString(R.string.pref_key_server_password), "");
		if (user.length() > 0)
		{
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put(StaticIdentifier.AUTHORIZATION, user + ":" + password);
			ws.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
		}
		return ws;
	}

	// =============================================================================================
	// opening a workstep: information, page list, page images
	// =============================================================================================

	private WorkstepDocument findWorkstepDocument(String workstepIdOrPath)
	{
		for (WorkstepDocument doc : mWorkstepDocuments)
		{
			if (workstepIdOrPath.equals(doc.getWorkstepId()) || workstepIdOrPath.equals(getWorkstepFile(doc).getAbsolutePath()))
				return doc;
		}
		return null;
	}

	/** Shows the workstep; what is not on the device yet is fetched from the server first. */
	private void openWorkstepDocument(WorkstepDocument doc)
	{
		mCurrentDocument = doc;
		if (doc.mOfflineFilenames.isEmpty())
			doc.generateNewOfflineFilename();
		if (doc.mPDFDocument == null)
		{
			doc.mPDFDocument = new PDFDocument(getFilesDir().getPath(), doc.mWorkstepName + PDFDocument.mPdfSuffix);
			doc.mPDFDocument.useDefaultNames();
		}
		if (doc.mWorkstepInfo != null && doc.mBitmapRefVector != null && doc.allPageImagesDownloaded())
		{
			showDocument(doc);
		}
		else
		{
			ConfigChangeAwareGetWorkstepInfoAsyncTask task = new ConfigChangeAwareGetWorkstepInfoAsyncTask(this, this);
			task.mWebService = createWebService(doc);
			task.mWorkstepDocument = doc;
			task.mWorkstepId = doc.getWorkstepIdOnServer();
			task.mLastWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
			ThreadPool.sharedInstance().enqueue(task);
		}
		updateNavigationDrawer();
	}

	/** Takes a finished task out of the pool; null when its result was handled already. */
	private ConfigChangeAwareAsyncTask takeTask(String taskId)
	{
		ConfigChangeAwareAsyncTask task = ThreadPool.sharedInstance().get(taskId);
		if (task != null)
			ThreadPool.sharedInstance().remove(taskId);
		return task;
	}

	@Override
	public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue)
	{
		ConfigChangeAwareGetWorkstepInfoAsyncTask task = (ConfigChangeAwareGetWorkstepInfoAsyncTask) takeTask(returnValue.getTaskID());
		if (task == null)
			return;
		WorkstepDocument doc = task.mWorkstepDocument;
		WorkstepControllerResult result = task.mWorkstepControllerResult;
		if (returnValue.getResult() != WebServiceResult.WorkstepInformation_v1 || result == null)
		{
			handleWebServiceError(returnValue.getResult(), WebServiceCall.GetWorkstepInformation_v2, returnValue.getException(), null);
			return;
		}
		if (result.mBaseResult != BaseResult.ok)
		{
			handleWebServiceError(WebServiceResult.WorkstepInformation_v1_Error, WebServiceCall.GetWorkstepInformation_v2, null, result);
			return;
		}
		try
		{
			doc.setWorkstepInfo(WorkStepInformation.FromXmlElement(result.mOkInfo.getChild(WorkStepInformation.XmlRootNode)));
		}
		catch (exceptions.UnsupportedWorkstepinformationException e)
		{
			handleWebServiceError(WebServiceResult.UnsupportedWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, e, null);
			return;
		}
		catch (exceptions.InvalidWorkstepinformationException e)
		{
			handleWebServiceError(WebServiceResult.InvalidWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, e, null);
			return;
		}
		doc.mWorkstepInfo.defineCorrespondingPagesForTasks();
		if (doc.mWorkstepInfo.mDocumentName != null)
			doc.mWorkstepName = doc.mWorkstepInfo.mDocumentName;

		ConfigChangeAwareGetDocIdAsyncTask docIdTask = new ConfigChangeAwareGetDocIdAsyncTask(this, this);
		docIdTask.mWebService = task.mWebService;
		docIdTask.mWorkstepDocument = doc;
		docIdTask.mWorkstepId = doc.getWorkstepIdOnServer();
		docIdTask.mServerConvertpdf2jpgConfig = createImageConvertConfiguration();
		docIdTask.mLastWebServiceCall = WebServiceCall.GetWorkstepDocumentImages_v2;
		ThreadPool.sharedInstance().enqueue(docIdTask);
	}

	private float getGfxResolution()
	{
		return Float.valueOf(mPreferences.getString(getString(R.string.pref_key_gfx_resolution), getString(R.string.pref_default_gfx_resolution)));
	}

	/** The page images are asked for as PNG at the resolution the settings give. */
	private Element createImageConvertConfiguration()
	{
		Element quality = new Element("ImageQuality");
		quality.addContent(new Element("Dpi").setText(String.valueOf(Math.round(getGfxResolution()))));
		quality.addContent(new Element("BackgroundColor").setText("#FFFFFF"));
		return new Element("ImageConvertConfiguration").addContent(quality);
	}

	/**
	 * The page list is okInfo/DocumentImages with one PageImage (PageNumber, DocumentId, Dpi,
	 * Width, Height) for each page. Each page gets a BitmapReference, and the images are downloaded,
	 * the first page first.
	 */
	@Override
	public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType returnValue)
	{
		ConfigChangeAwareGetDocIdAsyncTask task = (ConfigChangeAwareGetDocIdAsyncTask) takeTask(returnValue.getTaskID());
		if (task == null)
			return;
		WorkstepDocument doc = task.mWorkstepDocument;
		WorkstepControllerResult result = task.mWorkstepControllerResult;
		if (returnValue.getResult() != WebServiceResult.WorkstepDocumentImages_v1 || result == null || result.mBaseResult != BaseResult.ok)
		{
			handleWebServiceError(result == null ? returnValue.getResult() : WebServiceResult.WebService_Server_Error,
					WebServiceCall.GetWorkstepDocumentImages_v2, returnValue.getException(), result);
			return;
		}
		Vector<BitmapReference> pages = new Vector<BitmapReference>();
		for (Element image : result.mOkInfo.getChild("DocumentImages").getChildren("PageImage"))
		{
			String resolution = image.getChildTextTrim("Dpi");
			BitmapReference page = new BitmapReference(image.getChildTextTrim("DocumentId"), resolution == null ? -1 : Float.parseFloat(resolution));
			page.setPath2File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(doc.getPath4Saving2Disk() + "_page" + pages.size() + ".png", this).getPath());
			pages.add(page);
		}
		doc.mBitmapRefVector = pages;
		doc.mPageIndex = -1;
		doc.initializeViewParameters(getGfxResolution(), 0);
		doc.setDefaultDPIinBitmapRefsWithoutDPI();
		doc.mHasAnyImageDocIdLoaded = true;
		doc.mImagesDownloadCompleted = false;
		createSignatureRectangles(doc);
		if (!pages.isEmpty())
			new File(pages.get(0).getPath2File()).getParentFile().mkdirs();
		for (int i = 0; i < pages.size(); i++)
		{
			ImageDownloadParameters parameters = new ImageDownloadParameters();
			parameters.setWebService(task.mWebService);
			parameters.setPDFDocument(doc.mPDFDocument);
			parameters.setPagenumber(i);
			parameters.setBitmapReference(pages.get(i));
			parameters.setUsedGfxFormat("png");
			parameters.setWorkstepId(doc.getWorkstepIdOnServer());
			ConfigChangeAwareImageDownloadAsyncTask imageTask = new ConfigChangeAwareImageDownloadAsyncTask(parameters, this, this);
			imageTask.mTaskID = doc.getWorkstepId() + "_page" + i;
			imageTask.mWorkstepDocument = doc;
			imageTask.mLastWebServiceCall = WebServiceCall.GetFileWithId_v2;
			ThreadPool.sharedInstance().enqueue(imageTask);
		}
		if (doc == mCurrentDocument)
			showDocument(doc);
		saveWorkstepDocument(doc);
	}

	/** Signature fields of the workstep information as rectangles in page pixels. */
	private void createSignatureRectangles(WorkstepDocument doc)
	{
		doc.mRects = new ArrayList<SignatureRectangle>();
		if (doc.mWorkstepInfo.mSignaturesInfo == null)
			return;
		for (Sig sig : doc.mWorkstepInfo.mSignaturesInfo.mSignatures)
		{
			float dpi = doc.getDPIofPage(sig.mPage - 1);
			WorkStepInformation.PageSize pageSize = doc.mWorkstepInfo.mPageSizes == null ? null : doc.mWorkstepInfo.mPageSizes.get(sig.mPage);
			float top = pageSize == null ? sig.mY : pageSize.getHeight() - sig.mY - sig.mHeight;
			SignatureRectangle rect = new SignatureRectangle();
			rect.getDocRect().set(Calculate.Points2Pixel(sig.mX, dpi), Calculate.Points2Pixel(top, dpi),
					Calculate.Points2Pixel(sig.mX + sig.mWidth, dpi), Calculate.Points2Pixel(top + sig.mHeight, dpi));
			rect.setPage(sig.mPage);
			rect.mId = sig.mId;
			rect.mIsEnabled = sig.mIsEnabled;
			rect.mIsCompleted = sig.mIsCompleted;
			rect.mRequired = sig.mRequired;
			rect.mPDF_X = sig.mX;
			rect.mPDF_Y = sig.mY;
			rect.mPDF_Width = sig.mWidth;
			rect.mPDF_Height = sig.mHeight;
			if (sig.mParamsBundle != null)
				rect.mParamsBundle = sig.mParamsBundle;
			rect.mIndex = doc.mRects.size();
			doc.mRects.add(rect);
		}
	}

	@Override
	public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue)
	{
		ConfigChangeAwareImageDownloadAsyncTask task = (ConfigChangeAwareImageDownloadAsyncTask) takeTask(returnValue.getTaskID());
		if (task == null)
			return;
		WorkstepDocument doc = task.mWorkstepDocument;
		int page = task.mImageDownloadParameters.getPagenumber();
		BitmapReference reference = task.mImageDownloadParameters.getBitmapReference();
		if (returnValue.getResult() != WebServiceResult.PagePNGBytes || !reference.isCached2Disk())
		{
			handleWebServiceError(returnValue.getResult() == WebServiceResult.PagePNGBytes ? WebServiceResult.WebService_Generic_Error : returnValue.getResult(),
					WebServiceCall.GetFileWithId_v2, returnValue.getException(), null);
			return;
		}
		if (doc == mCurrentDocument && Math.abs(page - mDocumentView.getCurrentItem()) <= 1)
		{
			mDocumentView.setImageForItem(BitmapFactory.decodeFile(reference.getPath2File()), ZoomMode.FullKeep, page);
			if (page == doc.mPageIndex)
				documentShownOnScreen(doc);
		}
		if (doc == mCurrentDocument)
			mThumbnailListView.update();
		if (!doc.mImagesDownloadCompleted && doc.allPageImagesDownloaded())
		{
			doc.mImagesDownloadCompleted = true;
			saveWorkstepDocument(doc);
			SdkManager.sharedInstance().onWorkstepDocumentCompleteleyDownloaded(doc.getWorkstepIdOnServer());
		}
	}

	/** Puts the workstep into the pager, the thumbnail strip and the drawer, and shows its page. */
	private void showDocument(WorkstepDocument doc)
	{
		mCurrentDocument = doc;
		mDocumentView.setSignatureRectangles(doc.mRects);
		mDocumentView.setTextAnnotations(doc.getTextAnnotations());
		mDocumentView.setReadingTaskRectangles(doc.mReadingRects);
		mDocumentView.setPdfFormsGroups(doc.mWorkstepInfo != null && doc.mWorkstepInfo.mPdfForms != null
				&& doc.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null ? doc.mWorkstepInfo.mPdfForms.getPdfFormsGroups() : new ArrayList<PdfFormsGroup>());
		if (doc.mBitmapRefVector == null)
			return;
		mDocumentView.setBitmapRefVector(doc.mBitmapRefVector);
		mThumbnailListView.setWorkstep(doc);
		mNavigationDrawer.setWorkstep(doc);
		showPage(Math.max(doc.mPageIndex, 0), ZoomMode.FullPage);
		supportInvalidateOptionsMenu();
	}

	/** Fires onDocumentInitiallyLoadedToScreen the first time a page of the workstep is shown. */
	private void documentShownOnScreen(WorkstepDocument doc)
	{
		if (!mShownDocuments.contains(doc.getWorkstepId()))
		{
			mShownDocuments.add(doc.getWorkstepId());
			SdkManager.sharedInstance().onDocumentInitiallyLoadedToScreen(getWorkstepFile(doc).getAbsolutePath());
		}
	}

	/**
	 * A failed call shows the dialog for its kind of error, unless the app's listener says it
	 * handles the error itself. Errors the server reports carry its error code and message.
	 */
	private void handleWebServiceError(WebServiceResult result, WebServiceCall call, Exception ex, WorkstepControllerResult controllerResult)
	{
		if (SdkManager.sharedInstance().onWebServiceResultError(result, call, ex))
			return;
		Bundle args = new Bundle();
		GenericSimpleDialog.DialogType type;
		if (controllerResult != null && controllerResult.mErrorInfo != null)
		{
			type = GenericSimpleDialog.DialogType.UNKNOWN_ERROR;
			args.putString("UNKNOWN_ERROR_TITLE", controllerResult.mErrorInfo.getError());
			args.putString("UNKNOWN_ERROR_MESSAGE", controllerResult.mErrorInfo.getErrorMessage());
		}
		else if (result == WebServiceResult.Network_Generic_Error)
		{
			NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			type = info != null && info.isConnected() ? GenericSimpleDialog.DialogType.MALFORMED_URL : GenericSimpleDialog.DialogType.NETWORK_ERROR_GENERIC;
		}
		else if (result == WebServiceResult.MalformedURLError)
		{
			type = GenericSimpleDialog.DialogType.MALFORMED_URL;
		}
		else
		{
			type = GenericSimpleDialog.DialogType.GENERIC_ERROR;
		}
		showGenericDialog(type, args);
	}

	public void showGenericDialog(GenericSimpleDialog.DialogType type, Bundle args)
	{
		if (!SdkManager.sharedInstance().onShowDialog(type))
			GenericSimpleDialog.newInstance(type, args).show(getSupportFragmentManager().beginTransaction(), "Generic_Error");
	}

	// =============================================================================================
	// pages
	// =============================================================================================

	/** Shows page index (0-based) with the zoom mode; the index is clamped to the pages there are. */
	private void showPage(int index, ZoomMode mode)
	{
		if (mCurrentDocument == null || mDocumentView.getBitmapRefVector() == null || mDocumentView.getBitmapRefVector().isEmpty())
			return;
		Vector<BitmapReference> pages = mDocumentView.getBitmapRefVector();
		index = Math.max(0, Math.min(index, pages.size() - 1));
		mDocumentView.setCurrentItem(index, false);
		TouchImageView view = mDocumentView.getTouchImageViewAt(index);
		mDocumentView.setCurView(view);
		mCurrentDocument.mPageIndex = index;
		if (view != null)
		{
			if (mode != ZoomMode.FullKeep)
				view.mAktZoomMode = mode;
			if (view.mBitmap == null)
				view.setBitmapReference(pages.get(index));
			if (view.mBitmap != null)
			{
				view.setImage(view.mBitmap, mode);
				documentShownOnScreen(mCurrentDocument);
			}
		}
		mThumbnailListView.setPageNumber(index);
		updateNavigationBar(index + 1, pages.size());
	}

	static void access$5600(DocumentImage documentImage, int index, ZoomMode mode)
	{
		documentImage.showPage(index, mode);
	}

	public void setPageBitmapFromThumbnailList(int index, ZoomMode mode)
	{
		showPage(index, mode);
	}

	/** Page label "page / pages"; -1 for both clears it. Previous and next follow the page. */
	public static void updateNavigationBar(int page, int pageCount)
	{
		if (sPageLabel == null)
			return;
		sPageLabel.setText(page < 0 ? "" : sPageLabel.getContext().getString(R.string.di_page_label, page, pageCount));
		sPreviousButton.setEnabled(page > 1);
		sNextButton.setEnabled(page >= 1 && page < pageCount);
	}

	public void showThumbnailList()
	{
		mThumbnailListView.setVisibility(View.VISIBLE);
	}

	public void setUIButtonsClickable(boolean clickable)
	{
		for (View button : new View[] { sPreviousButton, sNextButton, sFullPageButton, mThumbnailButton })
		{
			if (button != null)
				button.setClickable(clickable);
		}
	}

	// =============================================================================================
	// drawer and the workstep list
	// =============================================================================================

	@Override
	public void updateNavigationDrawer()
	{
		if (mNavigationDrawer != null)
			mNavigationDrawer.update();
		SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocuments);
	}

	@Override
	public void updateNavigationDrawer(NavigationDrawerModes newMode)
	{
		setCurrentNavigationDrawerMode(newMode);
		mNavigationDrawer.updateListFragmentAtPosition(newMode);
	}

	@Override
	public void resetNavigationDrawer()
	{
		mNavigationDrawer.reset();
	}

	@Override
	public void displayNavigationDrawer(boolean display)
	{
		if (display)
			mDrawerLayout.openDrawer(mNavigationDrawer);
		else
			mDrawerLayout.closeDrawer(mNavigationDrawer);
	}

	@Override
	public void setCurrentNavigationDrawerMode(NavigationDrawerModes mode)
	{
		mNavigationDrawer.setCurMode(mNavigationDrawer.convertModeToByte(mode));
	}

	public void selectWorkstepDocumentFromNavigationDrawer(WorkstepDocument doc)
	{
		displayNavigationDrawer(false);
		if (doc != null)
			openWorkstepDocument(doc);
	}

	public FolderList getFolderList()
	{
		return mFolderList;
	}

	public FolderCategoryList getFolderCategoryList()
	{
		return mFolderCategoryList;
	}

	public ArrayList<WorkstepDocument> getWorkstepsInFolder(Folder folder)
	{
		ArrayList<WorkstepDocument> result = new ArrayList<WorkstepDocument>();
		for (WorkstepDocument doc : mWorkstepDocuments)
		{
			Folder docFolder = doc.mFolder != null ? doc.mFolder : Folder.inboxFolder;
			if (docFolder.getName().equals(folder.getName()))
				result.add(doc);
		}
		return result;
	}

	/** Removes the folder's worksteps and, if asked, the folder itself (the inbox always stays). */
	public void removeFolder(Folder folder, boolean removeFolderItself, boolean removeWorksteps)
	{
		if (removeWorksteps)
		{
			for (WorkstepDocument doc : getWorkstepsInFolder(folder))
				removeWorkstepDocument(doc);
		}
		if (removeFolderItself && !folder.getName().equals(Folder.defListName))
			mFolderList.removeFolder(folder);
		saveRecentList();
		updateNavigationDrawer();
	}

	public WorkstepListListener getWorkstepListListener()
	{
		return new WorkstepListListener()
		{
			@Override
			public void onRemoveWorkstepSelected(WorkstepDocument doc)
			{
				Bundle args = new Bundle();
				args.putString(StaticIdentifier.LASTCONFIG_WORKSTEPID, doc.getWorkstepId());
				removeDialog(StaticIdentifier.DIALOG_REMOVEWORKSTEP);
				showDialog(StaticIdentifier.DIALOG_REMOVEWORKSTEP, args);
			}

			@Override
			public void onSyncWorkstepSelected(WorkstepDocument doc, PostSyncAction action)
			{
				syncWorkstepDocument(doc);
			}
		};
	}

	public WorkstepSyncStateListListener getWorkstepSyncStateListListener()
	{
		return new WorkstepSyncStateListListener()
		{
			@Override
			public void onSyncWorkstepSelected(WorkstepDocument doc, PostSyncAction action)
			{
				syncWorkstepDocument(doc);
			}

			@Override
			public void onReloadWorkstepSelected(WorkstepSyncState state)
			{
				WorkstepDocument doc = state.getWorkstepDocument();
				if (doc != null)
				{
					doc.mBitmapRefVector = null;
					openWorkstepDocument(doc);
				}
			}

			@Override
			public void onRemoveWorkstepSelected(WorkstepSyncState state)
			{
				SyncStateManager.sharedInstance().removeItem(state);
				updateNavigationDrawer();
			}
		};
	}

	/**
	 * Removes the workstep, found by its id or by the path of its file, from the list and from
	 * disk; with ask set, the user confirms it first.
	 */
	public void removeWorkstepDocumentFromListAndFile(String workstepIdOrPath, boolean ask)
	{
		WorkstepDocument doc = findWorkstepDocument(workstepIdOrPath);
		if (doc == null)
			return;
		if (ask)
		{
			Bundle args = new Bundle();
			args.putString(StaticIdentifier.LASTCONFIG_WORKSTEPID, doc.getWorkstepId());
			removeDialog(StaticIdentifier.DIALOG_REMOVEWORKSTEP);
			showDialog(StaticIdentifier.DIALOG_REMOVEWORKSTEP, args);
			return;
		}
		removeWorkstepDocument(doc);
		saveRecentList();
		updateNavigationDrawer();
	}

	private void removeWorkstepDocument(WorkstepDocument doc)
	{
		mWorkstepDocuments.remove(doc);
		ThreadPool.sharedInstance().removeTasksOfTypeOfWorkstep(ConfigChangeAwareImageDownloadAsyncTask.class, doc);
		AbsoluteFile.deleteRecursive(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(doc.getWorkstepId(), this));
		if (doc == mCurrentDocument)
		{
			mCurrentDocument = null;
			mDocumentView.setBitmapRefVector(null);
			mNavigationDrawer.reset();
			updateNavigationBar(-1, -1);
		}
	}

	// =============================================================================================
	// saving the worksteps (one file each under recentWorkstepsDir, listed in recentWorkstepDocLinks)
	// =============================================================================================

	private File getWorkstepFile(WorkstepDocument doc)
	{
		if (doc.mOfflineFilenames.isEmpty())
			doc.generateNewOfflineFilename();
		return AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(doc.getPath4Saving2Disk(), this);
	}

	private void saveWorkstepDocument(WorkstepDocument doc)
	{
		try
		{
			File file = getWorkstepFile(doc);
			file.getParentFile().mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(doc);
			out.close();
		}
		catch (Exception e)
		{
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.FileWriteError, e);
		}
		saveRecentList();
	}

	private void saveRecentList()
	{
		try
		{
			PrintWriter writer = new PrintWriter(new File(getFilesDir(), RECENT_LIST_FILE));
			for (WorkstepDocument doc : mWorkstepDocuments)
			{
				if (getWorkstepFile(doc).exists())
					writer.println(doc.getPath4Saving2Disk());
			}
			writer.close();
			SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocuments);
		}
		catch (Exception e)
		{
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.FileWriteError, e);
		}
	}

	private void loadWorkstepDocuments()
	{
		mWorkstepDocuments = new ArrayList<WorkstepDocument>();
		File list = new File(getFilesDir(), RECENT_LIST_FILE);
		if (!list.exists())
			return;
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(list));
			String line;
			while ((line = reader.readLine()) != null)
			{
				try
				{
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(line, this)));
					WorkstepDocument doc = (WorkstepDocument) in.readObject();
					in.close();
					if (doc.mFolder != null && !mFolderList.hasFolder(doc.mFolder))
						mFolderList.addFolder(doc.mFolder);
					mWorkstepDocuments.add(doc);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			reader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// =============================================================================================
	// menu
	// =============================================================================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.document_image, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		ActionBarPolicy policy = new ActionBarPolicy(mCurrentDocument);
		policy.lockState = mLockState;
		policy.iabManager = sOpenIABManager;
		policy.applyPolicyToMenu(menu, mPreferences, this, mCurrentDocument != null, mWorkstepDocuments);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;
		int id = item.getItemId();
		if (id == R.id.opt_tasks)
		{
			updateNavigationDrawer(NavigationDrawerModes.TaskList);
			displayNavigationDrawer(true);
		}
		else if (id == R.id.opt_sync_all)
		{
			syncAllWorkstepDocuments(true, true);
		}
		else if (id == R.id.opt_sync && mCurrentDocument != null)
		{
			syncWorkstepDocument(mCurrentDocument);
		}
		else if (id == R.id.opt_annotation)
		{
			mDocumentView.openTextAnnotation();
		}
		else if (id == R.id.opt_finish)
		{
			finishWorkstep(true);
		}
		else if (id == R.id.opt_reject)
		{
			rejectWorkstep(null);
		}
		else if (id == R.id.opt_remove_recentlist)
		{
			showDialog(StaticIdentifier.DIALOG_CONFIRM_DELETE_RECENTLIST);
		}
		else if (id == R.id.opt_save)
		{
			SdkManager.sharedInstance().onSaveDocument();
		}
		else if (id == R.id.opt_close)
		{
			if (!SdkManager.sharedInstance().onCloseDocument())
				finish();
		}
		else if (id == R.id.opt_prefs)
		{
			startActivity(new Intent(this, MainSettingsActivity.class));
		}
		else if (id == R.id.opt_about)
		{
			showGenericDialog(GenericSimpleDialog.DialogType.ABOUT, null);
		}
		else if (id == R.id.opt_lock_document)
		{
			mLockState = DocumentLockState.LOCKED;
			supportInvalidateOptionsMenu();
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// =============================================================================================
	// dialogs
	// =============================================================================================

	@Override
	protected Dialog onCreateDialog(int id, final Bundle args)
	{
		switch (id)
		{
		case StaticIdentifier.DIALOG_REMOVEWORKSTEP:
			final String workstepId = args.getString(StaticIdentifier.LASTCONFIG_WORKSTEPID);
			return new AlertDialog.Builder(this).setMessage(getString(R.string.di_remove_workstep, workstepId))
					.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							removeWorkstepDocumentFromListAndFile(workstepId, false);
						}
					}).setNegativeButton(R.string.cancelText, null).create();
		case StaticIdentifier.DIALOG_CONFIRM_DELETE_RECENTLIST:
			return new AlertDialog.Builder(this).setMessage(R.string.di_remove_recent_list)
					.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							for (WorkstepDocument doc : new ArrayList<WorkstepDocument>(mWorkstepDocuments))
								removeWorkstepDocument(doc);
							new File(getFilesDir(), RECENT_LIST_FILE).delete();
							updateNavigationDrawer();
						}
					}).setNegativeButton(R.string.cancelText, null).create();
		default:
			return super.onCreateDialog(id, args);
		}
	}

	// =============================================================================================
	// touch on a page, form filling, text annotations, reading tasks
	// =============================================================================================

	/** A tap on a page, after the pager has hit-tested it. */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (isDocumentLocked() || mCurrentDocument == null)
			return false;
		if (mDocumentView.mPdfFormFieldClicked && mDocumentView.getAktPdfFormField() != null)
		{
			activateFormField(mDocumentView.getAktPdfFormField(), true);
			return true;
		}
		SignatureRectangle rect = mDocumentView.getAktRect();
		if (rect != mDocumentView.getEmptyRect() && rect.mIsEnabled && !rect.mIsCompleted)
		{
			startCaptureSignature(rect);
			return true;
		}
		return false;
	}

	/** Starts the signature capture for the field, unless the app handles it itself. */
	private void startCaptureSignature(SignatureRectangle rect)
	{
		if (SdkManager.sharedInstance().onCaptureSignature(getWorkstepFile(mCurrentDocument).getAbsolutePath(), rect.mId))
			return;
		BitmapReference page = mCurrentDocument.mBitmapRefVector.get(rect.getPage() - 1);
		Intent intent = new Intent(this, CaptureSignature.class);
		intent.putExtra(CaptureSignature.BUNDLE_SIGPOSITIONING, SignatureParams.getSigPositioning(rect.mParamsBundle));
		intent.putExtra(CaptureSignature.BUNDLE_DPI, page.getDPI());
		intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCLEFT, rect.getDocRect().left);
		intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCRIGHT, rect.getDocRect().right);
		intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCTOP, rect.getDocRect().top);
		intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCBOTTOM, rect.getDocRect().bottom);
		intent.putExtra(CaptureSignature.BUNDLE_BACKGROUNDIIMAGEPATH, page.getPath2File());
		intent.putExtra(CaptureSignature.BUNDLE_BIO_VERIFICATION, "1".equals(rect.mParamsBundle.getString(Sig.XmlNameParamBio)));
		intent.putExtra(CaptureSignature.BUNDLE_AKT_RECT_ID, rect.mId);
		intent.putExtra(CaptureSignature.BUNDLE_AKT_WORKSTEP_ID, mCurrentDocument.getWorkstepId());
		startActivityForResult(intent, StaticIdentifier.REQUESTCODECAPTURE);
	}

	private void activateFormField(PdfFormField field, boolean toggle)
	{
		if (field == null)
			return;
		mDocumentView.setAktPdfFormField(field);
		formFillingEnabled = true;
		sFormFillingHandler.activateFormField(field, false, toggle, false);
		if (field.getPositionPageIndex() != mDocumentView.getCurrentItem())
			showPage(field.getPositionPageIndex(), ZoomMode.FullKeep);
		mDocumentView.navigateToRect(field.getDocRect());
		mDocumentView.updateFormFillingEditTextVisibility();
		mDocumentView.invalidate();
	}

	static void access$6600(DocumentImage documentImage, PdfFormField field, boolean toggle)
	{
		documentImage.activateFormField(field, toggle);
	}

	public void endFormFillingMode(boolean apply)
	{
		if (apply && sFormFillingHandler.getFormsGroup() != null)
			sFormFillingHandler.getFormsGroup().persistOnScreenValues();
		sFormFillingHandler.endFormFilling();
		mDocumentView.unsetAktPdfFormField();
		formFillingEnabled = false;
		mDocumentView.invalidate();
		supportInvalidateOptionsMenu();
	}

	/** After cancelling form filling, the fields show their stored values again. */
	private void afterFormFillingCancelled()
	{
		for (PdfFormsGroup group : mDocumentView.mPdfFormsGroups)
			group.initOnScreenValues();
		mDocumentView.invalidate();
	}

	static void access$4700(DocumentImage documentImage)
	{
		documentImage.afterFormFillingCancelled();
	}

	@Override
	public void onNextFormFieldRequested()
	{
		PdfFormField next = sFormFillingHandler.getNextFormField();
		if (next != null)
			activateFormField(next, false);
		else
			endFormFillingMode(true);
	}

	@Override
	public void onFormFieldDataChanged(PdfFormField field)
	{
		mDocumentView.invalidate();
	}

	@Override
	public void onCloseTriggered()
	{
		endFormFillingMode(true);
	}

	/** The text annotation is done: the bar closes and the workstep keeps its annotations. */
	private void textAnnotationDone()
	{
		mDocumentView.hideEditTextAnnotation();
		mDocumentView.unsetAktTextAnnotation();
		if (mCurrentDocument != null)
		{
			mCurrentDocument.setTextAnnotations(mDocumentView.mTextAnnotations);
			saveWorkstepDocument(mCurrentDocument);
		}
		supportInvalidateOptionsMenu();
	}

	static void access$7400(DocumentImage documentImage)
	{
		documentImage.textAnnotationDone();
	}

	public void refreshTextAnnotations()
	{
		Matrix docMatrix = new Matrix();
		mDocumentView.getCurMatrix().invert(docMatrix);
		mDocumentView.updateTextAnnotations(docMatrix, mDocumentView.getCurMatrix(), mDocumentView.getCurrentItem());
		mDocumentView.invalidate();
	}

	@Override
	public void onConfirmReadingTaskGotFocus(ReadingTaskRectangle focusedTask)
	{
		mDocumentView.invalidate();
	}

	@Override
	public void onConfirmReadingTaskLostFocus(ReadingTaskRectangle unfocusedTask)
	{
		mDocumentView.invalidate();
	}

	public boolean isDocumentLocked()
	{
		return mLockState == DocumentLockState.LOCKED;
	}

	// =============================================================================================
	// members of the later parts of the screen (tasks, sync, templates, files, attachments)
	// =============================================================================================

	public void openFileExplorer()
	{
		String file = SdkManager.sharedInstance().onStartOpenFileIntent();
		if (file == null || file.length() == 0)
		{
			Intent intent = new Intent(this, AndroidExplorer.class);
			intent.putExtra(AndroidExplorer.BUNDLE_USE_PDF_FILE_FILTER, true);
			startActivityForResult(intent, StaticIdentifier.REQUESTCODEFILEEXLORER);
		}
	}

	public void startAutoStepping()
	{
		if (mCurrentDocument == null || !mCurrentDocument.hasTasksAvailable())
			return;
		for (Task task : mCurrentDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks())
		{
			if (!task.isCompleted() && task.mIsEnabled)
			{
				taskClicked(task, false);
				return;
			}
		}
	}

	/** Shows the page of the task and selects its signature field or reading area. */
	public void taskClicked(Task task, boolean startAction)
	{
		displayNavigationDrawer(false);
		if (task.getCorrespondingPage() > 0)
			showPage(task.getCorrespondingPage() - 1, ZoomMode.FullKeep);
		mDocumentView.switchToRectWithId(task.mID);
		mDocumentView.switchToReadingRectWithId(task.mID);
		mDocumentView.invalidate();
		SignatureRectangle rect = mDocumentView.getAktRect();
		if (startAction && rect != mDocumentView.getEmptyRect() && rect.mId.equals(task.mID) && !rect.mIsCompleted)
			startCaptureSignature(rect);
	}

	public void syncAllWorkstepDocuments(boolean showCancelButton, boolean showErrorDialog)
	{
		for (WorkstepDocument doc : mWorkstepDocuments)
		{
			if (doc.isUnSynced())
				syncWorkstepDocument(doc);
		}
	}

	private void syncWorkstepDocument(WorkstepDocument doc)
	{
		SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocuments);
	}

	public void finishWorkstep(boolean ask)
	{
		if (mCurrentDocument != null)
			SdkManager.sharedInstance().onFinishDocument(getWorkstepFile(mCurrentDocument).getAbsolutePath());
	}

	public void rejectWorkstep(String reason)
	{
		if (mCurrentDocument != null)
			SdkManager.sharedInstance().onRejectDocument(getWorkstepFile(mCurrentDocument).getAbsolutePath());
	}

	public void showAttachment(Attachment attachment)
	{
	}

	/** The stored templates: one entry a template name, with the path of its folder. */
	public Bundle getTemplateList()
	{
		Bundle templates = new Bundle();
		File[] dirs = AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateDir(this).listFiles();
		if (dirs != null)
		{
			for (File dir : dirs)
			{
				if (new File(dir, "template").exists())
					templates.putString(dir.getName(), dir.getAbsolutePath());
			}
		}
		return templates;
	}

	public Template loadTemplateFromFile(File file)
	{
		return null;
	}

	// =============================================================================================
	// free workstep counter and licence
	// =============================================================================================

	public static Context getAppContext()
	{
		return sAppContext;
	}

	public static SharedPreferences getLicensePreference()
	{
		return sAppContext.getSharedPreferences(StaticIdentifier.ACTIVATION_PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getAppVersion()
	{
		return SdkManager.sSDK_Version;
	}

	public static String getAppBuildDate()
	{
		return sAppContext.getString(R.string.di_build_date);
	}

	private static WorkstepCounter getWorkstepCounter()
	{
		if (sWorkstepCounter == null)
			sWorkstepCounter = WorkstepCounter.loadWorkstepCounterFromFile(-1, null);
		return sWorkstepCounter;
	}

	public static WorkstepFreeCounterlistCheckResult check4Workstep2BAdded2FreeCounterList(String workstepId)
	{
		return getWorkstepCounter().check4Workstep2BAdded2FreeCounterList(workstepId, sAppContext);
	}

	public static ShowSignedWithResult getShowSignedWithResult(boolean freeSigningAvailable)
	{
		if (sOpenIABManager != null && sOpenIABManager.isIABSubscribed())
			return ShowSignedWithResult.DontBecauseSubscribed;
		return freeSigningAvailable ? ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable
				: ShowSignedWithResult.DoBecauseNoMoreFreeWorkstepSignsAvailable;
	}

	public static int getFreeWorkstepsLeft()
	{
		return getWorkstepCounter().getFreeWorkstepsLeft();
	}

	public static Date getNextNewCounterDate()
	{
		return getWorkstepCounter().getNextNewCounterDate();
	}

	public static int getMaxFreeWorksteps()
	{
		return getWorkstepCounter().getMaxFreeWorksteps();
	}

	// =============================================================================================
	// results of the other tasks (their jobs belong to the later parts of the screen)
	// =============================================================================================

	@Override
	public void handleTaskProgress(String taskName, int progress)
	{
	}

	/** Tasks that only report a result code are taken out of the pool; errors are shown. */
	private void handleOtherResult(String taskId, WebServiceResult result, WebServiceCall call, Exception ex)
	{
		ConfigChangeAwareAsyncTask task = takeTask(taskId);
		if (task != null && result != null && result.toString().endsWith("_Error"))
			handleWebServiceError(result, call, ex, null);
	}

	@Override
	public void handleAsyncTaskResult(WebServiceResult result)
	{
	}

	@Override
	public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
	{
		handleOtherResult(result.getTaskID(), result.getResult(), null, result.getException());
	}

	@Override
	public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType returnValue)
	{
		handleOtherResult(returnValue.getTaskID(), returnValue.getResult(), null, returnValue.getException());
	}

	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue)
	{
		handleOtherResult(returnValue.getTaskID(), returnValue.getResult(), WebServiceCall.GetFileWithIdChunk_v2, returnValue.getException());
	}

	@Override
	public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue)
	{
		handleOtherResult(returnValue.getTaskID(), returnValue.getResult(), null, returnValue.getException());
	}

	@Override
	public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue)
	{
		handleOtherResult(returnValue.getTaskID(), returnValue.getResult(), WebServiceCall.GetFileWithIdChunk_v2, returnValue.getException());
	}

	@Override
	public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
	{
		handleOtherResult(result.getTaskID(), result.getResult(), null, result.getException());
	}

	@Override
	public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result)
	{
	}

	@Override
	public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result)
	{
	}

	@Override
	public void handleEnrollmentTaskResult(AbstractWebServiceResult result)
	{
	}

	@Override
	public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, boolean batchWorkstepProcessing, boolean batchProcessWithGestureProcessing)
	{
	}

	@Override
	public void handleAddBioUserResult(AbstractWebServiceResult result)
	{
	}

	@Override
	public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result)
	{
	}

	@Override
	public void handleSignatureVerifyResult(AbstractWebServiceResult result)
	{
	}

	@Override
	public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult returnValue)
	{
	}

	@Override
	public void handleLoadMappingLogoAsyncTaskResult(byte[] imageData)
	{
	}

	@Override
	public void handleAddProfileResult(AbstractWebServiceResult result)
	{
	}

	@Override
	public void handleGetUserInformationResult(AbstractWebServiceResult result)
	{
	}

	@Override
	public void handleGetProfileInformationResult(AbstractWebServiceResult result)
	{
	}
}
