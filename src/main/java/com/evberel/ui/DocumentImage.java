/*
 * Runs the signing screen for server-side worksteps: a workstep is opened from a start intent, a
 * PDF, a template or the drawer, and its information, page list and page images arrive through a
 * chain of ThreadPool tasks whose handle…Result callbacks each take their task out of the pool and
 * enqueue the next step. User actions such as signing, form filling, finish, reject, undo,
 * attachments and reading confirmations become WorkstepWebserviceRequestData that a general task
 * held in mGeneralTask sends, or that is stored under a new offline file of the workstep for a
 * later sync. Each workstep is Java-serialized to its own file and listed in a list file; folders
 * and categories share one more file, and templates are read through EncryptedSerialization keyed
 * by their folder name. State that must outlive a configuration change (tasks, current and
 * uploaded document, lock, temp file) goes through onRetainCustomNonConfigurationInstance and is
 * read back in onCreate.
 */
package com.evberel.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.crypto.EncryptedSerialization;
import com.evberel.enums.AttachMode;
import com.evberel.enums.AttachType;
import com.evberel.enums.BaseResult;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.DocumentLockState;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.SyncState;
import com.evberel.enums.TaskType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AttachmentFileHandler;
import com.evberel.helper.Calculate;
import com.evberel.helper.Compress;
import com.evberel.helper.Draw;
import com.evberel.helper.LibraryLoader;
import com.evberel.helper.LicenseDeviceRowItem;
import com.evberel.helper.Network;
import com.evberel.helper.SignatureParams;
import com.evberel.helper.UrlUtils;
import com.evberel.helper.XmlHandling;
import com.evberel.helper.listeners.ConfirmReadingTaskFocusListener;
import com.evberel.helper.listeners.NavigationDrawerListener;
import com.evberel.helper.listeners.WorkstepListListener;
import com.evberel.helper.listeners.WorkstepSyncStateListListener;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.inapp.openiab.OpenIABManager;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.Folder;
import com.evberel.signature.FolderCategory;
import com.evberel.signature.FolderCategoryList;
import com.evberel.signature.FolderList;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.Packet;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.ui.adapters.CategoryListAdapter;
import com.evberel.ui.adapters.FormFillingComboBoxListAdapter;
import com.evberel.ui.adapters.IListAdapterListener;
import com.evberel.ui.adapters.LicenseListAdapter;
import com.evberel.ui.adapters.NavigationDrawerSpecificWorkstepTabPagerAdapter;
import com.evberel.ui.adapters.NavigationDrawerTabPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.GetLicenseDetailsForUserConfiguration;
import com.evberel.webservice.GetLicenseDetailsForUserResult;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.SignatureVerifyResult;
import com.evberel.webservice.thread.AsyncMethods;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCreateWorkstepAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareSignatureVerifyTask;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.GetFileWithIdChunk_v2_Parameters;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v2_Parameters;
import com.evberel.webservice.thread.ImageDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import com.evberel.webservice.thread.TemplateDownloadReturnType;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.ClientAction;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.ReadingTaskPosition;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.Signature;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;
import com.haibison.android.lockpattern.LockPatternActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.jdom2.Element;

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
	/**
	 * Keys of the map that onRetainCustomNonConfigurationInstance fills and onCreate reads back;
	 * each value has to be put and read under the same key.
	 */
	private static final String TASKS_KEY = "WebServiceTasks";
	private static final String DOCUMENT_ON_SCREEN_KEY = "DocumentOnScreen";
	private static final String UPLOAD_DOCUMENT_KEY = "UploadDocument";
	private static final String UPLOAD_CONFIGURATION_KEY = "UploadConfiguration";
	/** Scheme of the link made from a start intent's extras; its protocol comes from the extras. */
	private static final String EXTRAS_SCHEME = "significant";

	/**
	 * Kept static so the static licence and counter helpers near the end work without an activity;
	 * it is set first thing in onCreate, so those helpers need onCreate to have run once.
	 */
	private static Context sAppContext;
	/**
	 * Name of the folder under external storage that getPublicFolder uses; it is read from the
	 * settings in every onResume, so it is null until the first resume.
	 */
	public static String mPublicsigdatafolder;
	/**
	 * Static so listener classes and showPage can reach it; showPage changes its icon to match the
	 * zoom mode of the page it shows.
	 */
	public static ImageButton sFullPageButton;
	/**
	 * The screen's one form-filling handler, built in setupFormFillingBar and given every control
	 * of the bar; the list-box and combo-box dialogs act on its active field.
	 */
	public static FormFillingHandler sFormFillingHandler;
	/**
	 * Static page bar views, so the static updateNavigationBar can change them; it returns early
	 * while sPageLabel is still unset.
	 */
	private static TextView sPageLabel;
	private static View sPreviousButton;
	private static View sNextButton;
	/**
	 * Loaded in onCreate; getWorkstepCounter loads it lazily if a static helper runs while it is
	 * still null.
	 */
	private static WorkstepCounter sWorkstepCounter;
	/** The free worksteps of a counting period: WorkstepCounter's own default (its field default). */
	private static final int FREE_WORKSTEPS = 3;
	/**
	 * Billing manager; getShowSignedWithResult reads its subscription state, and a null manager
	 * counts as not subscribed.
	 */
	private static OpenIABManager sOpenIABManager;

	/**
	 * Pager of page views; it also holds the signature, reading and form rectangles and the text
	 * annotations of the workstep shown, and this screen is its touch listener.
	 */
	public TouchImageViewPager mDocumentView;
	public ThumbnailListView mThumbnailListView;
	/**
	 * True from activateFormField until endFormFillingMode.
	 */
	public boolean formFillingEnabled = false;

	private SharedPreferences mPreferences;
	private DrawerLayout mDrawerLayout;
	private NavigationDrawer mNavigationDrawer;
	private DocumentImageDrawerToggle mDrawerToggle;
	private View mThumbnailButton;
	/**
	 * Worksteps known on the device, in the order written to the list file; a workstep joins once
	 * its information has arrived, or when it is read back at start.
	 */
	private ArrayList<WorkstepDocument> mWorkstepDocuments = new ArrayList<WorkstepDocument>();
	/**
	 * The workstep being opened or shown; while another one is opening it differs from
	 * mDocumentOnScreen, and the information callback switches back if that open fails.
	 */
	private WorkstepDocument mCurrentDocument;
	/** The workstep whose pages are on screen; it is the current one again when another fails to open. */
	private WorkstepDocument mDocumentOnScreen;
	private FolderList mFolderList;
	private FolderCategoryList mFolderCategoryList;
	/**
	 * LOCKED makes onTouch ignore taps on the pages; lockDocument and unlockDocument switch it,
	 * and the menu policy reads it.
	 */
	private DocumentLockState mLockState = DocumentLockState.UNLOCKED;
	/** The running general call (signing etc.); it reports only its result code. */
	private ConfigChangeAwareAsyncTaskGeneral mGeneralTask;
	/** Worksteps whose first page was already shown, so onDocumentInitiallyLoadedToScreen fires once. */
	private ArrayList<String> mShownDocuments = new ArrayList<String>();
	/** The document being uploaded for a new workstep, and the workstep configuration it gets. */
	private WorkstepDocument mUploadDocument;
	/**
	 * Root element sent as the new workstep's configuration: an empty AdhocWorkstepConfiguration
	 * for an opened PDF, or a template's stored configuration.
	 */
	private Element mUploadConfiguration;
	/** What the fetched document content is for (save, send, view in, open with, feedback), and its file name. */
	private PostSyncAction mDocumentContentAction;
	/**
	 * File name in the public folder that the first fetched content is written to; a flattened
	 * copy gets the flattened suffix before .pdf.
	 */
	private String mDocumentContentFileName;
	/** The e-mail address the licence calls are made for. */
	private String mLicenseEmail;
	/** When (elapsed real time) the locked document unlocks itself. */
	private long mLockEndTime;
	/**
	 * Runs the lock countdown and the auto-sync; both are taken off it on pause or destroy.
	 */
	private final Handler mHandler = new Handler();
	/** Closes the app (SIGNificant ends with RESULT_OK instead), as a workstep's client action may ask. */
	private static final int DIALOG_CLOSE_APP = -1;
	/** The progress dialog of the syncs the user started. */
	private ProgressDialog mProgressDialog;
	/** A finish, reject or undo that waits for the login the server asked for. */
	private ConfigChangeAwareAsyncTaskGeneral mCredentialsTask;
	/** Auto-stepping: each time the workstep is loaded again, the next open task is shown. */
	private boolean mAutoStepping;
	/** The attachment being picked: the id and mode its task gives (null from the menu), the camera's photo, the request. */
	private String mAttachmentId;
	/**
	 * Null when the menu started the attachment, so the mode is asked for after the file is
	 * picked.
	 */
	private AttachMode mAttachMode;
	/**
	 * The file the camera writes its photo into; it is handed over through the retained map, since
	 * the camera's result may reach a new instance of the screen.
	 */
	private File mTempFile;
	/**
	 * Built once the picked file is read; sendAttachment sets its call from the mode and sends it.
	 */
	private WorkstepWebserviceRequestData mAttachmentRequest;
	/** The attachment being downloaded to be shown. */
	private Attachment mAttachmentDownload;

	// =============================================================================================
	// start
	// =============================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before anything else, so the static helpers that read sAppContext work during the
		// rest of onCreate.
		sAppContext = getApplicationContext();
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The new instance is not kept; only the work of its constructor is wanted here.
		new DeviceUuidFactory(this);
		// the free-workstep counter, and the billing that sells the subscriptions which lift it
		sWorkstepCounter = WorkstepCounter.loadWorkstepCounterFromFile(FREE_WORKSTEPS, null);
		// Billing setup starts on every create; its subscription state is read later by
		// getShowSignedWithResult and by the menu policy.
		sOpenIABManager = new OpenIABManager(this, this, true, false);
		sOpenIABManager.startSetup();
		// Registered for the whole life of the screen and unregistered in onDestroy, so
		// CaptureSignature's verification requests reach verifySignature.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBioVerificationReceiver, new IntentFilter(CaptureSignature.INTENT_BIO_VERIFICATION_ACTION));
		// The layout must be in place before the findViewById calls below.
		setContentView(R.layout.document_image);

		mDocumentView = (TouchImageViewPager) findViewById(R.id.document_view);
		mDocumentView.setOnTouchListener(this);
		mDocumentView.setOnConfirmReadingFocusListener(this);
		mThumbnailListView = (ThumbnailListView) findViewById(R.id.thumbnail_list_view);
		// The bars need mDocumentView assigned above, because they hand it their edit fields and
		// text watcher.
		setupTextAnnotationBar();
		setupFormFillingBar();
		setupPageBar();
		// Must run before setViewPagerAdapter and updateNavigationBar below, which use
		// mNavigationDrawer and the page bar views.
		setupActionBarAndDrawer();

		// Folders are loaded before the worksteps, because loadWorkstepDocuments adds any workstep
		// folder that mFolderList lacks.
		mFolderList = new FolderList();
		mFolderCategoryList = new FolderCategoryList();
		loadFolderLists();
		loadWorkstepDocuments();
		mNavigationDrawer.setViewPagerAdapter(new NavigationDrawerTabPagerAdapter(getSupportFragmentManager(), this),
				new NavigationDrawerSpecificWorkstepTabPagerAdapter(getSupportFragmentManager(), this));
		// -1 clears the page label and disables previous and next until a page is shown.
		updateNavigationBar(-1, -1);

		// tasks of the previous instance of this screen report to this one from now on
		Object retained = getLastCustomNonConfigurationInstance();
		// Non-null only after a configuration change; then state comes from the old instance
		// instead of the intent.
		if (retained != null)
		{
			// The map built by onRetainCustomNonConfigurationInstance; a key that was never put
			// gives null.
			HashMap<String, Object> store = (HashMap<String, Object>) retained;
			mCurrentDocument = (WorkstepDocument) store.get(StaticIdentifier.LASTCONFIG_WORKSTEPDOC_DOCUMENT);
			mDocumentOnScreen = (WorkstepDocument) store.get(DOCUMENT_ON_SCREEN_KEY);
			mUploadDocument = (WorkstepDocument) store.get(UPLOAD_DOCUMENT_KEY);
			mUploadConfiguration = (Element) store.get(UPLOAD_CONFIGURATION_KEY);
			mTempFile = (File) store.get(StaticIdentifier.LASTCONFIG_TEMPFILE);
			mAttachmentId = (String) store.get(StaticIdentifier.LASTCONFIG_TEMPATTACHMENTID);
			// Boolean.TRUE.equals turns a missing or null entry into false.
			mAutoStepping = Boolean.TRUE.equals(store.get(StaticIdentifier.LASTCONFIG_AutostepActive));
			mDocumentView.setCreateNewAktRect(Boolean.TRUE.equals(store.get(StaticIdentifier.LASTCONFIG_Create_New_adhoc_signrect)));
			mLockState = (DocumentLockState) store.get(StaticIdentifier.LASTCONFIG_Workstep_Lock_State);
			// Unboxed directly: onRetainCustomNonConfigurationInstance always puts this key, so
			// the map holds a Long.
			mLockEndTime = (Long) store.get(StaticIdentifier.LASTCONFIG_Workstep_Lock_EndTime);
			// The end time is elapsed real time and stays valid in the new instance, so the
			// countdown picks up where it was; if it ran out meanwhile, its first run unlocks.
			if (mLockState == DocumentLockState.LOCKED)
			{
				findViewById(R.id.document_lock_remaining_time).setVisibility(View.VISIBLE);
				mLockCountdown.run();
			}
			// Each surviving task reports to this instance from now on.
			for (ConfigChangeAwareAsyncTask task : (ArrayList<ConfigChangeAwareAsyncTask>) store.get(TASKS_KEY))
			{
				task.setListener(this);
				// A task that finished while it had no listener is asked to deliver its result
				// now, so the result is handled rather than lost; takeTask in the handlers keeps
				// it from being handled twice.
				if (task.getStatus() == AsyncTask.Status.FINISHED)
					task.onPostFinished();
			}
			// the pages on screen come back, also while another workstep is still being opened
			WorkstepDocument current = mCurrentDocument;
			if (mDocumentOnScreen != null)
				showDocument(mDocumentOnScreen);
			// showDocument sets mCurrentDocument to the document on screen; putting the saved
			// value back keeps a workstep that was still opening as the current one, which the
			// information callback compares against.
			mCurrentDocument = current;
			// The general task is handed over on its own, outside the pool's task list, and its
			// result is handled now if it finished during the change.
			mGeneralTask = (ConfigChangeAwareAsyncTaskGeneral) store.get(StaticIdentifier.LASTCONFIG_BACKGROUNDTASK);
			if (mGeneralTask != null)
			{
				mGeneralTask.setListener(this);
				if (mGeneralTask.getStatus() == AsyncTask.Status.FINISHED)
					handleAsyncTaskResult(mGeneralTask.mWebServiceResult);
			}
		}
		else
		{
			// Only a fresh start handles the launching intent; after a configuration change it is
			// not handled again, so the workstep is neither reopened nor fetched twice.
			handleIntent(getIntent());
		}
	}

	private void setupPageBar()
	{
		// Each page bar button gets a listener object holding this screen.
		sPreviousButton = findViewById(R.id.page_previous);
		sPreviousButton.setOnClickListener(new PreviousPageButtonListener(this));
		sNextButton = findViewById(R.id.page_next);
		sNextButton.setOnClickListener(new NextPageButtonListener(this));
		mThumbnailButton = findViewById(R.id.page_thumbnails);
		mThumbnailButton.setOnClickListener(new ThumbnailButtonListener(this));
		sFullPageButton = (ImageButton) findViewById(R.id.page_zoom);
		// Starts with the fit-to-width icon; showPage switches it by the zoom mode of the page
		// shown.
		sFullPageButton.setImageResource(R.drawable.btn_zoom_page_width);
		sFullPageButton.setOnClickListener(new FullPageButtonListener(this));
		// Set last; updateNavigationBar treats a null label as a page bar that is not set up.
		sPageLabel = (TextView) findViewById(R.id.page_label);
	}

	/**
	 * The three spinners list the font names, sizes and colours from resource arrays; the selected
	 * position indexes the matching value arrays elsewhere, so those arrays must stay in the same
	 * order.
	 */
	private void setupTextAnnotationBar()
	{
		((Spinner) findViewById(R.id.spinnerFont)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.font_namesValuesArray)));
		((Spinner) findViewById(R.id.spinnerFontSize)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.font_sizesValuesArray)));
		((Spinner) findViewById(R.id.spinnerFontColor)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.font_colorValuesArray)));
		// Italic state is kept in this tag, not read from the font; BoldButtonListener casts the
		// tag to boolean, so it has to be set before any click.
		findViewById(R.id.italicButton).setTag(R.id.TypefaceIsItalic, false);
		findViewById(R.id.boldButton).setOnClickListener(new BoldButtonListener(this));
		findViewById(R.id.italicButton).setOnClickListener(new ItalicButtonListener(this));
		findViewById(R.id.text_annotation_done).setOnClickListener(new TextAnnotationDoneButtonListener(this));
		findViewById(R.id.text_annotation_refresh).setOnClickListener(new TextAnnotationRefreshButtonListener(this));
		// the font, size and colour chosen apply to the selected annotation
		AdapterView.OnItemSelectedListener styleListener = new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (mDocumentView.getCurView() != null)
					mDocumentView.getCurView().styleTextAnnotation();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		};
		// One listener serves all three spinners: any change restyles the text annotation of the
		// current page view, if there is one.
		for (int spinner : new int[] { R.id.spinnerFont, R.id.spinnerFontSize, R.id.spinnerFontColor })
			((Spinner) findViewById(spinner)).setOnItemSelectedListener(styleListener);
		EditText textInput = (EditText) findViewById(R.id.textinput);
		// Starts with the annotation controls hidden; the pager's text watcher is attached to the
		// text field next.
		mDocumentView.initializeEditTextAnnotationGuiElements(View.GONE);
		textInput.addTextChangedListener(mDocumentView.mTextWatcher);
	}

	private void setupFormFillingBar()
	{
		// The handler gets every control of the bar here, before any form field can be activated;
		// the pager shares its edit text.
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
		// This screen gets the handler's next-field, data-changed and close calls.
		sFormFillingHandler.setFormFillingBarListener(this);
		findViewById(R.id.formfilling_cancel).setOnClickListener(new FormFillingCancelButtonListener(this));
		findViewById(R.id.formfilling_apply).setOnClickListener(new FormFillingApplyButtonListener(this));
		findViewById(R.id.formfilling_next).setOnClickListener(new FormFillingNextButtonListener(this));
		findViewById(R.id.formfilling_previous).setOnClickListener(new FormFillingPreviousButtonListener(this));
		findViewById(R.id.formfilling_radio_next).setOnClickListener(new RadioButtonNextButtonListener(this));
		findViewById(R.id.formfilling_radio_previous).setOnClickListener(new RadioButtonPreviousButtonListener(this));
	}

	private void setupActionBarAndDrawer()
	{
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationDrawer = (NavigationDrawer) findViewById(R.id.navigation_drawer);
		mDrawerToggle = new DocumentImageDrawerToggle(this, this, mDrawerLayout, android.R.drawable.ic_menu_sort_by_size,
				R.string.di_drawer_open, R.string.di_drawer_close);
		// The toggle receives open and close events, which keep the home indicator in step with
		// the drawer.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The home button opens the drawer through mDrawerToggle in onOptionsItemSelected.
		actionBar.setHomeButtonEnabled(true);
		// the v4 toggle sets its icon only on a framework action bar, which AppCompat has not
		actionBar.setHomeAsUpIndicator(android.R.drawable.ic_menu_sort_by_size);

		// the sync state button, or its activity circle while a sync runs, is the action bar's
		// custom view; SyncStateManager switches between them
		ImageButton syncButton = new ImageButton(this);
		// The id lets other code find the sync button; its click shows the sync state list in the
		// drawer.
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
		// SyncStateManager is a shared instance, so each new screen instance hands it its fresh
		// button, progress circle and action bar.
		SyncStateManager.sharedInstance().setSyncStateButton(syncButton);
		SyncStateManager.sharedInstance().setSyncStateActivityCircle(syncProgress);
		SyncStateManager.sharedInstance().setSupportActionBar(actionBar);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Called after the restore, so the indicator matches whether the drawer is open.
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
		// setIntent makes getIntent return the newest intent; the running screen is reused, so the
		// intent is handled here instead of in onCreate.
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
		// Running and queued tasks are both handed over; a queued one will report to the new
		// instance when it later runs.
		ArrayList<ConfigChangeAwareAsyncTask> tasks = new ArrayList<ConfigChangeAwareAsyncTask>(ThreadPool.sharedInstance().getTasksRunning().values());
		tasks.addAll(ThreadPool.sharedInstance().getTasksQueued());
		for (ConfigChangeAwareAsyncTask task : tasks)
			task.removeListener();
		// Every value put below is read back by key in onCreate; a value added here needs a
		// matching read there.
		HashMap<String, Object> store = new HashMap<String, Object>();
		store.put(TASKS_KEY, tasks);
		store.put(StaticIdentifier.LASTCONFIG_WORKSTEPDOC_DOCUMENT, mCurrentDocument);
		store.put(DOCUMENT_ON_SCREEN_KEY, mDocumentOnScreen);
		store.put(UPLOAD_DOCUMENT_KEY, mUploadDocument);
		store.put(UPLOAD_CONFIGURATION_KEY, mUploadConfiguration);
		store.put(StaticIdentifier.LASTCONFIG_TEMPFILE, mTempFile);
		store.put(StaticIdentifier.LASTCONFIG_TEMPATTACHMENTID, mAttachmentId);
		store.put(StaticIdentifier.LASTCONFIG_AutostepActive, mAutoStepping);
		store.put(StaticIdentifier.LASTCONFIG_Create_New_adhoc_signrect, mDocumentView.isCreateNewAktRect());
		store.put(StaticIdentifier.LASTCONFIG_Workstep_Lock_State, mLockState);
		store.put(StaticIdentifier.LASTCONFIG_Workstep_Lock_EndTime, mLockEndTime);
		// Put only when present, so onCreate finds null when no general task ran.
		if (mGeneralTask != null)
		{
			mGeneralTask.removeListener();
			store.put(StaticIdentifier.LASTCONFIG_BACKGROUNDTASK, mGeneralTask);
		}
		return store;
	}

	/**
	 * A workstep is opened from the start intent: its id and the server come from the URL keys,
	 * either as the query of the intent's data or as extras.
	 */
	private void handleIntent(Intent intent)
	{
		// Nothing to open without an intent.
		if (intent == null)
			return;
		Uri uri = intent.getData();
		Bundle extras = intent.getExtras();
		// a PDF to view becomes a new workstep
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && ("application/pdf".equals(intent.getType())
				|| String.valueOf(uri.getPath()).toLowerCase(Locale.ENGLISH).endsWith(PDFDocument.mPdfSuffix)))
		{
			// Matched by MIME type or by a path ending in the PDF suffix, compared in lower case
			// with the English locale so the device language plays no part; String.valueOf turns a
			// null path into the text null, which does not match.
			openPdf(uri);
			return;
		}
		// a licence activation link, with the user's e-mail address or without (then it is asked for)
		if (uri != null && uri.isHierarchical() && uri.getQueryParameter(StaticIdentifier.URL_KEY_LICENSE_ACTIVATION) != null)
		{
			// The URI is checked to be hierarchical first, because getQueryParameter throws on an
			// opaque one.
			mLicenseEmail = uri.getQueryParameter(StaticIdentifier.URL_KEY_ACTIVATION_EMAIL);
			if (mLicenseEmail == null)
				showDialog(StaticIdentifier.DIALOG_LICENSE_ACTIVATION);
			else
				callLicenseServer(WebServiceCall.UpdateLicenseActiveState_v1, DeviceUuidFactory.getDeviceIdAsString(), true);
			return;
		}
		// Extras are used only when the data URI carries no workstep id; they are rebuilt into a
		// URI so the rest of the method reads a single form.
		if ((uri == null || uri.getQueryParameter(StaticIdentifier.URL_KEY_WORKSTEPID) == null) && extras != null
				&& extras.getString(StaticIdentifier.URL_KEY_WORKSTEPID) != null)
		{
			Uri.Builder builder = new Uri.Builder().scheme(EXTRAS_SCHEME).authority(StaticIdentifier.INTENT_FILTER_HOST);
			// Only these keys are copied, each as its string form; missing ones are skipped, so
			// the built URI may lack the server keys and then falls back below.
			for (String key : new String[] { StaticIdentifier.URL_KEY_URL_PRE, StaticIdentifier.URL_KEY_SERVER, StaticIdentifier.URL_KEY_PATH,
					StaticIdentifier.URL_KEY_PROTOCOL, StaticIdentifier.URL_KEY_PORT, StaticIdentifier.URL_KEY_FOLDER, StaticIdentifier.URL_KEY_WORKSTEPID })
			{
				Object value = extras.get(key);
				if (value != null)
					builder.appendQueryParameter(key, value.toString());
			}
			uri = builder.build();
		}
		// Without a workstep id there is nothing to open.
		if (uri == null || uri.getQueryParameter(StaticIdentifier.URL_KEY_WORKSTEPID) == null)
			return;

		// The server prefix comes, in order, from an explicit URL_KEY_URL_PRE, from the separate
		// server keys built into a prefix, and last from the settings.
		String urlPre = uri.getQueryParameter(StaticIdentifier.URL_KEY_URL_PRE);
		if (urlPre == null && uri.getQueryParameter(StaticIdentifier.URL_KEY_SERVER) != null)
			urlPre = UrlUtils.createUrlPreFromQueryParameters(uri, EXTRAS_SCHEME);
		if (urlPre == null)
			urlPre = getServerUrlPre();
		String workstepId = uri.getQueryParameter(StaticIdentifier.URL_KEY_WORKSTEPID);
		// A workstep already on the device is reused with its pages and offline state; a new one
		// starts named after its id.
		WorkstepDocument doc = findWorkstepDocument(workstepId);
		if (doc == null)
		{
			doc = new WorkstepDocument(workstepId);
			doc.mWorkstepName = workstepId;
			String folderName = uri.getQueryParameter(StaticIdentifier.URL_KEY_FOLDER);
			if (folderName != null)
			{
				// addFolder followed by getFolder ties the workstep to the list's own folder of
				// that name, whether it was just added or already there.
				mFolderList.addFolder(folderName);
				doc.mFolder = mFolderList.getFolder(folderName);
			}
		}
		doc.mURLpre = urlPre;
		// a server other than the one of the settings does not get the login of the settings
		if (!urlPre.equals(getServerUrlPre()) && doc.mServerUsername == null)
		{
			// Empty strings, not null: createWebService then uses them instead of the settings'
			// login and, with an empty user, sends no authorization header at all.
			doc.mServerUsername = "";
			doc.mServerPassword = "";
		}
		// the pages are fetched again for a workstep the intent names, unless what was done on the device waits for its sync
		if (!doc.isUnSynced())
			doc.mBitmapRefVector = null;
		// A workstep whose device changes are unsynced keeps its page list; any other has it
		// cleared above, so this fetches information and pages anew.
		openWorkstepDocument(doc);
	}

	private String getServerUrlPre()
	{
		// A missing setting gives an empty server URL, leaving only the service path suffix.
		String url = mPreferences.getString(getString(R.string.pref_key_server_url), "");
		return url + WebService.WORKSTEP_WEBSERVICEADDRESSpre;
	}

	/** A WebService for the workstep's server, with its or the settings' credentials. */
	private WebService createWebService(WorkstepDocument doc)
	{
		// The network timeout is the default resource value parsed as an integer.
		WebService ws = new WebService(doc.mURLpre, Integer.valueOf(getString(R.string.pref_default_network_timeout)), false);
		// Null on the document means the settings' login; an empty string means none, as set in
		// handleIntent for another server.
		String user = doc.mServerUsername != null ? doc.mServerUsername : mPreferences.getString(getString(R.string.pref_key_server_username), "");
		String password = doc.mServerPassword != null ? doc.mServerPassword : mPreferences.getString(getString(R.string.pref_key_server_password), "");
		// Credentials go as one user:password value under StaticIdentifier.AUTHORIZATION only when
		// a user is set; user a and password b give a:b.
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
		// Linear search that matches either the local id or the absolute path of the saved file;
		// the first match wins. getWorkstepFile creates an offline filename for a document that
		// has none.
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
		// Set before any fetch, so the information callback can tell that this is the workstep
		// being opened.
		mCurrentDocument = doc;
		// A saved-file name is needed before getWorkstepFile or saving can build the path.
		if (doc.mOfflineFilenames.isEmpty())
			doc.generateNewOfflineFilename();
		// Named after the workstep in the app's files folder; the information callback renames it
		// when the server gives a document name.
		if (doc.mPDFDocument == null)
		{
			doc.mPDFDocument = new PDFDocument(getFilesDir().getPath(), doc.mWorkstepName + PDFDocument.mPdfSuffix);
			doc.mPDFDocument.useDefaultNames();
		}
		// Shown at once only with information, a page list and every page image on disk; otherwise
		// the chain information, page list, page images starts from the beginning.
		if (doc.mWorkstepInfo != null && doc.mBitmapRefVector != null && doc.allPageImagesDownloaded())
		{
			showDocument(doc);
		}
		else
		{
			// Its result comes to handleGetWorkstepInfoAsyncTaskResult, which enqueues the page
			// list request next.
			ConfigChangeAwareGetWorkstepInfoAsyncTask task = new ConfigChangeAwareGetWorkstepInfoAsyncTask(this, this);
			task.mWebService = createWebService(doc);
			task.mWorkstepDocument = doc;
			task.mWorkstepId = doc.getWorkstepIdOnServer();
			task.mLastWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
			ThreadPool.sharedInstance().enqueue(task);
		}
		// The drawer is refreshed now, before any result has arrived.
		updateNavigationDrawer();
	}

	/** Takes a finished task out of the pool; null when its result was handled already. */
	private ConfigChangeAwareAsyncTask takeTask(String taskId)
	{
		// Every handle…Result method starts here and stops on null, so a result delivered again,
		// as after a configuration change, is acted on only once.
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
		// the workstep on screen is the current one again unless this one's information comes in
		boolean opening = doc == mCurrentDocument;
		// Switching back first means every error return below leaves the previously shown workstep
		// current; the menu is rebuilt for it.
		if (opening)
		{
			mCurrentDocument = mDocumentOnScreen;
			supportInvalidateOptionsMenu();
		}
		// The task's result must be the expected kind and carry a parsed controller result;
		// otherwise its own result code and exception are shown.
		if (returnValue.getResult() != WebServiceResult.WorkstepInformation_v1 || result == null)
		{
			handleWebServiceError(returnValue.getResult(), WebServiceCall.GetWorkstepInformation_v2, returnValue.getException(), null);
			return;
		}
		// A parsed answer whose baseResult is not ok carries the server's error info, which
		// handleWebServiceError puts into the dialog.
		if (result.mBaseResult != BaseResult.ok)
		{
			handleWebServiceError(WebServiceResult.WorkstepInformation_v1_Error, WebServiceCall.GetWorkstepInformation_v2, null, result);
			return;
		}
		try
		{
			// Parsing the WorkStepInformation child can fail in two ways, each reported with its
			// own result code below.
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
		// Only with valid information does the opened workstep become current again.
		if (opening)
			mCurrentDocument = doc;
		// Task pages are worked out right after parsing; taskClicked and auto-stepping depend on
		// them.
		doc.mWorkstepInfo.defineCorrespondingPagesForTasks();
		if (doc.mWorkstepInfo.mDocumentName != null)
		{
			// The server's document name renames both the workstep and its PDF file, kept in the
			// same folder.
			doc.mWorkstepName = doc.mWorkstepInfo.mDocumentName;
			doc.mPDFDocument.setFilewithAbsolutePath(new File(doc.mPDFDocument.getFilePathOnly(), doc.mWorkstepName).getPath());
		}
		// the drawer lists a workstep once its information is in
		if (!mWorkstepDocuments.contains(doc))
			mWorkstepDocuments.add(doc);

		// Next step, the page list; it reuses this task's WebService, so the same server and login
		// apply.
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
		// The resolution setting is stored as a string and parsed to a float, the default resource
		// string standing in when it is unset.
		return Float.valueOf(mPreferences.getString(getString(R.string.pref_key_gfx_resolution), getString(R.string.pref_default_gfx_resolution)));
	}

	/** The page images are asked for as PNG at the resolution the settings give. */
	private Element createImageConvertConfiguration()
	{
		Element quality = new Element("ImageQuality");
		// Rounded to a whole number for the Dpi element: 150.4 gives 150.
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
		// All three failures end here: a wrong result kind, nothing parsed, or a baseResult that
		// is not ok.
		if (returnValue.getResult() != WebServiceResult.WorkstepDocumentImages_v1 || result == null || result.mBaseResult != BaseResult.ok)
		{
			// Without a parsed result the task's own code is shown; a parsed but failed one is
			// shown as a server error with its error info.
			handleWebServiceError(result == null ? returnValue.getResult() : WebServiceResult.WebService_Server_Error,
					WebServiceCall.GetWorkstepDocumentImages_v2, returnValue.getException(), result);
			return;
		}
		Vector<BitmapReference> pages = new Vector<BitmapReference>();
		// One reference per PageImage, in document order; the position in this list, not
		// PageNumber, becomes the page index.
		for (Element image : result.mOkInfo.getChild("DocumentImages").getChildren("PageImage"))
		{
			// A missing Dpi is stored as -1; setDefaultDPIinBitmapRefsWithoutDPI is called below
			// for references without one.
			String resolution = image.getChildTextTrim("Dpi");
			BitmapReference page = new BitmapReference(image.getChildTextTrim("DocumentId"), resolution == null ? -1 : Float.parseFloat(resolution));
			// Each image file is named after the workstep's save path plus _page and the list
			// index, so the first page ends in _page0.png.
			page.setPath2File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(doc.getPath4Saving2Disk() + "_page" + pages.size() + ".png", this).getPath());
			pages.add(page);
		}
		// The new list replaces any older one; image results of an older list then fail the
		// contains check in handleImageAsyncTaskResult and are ignored.
		doc.mBitmapRefVector = pages;
		doc.initializeViewParameters(getGfxResolution(), 0);
		doc.setDefaultDPIinBitmapRefsWithoutDPI();
		doc.mHasAnyImageDocIdLoaded = true;
		// Cleared so the completion step in handleImageAsyncTaskResult runs once for this list.
		doc.mImagesDownloadCompleted = false;
		// The rectangles come after the page list and the DPIs, since they convert points with
		// each page's DPI.
		createSignatureRectangles(doc);
		createReadingTaskRectangles(doc);
		// The folder for the page files is made once, from the first page's path, which all pages
		// share.
		if (!pages.isEmpty())
			new File(pages.get(0).getPath2File()).getParentFile().mkdirs();
		// Enqueued in page order, so the first page is asked for first.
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
			// The id is the local workstep id plus _page and the index, W1_page2 for the third
			// page of W1.
			imageTask.mTaskID = doc.getWorkstepId() + "_page" + i;
			imageTask.mWorkstepDocument = doc;
			imageTask.mLastWebServiceCall = WebServiceCall.GetFileWithId_v2;
			ThreadPool.sharedInstance().enqueue(imageTask);
		}
		// Only the workstep being opened is shown; one loaded in the background just gets saved.
		if (doc == mCurrentDocument)
			showDocument(doc);
		if (doc == mCurrentDocument && mAutoStepping)
			startAutoStepping();
		// Saved with its page list now, before any image has arrived.
		saveWorkstepDocument(doc);
	}

	/** Signature fields of the workstep information as rectangles in page pixels. */
	private void createSignatureRectangles(WorkstepDocument doc)
	{
		// Rebuilt from scratch, so fields placed by the user earlier are dropped with the old
		// list.
		doc.mRects = new ArrayList<SignatureRectangle>();
		if (doc.mWorkstepInfo.mSignaturesInfo == null)
			return;
		for (Sig sig : doc.mWorkstepInfo.mSignaturesInfo.mSignatures)
		{
			// Sig pages are 1-based, while getDPIofPage takes a 0-based index.
			float dpi = doc.getDPIofPage(sig.mPage - 1);
			// mPageSizes is keyed by the 1-based page number.
			WorkStepInformation.PageSize pageSize = doc.mWorkstepInfo.mPageSizes == null ? null : doc.mWorkstepInfo.mPageSizes.get(sig.mPage);
			// With a page size, the PDF y counted from the bottom becomes a top counted from the
			// top: on an 842-point page a field at y 100 with height 50 gets top 692. Without a
			// size, y is used as it is.
			float top = pageSize == null ? sig.mY : pageSize.getHeight() - sig.mY - sig.mHeight;
			SignatureRectangle rect = new SignatureRectangle();
			// Points become pixels at the page's DPI.
			rect.getDocRect().set(Calculate.Points2Pixel(sig.mX, dpi), Calculate.Points2Pixel(top, dpi),
					Calculate.Points2Pixel(sig.mX + sig.mWidth, dpi), Calculate.Points2Pixel(top + sig.mHeight, dpi));
			rect.setPage(sig.mPage);
			rect.mId = sig.mId;
			rect.mIsEnabled = sig.mIsEnabled;
			rect.mIsCompleted = sig.mIsCompleted;
			rect.mRequired = sig.mRequired;
			// The PDF values are kept alongside the pixel rectangle.
			rect.mPDF_X = sig.mX;
			rect.mPDF_Y = sig.mY;
			rect.mPDF_Width = sig.mWidth;
			rect.mPDF_Height = sig.mHeight;
			// Params are copied only when present, so the rectangle keeps its own default
			// otherwise.
			if (sig.mParamsBundle != null)
				rect.mParamsBundle = sig.mParamsBundle;
			// mIndex is the rectangle's position in doc.mRects.
			rect.mIndex = doc.mRects.size();
			doc.mRects.add(rect);
		}
	}

	/** The areas of the reading tasks in page pixels, each enabled and completed as its task (enabled without one). */
	private void createReadingTaskRectangles(WorkstepDocument doc)
	{
		doc.mReadingRects = new ArrayList<ReadingTaskRectangle>();
		if (doc.mWorkstepInfo.mReadingTaskInfo == null)
			return;
		for (ReadingTask reading : doc.mWorkstepInfo.mReadingTaskInfo.getReadingTasks())
		{
			ReadingTaskPosition position = reading.getReadingTaskPosition();
			// A reading task without a position gets no rectangle.
			if (position == null)
				continue;
			// The policy task of the same id supplies enabled, completed and required; without a
			// task list it is null.
			Task task = doc.mWorkstepInfo.mPolicyInfo.mWorkstepTasks == null ? null : doc.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(reading.getId());
			float dpi = doc.getDPIofPage(reading.getPageNumber() - 1);
			WorkStepInformation.PageSize pageSize = doc.mWorkstepInfo.mPageSizes == null ? null : doc.mWorkstepInfo.mPageSizes.get(reading.getPageNumber());
			// Same flip as for signature fields: the PDF y counts from the bottom, the pixel
			// rectangle from the top.
			float top = pageSize == null ? position.positionY : pageSize.getHeight() - position.positionY - position.mHeight;
			ReadingTaskRectangle rect = new ReadingTaskRectangle();
			rect.getDocRect().set(Calculate.Points2Pixel(position.positionX, dpi), Calculate.Points2Pixel(top, dpi),
					Calculate.Points2Pixel(position.positionX + position.mWidth, dpi), Calculate.Points2Pixel(top + position.mHeight, dpi));
			// The 1-based page number is stored; the DPI above was looked up with the 0-based
			// index.
			rect.setPage(reading.getPageNumber());
			rect.mId = reading.getId();
			rect.mIsEnabled = task == null || task.mIsEnabled;
			rect.setIsCompleted(task != null && task.isCompleted());
			rect.mRequired = task != null && task.mIsRequired;
			rect.mPDF_X = position.positionX;
			rect.mPDF_Y = position.positionY;
			rect.mPDF_Width = position.mWidth;
			rect.mPDF_Height = position.mHeight;
			doc.mReadingRects.add(rect);
		}
	}

	@Override
	public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue)
	{
		ConfigChangeAwareImageDownloadAsyncTask task = (ConfigChangeAwareImageDownloadAsyncTask) takeTask(returnValue.getTaskID());
		if (task == null)
			return;
		WorkstepDocument doc = task.mWorkstepDocument;
		// The page index is 0-based, the same index the pager and mPageIndex use.
		int page = task.mImageDownloadParameters.getPagenumber();
		BitmapReference reference = task.mImageDownloadParameters.getBitmapReference();
		// a page of a list the workstep dropped since, when its pages were fetched again
		if (doc.mBitmapRefVector == null || !doc.mBitmapRefVector.contains(reference))
			return;
		// A PagePNGBytes result whose file did not reach the disk counts as a generic error.
		if (returnValue.getResult() != WebServiceResult.PagePNGBytes || !reference.isCached2Disk())
		{
			handleWebServiceError(returnValue.getResult() == WebServiceResult.PagePNGBytes ? WebServiceResult.WebService_Generic_Error : returnValue.getResult(),
					WebServiceCall.GetFileWithId_v2, returnValue.getException(), null);
			return;
		}
		// Only the current page and its neighbours get their image now: with page 4 on screen,
		// images of pages 3, 4 and 5 are set and others wait until they are shown.
		if (doc == mCurrentDocument && Math.abs(page - mDocumentView.getCurrentItem()) <= 1)
		{
			mDocumentView.setImageForItem(BitmapFactory.decodeFile(reference.getPath2File()), ZoomMode.FullKeep, page);
			// The current page's image arriving counts as the workstep being shown.
			if (page == doc.mPageIndex)
				documentShownOnScreen(doc);
		}
		// The thumbnails are refreshed for every image of the current workstep.
		if (doc == mCurrentDocument)
			mThumbnailListView.update();
		// The flag is set before saving, so this completion step runs once per page list.
		if (!doc.mImagesDownloadCompleted && doc.allPageImagesDownloaded())
		{
			doc.mImagesDownloadCompleted = true;
			saveWorkstepDocument(doc);
			updateNavigationDrawer();
			// The app is told with the server-side id.
			SdkManager.sharedInstance().onWorkstepDocumentCompleteleyDownloaded(doc.getWorkstepIdOnServer());
		}
	}

	/** Puts the workstep into the pager, the thumbnail strip and the drawer, and shows its page. */
	private void showDocument(WorkstepDocument doc)
	{
		// Rectangles, annotations and forms are set before the page check, so they update even
		// while the workstep has no pages yet.
		mCurrentDocument = doc;
		mDocumentView.setSignatureRectangles(doc.mRects);
		mDocumentView.setTextAnnotations(doc.getTextAnnotations());
		mDocumentView.setReadingTaskRectangles(doc.mReadingRects);
		// Any missing level of the forms chain gives an empty list instead of null.
		mDocumentView.setPdfFormsGroups(doc.mWorkstepInfo != null && doc.mWorkstepInfo.mPdfForms != null
				&& doc.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null ? doc.mWorkstepInfo.mPdfForms.getPdfFormsGroups() : new ArrayList<PdfFormsGroup>());
		// Without pages, the pager keeps the previous pages and mDocumentOnScreen stays as it was.
		if (doc.mBitmapRefVector == null)
			return;
		mDocumentOnScreen = doc;
		mDocumentView.setBitmapRefVector(doc.mBitmapRefVector);
		mThumbnailListView.setWorkstep(doc);
		mNavigationDrawer.setWorkstep(doc);
		// A negative stored page index shows the first page.
		showPage(Math.max(doc.mPageIndex, 0), ZoomMode.FullPage);
		supportInvalidateOptionsMenu();
	}

	/** Fires onDocumentInitiallyLoadedToScreen the first time a page of the workstep is shown. */
	private void documentShownOnScreen(WorkstepDocument doc)
	{
		// Keyed by the local workstep id.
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
		// The app's listener sees every error first; true means it took over and no dialog shows.
		if (SdkManager.sharedInstance().onWebServiceResultError(result, call, ex))
			return;
		Bundle args = new Bundle();
		GenericSimpleDialog.DialogType type;
		// Server error info takes precedence over the kind of result.
		if (controllerResult != null && controllerResult.mErrorInfo != null)
		{
			type = GenericSimpleDialog.DialogType.UNKNOWN_ERROR;
			args.putString("UNKNOWN_ERROR_TITLE", controllerResult.mErrorInfo.getError());
			args.putString("UNKNOWN_ERROR_MESSAGE", controllerResult.mErrorInfo.getErrorMessage());
		}
		else if (result == WebServiceResult.Network_Generic_Error)
		{
			NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// A generic network error while a network is connected is shown as a bad URL; with no
			// connection it is shown as a network error.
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
		// The app may show the dialog itself; all kinds use the same fragment tag.
		if (!SdkManager.sharedInstance().onShowDialog(type))
			GenericSimpleDialog.newInstance(type, args).show(getSupportFragmentManager().beginTransaction(), "Generic_Error");
	}

	// =============================================================================================
	// pages
	// =============================================================================================

	/** Shows page index (0-based) with the zoom mode; the index is clamped to the pages there are. */
	void showPage(int index, ZoomMode mode)
	{
		// Nothing to show without a current workstep or pages in the pager.
		if (mCurrentDocument == null || mDocumentView.getBitmapRefVector() == null || mDocumentView.getBitmapRefVector().isEmpty())
			return;
		Vector<BitmapReference> pages = mDocumentView.getBitmapRefVector();
		// Clamped into range: with 5 pages, 7 becomes 4 and -2 becomes 0.
		index = Math.max(0, Math.min(index, pages.size() - 1));
		// The view shown before is taken before switching, so its zoom mode can carry over.
		TouchImageView previous = mDocumentView.getCurView();
		mDocumentView.setCurrentItem(index, false);
		TouchImageView view = mDocumentView.getTouchImageViewAt(index);
		mDocumentView.setCurView(view);
		// The index is stored on the workstep, so showing it again returns to this page.
		mCurrentDocument.mPageIndex = index;
		if (view != null)
		{
			// another page keeps the zoom mode of the page shown before, and the zoom button follows the mode
			if (mode == ZoomMode.FullKeep && previous != null && previous != view)
				mode = previous.mAktZoomMode;
			// FullKeep leaves the view's own mode; any other mode is stored on the view.
			if (mode != ZoomMode.FullKeep)
				view.mAktZoomMode = mode;
			sFullPageButton.setImageResource(view.mAktZoomMode == ZoomMode.Fit2Width ? R.drawable.btn_zoom_page : R.drawable.btn_zoom_page_width);
			// A view without a bitmap loads it from the page reference; if it is still null then,
			// the image handler sets it when it arrives.
			if (view.mBitmap == null)
				view.setBitmapReference(pages.get(index));
			if (view.mBitmap != null)
			{
				view.setImage(view.mBitmap, mode);
				documentShownOnScreen(mCurrentDocument);
			}
		}
		// The thumbnails take the 0-based index, the bar 1-based numbers: index 0 of 5 pages shows
		// 1 / 5.
		mThumbnailListView.setPageNumber(index);
		updateNavigationBar(index + 1, pages.size());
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
		// A negative page clears the label.
		sPageLabel.setText(page < 0 ? "" : sPageLabel.getContext().getString(R.string.di_page_label, page, pageCount));
		// Previous from page 2 on, next up to the second-last page: on 5 of 5 next is off, and
		// with -1 both are off.
		sPreviousButton.setEnabled(page > 1);
		sNextButton.setEnabled(page >= 1 && page < pageCount);
	}

	public void showThumbnailList()
	{
		mThumbnailListView.setVisibility(View.VISIBLE);
	}

	public void setUIButtonsClickable(boolean clickable)
	{
		// Null views are skipped, so this is harmless before the page bar exists.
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
		// Also recomputes the global sync state from every known workstep, which drives the sync
		// button.
		if (mNavigationDrawer != null)
			mNavigationDrawer.update();
		SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocuments);
	}

	@Override
	public void updateNavigationDrawer(NavigationDrawerModes newMode)
	{
		// The mode is set before the list at that position is refreshed.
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
		// The drawer stores its mode as a byte, converted from the enum.
		mNavigationDrawer.setCurMode(mNavigationDrawer.convertModeToByte(mode));
	}

	public void selectWorkstepDocumentFromNavigationDrawer(WorkstepDocument doc)
	{
		// The drawer closes even when no workstep is given.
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
			// A workstep without a folder counts as in the inbox; folders are compared by name,
			// not identity.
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
		// Both files are rewritten: the folder list may have changed and removed worksteps must
		// leave the recent list.
		saveFolderLists();
		saveRecentList();
		updateNavigationDrawer();
	}

	public WorkstepListListener getWorkstepListListener()
	{
		// A new listener each call; removal always goes through the confirm dialog.
		return new WorkstepListListener()
		{
			@Override
			public void onRemoveWorkstepSelected(WorkstepDocument doc)
			{
				Bundle args = new Bundle();
				args.putString(StaticIdentifier.LASTCONFIG_WORKSTEPID, doc.getWorkstepId());
				// removeDialog drops the dialog built before, so onCreateDialog builds one with
				// this workstep's id.
				removeDialog(StaticIdentifier.DIALOG_REMOVEWORKSTEP);
				showDialog(StaticIdentifier.DIALOG_REMOVEWORKSTEP, args);
			}

			@Override
			public void onSyncWorkstepSelected(WorkstepDocument doc, PostSyncAction action)
			{
				// The post-sync action is not used; every sync takes the same path.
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
					// Dropping the page list makes openWorkstepDocument fetch information and
					// pages again.
					doc.mBitmapRefVector = null;
					openWorkstepDocument(doc);
				}
			}

			@Override
			public void onRemoveWorkstepSelected(WorkstepSyncState state)
			{
				// Only the sync state entry goes; the workstep itself stays.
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
		// Nothing happens for an unknown id or path.
		WorkstepDocument doc = findWorkstepDocument(workstepIdOrPath);
		if (doc == null)
			return;
		if (ask)
		{
			Bundle args = new Bundle();
			args.putString(StaticIdentifier.LASTCONFIG_WORKSTEPID, doc.getWorkstepId());
			// The cached dialog is dropped so the new one names this workstep.
			removeDialog(StaticIdentifier.DIALOG_REMOVEWORKSTEP);
			showDialog(StaticIdentifier.DIALOG_REMOVEWORKSTEP, args);
			return;
		}
		// removeWorkstepDocument leaves the list file alone, so it is rewritten here.
		removeWorkstepDocument(doc);
		saveRecentList();
		updateNavigationDrawer();
	}

	private void removeWorkstepDocument(WorkstepDocument doc)
	{
		// Pending page image downloads for it leave the pool before its files are deleted.
		mWorkstepDocuments.remove(doc);
		ThreadPool.sharedInstance().removeTasksOfTypeOfWorkstep(ConfigChangeAwareImageDownloadAsyncTask.class, doc);
		// Deletes, recursively, what is stored under the workstep's id in the workstep folder.
		AbsoluteFile.deleteRecursive(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(doc.getWorkstepId(), this));
		// Removing the shown workstep empties the pager, resets the drawer's workstep view and
		// clears the page bar.
		if (doc == mCurrentDocument)
		{
			mCurrentDocument = mDocumentOnScreen = null;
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
		// An offline filename is created when missing, so even a lookup can change the document.
		if (doc.mOfflineFilenames.isEmpty())
			doc.generateNewOfflineFilename();
		return AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(doc.getPath4Saving2Disk(), this);
	}

	private void saveWorkstepDocument(WorkstepDocument doc)
	{
		try
		{
			File file = getWorkstepFile(doc);
			// Parent folders are made first; the whole document is Java-serialized into its own
			// file.
			file.getParentFile().mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try
			{
				out.writeObject(doc);
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			// Write errors go only to the app's listener; no dialog is shown.
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.FileWriteError, e);
		}
		// Each save rewrites the list file too, so a newly saved workstep gets listed.
		saveRecentList();
	}

	private void saveRecentList()
	{
		try
		{
			// The list file is rewritten from scratch from mWorkstepDocuments.
			PrintWriter writer = new PrintWriter(new File(getFilesDir(), RECENT_LIST_FILE));
			for (WorkstepDocument doc : mWorkstepDocuments)
			{
				// Only worksteps with a saved file are listed; each line is the save path that
				// loadWorkstepDocuments resolves again in the workstep folder.
				if (getWorkstepFile(doc).exists())
					writer.println(doc.getPath4Saving2Disk());
			}
			writer.close();
			// The sync button follows the list as saved.
			SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocuments);
		}
		catch (Exception e)
		{
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.FileWriteError, e);
		}
	}

	private void loadWorkstepDocuments()
	{
		// Starts empty; without a list file it stays empty.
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
				// Each line is loaded on its own: a file that is missing or cannot be deserialized
				// is skipped and the rest still load.
				try
				{
					ObjectInputStream in = new ObjectInputStream(new FileInputStream(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(line, this)));
					WorkstepDocument doc;
					try
					{
						doc = (WorkstepDocument) in.readObject();
					}
					finally
					{
						in.close();
					}
					// A folder the folder list lacks is added, so the drawer knows every loaded
					// workstep's folder.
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
		// The menu entries follow the current workstep's policy, the lock state and billing; each
		// supportInvalidateOptionsMenu call leads back here.
		ActionBarPolicy policy = new ActionBarPolicy(mCurrentDocument);
		policy.lockState = mLockState;
		policy.iabManager = sOpenIABManager;
		policy.applyPolicyToMenu(menu, mPreferences, this, mCurrentDocument != null, mWorkstepDocuments);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle handles the home button before any menu item.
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
			// A sync of all worksteps started from the menu shows its progress with a cancel
			// button, and its errors.
			syncAllWorkstepDocuments(true, true);
		}
		else if (id == R.id.opt_sync && mCurrentDocument != null)
		{
			// Sync of just the workstep shown, with progress and errors.
			syncWorkstepDocument(mCurrentDocument);
		}
		else if (id == R.id.opt_sign)
		{
			// the next tap on the page places the new signature field
			mDocumentView.setCreateNewAktRect(true);
		}
		else if (id == R.id.opt_annotation)
		{
			mDocumentView.openTextAnnotation();
		}
		else if (id == R.id.opt_attachment && mCurrentDocument != null)
		{
			startAttachment(null, null);
		}
		else if (id == R.id.opt_finish)
		{
			finishWorkstep(true);
		}
		else if (id == R.id.opt_reject)
		{
			rejectWorkstep(null);
		}
		else if (id == R.id.opt_undo && mCurrentDocument != null)
		{
			showDialog(StaticIdentifier.DIALOG_UNDOCONFIRM);
		}
		else if (id == R.id.opt_remove_recentlist)
		{
			showDialog(StaticIdentifier.DIALOG_CONFIRM_DELETE_RECENTLIST);
		}
		else if (id == R.id.opt_save)
		{
			// The app may take over saving; otherwise the user names the file first.
			if (!SdkManager.sharedInstance().onSaveDocument() && mCurrentDocument != null)
				showDialog(StaticIdentifier.DIALOG_ENTER_FILENAME_FOR_EXPORT_OR_SEND);
		}
		else if (mCurrentDocument != null && (id == R.id.opt_send || id == R.id.opt_view_in || id == R.id.opt_open_with || id == R.id.opt_send_feedback))
		{
			// Each menu id maps to the action that handOnDocument performs once the content has
			// arrived.
			fetchDocumentContent(id == R.id.opt_send ? PostSyncAction.GetDocumentContent_v1_4Send : id == R.id.opt_view_in ? PostSyncAction.GetDocumentContent_v1_4ViewIn
					: id == R.id.opt_open_with ? PostSyncAction.GetDocumentContent_v1_4OpenWith : PostSyncAction.SendIssueReport, null);
		}
		else if (id == R.id.opt_send_documentlink && mCurrentDocument != null)
		{
			sendDocumentLink(mCurrentDocument);
		}
		else if (id == R.id.opt_set_as_template && mCurrentDocument != null)
		{
			showDialog(StaticIdentifier.DIALOG_ENTER_TEMPLATE_NAME);
		}
		else if (id == R.id.opt_close)
		{
			// The app may take over closing; otherwise the screen finishes.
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
		else if (id == R.id.opt_inapp_purchase)
		{
			sOpenIABManager.getOpenIABPurchaseDialog().show();
		}
		else if (id == R.id.opt_lock_document)
		{
			// the pattern that unlocks the document is drawn first, if there is none yet
			if (com.haibison.android.lockpattern.util.Settings.Security.getPattern(this) == null)
				showDialog(StaticIdentifier.DIALOG_CREATE_PATTERN);
			else
				lockDocument();
		}
		else if (id == R.id.opt_unlock_document)
		{
			// The pattern screen compares the drawn pattern; a match unlocks in onActivityResult.
			startActivityForResult(patternIntent(LockPatternActivity.ACTION_COMPARE_PATTERN), StaticIdentifier.REQUESTCODE_ENTER_PATTERN);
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
		// Ids not handled here go to createWorkflowDialog, then to the superclass.
		switch (id)
		{
		case StaticIdentifier.DIALOG_REMOVEWORKSTEP:
			// The workstep id comes from the arguments; the callers remove the old dialog first,
			// so the message names this workstep.
			final String workstepId = args.getString(StaticIdentifier.LASTCONFIG_WORKSTEPID);
			return new AlertDialog.Builder(this).setMessage(getString(R.string.di_remove_workstep, findWorkstepDocument(workstepId).mWorkstepName))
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
							// Iterates a copy, because removeWorkstepDocument removes from
							// mWorkstepDocuments.
							for (WorkstepDocument doc : new ArrayList<WorkstepDocument>(mWorkstepDocuments))
								removeWorkstepDocument(doc);
							// The list file is deleted instead of rewritten empty.
							new File(getFilesDir(), RECENT_LIST_FILE).delete();
							updateNavigationDrawer();
						}
					}).setNegativeButton(R.string.cancelText, null).create();
		case StaticIdentifier.DIALOG_ReadPasswordRequiredError:
			// The wrong-password flag picks the message: wrong password after a failed attempt,
			// password required the first time.
			return textInputDialog(id, getString(args != null && args.getBoolean(KEY_WRONG_PASSWORD) ? R.string.di_password_wrong : R.string.di_password_required), null, true,
					new TextEntered()
					{
						@Override
						public void onText(String password)
						{
							// The password is put on the upload's PDF and the workstep is created
							// again with the password call.
							mUploadDocument.mPDFDocument.mDocumentPassword = password;
							createWorkstep(mUploadDocument, WebServiceCall.CreateAdhocWorkstepAfterUploadWithPassword);
						}
					}, 0, null);
		case StaticIdentifier.DIALOG_ENTER_FILENAME_FOR_EXPORT_OR_SEND:
			// The field starts with the document's processed file name; fetchDocumentContent
			// passes the entered name through prepareProcessedPdfFilename again.
			return textInputDialog(id, getString(R.string.di_save_as), mCurrentDocument.prepareProcessedPdfFilename(null), false, new TextEntered()
			{
				@Override
				public void onText(String fileName)
				{
					fetchDocumentContent(PostSyncAction.GetDocumentContent_v1, fileName);
				}
			}, 0, null);
		case StaticIdentifier.DIALOG_ENTER_TEMPLATE_NAME:
			// Taken when the dialog is built, so the template comes from that workstep even if
			// another becomes current before OK.
			final WorkstepDocument templateSource = mCurrentDocument;
			return textInputDialog(id, getString(R.string.di_template_name), templateSource.mWorkstepName, false, new TextEntered()
			{
				@Override
				public void onText(String name)
				{
					// An empty name falls back to the workstep's name.
					saveAsTemplate(templateSource, name.length() > 0 ? name : templateSource.mWorkstepName);
				}
			}, 0, null);
		case StaticIdentifier.DIALOG_ENTER_WORKSTEP_NAME:
			// TemplateTabFragment names the template under "template_"
			final Template template = findTemplate(args.getString("template_"));
			// An unknown template gives null, and then no dialog shows.
			return template == null ? null : textInputDialog(id, getString(R.string.di_workstep_name), template.getName(), false, new TextEntered()
			{
				@Override
				public void onText(String name)
				{
					createWorkstepFromTemplate(template, name.length() > 0 ? name : template.getName());
				}
			}, 0, null);
		case StaticIdentifier.DIALOG_REMOVETEMPLATE:
			// the template named under templateToRemove or, without arguments, all templates
			final String templateName = args == null ? null : args.getString(StaticIdentifier.BUNDLE_KEY_TEMPLATE_TO_REMOVE);
			// Removed on dismissal, so the next showDialog builds the message for its new template
			// name.
			return forgetOnDismiss(new AlertDialog.Builder(this)
					.setMessage(templateName == null ? getString(R.string.di_remove_templates) : getString(R.string.di_remove_template, templateName))
					.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							removeTemplates(templateName);
						}
					}).setNegativeButton(R.string.cancelText, null).create(), id);
		case StaticIdentifier.DIALOG_CREATE_PATTERN:
			return new AlertDialog.Builder(this).setMessage(R.string.di_create_pattern)
					.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Auto-save lets the pattern library store the new pattern, so a later
							// compare has one.
							com.haibison.android.lockpattern.util.Settings.Security.setAutoSavePattern(DocumentImage.this, true);
							// A successful create locks the document at once, through
							// onActivityResult.
							startActivityForResult(patternIntent(LockPatternActivity.ACTION_CREATE_PATTERN), StaticIdentifier.REQUESTCODE_CREATE_PATTERN);
						}
					}).setNegativeButton(R.string.cancelText, null).create();
		// The field starts with any address already known.
		case StaticIdentifier.DIALOG_LICENSE_ACTIVATION:
			// OK activates this device; the neutral button lists the user's licensed devices
			return textInputDialog(id, getString(R.string.di_licence_email), mLicenseEmail, false, new TextEntered()
			{
				@Override
				public void onText(String email)
				{
					// The address is kept so the result handler can store it under the server's
					// prefix.
					mLicenseEmail = email;
					callLicenseServer(WebServiceCall.UpdateLicenseActiveState_v1, DeviceUuidFactory.getDeviceIdAsString(), true);
				}
			}, R.string.di_licence_devices, new TextEntered()
			{
				@Override
				public void onText(String email)
				{
					mLicenseEmail = email;
					callLicenseServer(WebServiceCall.GetLicenseDetailsForUser_v1, null, false);
				}
			});
		case StaticIdentifier.DIALOG_FORMFILLING_LISTBOX:
			// Built for the handler's active field at the time the dialog is created.
			return listBoxDialog((ListBox) sFormFillingHandler.getActiveFormField());
		case StaticIdentifier.DIALOG_FORMFILLING_COMBOBOX:
			return comboBoxDialog((ComboBox) sFormFillingHandler.getActiveFormField());
		case StaticIdentifier.DIALOG_ATTACHMENT_TYPE:
			return new AlertDialog.Builder(this).setTitle(R.string.di_opt_attachment).setItems(R.array.di_attach_types, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The item position is used as the AttachType ordinal, so the array's order
					// must match the enum's.
					pickAttachment(AttachType.values()[which]);
				}
			}).create();
		case StaticIdentifier.DIALOG_ATTACHMENT_MODE:
			return new AlertDialog.Builder(this).setTitle(R.string.di_opt_attachment).setItems(R.array.di_attach_modes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The item position is used as the AttachMode ordinal, so the array's order
					// must match the enum's.
					sendAttachment(AttachMode.values()[which]);
				}
			}).create();
		default:
			Dialog dialog = createWorkflowDialog(id, args);
			return dialog != null ? dialog : super.onCreateDialog(id, args);
		}
	}

	// =============================================================================================
	// touch on a page, form filling, text annotations, reading tasks
	// =============================================================================================

	/** A tap on a page, after the pager has hit-tested it. */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Returning false leaves the touch to the pager.
		if (isDocumentLocked() || mCurrentDocument == null)
			return false;
		// Order of precedence: a tapped form field, then placing a new field, then signing the
		// selected field.
		if (mDocumentView.mPdfFormFieldClicked && mDocumentView.getAktPdfFormField() != null)
		{
			activateFormField(mDocumentView.getAktPdfFormField(), true);
			return true;
		}
		// Placement needs the page's bitmap, since the field is kept inside its bounds.
		if (mDocumentView.isCreateNewAktRect() && view instanceof TouchImageView && ((TouchImageView) view).mBitmap != null)
		{
			placeAdhocSignatureRect((TouchImageView) view, event.getX(), event.getY());
			return true;
		}
		SignatureRectangle rect = mDocumentView.getAktRect();
		// The empty rectangle stands for no selection; disabled or completed fields are not signed
		// again.
		if (rect != mDocumentView.getEmptyRect() && rect.mIsEnabled && !rect.mIsCompleted)
		{
			startCaptureSignature(rect);
			return true;
		}
		return false;
	}

	/**
	 * After "Sign", a tap places a new field of the default size, centred there and kept on
	 * the page, which is then signed like a configured one.
	 */
	private void placeAdhocSignatureRect(TouchImageView page, float x, float y)
	{
		// The placing mode ends with this tap.
		mDocumentView.setCreateNewAktRect(false);
		// mBitmapIndex is 0-based; the rectangle keeps a 1-based page.
		int pageNumber = page.mBitmapIndex + 1;
		float dpi = mCurrentDocument.getDPIofPage(pageNumber - 1);
		float[] point = { x, y };
		Matrix screen2Doc = new Matrix();
		// The inverted view matrix maps the tap from screen to page pixels.
		page.matrix.invert(screen2Doc);
		screen2Doc.mapPoints(point);
		// The default size in points, converted at the page DPI; at 72 points to the inch, 72
		// points at 144 DPI is 144 pixels.
		float width = Calculate.Points2Pixel(SignatureRectangle.DEFAULTWIDTH_unscaled, dpi);
		float height = Calculate.Points2Pixel(SignatureRectangle.DEFAULTHEIGHT_unscaled, dpi);
		// Centred on the tap, then clamped so the whole field stays on the page: a tap at x 10
		// with width 100 gives left 0.
		float left = Math.max(0, Math.min(point[0] - width / 2, page.mBitmap.getWidth() - width));
		float top = Math.max(0, Math.min(point[1] - height / 2, page.mBitmap.getHeight() - height));
		SignatureRectangle rect = new SignatureRectangle();
		rect.getDocRect().set(left, top, left + width, top + height);
		rect.setPage(pageNumber);
		// The prefix marks fields the user placed; signatureCaptured sends the position of those
		// fields, and the time stamp makes the id unique.
		rect.mId = StaticIdentifier.ADHOC_ID_PREFIX + System.currentTimeMillis();
		rect.mIsEnabled = true;
		rect.mPDF_X = Calculate.Pixel2Points(left, dpi);
		WorkStepInformation.PageSize pageSize = mCurrentDocument.mWorkstepInfo.mPageSizes == null ? null : mCurrentDocument.mWorkstepInfo.mPageSizes.get(pageNumber);
		// PDF y counts from the bottom: the bottom edge in points is taken from the page height;
		// without a page size the pixel top is converted as it is.
		rect.mPDF_Y = pageSize == null ? Calculate.Pixel2Points(top, dpi) : pageSize.getHeight() - Calculate.Pixel2Points(top + height, dpi);
		rect.mPDF_Width = SignatureRectangle.DEFAULTWIDTH_unscaled;
		rect.mPDF_Height = SignatureRectangle.DEFAULTHEIGHT_unscaled;
		// mIndex is the field's position in mRects.
		rect.mIndex = mCurrentDocument.mRects.size();
		mCurrentDocument.mRects.add(rect);
		mDocumentView.setAktRect(rect);
		mDocumentView.invalidate();
		startCaptureSignature(rect);
	}

	/** The capture ended without a signature to send: the field is deselected, and a placed one that is unsigned goes. */
	private void signingEnded(WorkstepDocument doc)
	{
		// Deselecting comes first; signingEnded then drops the placed fields that stayed unsigned.
		mDocumentView.unsetAktRect();
		doc.mRects.removeAll(doc.getUnsignedAdhocSignRects());
		mDocumentView.invalidate();
	}

	/** Starts the signature capture for the field, unless the app handles it itself. */
	private void startCaptureSignature(SignatureRectangle rect)
	{
		// The app can take over capture; it gets the workstep file path and the field id.
		if (SdkManager.sharedInstance().onCaptureSignature(getWorkstepFile(mCurrentDocument).getAbsolutePath(), rect.mId))
			return;
		// the pages shown: while the workstep's own are fetched again after a signature, it has none
		BitmapReference page = mDocumentView.getBitmapRefVector().get(rect.getPage() - 1);
		// The pad gets the positioning rule, the page DPI, the field's pixel rectangle and the
		// cached page image.
		Intent intent = new Intent(this, CaptureSignature.class);
		intent.putExtra(CaptureSignature.BUNDLE_SIGPOSITIONING, SignatureParams.getSigPositioning(rect.mParamsBundle));
		intent.putExtra(CaptureSignature.BUNDLE_DPI, page.getDPI());
		intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCLEFT, rect.getDocRect().left);
		intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCRIGHT, rect.getDocRect().right);
		intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCTOP, rect.getDocRect().top);
		intent.putExtra(CaptureSignature.BUNDLE_SIGNRECTDOCBOTTOM, rect.getDocRect().bottom);
		intent.putExtra(CaptureSignature.BUNDLE_BACKGROUNDIIMAGEPATH, page.getPath2File());
		// Sig keeps its bio param in a field, not in the params bundle
		boolean bio = false;
		// mSignaturesInfo must not be null here, since every Sig of the workstep is checked for
		// this field's id.
		for (Sig sig : mCurrentDocument.mWorkstepInfo.mSignaturesInfo.mSignatures)
			bio |= sig.mId.equals(rect.mId) && sig.mIsBioVerificationEnabled;
		intent.putExtra(CaptureSignature.BUNDLE_BIO_VERIFICATION, bio);
		intent.putExtra(CaptureSignature.BUNDLE_AKT_RECT_ID, rect.mId);
		// The local id comes back with the result, and signatureCaptured finds the workstep by it.
		intent.putExtra(CaptureSignature.BUNDLE_AKT_WORKSTEP_ID, mCurrentDocument.getWorkstepId());
		startActivityForResult(intent, StaticIdentifier.REQUESTCODECAPTURE);
	}

	void activateFormField(PdfFormField field, boolean toggle)
	{
		if (field == null)
			return;
		mDocumentView.setAktPdfFormField(field);
		formFillingEnabled = true;
		sFormFillingHandler.activateFormField(field, false, toggle, false);
		// Switches pages only when the field is on another one, keeping the zoom mode.
		if (field.getPositionPageIndex() != mDocumentView.getCurrentItem())
			showPage(field.getPositionPageIndex(), ZoomMode.FullKeep);
		// The view then moves to the field's rectangle.
		mDocumentView.navigateToRect(field.getDocRect());
		mDocumentView.updateFormFillingEditTextVisibility();
		mDocumentView.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code has its own branch: the file explorer's path is opened as a PDF to
		// upload, a created or matched pattern locks or unlocks, and the three attachment sources
		// give a URI from the camera's temp file, the gallery's data or the explorer's path, all
		// but the explorer's treated as photos.
		if (requestCode == StaticIdentifier.REQUESTCODECAPTURE)
		{
			// Only a result carrying signature data counts as signed; a cancel or a result without
			// data ends signing.
			if (resultCode == RESULT_OK && data != null && data.getStringExtra(CaptureSignature.INTENT_BUNDLE_SignatureDataContainer) != null)
				signatureCaptured(data);
			else if (mCurrentDocument != null)
				signingEnded(mCurrentDocument);
		}
		else if (requestCode == StaticIdentifier.REQUESTCODEFILEEXLORER && resultCode == RESULT_OK)
			openPdf(Uri.fromFile(new File(data.getStringExtra(AndroidExplorer.INTENT_BUNDLE_ABSOLUTEPATH))));
		else if (requestCode == StaticIdentifier.REQUESTCODE_CREATE_PATTERN && resultCode == RESULT_OK)
			lockDocument();
		else if (requestCode == StaticIdentifier.REQUESTCODE_ENTER_PATTERN && resultCode == RESULT_OK)
			unlockDocument();
		else if ((requestCode == StaticIdentifier.REQUESTCODE_TAKE_PICTURE || requestCode == StaticIdentifier.REQUESTCODE_IMAGE_FROM_GALLERY
				|| requestCode == StaticIdentifier.REQUESTCODE_GET_ANY_FILE) && resultCode == RESULT_OK)
			attachmentPicked(requestCode == StaticIdentifier.REQUESTCODE_TAKE_PICTURE ? Uri.fromFile(mTempFile) : requestCode == StaticIdentifier.REQUESTCODE_IMAGE_FROM_GALLERY
					? data.getData() : Uri.fromFile(new File(data.getStringExtra(AndroidExplorer.INTENT_BUNDLE_ABSOLUTEPATH))), requestCode != StaticIdentifier.REQUESTCODE_GET_ANY_FILE);
	}

	/**
	 * Sends the captured signature for its field (SignWorkstepDocument_v2, after the document's
	 * hash binding), or keeps it for a later sync when there is no network.
	 */
	private void signatureCaptured(Intent data)
	{
		String workstepId = data.getStringExtra(CaptureSignature.INTENT_BUNDLE_AktWorkstepId);
		WorkstepDocument doc = findWorkstepDocument(workstepId);
		// The workstep may have been removed while the pad was open.
		if (doc == null)
			return;
		String rectId = data.getStringExtra(CaptureSignature.INTENT_BUNDLE_AktRectId);
		// no free workstep left and no subscription: the in-app offer instead of the signature
		if (!WorkstepCounter.isFreeSigningAvailable(check4Workstep2BAdded2FreeCounterList(workstepId))
				&& getShowSignedWithResult(false) != ShowSignedWithResult.DontBecauseSubscribed)
		{
			// Out of free worksteps and not subscribed: the field is released and the purchase
			// dialog shows instead.
			signingEnded(doc);
			sOpenIABManager.getOpenIABPurchaseDialog().show();
			return;
		}
		Signature signature = new Signature();
		signature.mSignatureID = rectId;
		for (SignatureRectangle rect : doc.mRects)
		{
			// a field the user placed is sent with its position on the page
			if (rect.mId.equals(rectId) && rectId.startsWith(StaticIdentifier.ADHOC_ID_PREFIX))
			{
				// Position in PDF points with a 1-based page, from the values stored when the
				// field was placed.
				signature.mPositionOfSigField = signature.new SigFieldPosition();
				signature.mPositionOfSigField.x = rect.mPDF_X;
				signature.mPositionOfSigField.y = rect.mPDF_Y;
				signature.mPositionOfSigField.width = rect.mPDF_Width;
				signature.mPositionOfSigField.height = rect.mPDF_Height;
				signature.mPositionOfSigField.PageNr = rect.getPage();
			}
		}
		signature.mSignatureData = SignatureDataContainer.FromXmlString(data.getStringExtra(CaptureSignature.INTENT_BUNDLE_SignatureDataContainer));
		// Missing extras give a box of 0, 0, 1, 1, so the image is at least 1 by 1.
		RectF boundingBox = new RectF(data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxLeft, 0),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxTop, 0),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxRight, 1),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignatureBoundingBoxBottom, 1));
		signature.mSignatureImage = drawSignature(signature.mSignatureData, data.getIntArrayExtra(CaptureSignature.INTENT_BUNDLE_SignatureColors), boundingBox);
		signature.mSignatureConfig = signature.new SignatureConfig();
		// The signing time is taken when the result arrives.
		signature.mSignatureConfig.mLocalTimeInUtc = new Date();

		// The request copies the workstep's text annotations, which are sent with the signature.
		WorkstepWebserviceRequestData request = createRequest(doc, WebServiceCall.SignWorkstepDocument_v2);
		request.mSignatureConfig = signature;
		request.mAktSignBoundingRect.set(boundingBox);
		// The pad-to-document matrix and the signing area are used later when the signature is
		// drawn into the page offline.
		float[] screen2Doc = data.getFloatArrayExtra(CaptureSignature.INTENT_BUNDLE_Screen2DocMatrix);
		if (screen2Doc != null)
			request.mScreen2DocMatrix.setValues(screen2Doc);
		request.mNewDocRect.set(data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocLeft, 0),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocTop, 0),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocRight, 0),
				data.getFloatExtra(CaptureSignature.INTENT_BUNDLE_SignAreaDocBottom, 0));

		// An offline workstep queues as well, so its requests reach the server in the order they
		// were made.
		if (doc.isOffline() || !Network.isNetworkAvailable())
		{
			queueRequest(doc, request, rectId);
			return;
		}
		// Without a progress dialog the signing runs in the background; handleAsyncTaskResult gets
		// its result.
		ConfigChangeAwareAsyncTaskGeneral task = requestTask(doc, request);
		task.setTransactionInformationXMLString(request.mTransactionInformationXMLString);
		task.mShowProgressDialog = false;
		mGeneralTask = task;
		task.execute(WebServiceCall.SignWorkstepDocument_v2);
	}

	/** The signature as an image of its bounding box, drawn from its packets in its colours. */
	private Bitmap drawSignature(SignatureDataContainer signatureData, int[] colors, RectF boundingBox)
	{
		// At least 1 by 1 pixel, since a bitmap cannot have a zero size: a box 0.4 wide rounds to
		// 0 and is raised to 1.
		Bitmap image = Bitmap.createBitmap(Math.max(1, Math.round(boundingBox.width())), Math.max(1, Math.round(boundingBox.height())), Bitmap.Config.ARGB_8888);
		Packet[] packets = signatureData.getSignatureData();
		if (packets != null && packets.length > 0)
		{
			// Missing colours, or fewer than packets, make every stroke black.
			if (colors == null || colors.length < packets.length)
			{
				colors = new int[packets.length];
				java.util.Arrays.fill(colors, Color.BLACK);
			}
			// the container holds the packets flipped inside the signature area: flip copies back
			float areaHeight = signatureData.getDeviceInfo().SignatureArea.getHeight();
			// Copies are flipped, so the container's own packets stay as they are.
			ArrayList<Packet> drawn = new ArrayList<Packet>();
			for (Packet packet : packets)
			{
				Packet copy = new Packet(packet);
				copy.setYF(areaHeight - copy.getYF());
				drawn.add(copy);
			}
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			// The negative offsets move the box's corner to the image origin; the stroke thickness
			// comes from the settings.
			Draw.rePaintSignature(new Canvas(image), paint, new Path(), drawn, colors,
					Float.valueOf(mPreferences.getString(getString(R.string.pref_key_sigthickness), getString(R.string.pref_default_sigthickness))),
					-boundingBox.left, -boundingBox.top);
		}
		return image;
	}

	/** An action taken offline: the workstep gets a new offline file that holds the request. */
	private void queueRequest(WorkstepDocument doc, WorkstepWebserviceRequestData request, String rectId)
	{
		// The new file name is set before the request is stored and the document saved, so the
		// save goes to the new file.
		doc.generateNewOfflineFilename();
		doc.setWorkstepWebserviceRequestData(request);
		for (SignatureRectangle rect : doc.mRects)
		{
			// The field counts as signed on the device and its signature is drawn into the page
			// until the sync.
			if (rect.mId.equals(rectId))
			{
				rect.mIsCompleted = true;
				drawSignatureOnPage(doc, request, rect.getPage() - 1);
			}
		}
		saveWorkstepDocument(doc);
		mDocumentView.unsetAktRect();
		mDocumentView.invalidate();
		updateNavigationDrawer();
		// Listeners get OfflineWorkstepsSynced's ordinal as the result code of a queued signature.
		SdkManager.sharedInstance().onCaptureSignatureResult(getWorkstepFile(doc).getAbsolutePath(), rectId, WebServiceResult.OfflineWorkstepsSynced.ordinal());
	}

	/**
	 * Until the sync, a signature taken offline is drawn into the cached page image where it was
	 * signed (its bounding box mapped from the pad to the page, within the area the pad showed);
	 * the server's pages replace the image after the sync.
	 */
	private void drawSignatureOnPage(WorkstepDocument doc, WorkstepWebserviceRequestData request, int pageIndex)
	{
		// the pages shown, which stay while the workstep's own are fetched again
		Vector<BitmapReference> pages = doc == mDocumentOnScreen ? mDocumentView.getBitmapRefVector() : doc.mBitmapRefVector;
		// No page list, nothing to draw into.
		if (pages == null)
			return;
		// pageIndex is 0-based.
		BitmapReference page = pages.get(pageIndex);
		Canvas canvas = new Canvas();
		Bitmap bitmap = Draw.prepareBackgroundCanvas(canvas, page);
		// A null bitmap stops the drawing.
		if (bitmap == null)
			return;
		RectF docRect = new RectF();
		// The pad's bounding box mapped through the pad-to-document matrix gives where the image
		// lands on the page.
		request.mScreen2DocMatrix.mapRect(docRect, request.mAktSignBoundingRect);
		// Clipped to the signing area, so anything outside it is cut off.
		canvas.clipRect(request.mNewDocRect);
		canvas.drawBitmap(request.mSignatureConfig.mSignatureImage, null, docRect, new Paint(Paint.FILTER_BITMAP_FLAG));
		try
		{
			FileOutputStream out = new FileOutputStream(page.getPath2File());
			// The page file is overwritten as PNG; PNG is lossless, so the quality value does not
			// matter.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch (IOException e)
		{
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.FileWriteError, e);
		}
		// The shown page is replaced with the drawn bitmap, keeping the zoom.
		if (doc == mDocumentOnScreen)
			mDocumentView.setImageForItem(bitmap, ZoomMode.FullKeep, pageIndex);
	}

	/** The result of the signing (or another general call) that mGeneralTask ran. */
	@Override
	public void handleAsyncTaskResult(WebServiceResult result)
	{
		ConfigChangeAwareAsyncTaskGeneral task = mGeneralTask;
		// Cleared before handling, so a handler may start a new general task.
		mGeneralTask = null;
		// Each helper claims the calls it knows and returns true; their call sets do not overlap,
		// so the order decides nothing.
		if (task != null && documentContentOrLicenseResult(task, result))
			return;
		if (task != null && workstepRequestResult(task, result))
			return;
		if (task != null && taskRequestResult(task, result))
			return;
		// What is left is signing; other calls end here.
		if (task == null || task.mWebservice2Call != WebServiceCall.SignWorkstepDocument_v2)
			return;
		WorkstepDocument doc = task.mWorkstepDocument;
		WorkstepWebserviceRequestData request = task.mWorkstepWebserviceRequestDataArrayList.get(0);
		String rectId = request.mSignatureConfig.mSignatureID;
		if (result == WebServiceResult.SignedWorkstepDocument_v1 && task.mWorkstepControllerResult == null)
		{
			// the server could not be reached: the signature waits for the next sync
			queueRequest(doc, request, rectId);
			// Queued signatures return early; the listeners were told by queueRequest.
			return;
		}
		if (result == WebServiceResult.SignedWorkstepDocument_v1 && task.mWorkstepControllerResult.mBaseResult == BaseResult.ok)
		{
			for (SignatureRectangle rect : doc.mRects)
			{
				if (rect.mId.equals(rectId))
					rect.mIsCompleted = true;
			}
			mDocumentView.unsetAktRect();
			// the text annotations were sent with the signature
			doc.getTextAnnotations().clear();
			// the page images are fetched again, with the signature in its field
			doc.mBitmapRefVector = null;
			// Only the current workstep is reloaded; another one is fetched again when it is
			// opened.
			if (doc == mCurrentDocument)
				openWorkstepDocument(doc);
		}
		else
		{
			// A signing answer whose baseResult is not ok is shown as a signing error with its
			// error info.
			handleWebServiceError(result == WebServiceResult.SignedWorkstepDocument_v1 ? WebServiceResult.WebService_Signing_Error : result,
					WebServiceCall.SignWorkstepDocument_v2, task.mException, task.mWorkstepControllerResult);
		}
		// Listeners get the result's ordinal, or -1 when there is none.
		SdkManager.sharedInstance().onCaptureSignatureResult(getWorkstepFile(doc).getAbsolutePath(), rectId, result == null ? -1 : result.ordinal());
	}

	/**
	 * Ends form filling. Applied, the group keeps the values on screen (the text being typed
	 * included) and is sent with FillFormsGroup_v2, or queued for the sync while offline.
	 */
	public void endFormFillingMode(boolean apply)
	{
		// Ends the handler's mode first, then reads the group it worked on.
		sFormFillingHandler.endFormFilling();
		PdfFormsGroup group = sFormFillingHandler.getFormsGroup();
		if (apply && group != null)
		{
			group.persistOnScreenValues();
			if (mCurrentDocument != null)
			{
				WorkstepWebserviceRequestData request = createRequest(mCurrentDocument, WebServiceCall.FillFormsGroup_v2);
				request.mFormsGroup = group;
				// Sent at once or queued, like finish and reject.
				sendWorkstepRequest(mCurrentDocument, request);
			}
		}
		// Without an active field the pager stops drawing the form selection.
		mDocumentView.unsetAktPdfFormField();
		formFillingEnabled = false;
		mDocumentView.invalidate();
		supportInvalidateOptionsMenu();
	}

	/** After cancelling form filling, the fields show their stored values again. */
	void afterFormFillingCancelled()
	{
		// Every group on screen is reset, not only the one edited.
		for (PdfFormsGroup group : mDocumentView.mPdfFormsGroups)
			group.initOnScreenValues();
		mDocumentView.invalidate();
	}

	@Override
	public void onNextFormFieldRequested()
	{
		// After the last field the group is applied, as if by the apply button.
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

	/** Dialog 59: the items of the list box, one or several to choose as the box allows. */
	private Dialog listBoxDialog(final ListBox listBox)
	{
		// OK only closes; choices apply as they are tapped.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(R.string.okText, null);
		// A multi-select box toggles items; a single-select box, below, takes one and closes.
		if (listBox.isMultiSelect())
			return builder.setMultiChoiceItems(listBox.getItemTitles(), listBox.getSelectedItemsIndices(), new DialogInterface.OnMultiChoiceClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					listBox.getItem(which).setSelectedOnScreen(isChecked);
					sFormFillingHandler.updateSpinnerTitle();
					sFormFillingHandler.notifyChangeListener(listBox);
				}
			}).create();
		return builder.setSingleChoiceItems(listBox.getItemTitles(), listBox.getFirstSelectedItemIndex(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The spinner title and the change listener follow each choice.
				listBox.setSelectedItem(which);
				sFormFillingHandler.updateSpinnerTitle();
				sFormFillingHandler.notifyChangeListener(listBox);
				dialog.dismiss();
			}
		}).create();
	}

	/**
	 * Dialog 60: the items of the combo box and, for an editable one, a value of the user's own;
	 * FormFillingHandler listens to these views.
	 */
	private Dialog comboBoxDialog(ComboBox comboBox)
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The views are kept in FormFillingHandler's static fields so the listeners it sets up
		// find them.
		FormFillingHandler.comboBoxDialogListView = new ListView(this);
		FormFillingHandler.comboBoxDialogListView.setAdapter(new FormFillingComboBoxListAdapter(comboBox, this));
		layout.addView(FormFillingHandler.comboBoxDialogListView);
		// Reset for each dialog, so a box that is not editable leaves no views from an earlier
		// one.
		FormFillingHandler.comboBoxDialogRadioButton = null;
		FormFillingHandler.comboBoxDialogEditText = null;
		if (comboBox.isEditable())
		{
			FormFillingHandler.comboBoxDialogRadioButton = new RadioButton(this);
			FormFillingHandler.comboBoxDialogRadioButton.setText(R.string.di_formfilling_own_value);
			FormFillingHandler.comboBoxDialogRadioButton.setChecked(comboBox.isCustomValueSelectedOnScreen());
			layout.addView(FormFillingHandler.comboBoxDialogRadioButton);
			FormFillingHandler.comboBoxDialogEditText = new EditText(this);
			FormFillingHandler.comboBoxDialogEditText.setText(comboBox.getCustomValueOnScreen());
			layout.addView(FormFillingHandler.comboBoxDialogEditText);
		}
		// Listeners are attached only after the views exist.
		sFormFillingHandler.setupComboboxDialogListeners();
		return new AlertDialog.Builder(this).setView(layout).setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The handler takes the values from the views on OK.
				sFormFillingHandler.closeComboBoxDialog();
			}
		}).create();
	}

	/**
	 * The text annotation is done: the bar closes and the workstep keeps its annotations, less one
	 * that got no text of its own.
	 */
	void textAnnotationDone()
	{
		mDocumentView.hideEditTextAnnotation();
		mDocumentView.unsetAktTextAnnotation();
		// Annotations are recomputed from the current view matrix before the workstep takes them.
		refreshTextAnnotations();
		if (mCurrentDocument != null)
		{
			// The workstep takes the pager's annotation list and is saved, so the annotations
			// survive until they are sent.
			mCurrentDocument.setTextAnnotations(mDocumentView.mTextAnnotations);
			saveWorkstepDocument(mCurrentDocument);
		}
		supportInvalidateOptionsMenu();
	}

	public void refreshTextAnnotations()
	{
		Matrix docMatrix = new Matrix();
		// The inverse maps screen to document; the pager gets both directions and the current
		// page.
		mDocumentView.getCurMatrix().invert(docMatrix);
		mDocumentView.updateTextAnnotations(docMatrix, mDocumentView.getCurMatrix(), mDocumentView.getCurrentItem());
		mDocumentView.invalidate();
	}

	@Override
	public void onConfirmReadingTaskGotFocus(ReadingTaskRectangle focusedTask)
	{
		mDocumentView.invalidate();
		// the area the user has in view counts as read: it is confirmed (ConfirmReading_v2)
		WorkstepWebserviceRequestData request = createRequest(mCurrentDocument, WebServiceCall.ConfirmReading_v2);
		// Sent at once, without the offline check of sendWorkstepRequest.
		request.mConfirmReadingRect = focusedTask;
		startWorkstepRequest(mCurrentDocument, request);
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
	// the file explorer, the public folder on external storage, and reading and writing files
	// =============================================================================================

	public void openFileExplorer()
	{
		// The app can supply a file; null or empty opens the built-in explorer filtered to PDFs.
		String file = SdkManager.sharedInstance().onStartOpenFileIntent();
		if (file == null || file.length() == 0)
		{
			Intent intent = new Intent(this, AndroidExplorer.class);
			intent.putExtra(AndroidExplorer.BUNDLE_STARTPATH, getPublicFolder().getPath());
			intent.putExtra(AndroidExplorer.BUNDLE_USE_PDF_FILE_FILTER, true);
			startActivityForResult(intent, StaticIdentifier.REQUESTCODEFILEEXLORER);
		}
		else
		{
			openPdf(Uri.fromFile(new File(file)));
		}
	}

	/** The app's folder on external storage, for the documents it opens, saves and sends. */
	private File getPublicFolder()
	{
		// Depends on mPublicsigdatafolder, set in onResume.
		return new File(Environment.getExternalStorageDirectory(), mPublicsigdatafolder);
	}

	private static byte[] readBytes(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until read returns 0 or -1, then closes the stream.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static void writeFile(File file, byte[] bytes, boolean append) throws IOException
	{
		// With append set, bytes are added to an existing file, which the chunked downloads use.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file, append);
		out.write(bytes);
		out.close();
	}

	// =============================================================================================
	// a PDF from a file or a link: uploaded in chunks, then a new adhoc workstep is made and opened
	// =============================================================================================

	private static final String KEY_WRONG_PASSWORD = "wrongPassword";

	private void openPdf(Uri uri)
	{
		// The last path segment becomes the upload's id and name.
		WorkstepDocument upload = new WorkstepDocument(uri.getLastPathSegment());
		upload.mWorkstepName = uri.getLastPathSegment();
		upload.mURLpre = getServerUrlPre();
		try
		{
			// The whole file is read into memory, then uploaded with an empty adhoc configuration.
			uploadDocument(upload, readBytes(getContentResolver().openInputStream(uri)), new Element("AdhocWorkstepConfiguration"));
		}
		catch (IOException e)
		{
			// An unreadable file shows the generic error dialog.
			showGenericDialog(GenericSimpleDialog.DialogType.GENERIC_ERROR, null);
		}
	}

	/**
	 * Uploads the document in chunks (StartDocumentUpload_v2, UploadDocumentChunk_v3); the
	 * workstep is made with the configuration once the last chunk is in.
	 */
	private void uploadDocument(WorkstepDocument upload, byte[] bytes, Element configuration)
	{
		// Kept in fields so the password dialog and the create result can reach them; both are
		// handed over on a configuration change.
		mUploadDocument = upload;
		mUploadConfiguration = configuration;
		if (upload.mPDFDocument == null)
		{
			upload.mPDFDocument = new PDFDocument(getFilesDir().getPath(), upload.mWorkstepName);
			upload.mPDFDocument.useDefaultNames();
		}
		upload.mPDFDocument.setBytes(bytes);
		// The first chunk starts at offset 0 without a file id.
		uploadChunk(upload, createWebService(upload), null, 0);
	}

	private void uploadChunk(WorkstepDocument upload, WebService ws, String fileId, int offset)
	{
		byte[] bytes = upload.mPDFDocument.getBytes();
		ConfigChangeAwareDocumentUploadAsyncTask task = new ConfigChangeAwareDocumentUploadAsyncTask(this);
		task.mTaskID = DeviceUuidFactory.generateRandomUUIDString();
		task.mWorkstepDocument = upload;
		// Offset 0 starts the upload; later chunks continue it with the file id the first call
		// returned.
		task.mLastWebServiceCall = offset == 0 ? WebServiceCall.StartDocumentUpload_v2 : WebServiceCall.UploadDocumentChunk_v3;
		task.setWebService(ws);
		task.setDocumentName(upload.mPDFDocument.getFileNameOnly());
		task.setDocumentByteSize(bytes.length);
		task.setFileId(fileId);
		task.setOffset(offset);
		// With a chunk size of 100 and 250 bytes, the chunks are bytes 0 to 100, 100 to 200 and
		// 200 to 250.
		task.setChunkBytes(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + AsyncMethods.UPLOADCHUNKSIZE)));
		// Bytes processed move forward when the chunk is queued; the result handler compares them
		// with the length to decide on another chunk.
		upload.mPDFDocument.setBytesProcessed(offset + task.getChunkBytesLength());
		ThreadPool.sharedInstance().enqueue(task);
	}

	@Override
	public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue)
	{
		ConfigChangeAwareDocumentUploadAsyncTask task = (ConfigChangeAwareDocumentUploadAsyncTask) takeTask(returnValue.getTaskID());
		if (task == null)
			return;
		// A failed chunk ends the upload and is reported with the call it belongs to.
		if (returnValue.getResult() != WebServiceResult.DocumentChunkUploaded)
		{
			handleWebServiceError(returnValue.getResult(), task.mLastWebServiceCall, returnValue.getException(), null);
			return;
		}
		PDFDocument pdf = task.mWorkstepDocument.mPDFDocument;
		// Bytes left: the next chunk starts where this one ended, with the same file id and
		// WebService.
		if (pdf.getBytesProcessed() < pdf.getBytes().length)
		{
			uploadChunk(task.mWorkstepDocument, task.getWebService(), task.getFileId(), pdf.getBytesProcessed());
		}
		else
		{
			// After the last chunk the file id becomes the document id used by the password check
			// and the creation.
			pdf.setDocId(task.getFileId());
			checkPasswordAndCreateWorkstep(task.mWorkstepDocument, task.getWebService());
		}
	}

	/** Asks the server whether the uploaded document needs its password (IsPasswordRequired_v2) before the workstep is made. */
	private void checkPasswordAndCreateWorkstep(final WorkstepDocument upload, final WebService ws)
	{
		// A plain AsyncTask outside ThreadPool, so it is not handed over on a configuration
		// change.
		new AsyncTask<Void, Void, Object>()
		{
			@Override
			protected Object doInBackground(Void... params)
			{
				try
				{
					return WorkstepControllerResult.FromXmlString(ws.IsPasswordRequired_v2(upload.mPDFDocument.getDocId(), null));
				}
				catch (Exception e)
				{
					// An exception is returned as the result so onPostExecute can report it.
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result)
			{
				Element okInfo = result instanceof WorkstepControllerResult ? ((WorkstepControllerResult) result).mOkInfo : null;
				// No okInfo means failure: an IOException is shown as a network error, anything
				// else as a generic one. The server answers 1 when a password is needed.
				if (okInfo == null)
					handleWebServiceError(result instanceof IOException ? WebServiceResult.Network_Generic_Error : WebServiceResult.WebService_Generic_Error,
							WebServiceCall.IsPasswordRequired_v2, result instanceof Exception ? (Exception) result : null,
							result instanceof WorkstepControllerResult ? (WorkstepControllerResult) result : null);
				else if ("1".equals(okInfo.getChildTextTrim("IsPasswordRequired")))
					askForPassword(false);
				else
					createWorkstep(upload, WebServiceCall.CreateAdhocWorkstepAfterUpload);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void askForPassword(boolean wrongPassword)
	{
		Bundle args = new Bundle();
		// The flag picks the dialog's message.
		args.putBoolean(KEY_WRONG_PASSWORD, wrongPassword);
		// not a managed dialog: it may come again before the last one's dismissal is handled
		onCreateDialog(StaticIdentifier.DIALOG_ReadPasswordRequiredError, args).show();
	}

	/**
	 * Makes the workstep of the uploaded document (after setting its password, with
	 * CreateAdhocWorkstepAfterUploadWithPassword): an adhoc one, or one with the configuration of
	 * its template for a document whose id has the template prefix.
	 */
	private void createWorkstep(WorkstepDocument upload, WebServiceCall call)
	{
		ConfigChangeAwareCreateWorkstepAsyncTask task = new ConfigChangeAwareCreateWorkstepAsyncTask(this, this);
		task.mWebService = createWebService(upload);
		task.mPDFDocument = upload.mPDFDocument;
		task.mWorkstepDocument = upload;
		// The configuration set by uploadDocument goes with the creation call.
		task.mWorkstepConfig = mUploadConfiguration;
		task.mWebServiceToCall = call;
		task.mLastWebServiceCall = call;
		ThreadPool.sharedInstance().enqueue(task);
	}

	@Override
	public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
	{
		ConfigChangeAwareCreateWorkstepAsyncTask task = (ConfigChangeAwareCreateWorkstepAsyncTask) takeTask(result.getTaskID());
		if (task == null)
			return;
		// A wrong or missing password is asked for again, with the wrong-password message.
		if (result.getResult() == WebServiceResult.ReadPasswordRequiredError)
		{
			askForPassword(true);
			return;
		}
		// Either success code, with an ok baseResult, counts as created.
		if ((result.getResult() != WebServiceResult.AdhocWorkstepCreated && result.getResult() != WebServiceResult.WorkstepAdobeCreated)
				|| task.mWorkstepControllerResult.mBaseResult != BaseResult.ok)
		{
			// Results whose names end in _Error are shown as they are; any other code becomes a
			// server error.
			handleWebServiceError(result.getResult().toString().endsWith("_Error") ? result.getResult() : WebServiceResult.WebService_Server_Error,
					task.mWebServiceToCall, result.getException(), task.mWorkstepControllerResult);
			return;
		}
		// an adhoc workstep is a new document of the task; one from a template is the uploaded one
		WorkstepDocument doc = task.mWorkstepDocument;
		// Name and login come from the upload, which is then let go together with its PDF bytes.
		doc.mWorkstepName = mUploadDocument.mWorkstepName;
		doc.mServerUsername = mUploadDocument.mServerUsername;
		doc.mServerPassword = mUploadDocument.mServerPassword;
		doc.mPDFDocument.setBytes(null);
		mUploadDocument = null;
		openWorkstepDocument(doc);
		// The app is told the path of the new workstep's file.
		SdkManager.sharedInstance().onWorkstepDocumentCreated(getWorkstepFile(doc).getAbsolutePath());
	}

	public void startAutoStepping()
	{
		// Off unless an open task is found, so stepping stops once every task is done.
		mAutoStepping = false;
		if (mCurrentDocument == null || !mCurrentDocument.hasTasksAvailable())
			return;
		for (Task task : mCurrentDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks())
		{
			// The first task in list order that is enabled and not completed is shown, without
			// starting its action.
			if (!task.isCompleted() && task.mIsEnabled)
			{
				mAutoStepping = true;
				taskClicked(task, false);
				return;
			}
		}
	}

	/** Shows the page of the task and selects its signature field or reading area. */
	public void taskClicked(Task task, boolean startAction)
	{
		displayNavigationDrawer(false);
		// Attachment tasks start the picker with the task's id: AppendPages appends the file,
		// AddAttachment attaches it.
		if (task.mType == TaskType.AddAttachment || task.mType == TaskType.AppendPages)
		{
			startAttachment(task.mID, task.mType == TaskType.AppendPages ? AttachMode.auto : AttachMode.asFile);
			return;
		}
		// A page of 0 or less means the task has no page, and the view stays.
		if (task.getCorrespondingPage() > 0)
			showPage(task.getCorrespondingPage() - 1, ZoomMode.FullKeep);
		// Both kinds of selection are tried; only the one holding the id changes.
		mDocumentView.switchToRectWithId(task.mID);
		mDocumentView.switchToReadingRectWithId(task.mID);
		mDocumentView.invalidate();
		SignatureRectangle rect = mDocumentView.getAktRect();
		// With startAction, capture starts when the selected field is this task's and unsigned.
		if (startAction && rect != mDocumentView.getEmptyRect() && rect.mId.equals(task.mID) && !rect.mIsCompleted)
			startCaptureSignature(rect);
	}

	/** Opens the attachment in the app for its MIME type; one that is not on the device yet is downloaded first, in chunks. */
	public void showAttachment(Attachment attachment)
	{
		// false means the file is not on the device; any partial file is deleted so the appended
		// chunks start from empty.
		if (!attachment.restorePath(mCurrentDocument))
		{
			mAttachmentDownload = attachment;
			new File(attachment.getPath2File()).delete();
			// The download starts at byte 0.
			downloadAttachmentChunk(mCurrentDocument, attachment.getDocID(), 0);
			return;
		}
		try
		{
			// The file opens in whatever app handles its MIME type.
			AttachmentFileHandler.startIntentByMimeType(this, new File(attachment.getPath2File()));
		}
		catch (ActivityNotFoundException e)
		{
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.ActivityNotFound, e);
		}
	}

	private void downloadAttachmentChunk(WorkstepDocument doc, String fileId, long start)
	{
		GetFileWithIdChunk_v2_Parameters parameters = new GetFileWithIdChunk_v2_Parameters();
		parameters.setWebService(createWebService(doc));
		parameters.setFileId(fileId);
		parameters.setStartIdx(start);
		// Chunks are asked for at the upload chunk size; the result handler compares each answer
		// with it.
		parameters.setLength(AsyncMethods.UPLOADCHUNKSIZE);
		ConfigChangeAwareGetFileWithIdChunkAsyncTask task = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(parameters, this);
		task.mTaskID = DeviceUuidFactory.generateRandomUUIDString();
		task.mWorkstepDocument = doc;
		task.mLastWebServiceCall = WebServiceCall.GetFileWithIdChunk_v2;
		ThreadPool.sharedInstance().enqueue(task);
	}

	/** A chunk of the attachment being downloaded is appended to its file; after the last (short) one the attachment is shown. */
	@Override
	public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue)
	{
		ConfigChangeAwareGetFileWithIdChunkAsyncTask task = (ConfigChangeAwareGetFileWithIdChunkAsyncTask) takeTask(returnValue.getTaskID());
		Attachment attachment = mAttachmentDownload;
		// A null mAttachmentDownload means the download was given up.
		if (task == null || attachment == null)
			return;
		File file = new File(attachment.getPath2File());
		try
		{
			if (returnValue.getResult() != WebServiceResult.FileWithIdChunk_v2)
				throw new IOException(String.valueOf(returnValue.getResult()));
			writeFile(file, task.mGetFileWithIdChunkResult.getSourceFileContent(), true);
		}
		catch (IOException e)
		{
			mAttachmentDownload = null;
			handleWebServiceError(returnValue.getResult(), WebServiceCall.GetFileWithIdChunk_v2, returnValue.getException(), null);
			return;
		}
		// A full chunk means more may follow, starting at the file's length; a short one ends it,
		// so 100, 100 and 40 bytes make three requests.
		if (task.mGetFileWithIdChunkResult.getChunkLength() == task.mGetFileWithIdChunkParameters.getLength())
		{
			downloadAttachmentChunk(task.mWorkstepDocument, attachment.getDocID(), file.length());
			return;
		}
		mAttachmentDownload = null;
		// The finished file gets its thumbnail before it is shown.
		attachment.setCached2Disk(true);
		Thumbnail.createAndSaveThumbnail(attachment);
		showAttachment(attachment);
	}

	/** Asks where the attachment comes from; a task gives its id and mode, one from the menu gets a new id and asks for the mode. */
	private void startAttachment(String attachmentId, AttachMode mode)
	{
		mAttachmentId = attachmentId;
		mAttachMode = mode;
		// The attachment type comes next, from the dialog.
		showDialog(StaticIdentifier.DIALOG_ATTACHMENT_TYPE);
	}

	/** A photo from the camera (into a file of the public folder), an image from the gallery, or any file through AndroidExplorer. */
	private void pickAttachment(AttachType type)
	{
		try
		{
			// Camera photos go to a time-stamped file in the public folder, kept in mTempFile for
			// the result; the gallery request goes to any image app, and the explorer is used
			// without the PDF filter so any file can be chosen.
			if (type == AttachType.CAMERA)
			{
				mTempFile = new File(getPublicFolder(), "photo_" + System.currentTimeMillis() + ".jpg");
				mTempFile.getParentFile().mkdirs();
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile)),
						StaticIdentifier.REQUESTCODE_TAKE_PICTURE);
			}
			else if (type == AttachType.GALLERY)
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), StaticIdentifier.REQUESTCODE_IMAGE_FROM_GALLERY);
			else
				startActivityForResult(new Intent(this, AndroidExplorer.class).putExtra(AndroidExplorer.BUNDLE_STARTPATH, getPublicFolder().getPath())
						.putExtra(AndroidExplorer.BUNDLE_USE_PDF_FILE_FILTER, false), StaticIdentifier.REQUESTCODE_GET_ANY_FILE);
		}
		catch (ActivityNotFoundException e)
		{
			// No app for the request: the app's listener is told.
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.ActivityNotFound, e);
		}
	}

	/** The picked file (a photo made at most pref_key_fotoSize large) is turned away when it is larger than max_attachment_size (MB). */
	private void attachmentPicked(Uri uri, boolean photo)
	{
		byte[] bytes;
		try
		{
			bytes = readBytes(getContentResolver().openInputStream(uri));
		}
		catch (IOException e)
		{
			showGenericDialog(GenericSimpleDialog.DialogType.GENERIC_ERROR, null);
			return;
		}
		if (photo)
			bytes = scalePhoto(bytes, uri);
		// Limit in MB from the settings, default 10; 10 gives 10 × 1024 × 1024 = 10485760 bytes,
		// and the long multiplication keeps large limits from overflowing an int.
		int maxSize = Integer.parseInt(mPreferences.getString(getString(R.string.pref_key_max_attachment_size), "10"));
		if (bytes.length > maxSize * 1024L * 1024L)
		{
			Toast.makeText(this, getString(R.string.di_attachment_too_large, maxSize), Toast.LENGTH_LONG).show();
			return;
		}
		mAttachmentRequest = createRequest(mCurrentDocument, WebServiceCall.AddAttachmentToWorkstepDocument_v2);
		mAttachmentRequest.mAttachmentbytes = bytes;
		// A photo gets a time-stamped name; other files keep their last path segment.
		mAttachmentRequest.mAttachmentFilename = photo ? "photo_" + System.currentTimeMillis() + ".jpg" : uri.getLastPathSegment();
		// A task's id is reused; an attachment from the menu gets a random UUID.
		mAttachmentRequest.mAttachmentId = mAttachmentId != null ? mAttachmentId : DeviceUuidFactory.generateRandomUUIDString();
		// A mode set by a task sends at once; from the menu the user chooses it first.
		if (mAttachMode != null)
			sendAttachment(mAttachMode);
		else
			showDialog(StaticIdentifier.DIALOG_ATTACHMENT_MODE);
	}

	/** The photo as JPEG, at most pref_key_fotoSize pixels wide and high and turned upright as its EXIF orientation says. */
	private byte[] scalePhoto(byte[] bytes, Uri uri)
	{
		Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// Bytes that do not decode as an image are passed through unchanged.
		if (photo == null)
			return bytes;
		Matrix matrix = new Matrix();
		// Scaling only shrinks: a 4096 by 3072 photo with a limit of 1024 gets 0.25, a smaller
		// photo keeps 1.
		float scale = Math.min(1f, Float.parseFloat(mPreferences.getString(getString(R.string.pref_key_fotoSize), "1024")) / Math.max(photo.getWidth(), photo.getHeight()));
		matrix.postScale(scale, scale);
		try
		{
			// The orientation is read from the file at the URI's path.
			int orientation = LibraryLoader.getMetaDataInt(this, LibraryLoader.METADATA_EXIFDIR_TAG_ORIENTATION, new File(uri.getPath()));
			// Only the three rotating orientations turn the photo; any other value leaves it
			// upright as is.
			matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
		}
		catch (Exception e)
		{
			// without EXIF orientation the photo stays as it is
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90, with filtering on while scaling.
		Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** AttachMode auto appends the file to the document (AppendDocumentToWorkstepDocument_v2), asFile attaches it (AddAttachmentToWorkstepDocument_v2). */
	private void sendAttachment(AttachMode mode)
	{
		mAttachmentRequest.mWebServiceCall = mode == AttachMode.auto ? WebServiceCall.AppendDocumentToWorkstepDocument_v2 : WebServiceCall.AddAttachmentToWorkstepDocument_v2;
		// Sent at once through the general task.
		startWorkstepRequest(mCurrentDocument, mAttachmentRequest);
	}

	/**
	 * The result of a confirmed reading task or an attached or appended file that mGeneralTask ran;
	 * false for other calls. Done, the workstep is loaded again with its new tasks, attachments and pages.
	 */
	private boolean taskRequestResult(ConfigChangeAwareAsyncTaskGeneral task, WebServiceResult result)
	{
		// Confirmations and attachments are claimed here; other calls go on to the next helper.
		WebServiceCall call = task.mWebservice2Call;
		if (call != WebServiceCall.ConfirmReading_v2 && call != WebServiceCall.AddAttachmentToWorkstepDocument_v2 && call != WebServiceCall.AppendDocumentToWorkstepDocument_v2)
			return false;
		WorkstepDocument doc = task.mWorkstepDocument;
		WorkstepControllerResult controllerResult = task.mWorkstepControllerResult;
		if (controllerResult == null || controllerResult.mBaseResult != BaseResult.ok)
		{
			// the area can get the focus again to be confirmed again
			mDocumentView.unsetAktReadingTask();
			// Without a parsed result the task's own code is shown; a failed one is shown as a
			// server error.
			handleWebServiceError(controllerResult == null ? result : WebServiceResult.WebService_Server_Error, call, task.mException, controllerResult);
			return true;
		}
		// the text annotations were sent with the call; page images still on their way are stale
		doc.getTextAnnotations().clear();
		// Downloads of the old pages still queued are dropped before the list is cleared.
		ThreadPool.sharedInstance().removeTasksOfTypeOfWorkstep(ConfigChangeAwareImageDownloadAsyncTask.class, doc);
		doc.mBitmapRefVector = null;
		// Only the current workstep is reloaded now.
		if (doc == mCurrentDocument)
			openWorkstepDocument(doc);
		return true;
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
				// Only folders holding a file named template count, keyed by folder name.
				if (new File(dir, "template").exists())
					templates.putString(dir.getName(), dir.getAbsolutePath());
			}
		}
		return templates;
	}

	/** A template saved by Template.saveToFile, in the folder named after its id; null if it cannot be read. */
	public Template loadTemplateFromFile(File file)
	{
		try
		{
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try
			{
				// The folder's name is the decryption key; a wrong key or any read error gives
				// null.
				return (Template) EncryptedSerialization.readObject(in, file.getParentFile().getName());
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// =============================================================================================
	// templates: a workstep's document and configuration, kept on the device for new worksteps
	// =============================================================================================

	/** The stored templates, each with its folder. */
	private HashMap<File, Template> loadTemplates()
	{
		HashMap<File, Template> templates = new HashMap<File, Template>();
		File[] dirs = AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateDir(this).listFiles();
		// A missing template folder, where listFiles gives null, yields an empty map.
		for (File dir : dirs == null ? new File[0] : dirs)
		{
			// Unreadable templates are left out.
			Template template = loadTemplateFromFile(new File(dir, Template.TEMPLATE_SERIALIZATION_FILENAME));
			if (template != null)
				templates.put(dir, template);
		}
		return templates;
	}

	private Template findTemplate(String name)
	{
		// Every template is loaded to find one by name; with duplicate names, whichever the map
		// gives first wins.
		for (Template template : loadTemplates().values())
		{
			if (template.getName().equals(name))
				return template;
		}
		return null;
	}

	/** Removes the template of that name or, for null, all templates. */
	private void removeTemplates(String name)
	{
		for (java.util.Map.Entry<File, Template> template : loadTemplates().entrySet())
		{
			// null removes every template folder.
			if (name == null || name.equals(template.getValue().getName()))
				AbsoluteFile.deleteRecursive(template.getKey());
		}
		// The template list in the drawer is refreshed.
		mNavigationDrawer.updateListFragmentAtPosition(NavigationDrawerModes.TemplateList);
	}

	/**
	 * Saves the workstep as a template: its page images are copied; its information, original
	 * configuration and document are downloaded one after the other by TemplateDownload tasks.
	 */
	private void saveAsTemplate(WorkstepDocument doc, String name)
	{
		Template template = new Template();
		template.setName(name);
		template.setOriginalWorkstepId(doc.getWorkstepIdOnServer());
		template.setOriginalWorkstepName(doc.mWorkstepName);
		template.setUrlPre(doc.mURLpre);
		template.setServerUsername(doc.mServerUsername);
		template.setServerPassword(doc.mServerPassword);
		template.setDPI(doc.getDefaultDocumentDPI());
		// The template's own folder exists before the page copies and the PDF go into it.
		File dir = new File(template.getTemplateDirectory(this));
		dir.mkdirs();
		PDFDocument pdf = new PDFDocument(dir.getPath(), doc.mPDFDocument.getFileNameOnly());
		pdf.useDefaultNames();
		template.setPDFDocument(pdf);
		try
		{
			// Each cached page is copied as pageN.png with N from 0, while page numbers are
			// 1-based: the third page is page2.png, number 3.
			for (BitmapReference page : doc.mBitmapRefVector)
			{
				BitmapReference copy = new BitmapReference(page.getDocId(), page.getDPI());
				copy.setPath2File(new File(dir, "page" + template.getPageNumbers().size() + ".png").getPath());
				writeFile(new File(copy.getPath2File()), readBytes(new FileInputStream(page.getPath2File())), false);
				copy.setCached2Disk(true);
				template.getBitmapRefVector().add(copy);
				template.getPageNumbers().add(template.getPageNumbers().size() + 1);
			}
		}
		catch (IOException e)
		{
			// A failed copy is reported, and the download still starts with the pages copied so
			// far.
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.FileWriteError, e);
		}
		TemplateDownloadParameters parameters = new TemplateDownloadParameters();
		parameters.setTemplate(template);
		parameters.setWebService(createWebService(doc));
		// The chain starts with the workstep information.
		downloadTemplate(parameters, WebServiceCall.GetWorkstepInformation_v2, null);
	}

	private void downloadTemplate(TemplateDownloadParameters parameters, WebServiceCall call, GetPDFFileWithIdChunk_v2_Parameters chunk)
	{
		// Call and chunk are set on the shared parameters object at each step; the handler reads
		// them back.
		parameters.setWebServiceToCall(call);
		parameters.setGetFileWithIdChunkParameters(chunk);
		ConfigChangeAwareTemplateDownloadAsyncTask task = new ConfigChangeAwareTemplateDownloadAsyncTask(this, this);
		task.mTaskID = DeviceUuidFactory.generateRandomUUIDString();
		task.mTemplateDownloadParameters = parameters;
		task.mLastWebServiceCall = call;
		ThreadPool.sharedInstance().enqueue(task);
	}

	/**
	 * The next step of a template download: the original configuration after the information,
	 * then the document's file information and its chunks, appended to the template's PDF until
	 * one comes back short. A failed step removes the template.
	 */
	@Override
	public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType returnValue)
	{
		ConfigChangeAwareTemplateDownloadAsyncTask task = (ConfigChangeAwareTemplateDownloadAsyncTask) takeTask(returnValue.getTaskID());
		if (task == null)
			return;
		TemplateDownloadParameters parameters = task.mTemplateDownloadParameters;
		Template template = parameters.getTemplate();
		WebServiceCall call = parameters.getWebServiceToCall();
		GetPDFFileWithIdChunk_v2_Parameters chunk = parameters.getGetFileWithIdChunkParameters();
		WorkstepControllerResult result = returnValue.getWorkstepControllerResult();
		File pdf = new File(template.getPDFDocument().getFilewithAbsolutePath());
		try
		{
			// The expected result depends on the step: information, original configuration, or a
			// file chunk.
			if (result == null || result.mBaseResult != BaseResult.ok || returnValue.getResult() != (call == WebServiceCall.GetWorkstepInformation_v2
					? WebServiceResult.WorkstepInformation_v1 : call == WebServiceCall.GetOriginalWorkstepConfiguration_v1
					? WebServiceResult.OriginalWorkstepConfiguration_v1 : WebServiceResult.FileWithIdChunk_v2))
				throw new IOException(String.valueOf(returnValue.getResult()));
			// Only real chunks are appended; the content-information step writes nothing.
			if (chunk != null && !chunk.isDocumentContentInformationNeeded())
				writeFile(pdf, returnValue.getGetFileWithIdChunkResult().getSourceFileContent(), true);
		}
		catch (IOException e)
		{
			// Any failure deletes the template's folder, so no half template is left listed.
			AbsoluteFile.deleteRecursive(new File(template.getTemplateDirectory(this)));
			handleWebServiceError(returnValue.getResult(), call, returnValue.getException(), result);
			return;
		}
		if (call == WebServiceCall.GetWorkstepInformation_v2)
		{
			// After the information comes the original configuration.
			downloadTemplate(parameters, WebServiceCall.GetOriginalWorkstepConfiguration_v1, null);
		}
		else if (chunk == null || chunk.isDocumentContentInformationNeeded()
				|| returnValue.getGetFileWithIdChunkResult().getChunkLength() == chunk.getLength())
		{
			// A new file request follows the configuration step (no chunk yet), the
			// content-information step, or a full chunk.
			GetPDFFileWithIdChunk_v2_Parameters next = new GetPDFFileWithIdChunk_v2_Parameters();
			next.setWebService(parameters.getWebService());
			// The first file request asks for content information; later ones name the file and
			// start at the bytes already written.
			next.setNeedDocumentContentInformation(chunk == null);
			if (chunk != null)
			{
				next.setFileId(returnValue.getGetFileWithIdChunkResult().getDocumentId());
				next.setStartIdx(pdf.length());
				next.setLength(AsyncMethods.UPLOADCHUNKSIZE);
			}
			downloadTemplate(parameters, WebServiceCall.GetFileWithIdChunk_v2, next);
		}
		else
		{
			// A short chunk ends the download; only then is the template saved and listed.
			template.setIsCompletelyLoaded(true);
			template.saveToFile(this);
			mNavigationDrawer.updateListFragmentAtPosition(NavigationDrawerModes.TemplateList);
			SdkManager.sharedInstance().onTemplateCompletelyDownloaded(template.getOriginalWorkstepId(), template.getTemplateDirectory(this));
		}
	}

	/**
	 * A new workstep from the template, named as given: the template's document is uploaded and the
	 * workstep made with the template's original configuration.
	 */
	private void createWorkstepFromTemplate(Template template, String name)
	{
		// The template prefix marks the workstep as made from a template, and a random UUID makes
		// it unique.
		WorkstepDocument doc = new WorkstepDocument(Template.TEMPLATE_ID_PREFIX + DeviceUuidFactory.generateRandomUUIDString());
		doc.mWorkstepName = name;
		doc.mURLpre = template.getUrlPre();
		doc.mServerUsername = template.getServerUsername();
		doc.mServerPassword = template.getServerPassword();
		doc.mPDFDocument = new PDFDocument(getFilesDir().getPath(), template.getPDFDocument().getFileNameOnly());
		doc.mPDFDocument.useDefaultNames();
		try
		{
			FileInputStream configurationStream = new FileInputStream(new File(template.getTemplateDirectory(this),
					ConfigChangeAwareTemplateDownloadAsyncTask.WORKSTEP_CONFIGURATION_FILENAME));
			Element configuration;
			try
			{
				configuration = XmlHandling.LoadXmlConfigFromFile(configurationStream);
			}
			finally
			{
				configurationStream.close();
			}
			// The workstep label in the configuration takes the new name.
			if (configuration.getChild("WorkstepLabel") != null)
				configuration.getChild("WorkstepLabel").setText(name);
			// The template's stored PDF is uploaded like an opened PDF, with the template's
			// configuration.
			uploadDocument(doc, readBytes(new FileInputStream(template.getPDFDocument().getFilewithAbsolutePath())), configuration);
		}
		catch (IOException e)
		{
			showGenericDialog(GenericSimpleDialog.DialogType.GENERIC_ERROR, null);
		}
	}

	// =============================================================================================
	// save, send, view in, open with, document link and feedback
	// =============================================================================================

	/**
	 * Fetches the open workstep's document (with its text annotations) in the mode the settings
	 * give for saving or for sending; documentContentReceived hands it on for the action.
	 */
	private void fetchDocumentContent(PostSyncAction action, String fileName)
	{
		WorkstepDocument doc = mCurrentDocument;
		// Saving and the other actions read different settings for the mode and call different
		// services.
		boolean save = action == PostSyncAction.GetDocumentContent_v1;
		mDocumentContentAction = action;
		// The final file name is worked out now, before the call.
		mDocumentContentFileName = doc.prepareProcessedPdfFilename(fileName);
		WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
		request.mTextAnnotations = doc.getTextAnnotations();
		ConfigChangeAwareAsyncTaskGeneral task = requestTask(doc, request);
		// The setting holds an enum name; flattened is the default.
		task.mSendOrExportFileMode = SendOrExportFileMode.valueOf(mPreferences.getString(getString(save ? R.string.pref_key_save_file_mode
				: R.string.pref_key_send_file_mode), SendOrExportFileMode.flattened.name()));
		mGeneralTask = task;
		// The result comes to documentContentOrLicenseResult through handleAsyncTaskResult.
		task.execute(save ? WebServiceCall.GetDocumentContent_v2 : WebServiceCall.GetDocumentContent_v2_4Send);
	}

	/** The results of the document content and licence calls; false for the other general calls. */
	private boolean documentContentOrLicenseResult(ConfigChangeAwareAsyncTaskGeneral task, WebServiceResult result)
	{
		if (task.mWebservice2Call == WebServiceCall.UpdateLicenseActiveState_v1 || task.mWebservice2Call == WebServiceCall.GetLicenseDetailsForUser_v1)
		{
			// Activation stores the e-mail address under the server prefix in the licence
			// preferences; the sync sends it as its user id.
			if (result == WebServiceResult.LicenseConfigurationProcessed)
				getLicensePreference().edit().putString(task.mWebService.getURLpre(), mLicenseEmail).commit();
			else if (result == WebServiceResult.GetLicenseDetailsForUserProcessed)
				showLicensedDevices(new GetLicenseDetailsForUserResult(task.mWorkstepControllerResult.mOkInfo));
			else
				handleWebServiceError(result == null ? WebServiceResult.Network_Generic_Error : result, task.mWebservice2Call, task.mException, task.mWorkstepControllerResult);
			return true;
		}
		if (task.mWebservice2Call != WebServiceCall.GetDocumentContent_v2 && task.mWebservice2Call != WebServiceCall.GetDocumentContent_v2_4Send)
			return false;
		// Either content code continues; any other result is shown.
		if (result != WebServiceResult.DocumentContent_v1 && result != WebServiceResult.DocumentContent_v1Ready2Send)
		{
			handleWebServiceError(result, task.mWebservice2Call, task.mException, task.mWorkstepControllerResult);
			return true;
		}
		// both and flattenedAfterOriginal bring the original and then the flattened document
		String flattenedName = mDocumentContentFileName.replaceFirst("(?i)\\.pdf$", PDFDocument.mFlattenedSuffix + PDFDocument.mPdfSuffix);
		// A name ending in .pdf, in any case, gets the flattened suffix before the extension.
		ArrayList<File> files = new ArrayList<File>();
		try
		{
			// Up to two contents: the first result and, when the mode returns two, the second; a
			// null one is skipped.
			for (WorkstepControllerResult content : new WorkstepControllerResult[] { task.mWorkstepControllerResult, task.mWorkstepControllerResult2 })
			{
				if (content == null)
					continue;
				// The first file uses the chosen name unless the mode is flattened; every other
				// file gets the flattened name.
				File file = new File(getPublicFolder(), files.isEmpty() && task.mSendOrExportFileMode != SendOrExportFileMode.flattened ? mDocumentContentFileName : flattenedName);
				writeFile(file, FileContainer.FromXmlElement(content.mOkInfo.getChild(FileContainer.XmlRootNode)).getSourceFileContent(), false);
				files.add(file);
				SdkManager.sharedInstance().onWorkstepDocumentSaved2Disk(file.getAbsolutePath(), file);
			}
			// the text annotations were sent before the document was fetched
			if (task.mWorkstepDocument != null)
				task.mWorkstepDocument.getTextAnnotations().clear();
		}
		catch (Exception e)
		{
			// If the app's listener does not take the error, the generic dialog shows.
			if (!SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.FileWriteError, e))
				showGenericDialog(GenericSimpleDialog.DialogType.GENERIC_ERROR, null);
			return true;
		}
		handOnDocument(task.mWorkstepDocument, files);
		return true;
	}

	/** Hands the written files to the intent of mDocumentContentAction, unless the app's listener does it. */
	private void handOnDocument(WorkstepDocument doc, ArrayList<File> files)
	{
		PostSyncAction action = mDocumentContentAction;
		// Saving only reports the folder of the first file written.
		if (action == PostSyncAction.GetDocumentContent_v1)
		{
			Toast.makeText(this, getString(R.string.di_saved, files.get(0).getParent()), Toast.LENGTH_LONG).show();
			return;
		}
		if (action == PostSyncAction.SendIssueReport)
		{
			// the report: the document and the workstep as this device keeps it, zipped
			File report = new File(getPublicFolder(), mDocumentContentFileName.replaceFirst("(?i)\\.pdf$", ".zip"));
			// The workstep's saved file is the zip's last entry.
			String[] paths = new String[files.size() + 1];
			for (int i = 0; i < files.size(); i++)
				paths[i] = files.get(i).getPath();
			paths[files.size()] = getWorkstepFile(doc).getPath();
			try
			{
				new Compress(paths, report.getPath()).zip();
			}
			catch (IOException e)
			{
				if (!SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.FileWriteError, e))
					showGenericDialog(GenericSimpleDialog.DialogType.GENERIC_ERROR, null);
				return;
			}
			// The zip takes the place of the PDFs as what is sent.
			files.clear();
			files.add(report);
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files)
			uris.add(Uri.fromFile(file));
		Intent intent;
		boolean handled;
		if (action == PostSyncAction.GetDocumentContent_v1_4Send || action == PostSyncAction.SendIssueReport)
		{
			// Two files or more go as SEND_MULTIPLE with a list of streams; one goes as SEND.
			intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
			intent.setType(action == PostSyncAction.SendIssueReport ? "application/zip" : "application/pdf");
			if (uris.size() > 1)
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			else
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			intent.putExtra(Intent.EXTRA_SUBJECT, action == PostSyncAction.SendIssueReport ? getString(R.string.di_feedback_subject, doc.mWorkstepName) : doc.mWorkstepName);
			if (action == PostSyncAction.SendIssueReport)
				intent.putExtra(Intent.EXTRA_TEXT, doc.getWorkstepIdOnServer() + "\n" + SdkManager.sSDK_Version);
			// The app's listener gets the plain intent; the chooser is started only when it does
			// not take it.
			handled = SdkManager.sharedInstance().onSendDocument(intent);
			intent = Intent.createChooser(intent, getString(R.string.di_opt_send));
		}
		else
		{
			// the viewer gets the last file: the flattened one when there are two
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uris.get(uris.size() - 1), "application/pdf");
			// The app may open the file itself; open-with goes through a chooser.
			if (action == PostSyncAction.GetDocumentContent_v1_4ViewIn)
			{
				handled = SdkManager.sharedInstance().onViewDocumentIn(intent);
			}
			else
			{
				handled = SdkManager.sharedInstance().onOpenDocumentWith(intent);
				intent = Intent.createChooser(intent, getString(R.string.di_opt_open_with));
			}
		}
		// Started here only when the app's listener declined it.
		if (!handled)
			startIntent(intent);
	}

	private void startIntent(Intent intent)
	{
		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// No app for the intent: the app's listener is told.
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.ActivityNotFound, e);
		}
	}

	/** Sends the link that opens the workstep in this app (a start link of INTENT_FILTER_HOST). */
	private void sendDocumentLink(WorkstepDocument doc)
	{
		// An https link on INTENT_FILTER_HOST carrying the server prefix and the server id, the
		// keys handleIntent reads.
		Uri link = new Uri.Builder().scheme("https").authority(StaticIdentifier.INTENT_FILTER_HOST).path("/")
				.appendQueryParameter(StaticIdentifier.URL_KEY_URL_PRE, doc.mURLpre)
				.appendQueryParameter(StaticIdentifier.URL_KEY_WORKSTEPID, doc.getWorkstepIdOnServer()).build();
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, doc.mWorkstepName)
				.putExtra(Intent.EXTRA_TEXT, link.toString());
		// The app may send the link itself.
		if (!SdkManager.sharedInstance().onSendDocument(intent))
			startIntent(Intent.createChooser(intent, getString(R.string.di_opt_send_documentlink)));
	}

	// =============================================================================================
	// spectator mode: the document locks for the time the settings give; the pattern unlocks it
	// =============================================================================================

	private Intent patternIntent(String action)
	{
		// Stealth mode follows the settings each time a pattern screen starts.
		com.haibison.android.lockpattern.util.Settings.Display.setStealthMode(this, mPreferences.getBoolean(getString(R.string.pref_key_stealth_mode), false));
		return new Intent(action, null, this, LockPatternActivity.class);
	}

	private void lockDocument()
	{
		mLockState = DocumentLockState.LOCKED;
		// The end is in elapsed real time, so changing the clock does not move it; the default of
		// 5 minutes gives now plus 300000 ms.
		mLockEndTime = SystemClock.elapsedRealtime() + 60000L * Integer.parseInt(mPreferences.getString(getString(R.string.pref_key_spectator_mode_time), "5"));
		findViewById(R.id.document_lock_remaining_time).setVisibility(View.VISIBLE);
		// The first run shows the time at once and then repeats every second.
		mLockCountdown.run();
		supportInvalidateOptionsMenu();
	}

	private void unlockDocument()
	{
		mLockState = DocumentLockState.UNLOCKED;
		// The pending countdown is cancelled.
		mHandler.removeCallbacks(mLockCountdown);
		findViewById(R.id.document_lock_remaining_time).setVisibility(View.GONE);
		supportInvalidateOptionsMenu();
	}

	/** Shows the lock time left each second; the document unlocks itself when it has run out. */
	private final Runnable mLockCountdown = new Runnable()
	{
		@Override
		public void run()
		{
			// Milliseconds left, from elapsed real time like the end time.
			long remaining = mLockEndTime - SystemClock.elapsedRealtime();
			if (remaining <= 0)
			{
				unlockDocument();
				return;
			}
			((DocumentLockRemainingTimeView) findViewById(R.id.document_lock_remaining_time)).setRemainingTime(remaining);
			// Shows the time left, then runs again in one second.
			mHandler.postDelayed(this, 1000);
		}
	};

	// =============================================================================================
	// dialogs asking for text
	// =============================================================================================

	/** Called with the text entered in a dialog of textInputDialog. */
	private interface TextEntered
	{
		void onText(String text);
	}

	/**
	 * A dialog asking for one line of text (its field is android.R.id.edit), with a second action
	 * on the neutral button if onNeutral is set. It is built anew each time it is shown.
	 */
	private Dialog textInputDialog(int id, String title, String text, final boolean password, final TextEntered onOk, int neutralLabel, final TextEntered onNeutral)
	{
		// The field is single line, prefilled with the given text.
		final EditText input = new EditText(this);
		input.setId(android.R.id.edit);
		input.setSingleLine();
		input.setText(text);
		if (password)
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// One listener for both buttons: BUTTON_NEUTRAL picks onNeutral, any other onOk. Text is
		// trimmed, except a password, where spaces count.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String value = input.getText().toString();
				(which == DialogInterface.BUTTON_NEUTRAL ? onNeutral : onOk).onText(password ? value : value.trim());
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setView(input).setPositiveButton(R.string.okText, listener)
				.setNegativeButton(R.string.cancelText, null);
		if (onNeutral != null)
			builder.setNeutralButton(neutralLabel, listener);
		// The dialog is forgotten on dismissal, so its text and callbacks are fresh each time.
		return forgetOnDismiss(builder.create(), id);
	}

	/** The dialog is removed when it closes, so that showDialog builds it again with its new arguments. */
	private Dialog forgetOnDismiss(Dialog dialog, final int id)
	{
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
				// removeDialog makes the next showDialog build the dialog again.
				removeDialog(id);
			}
		});
		return dialog;
	}

	// =============================================================================================
	// licence: activating this device, and the user's licensed devices, on the signing server
	// =============================================================================================

	/** UpdateLicenseActiveState_v1 for the client (active or not), or GetLicenseDetailsForUser_v1, for mLicenseEmail. */
	private void callLicenseServer(WebServiceCall call, String clientId, boolean active)
	{
		ConfigChangeAwareAsyncTaskGeneral task = new ConfigChangeAwareAsyncTaskGeneral(this, this);
		// A placeholder workstep named by the e-mail address gives createWebService the settings'
		// server and login.
		WorkstepDocument server = new WorkstepDocument(mLicenseEmail);
		server.mURLpre = getServerUrlPre();
		task.mWebService = createWebService(server);
		// The device list needs only the address; activation also sends the client id, app name,
		// version, build date and the active flag.
		task.setLicenseConfiguration(call == WebServiceCall.GetLicenseDetailsForUser_v1 ? new GetLicenseDetailsForUserConfiguration(mLicenseEmail).toXMLString()
				: new UpdateLicenseActiveStateConfiguration(clientId, mLicenseEmail, getString(R.string.app_name), getAppVersion(), getAppBuildDate(), active).toXMLString());
		mGeneralTask = task;
		// The result comes to documentContentOrLicenseResult.
		task.execute(call);
	}

	/** The user's licensed devices, each with a button that deactivates it. */
	private void showLicensedDevices(final GetLicenseDetailsForUserResult details)
	{
		ArrayList<LicenseDeviceRowItem> rows = new ArrayList<LicenseDeviceRowItem>();
		// One row per client identifier, in the server's order; deactivation indexes the same
		// array by row position.
		for (String clientId : details.getClientIdentifiers())
			rows.add(new LicenseDeviceRowItem(clientId));
		LicenseListAdapter adapter = new LicenseListAdapter(this, R.layout.dialog_license_row_item, rows);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.license_license).setAdapter(adapter, null)
				.setNegativeButton(R.string.cancelText, null).show();
		adapter.setListAdapterListener(new IListAdapterListener()
		{
			@Override
			public void onDeactivateSelected(ListAdapter listAdapter, int position)
			{
				// The dialog closes before the deactivation call.
				dialog.dismiss();
				callLicenseServer(WebServiceCall.UpdateLicenseActiveState_v1, details.getClientIdentifiers()[position], false);
			}
		});
	}

	// =============================================================================================
	// finish, reject and undo: at once, or queued for the sync while offline
	// =============================================================================================

	/** Finishes the current workstep; with ask set, the user confirms it first. */
	public void finishWorkstep(boolean ask)
	{
		if (mCurrentDocument == null)
			return;
		// With ask, the confirm dialog calls back here with ask false; then the app may take over,
		// or the finish is sent or queued.
		if (ask)
			showDialog(StaticIdentifier.DIALOG_FINISHCONFIRM);
		else if (!SdkManager.sharedInstance().onFinishDocument(getWorkstepFile(mCurrentDocument).getAbsolutePath()))
			sendWorkstepRequest(mCurrentDocument, createRequest(mCurrentDocument, WebServiceCall.FinishWorkstep_v2));
	}

	/** Rejects the current workstep for the reason; without one, the user enters it first. */
	public void rejectWorkstep(String reason)
	{
		if (mCurrentDocument == null)
			return;
		// Without a reason the input dialog asks, then calls back with it.
		if (reason == null)
		{
			showDialog(StaticIdentifier.DIALOG_WORKSTEPREJECTMESSAGEINPUT);
		}
		else if (!SdkManager.sharedInstance().onRejectDocument(getWorkstepFile(mCurrentDocument).getAbsolutePath()))
		{
			WorkstepWebserviceRequestData request = createRequest(mCurrentDocument, WebServiceCall.RejectWorkstep_v2);
			request.mRejectReason = reason;
			sendWorkstepRequest(mCurrentDocument, request);
		}
	}

	/** A request for the workstep in a new transaction, with the workstep's text annotations. */
	private WorkstepWebserviceRequestData createRequest(WorkstepDocument doc, WebServiceCall call)
	{
		WorkstepWebserviceRequestData request = new WorkstepWebserviceRequestData();
		request.mWebServiceCall = call;
		// Each request gets its own transaction information for the workstep's server.
		request.generateTransactionInformation(doc.mURLpre);
		// The annotations are copied into a new list, so clearing the workstep's list later leaves
		// the request's intact.
		request.mTextAnnotations = new ArrayList<TextAnnotation>(doc.getTextAnnotations());
		return request;
	}

	/** Sends the request, or queues it behind the workstep's queued requests or while there is no network. */
	private void sendWorkstepRequest(WorkstepDocument doc, WorkstepWebserviceRequestData request)
	{
		// An offline workstep queues too, so its requests stay in order behind the queued ones.
		if (doc.isOffline() || !Network.isNetworkAvailable())
			queueWorkstepRequest(doc, request);
		else
			startWorkstepRequest(doc, request);
	}

	/** A general task that sends one request for the workstep of the document. */
	private ConfigChangeAwareAsyncTaskGeneral requestTask(WorkstepDocument doc, WorkstepWebserviceRequestData request)
	{
		ConfigChangeAwareAsyncTaskGeneral task = new ConfigChangeAwareAsyncTaskGeneral(this, this);
		task.mWebService = createWebService(doc);
		task.mWorkstepDocument = doc;
		task.mWorkstepId = doc.getWorkstepIdOnServer();
		// One request per task.
		task.mWorkstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
		task.mWorkstepWebserviceRequestDataArrayList.add(request);
		return task;
	}

	/** Runs a finish, reject or undo on the server; workstepRequestResult gets its result. */
	private void startWorkstepRequest(WorkstepDocument doc, WorkstepWebserviceRequestData request)
	{
		ConfigChangeAwareAsyncTaskGeneral task = requestTask(doc, request);
		// The transaction info is taken from the request, so task and request carry the same one.
		task.setTransactionInformationXMLString(request.mTransactionInformationXMLString);
		// Only one general task is tracked; a new one replaces the field.
		mGeneralTask = task;
		task.execute(request.mWebServiceCall);
	}

	/**
	 * A finish or reject taken offline: the workstep gets a new offline file that holds the
	 * request, and counts as finished or rejected on the device until the sync sends it.
	 */
	private void queueWorkstepRequest(WorkstepDocument doc, WorkstepWebserviceRequestData request)
	{
		doc.generateNewOfflineFilename();
		doc.setWorkstepWebserviceRequestData(request);
		// Form values only wait; the workstep stays open.
		if (request.mWebServiceCall == WebServiceCall.FillFormsGroup_v2)
		{
			// the filled values stay on the page until the sync sends them
			saveWorkstepDocument(doc);
			updateNavigationDrawer();
			return;
		}
		// Any call but finish is recorded as a rejection.
		doc.mWorkstepInfo.mWorkstepStatus.put(request.mWebServiceCall == WebServiceCall.FinishWorkstep_v2 ? WorkstepStatusTypes.workstepFinished
				: WorkstepStatusTypes.workstepRejected, 1);
		// Every action is turned off and every field disabled, so nothing more can be done to the
		// workstep on the device.
		for (CurrentPossibleActionTypes action : CurrentPossibleActionTypes.values())
			doc.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.put(action, false);
		for (SignatureRectangle rect : doc.mRects)
			rect.mIsEnabled = false;
		saveWorkstepDocument(doc);
		// Runs the closed-workstep steps, client action included.
		workstepClosed(doc);
	}

	/** The result of a finish, reject, undo or form filling that mGeneralTask ran; false for other calls. */
	private boolean workstepRequestResult(ConfigChangeAwareAsyncTaskGeneral task, WebServiceResult result)
	{
		WebServiceCall call = task.mWebservice2Call;
		if (call != WebServiceCall.FinishWorkstep_v2 && call != WebServiceCall.RejectWorkstep_v2 && call != WebServiceCall.UndoLastAction_v2
				&& call != WebServiceCall.FillFormsGroup_v2)
			return false;
		WorkstepDocument doc = task.mWorkstepDocument;
		WorkstepControllerResult controllerResult = task.mWorkstepControllerResult;
		if (result == WebServiceResult.ServerAuthentication_Error)
		{
			// A copy of the task waits for the login dialog; setServerCredentials runs it again
			// with the login.
			mCredentialsTask = task.clone();
			mCredentialsTask.mWorkstepDocument = doc;
			showDialog(StaticIdentifier.DIALOG_ServerAuthenticationRequiredError);
		}
		else if (controllerResult == null && (result == WebServiceResult.FinishedWorkstep_v1 || result == WebServiceResult.RejectedWorkstep_v1
				|| result == WebServiceResult.FilledFormsGroup_v1))
		{
			// the server could not be reached: the request waits for the next sync
			queueWorkstepRequest(doc, task.mWorkstepWebserviceRequestDataArrayList.get(0));
		}
		else if (controllerResult == null || controllerResult.mBaseResult != BaseResult.ok)
		{
			// Without a parsed result the task's own code is shown; a failed one is shown as a
			// server error.
			handleWebServiceError(controllerResult == null ? result : WebServiceResult.WebService_Server_Error, call, task.mException, controllerResult);
		}
		else if (call == WebServiceCall.UndoLastAction_v2 || call == WebServiceCall.FillFormsGroup_v2)
		{
			// the undone action or the filled forms changed the document: the workstep is loaded again
			doc.mBitmapRefVector = null;
			// Undo and form filling reload the whole workstep from the server.
			openWorkstepDocument(doc);
		}
		else
		{
			// Finish or reject done: the annotations were sent, the returned information replaces
			// the old, the fields are rebuilt and the client action runs.
			doc.getTextAnnotations().clear();
			setWorkstepInfo(doc, controllerResult);
			createSignatureRectangles(doc);
			saveWorkstepDocument(doc);
			workstepClosed(doc);
		}
		return true;
	}

	/** The workstep information that the server returns with the result of an action. */
	private void setWorkstepInfo(WorkstepDocument doc, WorkstepControllerResult result)
	{
		try
		{
			// A result without the information element leaves the workstep as it was.
			Element info = result.mOkInfo == null ? null : result.mOkInfo.getChild(WorkStepInformation.XmlRootNode);
			if (info != null)
			{
				doc.setWorkstepInfo(WorkStepInformation.FromXmlElement(info));
				doc.mWorkstepInfo.defineCorrespondingPagesForTasks();
			}
		}
		catch (Exception e)
		{
			// A broken information element is shown as invalid information.
			handleWebServiceError(WebServiceResult.InvalidWorkstepInformation_Error, WebServiceCall.GetWorkstepInformation_v2, e, null);
		}
	}

	/** A finished or rejected workstep: the screen and menu show it so, then its client action runs. */
	private void workstepClosed(WorkstepDocument doc)
	{
		// Only the shown workstep updates its fields and drawer view.
		if (doc == mCurrentDocument)
		{
			mDocumentView.setSignatureRectangles(doc.mRects);
			mDocumentView.invalidate();
			mNavigationDrawer.setWorkstep(doc);
		}
		supportInvalidateOptionsMenu();
		updateNavigationDrawer();
		// The client action runs last, after the screen shows the new state.
		callFinishAction(doc);
	}

	/**
	 * The workstep's client action (its FinishAction for this app) once it is finished or
	 * rejected, run once: it opens its link, removes the workstep from the list and closes the
	 * app, as it says. One that waits for a successful sync runs after it.
	 */
	private void callFinishAction(WorkstepDocument doc)
	{
		ClientAction action = doc.getClientAction();
		// Runs at most once per workstep, only once finished or rejected, and, when it asks, only
		// after a successful sync.
		if (action == null || doc.mFinishActionsAlreadyCalled || !(doc.isFinished() || doc.isRejected())
				|| (action.mCallClientActionOnlyAfterSuccessfulSync && doc.isOffline()))
			return;
		// The flag is saved before acting, so the action is not run a second time.
		doc.mFinishActionsAlreadyCalled = true;
		saveWorkstepDocument(doc);
		if (action.mURL2Open != null && action.mURL2Open.length() > 0)
		{
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.mURL2Open)));
			}
			catch (ActivityNotFoundException e)
			{
				SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.ActivityNotFound, e);
			}
		}
		if (action.mRemoveDocumentFromRecentDocumentList)
			removeWorkstepDocumentFromListAndFile(doc.getWorkstepId(), false);
		// Closing goes through showDialog, where createWorkflowDialog finishes the screen.
		if (action.mCloseApp)
			showDialog(DIALOG_CLOSE_APP);
	}

	// =============================================================================================
	// sync: what was done on the device is sent to the server
	// =============================================================================================

	/** Syncs every workstep with changes made on the device (see syncWorkstepDocument). */
	public void syncAllWorkstepDocuments(boolean showCancelButton, boolean showErrorDialog)
	{
		for (WorkstepDocument doc : new ArrayList<WorkstepDocument>(mWorkstepDocuments))
		{
			// Only worksteps with unsynced changes are synced.
			if (doc.isUnSynced())
				syncWorkstepDocument(doc, showCancelButton, showErrorDialog);
		}
	}

	private void syncWorkstepDocument(WorkstepDocument doc)
	{
		// A sync started by the user: cancel button and errors shown.
		syncWorkstepDocument(doc, true, true);
	}

	/**
	 * Sends what was done to the workstep on the device, in order: its text annotations, then the
	 * requests queued offline (ConfigChangeAwareSyncAsyncTask). The sync state list and button
	 * follow it; a sync the user started (showErrorDialog) shows its progress, with a cancel
	 * button if asked, and its errors.
	 */
	private void syncWorkstepDocument(WorkstepDocument doc, boolean showCancelButton, boolean showErrorDialog)
	{
		SyncStateManager states = SyncStateManager.sharedInstance();
		// A workstep already syncing is skipped, so no two syncs of it run at once.
		if (states.getSyncstateOfWorkstepByWorkstepId(doc.getWorkstepId()) == SyncState.syncing)
			return;
		ConfigChangeAwareSyncAsyncTask task = new ConfigChangeAwareSyncAsyncTask(this, this);
		task.mWorkstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
		// The annotations go first as their own request, then the offline requests in their stored
		// order.
		if (!doc.getTextAnnotations().isEmpty())
			task.mWorkstepWebserviceRequestDataArrayList.add(createRequest(doc, WebServiceCall.AddTypewriterAnnotations_v2));
		try
		{
			task.mWorkstepWebserviceRequestDataArrayList.addAll(doc.loadOfflineRequests(this));
		}
		catch (Exception e)
		{
			// Unreadable offline requests stop the sync and are reported.
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.WorkstepDocumentIsNull, e);
			return;
		}
		TransactionInformation transaction = new TransactionInformation(doc.mURLpre);
		task.setTransactionInformationXMLString(transaction.toXMLString());
		task.setClientId(transaction.mClientId);
		// User id: the e-mail address stored by licence activation for this server, else the
		// transaction's own.
		task.setUserId(getLicensePreference().getString(doc.mURLpre, transaction.mUserId));
		task.mWorkstepDocument = doc;
		task.mWebService = createWebService(doc);
		task.mLastWebServiceCall = WebServiceCall.SyncOfflineWorksteps;
		task.mShowCancelButton = showCancelButton;
		task.setShowErrorDialogInCaseOfError(showErrorDialog);
		task.mProgressDialogTitle = doc.mWorkstepName;
		task.mProgressDialogMessage = getString(R.string.di_sync_progress);
		// Marked syncing before it is enqueued, so the button shows activity at once.
		states.addItem(WorkstepSyncStateType.WorkstepDocument, doc, null, SyncState.syncing);
		states.updateGlobalSyncState(mWorkstepDocuments);
		ThreadPool.sharedInstance().enqueue(task);
		// Only a sync the user started shows the progress dialog.
		if (showErrorDialog)
		{
			Bundle args = new Bundle();
			args.putString(StaticIdentifier.PROGRESS_DIALOG_TITLE, task.mProgressDialogTitle);
			args.putString(StaticIdentifier.PROGRESS_DIALOG_MESSAGE, task.mProgressDialogMessage);
			args.putInt(StaticIdentifier.PROGRESS_DIALOG_STYLE, ProgressDialog.STYLE_HORIZONTAL);
			// Progress runs from 0 to 100.
			args.putInt(StaticIdentifier.PROGRESS_DIALOG_MAX, 100);
			args.putBoolean(StaticIdentifier.PROGRESS_DIALOG_CANCELABLE, showCancelButton);
			// The old progress dialog is dropped, so the new one shows this workstep.
			removeDialog(StaticIdentifier.DIALOG_PROGRESS_DIALOG);
			showDialog(StaticIdentifier.DIALOG_PROGRESS_DIALOG, args);
		}
	}

	/** The progress dialog's cancel button: the running syncs send no further request. */
	private void cancelSyncs()
	{
		for (ConfigChangeAwareAsyncTask task : ThreadPool.sharedInstance().getTasksRunning().values())
		{
			if (task instanceof ConfigChangeAwareSyncAsyncTask)
				task.cancel(true);
		}
	}

	/**
	 * The end of a sync. Sent, the workstep drops its queued requests, runs its client action if
	 * it is due, fires onWorkstepDocumentSynced and is loaded again as the server has it now.
	 * Cancelled, it stays queued and onSyncCanceled fires. A collision with another client's
	 * change and a missing login show their dialogs, other errors the error dialog; the requests
	 * stay queued.
	 */
	@Override
	public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result)
	{
		ConfigChangeAwareSyncAsyncTask task = (ConfigChangeAwareSyncAsyncTask) takeTask(result.getTaskID());
		if (task == null)
			return;
		// The progress dialog goes only when no other sync is running.
		if (ThreadPool.sharedInstance().runningTasksOfType(ConfigChangeAwareSyncAsyncTask.class) == 0)
		{
			removeDialog(StaticIdentifier.DIALOG_PROGRESS_DIALOG);
			mProgressDialog = null;
		}
		WorkstepDocument doc = task.mWorkstepDocument;
		String path = getWorkstepFile(doc).getAbsolutePath();
		WorkstepControllerResult controllerResult = task.mWorkstepControllerResult;
		SyncStateManager states = SyncStateManager.sharedInstance();
		// Cancelled: back to unsynced, with the requests still stored.
		if (task.mSyncWasCanceled)
		{
			states.updateSyncStateByWorkstepId(doc.getWorkstepId(), SyncState.unsynced);
			SdkManager.sharedInstance().onSyncCanceled(path);
		}
		else if (result.getResult() == WebServiceResult.ServerAuthentication_Error)
		{
			// sent again once the user gives the login
			ConfigChangeAwareSyncAsyncTask retry = task.clone();
			// The copy waits in the queue until setServerCredentials gives it a login or drops it;
			// the return below skips the global state update.
			retry.setWaitingForCredentials(true);
			ThreadPool.sharedInstance().enqueue(retry);
			showDialog(StaticIdentifier.DIALOG_ServerAuthenticationRequiredError);
			return;
		}
		else if (result.getResult() == WebServiceResult.OfflineWorkstepsSynced && (controllerResult == null || controllerResult.mBaseResult == BaseResult.ok))
		{
			// Success, with no controller result or an ok one: the entry leaves the sync state
			// list.
			states.removeItemByWorkstepId(doc.getWorkstepId());
			doc.reset(this);
			doc.getTextAnnotations().clear();
			if (controllerResult != null)
				setWorkstepInfo(doc, controllerResult);
			// the pages are fetched again, with what was sent
			doc.mBitmapRefVector = null;
			// Saved without pages, so the next open fetches them.
			saveWorkstepDocument(doc);
			callFinishAction(doc);
			SdkManager.sharedInstance().onWorkstepDocumentSynced(doc.getWorkstepIdOnServer(), path);
			// Reloaded only if still current and still listed and the screen is not closing, since
			// the client action may have removed the workstep or closed the app.
			if (doc == mCurrentDocument && mWorkstepDocuments.contains(doc) && !isFinishing())
				openWorkstepDocument(doc);
		}
		else
		{
			// the entry stops syncing, so the bar shows the sync button again, and keeps its row with the error
			states.updateSyncStateByWorkstepId(doc.getWorkstepId(), SyncState.error);
			// Between the two updates the global state is computed with the entry no longer
			// syncing.
			states.updateGlobalSyncState(mWorkstepDocuments);
			states.updateSyncStateByWorkstepId(doc.getWorkstepId(), SyncState.error);
			// A collision offers to drop the device's changes.
			if (result.getResult() == WebServiceResult.MidAir_Collision_Error)
			{
				Bundle args = new Bundle();
				args.putString(StaticIdentifier.LASTCONFIG_WORKSTEPID, doc.getWorkstepId());
				showDialog(StaticIdentifier.DIALOG_MIDAIR_COLLISION, args);
			}
			else if (task.showErrorDialogInCaseOfError())
			{
				handleWebServiceError(result.getResult() == WebServiceResult.OfflineWorkstepsSynced ? WebServiceResult.WebService_Server_Error : result.getResult(),
						WebServiceCall.SyncOfflineWorksteps, result.getException(), controllerResult);
			}
			return;
		}
		states.updateGlobalSyncState(mWorkstepDocuments);
		updateNavigationDrawer();
	}

	@Override
	public void handleTaskProgress(String workstepId, int progress)
	{
		// The progress goes to the sync state list and, if shown, to the progress dialog.
		SyncStateManager.sharedInstance().updateProgressByWorkstepId(workstepId, progress, false);
		if (mProgressDialog != null)
			mProgressDialog.setProgress(progress);
	}

	/**
	 * The login the server asked for: the calls waiting for it are sent again with it. Without
	 * one (null) they are dropped, and their worksteps stay as they were.
	 */
	private void setServerCredentials(String user, String password, boolean save)
	{
		// Saved to the settings only when a user is given and the box is ticked.
		if (user != null && save)
			mPreferences.edit().putString(getString(R.string.pref_key_server_username), user)
					.putString(getString(R.string.pref_key_server_password), password).apply();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(StaticIdentifier.AUTHORIZATION, user + ":" + password);
		// Only tasks waiting for credentials are touched.
		for (ConfigChangeAwareAsyncTask task : ThreadPool.sharedInstance().getTasksQueued())
		{
			if (!task.isWaitingForCredentials())
				continue;
			// No login: their worksteps go back to unsynced.
			if (user == null)
			{
				SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(task.mWorkstepDocument.getWorkstepId(), SyncState.unsynced);
				continue;
			}
			task.mWorkstepDocument.mServerUsername = user;
			task.mWorkstepDocument.mServerPassword = password;
			// The task's WebService gets the new authorization header.
			task.getWebService().setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
			task.setWaitingForCredentials(false);
		}
		ThreadPool.sharedInstance().removeWaitingForCredentialsTasksFromQueue();
		// The queue starts again.
		ThreadPool.sharedInstance().startTasks();
		SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocuments);
		// A finish, reject or undo that waited runs again with the login, as the general task.
		if (mCredentialsTask != null && user != null)
		{
			mCredentialsTask.mWorkstepDocument.mServerUsername = user;
			mCredentialsTask.mWorkstepDocument.mServerPassword = password;
			mCredentialsTask.mWebService.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
			mGeneralTask = mCredentialsTask;
			mGeneralTask.execute(mGeneralTask.mWebservice2Call);
		}
		// Cleared either way, so a later login does not resend it.
		mCredentialsTask = null;
	}

	/** With auto-sync on, the worksteps are synced every autosync interval (minutes) while the screen shows. */
	private final Runnable mAutoSync = new Runnable()
	{
		@Override
		public void run()
		{
			// Auto-syncs show neither a cancel button nor error dialogs.
			syncAllWorkstepDocuments(false, false);
			scheduleAutoSync();
		}
	};

	private void scheduleAutoSync()
	{
		// A pending run is removed first, so there is at most one.
		mHandler.removeCallbacks(mAutoSync);
		if (mPreferences.getBoolean(getString(R.string.pref_key_autosync), false))
			mHandler.postDelayed(mAutoSync, 60000L * Integer.parseInt(mPreferences.getString(getString(R.string.pref_key_autosync_intervall), "15")));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The public folder name is read on each resume, so a change in the settings applies on
		// return.
		mPublicsigdatafolder = mPreferences.getString(getString(R.string.pref_key_sigdata_folder), getString(R.string.pref_default_sigdata_folder));
		scheduleAutoSync();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Auto-sync runs only while the screen is in front.
		mHandler.removeCallbacks(mAutoSync);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBioVerificationReceiver);
		// The countdown stops with the screen.
		mHandler.removeCallbacks(mLockCountdown);
		super.onDestroy();
	}

	// =============================================================================================
	// dialogs of finish, reject, undo and sync, and of the folders and categories
	// =============================================================================================

	/** The dialogs of finish, reject, undo, sync, folders and categories; null for other ids. */
	private Dialog createWorkflowDialog(int id, Bundle args)
	{
		switch (id)
		{
		case DIALOG_CLOSE_APP:
			// Closing finishes the screen and returns no dialog.
			finish();
			return null;
		case StaticIdentifier.DIALOG_FINISHCONFIRM:
			// Removed on dismissal, so the message names the current workstep each time.
			return forgetOnDismiss(new AlertDialog.Builder(this).setMessage(getString(R.string.di_finish_confirm, mCurrentDocument.mWorkstepName))
					.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finishWorkstep(false);
						}
					}).setNegativeButton(R.string.cancelText, null).create(), id);
		case StaticIdentifier.DIALOG_WORKSTEPREJECTMESSAGEINPUT:
			return textInputDialog(id, getString(R.string.di_reject_message), "", false, new TextEntered()
			{
				@Override
				public void onText(String reason)
				{
					rejectWorkstep(reason);
				}
			}, 0, null);
		case StaticIdentifier.DIALOG_UNDOCONFIRM:
			// The undo is sent at once, never queued.
			return forgetOnDismiss(new AlertDialog.Builder(this).setMessage(getString(R.string.di_undo_confirm, mCurrentDocument.mWorkstepName))
					.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// the server undoes its last action; the sync has no undo to queue
							startWorkstepRequest(mCurrentDocument, createRequest(mCurrentDocument, WebServiceCall.UndoLastAction_v2));
						}
					}).setNegativeButton(R.string.cancelText, null).create(), id);
		case StaticIdentifier.DIALOG_PROGRESS_DIALOG:
			// Kept in mProgressDialog so progress updates reach it.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(args.getString(StaticIdentifier.PROGRESS_DIALOG_TITLE));
			mProgressDialog.setMessage(args.getString(StaticIdentifier.PROGRESS_DIALOG_MESSAGE));
			mProgressDialog.setProgressStyle(args.getInt(StaticIdentifier.PROGRESS_DIALOG_STYLE));
			mProgressDialog.setMax(args.getInt(StaticIdentifier.PROGRESS_DIALOG_MAX));
			// Back does not dismiss it; only the cancel button, when added, ends the syncs.
			mProgressDialog.setCancelable(false);
			if (args.getBoolean(StaticIdentifier.PROGRESS_DIALOG_CANCELABLE))
			{
				mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancelText), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						cancelSyncs();
					}
				});
			}
			return mProgressDialog;
		case StaticIdentifier.DIALOG_MIDAIR_COLLISION:
			// The workstep comes from the arguments, set by the sync handler.
			final WorkstepDocument collided = findWorkstepDocument(args.getString(StaticIdentifier.LASTCONFIG_WORKSTEPID));
			return forgetOnDismiss(new AlertDialog.Builder(this).setMessage(getString(R.string.di_midair_collision, collided.mWorkstepName))
					.setPositiveButton(R.string.di_discard_changes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// the queued requests are dropped and the workstep is loaded as the server has it
							SyncStateManager.sharedInstance().removeItemByWorkstepId(collided.getWorkstepId());
							// reset drops the queued requests.
							collided.reset(DocumentImage.this);
							collided.getTextAnnotations().clear();
							collided.mBitmapRefVector = null;
							saveWorkstepDocument(collided);
							openWorkstepDocument(collided);
						}
					}).setNegativeButton(R.string.cancelText, null).create(), id);
		case StaticIdentifier.DIALOG_ServerAuthenticationRequiredError:
			final View login = getLayoutInflater().inflate(R.layout.serverauthentication, null);
			// Not cancelable, so the user must choose and the waiting calls are always sent or
			// dropped.
			return new AlertDialog.Builder(this).setMessage(R.string.dialog_server_credentialsMessage).setView(login).setCancelable(false)
					.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							setServerCredentials(((EditText) login.findViewById(R.id.serverusername_dialog)).getText().toString(),
									((EditText) login.findViewById(R.id.serverpassword_dialog)).getText().toString(),
									((CheckBox) login.findViewById(R.id.checkBoxSave)).isChecked());
						}
					}).setNegativeButton(R.string.cancelText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Cancel drops the waiting calls.
							setServerCredentials(null, null, false);
						}
					}).create();
		case StaticIdentifier.DIALOG_NAME_FOLDER:
			// a new folder, or the folder given renamed
			final Folder named = args == null ? null : (Folder) args.getParcelable(StaticIdentifier.BUNDLE_KEY_FOLDER);
			// The field starts empty for a new folder or with the old name for a rename.
			return textInputDialog(id, getString(named == null ? R.string.di_new_folder : R.string.context_opt_rename), named == null ? "" : named.getName(), false,
					new TextEntered()
					{
						@Override
						public void onText(String name)
						{
							nameFolder(named, name);
						}
					}, 0, null);
		case StaticIdentifier.DIALOG_FOLDER_SUCCESSFULLY_ADDED:
			// The argument holds the new folder's name.
			return forgetOnDismiss(new AlertDialog.Builder(this).setMessage(getString(R.string.di_folder_added, args.getString(StaticIdentifier.BUNDLE_KEY_FOLDER)))
					.setPositiveButton(R.string.okText, null).create(), id);
		case StaticIdentifier.DIALOG_MOVE_TO_FOLDER:
			// the worksteps given, or all of the folder given, go into the folder picked
			final String[] moved = args.getStringArray(StaticIdentifier.BUNDLE_KEY_WORKSTEPID_ARRAY);
			// With a folder to merge, its worksteps move and the given ids are ignored.
			final Folder merged = (Folder) args.getParcelable(StaticIdentifier.BUNDLE_KEY_INTEGRATE_FOLDER);
			return forgetOnDismiss(new AlertDialog.Builder(this).setTitle(merged == null ? R.string.context_opt_move : R.string.context_opt_integrate)
					.setItems(mFolderList.getFolderNames().toArray(new String[0]), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The items are the folder names in list order, so the position
							// indexes mFolderList.
							Folder target = mFolderList.get(which);
							ArrayList<WorkstepDocument> docs = merged != null ? getWorkstepsInFolder(merged) : new ArrayList<WorkstepDocument>();
							for (int i = 0; merged == null && i < moved.length; i++)
								docs.add(findWorkstepDocument(moved[i]));
							moveToFolder(docs, target);
							// The merged folder is removed, unless it is the target.
							if (merged != null && !merged.getName().equals(target.getName()))
								mFolderList.removeFolder(merged.getName());
							saveFolderLists();
							updateNavigationDrawer();
						}
					}).create(), id);
		case StaticIdentifier.DIALOG_MULTISELECTION:
			// the worksteps picked from the folder are opened one after the other; the last one stays on the screen
			final ArrayList<WorkstepDocument> inFolder = getWorkstepsInFolder((Folder) args.getParcelable(StaticIdentifier.BUNDLE_KEY_FOLDER));
			// Names are listed in the order of inFolder, so the checked positions index it.
			String[] names = new String[inFolder.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = inFolder.get(i).mWorkstepName;
			final boolean[] picked = new boolean[names.length];
			return forgetOnDismiss(new AlertDialog.Builder(this).setTitle(R.string.context_opt_multi)
					.setMultiChoiceItems(names, picked, new DialogInterface.OnMultiChoiceClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked)
						{
							// Checks are kept in the array until OK.
							picked[which] = isChecked;
						}
					}).setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							for (int i = 0; i < picked.length; i++)
							{
								// Each picked workstep is opened in turn; the last stays on
								// screen.
								if (picked[i])
									selectWorkstepDocumentFromNavigationDrawer(inFolder.get(i));
							}
						}
					}).setNegativeButton(R.string.cancelText, null).create(), id);
		case StaticIdentifier.DIALOG_SET_CATEGORY:
			// Looked up by name in mFolderList, so the change lands on the listed folder and not
			// the parcelled copy.
			final Folder categorized = mFolderList.getFolder(((Folder) args.getParcelable(StaticIdentifier.BUNDLE_KEY_FOLDER)).getName());
			final FolderCategoryList categories = getFolderCategories();
			return forgetOnDismiss(new AlertDialog.Builder(this).setTitle(R.string.context_opt_set_category)
					.setAdapter(new CategoryListAdapter(this, categories), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The position indexes the same filtered list the adapter shows.
							categorized.setCategory(categories.get(which));
							saveFolderLists();
							updateNavigationDrawer();
						}
					}).create(), id);
		case StaticIdentifier.DIALOG_RENAME_CATEGORY:
			final FolderCategoryList renamable = getFolderCategories();
			final Spinner category = new Spinner(this);
			category.setAdapter(new CategoryListAdapter(this, renamable));
			final EditText label = new EditText(this);
			label.setId(android.R.id.edit);
			label.setSingleLine();
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(category);
			layout.addView(label);
			return forgetOnDismiss(new AlertDialog.Builder(this).setTitle(R.string.di_rename_category).setView(layout)
					.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The label is trimmed before it is set.
							renamable.get(category.getSelectedItemPosition()).setLabel(label.getText().toString().trim());
							saveFolderLists();
							updateNavigationDrawer();
						}
					}).setNegativeButton(R.string.cancelText, null).create(), id);
		default:
			return null;
		}
	}

	/** The categories a folder can have: all but the category filter's label (pref_default_category_index). */
	private FolderCategoryList getFolderCategories()
	{
		// A copy, so mFolderCategoryList is not changed.
		ArrayList<FolderCategory> categories = new ArrayList<FolderCategory>(mFolderCategoryList.getCategories());
		// Integer.parseInt gives an int, so remove(int) removes by position, the index in the
		// resource string.
		categories.remove(Integer.parseInt(getString(R.string.pref_default_category_index)));
		return new FolderCategoryList(categories);
	}

	/** Adds a folder of the name, or gives the folder the name, with its worksteps. */
	private void nameFolder(Folder folder, String name)
	{
		if (folder == null)
		{
			// When addFolder returns false, nothing else happens.
			if (!mFolderList.addFolder(new Folder(name)))
				return;
			Bundle args = new Bundle();
			args.putString(StaticIdentifier.BUNDLE_KEY_FOLDER, name);
			showDialog(StaticIdentifier.DIALOG_FOLDER_SUCCESSFULLY_ADDED, args);
		}
		else
		{
			// The worksteps are collected under the old name before the rename, then moved to the
			// renamed folder.
			ArrayList<WorkstepDocument> docs = getWorkstepsInFolder(folder);
			if (!mFolderList.renameFolder(folder.getName(), name))
				return;
			// The list is sorted again after the rename.
			mFolderList.sortFolderList();
			moveToFolder(docs, mFolderList.getFolder(name));
		}
		saveFolderLists();
		updateNavigationDrawer();
	}

	private void moveToFolder(ArrayList<WorkstepDocument> docs, Folder folder)
	{
		for (WorkstepDocument doc : docs)
		{
			doc.mFolder = folder;
			// Each moved workstep is saved, which also rewrites the list file.
			saveWorkstepDocument(doc);
		}
	}

	/** The folders and the categories, which the folders refer to, in one file in getFilesDir(). */
	private void saveFolderLists()
	{
		try
		{
			// Folders, then categories; loadFolderLists reads them back in the same order.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), StaticIdentifier.LASTCONFIG_FOLDER_LIST)));
			try
			{
				out.writeObject(mFolderList.getContent());
				out.writeObject(mFolderCategoryList.getCategories());
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			SdkManager.sharedInstance().onSDKError(com.evberel.sdk.ApplicationEventListener.SDKError.FileWriteError, e);
		}
	}

	private void loadFolderLists()
	{
		File file = new File(getFilesDir(), StaticIdentifier.LASTCONFIG_FOLDER_LIST);
		if (!file.exists())
			return;
		try
		{
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try
			{
				// A missing or unreadable file leaves the empty lists built in onCreate.
				mFolderList = new FolderList((ArrayList<Folder>) in.readObject());
				mFolderCategoryList = new FolderCategoryList((ArrayList<FolderCategory>) in.readObject());
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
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
		// Needs sAppContext, set in onCreate.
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
		// Loaded on first use when onCreate has not run yet.
		if (sWorkstepCounter == null)
			sWorkstepCounter = WorkstepCounter.loadWorkstepCounterFromFile(FREE_WORKSTEPS, null);
		return sWorkstepCounter;
	}

	public static WorkstepFreeCounterlistCheckResult check4Workstep2BAdded2FreeCounterList(String workstepId)
	{
		return getWorkstepCounter().check4Workstep2BAdded2FreeCounterList(workstepId, sAppContext);
	}

	public static ShowSignedWithResult getShowSignedWithResult(boolean freeSigningAvailable)
	{
		// A subscription wins over the free count.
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
	// the chunk download's result, listener calls this screen leaves alone, and bio-verification
	// =============================================================================================

	/** Tasks that only report a result code are taken out of the pool; errors are shown. */
	private void handleOtherResult(String taskId, WebServiceResult result, WebServiceCall call, Exception ex)
	{
		ConfigChangeAwareAsyncTask task = takeTask(taskId);
		// Only results whose names end in _Error are shown.
		if (task != null && result != null && result.toString().endsWith("_Error"))
			handleWebServiceError(result, call, ex, null);
	}

	@Override
	public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue)
	{
		handleOtherResult(returnValue.getTaskID(), returnValue.getResult(), WebServiceCall.GetFileWithIdChunk_v2, returnValue.getException());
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

	/**
	 * Answers CaptureSignature with the status it handles: a match signs the field; no match, data
	 * the server cannot decrypt or a suspended user let the signer try again; any other error
	 * closes the pad and is shown here.
	 */
	@Override
	public void handleSignatureVerifyResult(AbstractWebServiceResult result)
	{
		// Taken and cleared first, so a late second result finds nothing to answer.
		Intent request = mBioVerificationRequest;
		mBioVerificationRequest = null;
		if (request == null)
			return;
		// An ErrorResult is the error itself; a verify result carries its own error info.
		ErrorResult error = result instanceof SignatureVerifyResult ? ((SignatureVerifyResult) result).getErrorInfo() : (ErrorResult) result;
		int status = CaptureSignature.BIO_VERIFICATION_OTHER_ERROR;
		int message = -1;
		// A match with no error sends the captured signature as if the pad had returned it.
		if (error == null && ((SignatureVerifyResult) result).isVerifyMatch())
		{
			status = CaptureSignature.BIO_VERIFICATION_OK;
			signatureCaptured(request);
		}
		else if (error == null)
		{
			status = CaptureSignature.BIO_VERIFICATION_ERROR;
			message = R.string.verify_no_success;
		}
		else if ("EncryptedSignatureDataDecryptionFailed".equals(error.getError()))
		{
			status = CaptureSignature.BIO_VERIFICATION_DECRYPT_ERROR;
			message = R.string.generic_dialog_msg_signature_decryption_failed;
		}
		else if ("BioUserInactive".equals(error.getError()))
		{
			status = CaptureSignature.BIO_VERIFICATION_USER_SUSPENDED_ERROR;
			message = R.string.error_bio_user_suspended;
		}
		else
		{
			// Any other error is handled here; the pad gets the other-error status with no message
			// id (-1).
			new ErrorHandler(this).handleError(error, bioUser(request), null);
		}
		// The answer goes out on the same broadcast action the pad sent its request on.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(CaptureSignature.INTENT_BIO_VERIFICATION_ACTION)
				.putExtra(CaptureSignature.INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, status)
				.putExtra(CaptureSignature.INTENT_BIO_VERIFICATION_ERROR_CODE_BUNDLE_KEY, message));
	}

	/**
	 * CaptureSignature asks to have a field's signature verified; its own replies come back here
	 * too and are left alone.
	 */
	private final BroadcastReceiver mBioVerificationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Acts only on requests.
			if (intent.getIntExtra(CaptureSignature.INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, -1) == CaptureSignature.BIO_VERIFICATION_REQUEST)
				verifySignature(intent);
		}
	};

	/** The signature whose verification runs; a match signs it for its field. */
	private Intent mBioVerificationRequest;

	/** Verifies the signature for the field's user against the biometric server of the settings. */
	private void verifySignature(Intent request)
	{
		mBioVerificationRequest = request;
		// The biometric server and its optional login come from the settings, not from the
		// workstep's server.
		WebService ws = new WebService(mPreferences.getString(getString(R.string.pref_key_bioserver_url), ""),
				Integer.valueOf(getString(R.string.pref_default_network_timeout)), false);
		if (mPreferences.getBoolean(getString(R.string.pref_key_bioserver_use_credentials), false))
		{
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put(StaticIdentifier.AUTHORIZATION, mPreferences.getString(getString(R.string.pref_key_bioserver_username), "") + ":"
					+ mPreferences.getString(getString(R.string.pref_key_bioserver_password), ""));
			ws.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
		}
		try
		{
			// The signature data is encrypted before it is sent for verification.
			String signature = XmlHandling.elementToString(SignatureDataContainer.FromXmlString(
					request.getStringExtra(CaptureSignature.INTENT_BUNDLE_SignatureDataContainer)).Encrypt(this).ToElement());
			new ConfigChangeAwareSignatureVerifyTask(this, ws, bioUser(request), signature).execute();
		}
		catch (Exception e)
		{
			// A failure before sending is answered as a generic error.
			handleSignatureVerifyResult(new ErrorResult("WebService_Generic_Error", e.getMessage()));
		}
	}

	/** The biometric user of the field a verification is for: the field's UID param. */
	private String bioUser(Intent request)
	{
		// The field's rectangle is found in the workstep named by the request.
		for (SignatureRectangle rect : findWorkstepDocument(request.getStringExtra(CaptureSignature.INTENT_BUNDLE_AktWorkstepId)).mRects)
		{
			if (rect.mId.equals(request.getStringExtra(CaptureSignature.INTENT_BUNDLE_AktRectId)))
				return rect.mParamsBundle.getString(Sig.XmlNameParamUID);
		}
		return null;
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
