/*
 * Collects handwritten signatures on a SigView, encrypts them and sends them to a biometric web
 * service, either to enroll a user profile or to verify one signature against it. onCreate reads
 * preferences, restores saved or retained state, or parses the launching Intent or URI into a
 * StartType, user id, profile name and server URL. It then picks an ApplicationState that
 * setApplicationState maps onto menu, layouts and input. Each server step runs as a
 * ConfigChangeAwareAsyncTask held in asyncTask, and its handle...Result callback either starts the
 * next step or hands errors to handleErrorResult; finishWithResult returns the outcome as an
 * Activity result or a redirect URI.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.BaseResult;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.SignatureImageAdapter;
import com.evberel.ui.dialog.AddUserDialog;
import com.evberel.ui.dialog.AddUserDialog.AddUserDialogListener;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.ui.dialog.GenericSimpleDialog.DialogType;
import com.evberel.ui.dialog.UserDataDialog;
import com.evberel.ui.dialog.UserDataDialog.UserDataDialogListener;
import com.evberel.ui.dialog.UserNotFoundDialog;
import com.evberel.ui.dialog.UserNotFoundDialog.UserNotFoundDialogDialogListener;
import com.evberel.ui.dialog.WrongUserCredentialsDialog;
import com.evberel.ui.dialog.WrongUserCredentialsDialog.WrongUserCredentialsDialogListener;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.AddProfileResult;
import com.evberel.webservice.result.EnrollmentResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.GetProfileInformationResult;
import com.evberel.webservice.result.GetUserInformationResult;
import com.evberel.webservice.result.SignatureVerifyResult;
import com.evberel.webservice.result.UserAddResult;
import com.evberel.webservice.thread.ConfigChangeAwareAddProfileTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareBioUserAddTask;
import com.evberel.webservice.thread.ConfigChangeAwareEnrollmentTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetProfileInformationTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetUserInformationTask;
import com.evberel.webservice.thread.ConfigChangeAwareSignatureVerifyTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity which handles the enrollment or verification of signatures.<br/>
 * <br/>
 * The activity can be started from the launcher, via Intent or via URI.<br/>
 * <br/>
 * Parameters of the Intent: <br/>
 * 1) {@link EnrollActivity#KEY_ENROLL_ACTION} to start enrollment or
 * {@link EnrollActivity#KEY_VERIFY_ACTION} to start verification<br/>
 * 2) {@link EnrollActivity#KEY_BIOUSER_ID} <br/>
 * 3) {@link EnrollActivity#KEY_PROFILE_NAME} (optional for verification) <br/>
 * <br/>
 * Required parameters of the URI: <br/>
 * 1) The scheme "significant-enroll://" <br/>
 * 2) The host "enroll" or "verify" <br/>
 * 3) {@link EnrollActivity#KEY_BIOUSER_ID} <br/>
 * 4) {@link EnrollActivity#KEY_PROFILE_NAME} (for enrollment) <br/>
 * <br/>
 * Optional parameters of the URI: <br/>
 * 1) {@link EnrollActivity#KEY_SERVER} <br/>
 * 2) {@link EnrollActivity#KEY_PORT} <br/>
 * 3) {@link EnrollActivity#KEY_PATH} <br/>
 * 4) {@link EnrollActivity#KEY_REDIRECT_URL} <br/>
 * <br/>
 */
@SuppressLint("NewApi")
public class EnrollActivity extends ActionBarActivity implements OnSharedPreferenceChangeListener, ActionBar.OnNavigationListener,
        OnClickListener, SignatureTimeoutListener, AddUserDialogListener, UserDataDialogListener, UserNotFoundDialogDialogListener,
        WrongUserCredentialsDialogListener, ConfigChangeAwareAsyncTaskListener {
    /**
     * Tag for every Log call in this class.
     */
    public static final String DEBUG_TAG = EnrollActivity.class.getSimpleName();

    // keys for the user id
    public static final String KEY_BIOUSER_ID = "biouser_id";
    // keys for the profile name
    public static final String KEY_PROFILE_NAME = "profilename";

    // keys for the success setting record
    public static final String KEY_SUCCESS = "success";

    // keys for the redirect url
    public static final String KEY_REDIRECT_URL = "redirectionUrl";

    // enroll request id to distinguish multiple enroll
    public static final String KEY_REQUEST_ID = "request_id";

    // from significant flag
    public static final String KEY_FROM_SIGNIFICANT = "SIGNificant";

    // server parameters
    public static final String KEY_SERVER = "server";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_PORT = "port";
    public static final String KEY_PATH = "path";

    // intent action used to start enrollment and verification via intent
    public static final String KEY_ENROLL_ACTION = "com.evberel.ENROLL";
    /**
     * Compared with intent.getAction() only when the Intent carries no usable data URI;
     * KEY_ENROLL_ACTION leads to parseEnrollIntent and this action to parseIntentStart.
     */
    public static final String KEY_VERIFY_ACTION = "com.evberel.VERIFY";

    // key for launching from uri
    public static final String KEY_HTTP_SCHEME = "http";
    /**
     * A data URI starts the activity only when its scheme equals this value or decodeString(-1),
     * ignoring case, and its host is one of the two hosts below. With any other host the start
     * type stays FROM_LAUNCHER and the Intent action is not examined.
     */
    public static final String KEY_SIGNIFICANT_SCHEME = "significant-enroll";
    public static final String KEY_SIGNIFICANT_ENROLLMENT_HOST = "enroll";
    public static final String KEY_SIGNIFICANT_VERIFY_HOST = "verify";

    // context
    private static Context appContext;

    // user data
    private String userId;
    /**
     * Required before enrollment can run; for verification it is optional and only decides which
     * ConfigChangeAwareSignatureVerifyTask constructor is used.
     */
    private String profileName;

    // learning/enrollment data
    private boolean continuousEnrollment = true;
    /**
     * Static, so the value is shared by every instance and survives recreation. onCreate keeps it
     * within 2..6 when continuous enrollment is on and sets 6 otherwise; submitSignature starts
     * the enrollment chain once the collected count reaches it.
     */
    public static int sNumberOfRequiredSigns;
    /**
     * Empty until handleAddProfileResult or handleGetProfileInformationResult stores the server's
     * profile id; while it is null or empty, enrollSignatures calls addProfile instead of
     * enrolling.
     */
    private String profileId;
    /**
     * Taken from every successful enrollment result. Once set, submitSignature enrolls each
     * further signature on its own right away instead of waiting for sNumberOfRequiredSigns;
     * resetSignatures clears it so the next batch starts without one.
     */
    private String requestId;

    /**
     * Comes from the start parameters or, failing those, the bioserver URL preference; preference
     * changes only replace it for FROM_LAUNCHER and FROM_SIGNificant starts.
     */
    private String serverUrl;
    /**
     * When true, every WebService built here gets an Authorization header. handleErrorResult also
     * switches it on after the first BadPasswordException so the failed step is repeated with the
     * stored login.
     */
    private boolean useCredentials;
    /**
     * Read from preferences, but blanked in onCreate when serverUrl is not the preference URL, so
     * a server passed at start gets empty values in the header until the credentials dialog
     * supplies others.
     */
    private String username;
    private String password;

    /**
     * Only set by URI starts; finishWithResult appends the success flag and request id to it and
     * opens it.
     */
    private String redirectUrl;

    /**
     * Always the resource default; no preference is consulted for it.
     */
    private int networkTimeout;
    /**
     * Read from resources and passed to every WebService this class creates.
     */
    private boolean debugMode;
    // first action is a search if biouser exists, then user confim to add him ->
    // without the parameter as true the whole action will be canceled if user is
    // missing
    private boolean showUserNotFound = true;

    // autoAccept signature
    private boolean autoAcceptSignature;

    /**
     * Shows a watermark on the SigView and is passed to getSignatureBitmap; its preference also
     * selects the demo certificate in encryptSignature, and changing it discards the collected
     * signatures.
     */
    private boolean demoLicense = false;
    /**
     * Read only by decodeString, which with offset -1 uses entries 4 through 6.
     */
    private static final byte[] encodedBytes = {83, -81, 102, -51, 8, -4, -8};

    // gui stuff
    private GridView signatureGrid;
    /**
     * Drawing surface for the current signature; its packets, sign rectangle and touch timing are
     * carried across configuration changes by onRetainCustomNonConfigurationInstance.
     */
    private SigView signatureView;
    private Button okButton;
    private Button clearButton;
    private ProgressBar progressBar;
    private View enrollLayout;
    private RelativeLayout verifyLayout;
    private TextView signHintText;
    private TextView profileNameText;
    private TextView userIdText;
    private TextView verifyScoreValue;
    private ImageView verifyImage;
    private TextView verifyResultText;
    private ImageView successImage;
    private TextView scoreText;
    /**
     * Backs signatureGrid with thumbnails of accepted enrollment signatures. addSignature returns
     * the grid position used by scrollToSignature, and resetSignatures swaps in a new instance.
     */
    private SignatureImageAdapter signatureAdapter;

    /**
     * Newest result of any task, error or not; finishWithResult reports its request id.
     */
    private AbstractWebServiceResult lastResult;

    // variables used for penmode and flyer mode
    private boolean galaxyNotePenEnabled = false;
    /**
     * Recomputed by configureSignatureView. Each device flag comes from PenDeviceDetector, and
     * each matching pen flag is the pen-mode preference ANDed with that device flag, so on a
     * device matching no family every pen flag stays false. penModeEnabled is true when any of
     * them is.
     */
    private boolean flyerPenEnabled = false;
    private boolean thinkPadPenEnabled = false;
    private boolean flyer = false;
    private boolean galaxyNote = false;
    private boolean thinkPad = false;
    private boolean penModeEnabled = false;
    // Qualcomm Snapdragon tablet
    private boolean snapdragonTablet = false;
    private boolean snapdragonPenEnabled = false;
    // Fonepad
    private boolean fonepad = false;
    private boolean fonepadPenEnabled = false;

    // running web service task
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> asyncTask = null;

    /*
     * only for retaining the verify signature in case of failure the signature will
     * be taken from there again; if it is null verification is not possible
     */
    private String verifySignature = null;

    /*
     * helper
     */
    // backPressCount
    private int backPressCount;
    // fragment manager
    private FragmentManager fragmentManager;

    /**
     * Enrollment keeps every accepted encrypted signature here until resetSignatures; verification
     * keeps only the newest one so retries can resend it. Both modes save the list in the instance
     * state. The capacity of 10 is only the initial size; the 15-entry limit lives in
     * submitSignature.
     */
    private ArrayList<String> encryptedSignatures;

    // stats for verification
    private int verifyScore = -1;
    /**
     * A verifyScore of -1 means no result yet. onCreate re-renders a restored result only when the
     * score is 0 or more, and VERIFY_START and VERIFY_ERROR reset both fields.
     */
    private boolean verifySuccess = false;

    /*
     * holds the menu for convenience
     */
    private Menu menu;

    /*
     * to avoid unsaved dialogs we cache the error handling in the activity
     */
    private ErrorHandler errorHandler;
    /**
     * Set in onCreate just before the restored spinner index is applied, so the
     * onNavigationItemSelected call it causes is swallowed instead of wiping the restored
     * signatures; the first callback clears it again.
     */
    private boolean skipNextNavigation = false;

    /**
     * Decides the navigation style, whether Finish is offered, how finishWithResult delivers the
     * outcome and whether server URL preference changes are applied.
     */
    private StartType startType;

    /*
     * activity initialization
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enroll);

        // instantiate application context
        appContext = EnrollActivity.this.getApplicationContext();

        // get the support fragmentManager == app compat
        fragmentManager = getSupportFragmentManager();

        if (errorHandler != null) {
            errorHandler.setFragmentManager(fragmentManager);
        }

        // inflate default preferences
        PreferenceManager.setDefaultValues(this, R.xml.pref_enroll_verify_signature, false);

        // get default application state
        applicationState = ApplicationState.ENROLL_START;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // With continuous enrollment the required count comes from a string preference; otherwise
        // it is fixed at six.
        continuousEnrollment = sharedPref.getBoolean(getString(R.string.pref_key_useContinuesEnrollment), true);
        if (continuousEnrollment) {
            try {
                sNumberOfRequiredSigns = Integer.valueOf(sharedPref.getString(getString(R.string.pref_key_numberOfRequiredSignatures),
                        getString(R.string.pref_default_numberOfRequiredSignatures)));
            }
            catch (Exception ex) {
                // An unparsable stored value falls back to six and is written back, so the next
                // start parses cleanly.
                sNumberOfRequiredSigns = 6;
                sharedPref.edit().putString(getString(R.string.pref_key_numberOfRequiredSignatures), Integer.toString(sNumberOfRequiredSigns))
                        .commit();
            }
            // Out-of-range values are clamped and written back so field and preference agree: a
            // stored "1" becomes 2 and a stored "9" becomes 6.
            if (sNumberOfRequiredSigns < 2) {
                sNumberOfRequiredSigns = 2;
                sharedPref.edit().putString(getString(R.string.pref_key_numberOfRequiredSignatures), Integer.toString(sNumberOfRequiredSigns))
                        .commit();
            }
            else if (sNumberOfRequiredSigns > 6) {
                sNumberOfRequiredSigns = 6;
                sharedPref.edit().putString(getString(R.string.pref_key_numberOfRequiredSignatures), Integer.toString(sNumberOfRequiredSigns))
                        .commit();
            }
        }
        else {
            sNumberOfRequiredSigns = 6;
        }
        // handle the biouser credentials
        username = sharedPref.getString(getString(R.string.pref_key_bioserver_username), "");
        password = sharedPref.getString(getString(R.string.pref_key_bioserver_password), "");
        useCredentials = sharedPref.getBoolean(getString(R.string.pref_key_bioserver_use_credentials), false);

        // instantiate the list which holds the encrypted signatures
        encryptedSignatures = new ArrayList<String>(10);

        // instantiate network timeout with the value from resources
        networkTimeout = Integer.valueOf(getResources().getString(R.string.pref_default_network_timeout));

        // instantiate debug mode with the value from the resources
        debugMode = this.getResources().getBoolean(R.bool.pref_default_debug);

        // instantiate the error handler
        errorHandler = new ErrorHandler(this);

        // constant initialization
        okButton = (Button) findViewById(R.id.button_enroll_ok);
        // Both buttons route to onClick, which tells them apart by view id.
        okButton.setOnClickListener(this);

        clearButton = (Button) findViewById(R.id.button_enroll_clear);
        clearButton.setOnClickListener(this);

        signatureView = (SigView) findViewById(R.id.SignatureView);
        profileNameText = (TextView) findViewById(R.id.textViewProfileName);
        userIdText = (TextView) findViewById(R.id.textViewUserID);
        progressBar = (ProgressBar) findViewById(R.id.progressBarEnroll);
        signHintText = (TextView) findViewById(R.id.textViewSignHint);
        successImage = (ImageView) findViewById(R.id.imageViewSucess);
        enrollLayout = findViewById(R.id.LinearLayoutEnroll);
        signatureGrid = (GridView) findViewById(R.id.gridViewEnroll);

        verifyLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutVerify);
        verifyScoreValue = (TextView) findViewById(R.id.textViewVerifyScoreValue);
        scoreText = (TextView) findViewById(R.id.textViewScore);
        verifyResultText = (TextView) findViewById(R.id.textViewVerifyResult);
        verifyImage = (ImageView) findViewById(R.id.imageViewVerify);

        // demo license shows a watermark
        demoLicense = sharedPref.getBoolean(getString(R.string.pref_key_DemoLicense), false);

        signatureView.setShowWatermark(demoLicense);

        // Runs after signatureView is bound and before retained packets are put back, because it
        // writes touch, pen and DPI settings into that view.
        configureSignatureView();

        // restore instances (if exists)
        boolean isReassignedInstance = false;
        // Restoring reads the keys written by onSaveInstanceState, which always stores StartType
        // and AppMode, so valueOf finds a name.
        if (savedInstanceState != null) {
            // instances to reinitialize on restore
            userId = savedInstanceState.getString("UserID");
            profileName = savedInstanceState.getString("ProfileName");
            serverUrl = savedInstanceState.getString("ServerUrl");
            encryptedSignatures = savedInstanceState.getStringArrayList("EncryptedSignatures");
            startType = StartType.valueOf(savedInstanceState.getString("StartType"));

            // bind previous application state and visibility
            applicationState = ApplicationState.valueOf(savedInstanceState.getString("AppMode"));

            // Enrollment states rebuild the thumbnail adapter from the saved images. Verification
            // states restore score and match, and redraw the result only if a score had been
            // received.
            switch (applicationState) {
            case ENROLL_START:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_FAIL:
            case ENROLL_ERROR:
                ArrayList imageList = savedInstanceState.getParcelableArrayList("ImageList");
                signatureAdapter = new SignatureImageAdapter(EnrollActivity.this, imageList);
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_ERROR:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
                verifyScore = savedInstanceState.getInt("VerifyScore");
                verifySuccess = savedInstanceState.getBoolean("VerifySuccess");

                if (verifyScore >= 0) {
                    showVerifyResult();
                }
                break;

            default:
                break;
            }

            // During onCreate the menu does not exist yet, so this call and the ones below only
            // record applicationState; onCreateOptionsMenu calls setApplicationState again to
            // apply it to menu and layouts.
            setApplicationState(applicationState);
            isReassignedInstance = true;
        }

        // A fresh start defaults to launcher mode in enrollment and only changes that when the
        // Intent carries a matching URI, action or extra.
        if (!isReassignedInstance) {
            setApplicationState(ApplicationState.ENROLL_START);
            signatureAdapter = new SignatureImageAdapter(EnrollActivity.this, true);

            // the launcher is the default start type
            Intent intent = getIntent();
            startType = StartType.FROM_LAUNCHER;

            if (intent != null) {
                Uri dataUri = intent.getData();

                // handle uri starts
                if (dataUri != null && dataUri.getScheme() != null && dataUri.getHost() != null) {
                    // start enrollment by uri
                    if ((dataUri.getScheme().equalsIgnoreCase(KEY_SIGNIFICANT_SCHEME) || dataUri.getScheme().equalsIgnoreCase(
                            decodeString(-1).intern()))
                            && dataUri.getHost().equalsIgnoreCase(KEY_SIGNIFICANT_ENROLLMENT_HOST)) {
                        // parseEnrollUri returns FROM_URI only when both user id and profile name
                        // are present. Otherwise it shows the invalid-parameters dialog and
                        // returns FROM_LAUNCHER, but the enrollment state is set either way.
                        startType = parseEnrollUri(dataUri);
                        setApplicationState(ApplicationState.ENROLL_START);
                    }
                    // start verification by uri
                    else {
                        if ((dataUri.getScheme().equalsIgnoreCase(KEY_SIGNIFICANT_SCHEME) || dataUri.getScheme().equalsIgnoreCase(
                                decodeString(-1).intern()))
                                && dataUri.getHost().equalsIgnoreCase(KEY_SIGNIFICANT_VERIFY_HOST)) {
                            // Verification by URI needs only the user id; parseUriStart fills
                            // userId, profileName and redirectUrl.
                            startType = parseUriStart(dataUri);
                            setApplicationState(ApplicationState.VERIFY_START);
                        }
                    }
                }
                // handle intent starts
                else {
                    // Action-based starts: the enroll action needs user id and profile name
                    // extras, the verify action only the user id; both return FROM_INTENT on
                    // success.
                    if (KEY_ENROLL_ACTION.equals(intent.getAction())) {
                        startType = parseEnrollIntent(intent);
                        setApplicationState(ApplicationState.ENROLL_START);
                    }
                    else if (KEY_VERIFY_ACTION.equals(intent.getAction())) {
                        startType = parseIntentStart(intent);
                        setApplicationState(ApplicationState.VERIFY_START);
                    }
                    else if (intent.hasExtra(KEY_FROM_SIGNIFICANT)) {
                        // An Intent without a matching action but with this extra keeps the
                        // launcher-style spinner and also gets up navigation below.
                        startType = StartType.FROM_SIGNificant;
                    }
                }
            }

            // fall back to the server url from the preferences
            if (((serverUrl == null) || serverUrl.length() == 0)) {
                // Launcher starts, and starts whose parameters named no server, end up with the
                // preference URL.
                serverUrl = sharedPref.getString(getString(R.string.pref_key_bioserver_url), "");
            }

        }

        // a server other than the one of the settings does not get the login of the settings
        if (!sharedPref.getString(getString(R.string.pref_key_bioserver_url), "").equals(serverUrl)) {
            // Runs on restores too, after serverUrl was read back from the bundle.
            username = "";
            password = "";
        }

        // check if signature should be autoaccepted
        autoAcceptSignature = sharedPref.getBoolean(getString(R.string.pref_key_auto_accept_signature), true);
        // Registers or removes the signature timeout listener and shows or hides OK and Clear to
        // match the preference.
        updateAutoAccept();

        // profileName and userId touch
        LinearLayout profileNameLayout = (LinearLayout) findViewById(R.id.LinearLayoutProfileName);
        LinearLayout userIdLayout = (LinearLayout) findViewById(R.id.LinearLayoutUserId);

        ActionBar actionBar = getSupportActionBar();

        // always show touch selection with spinner from launcher
        if (startType == StartType.FROM_LAUNCHER || startType == StartType.FROM_SIGNificant) {
            // Launcher-like starts let the user tap the user id and profile name fields to edit
            // them. A spinner in the action bar switches between enrollment (position 0) and
            // verification (position 1).
            profileNameLayout.setOnClickListener(this);
            userIdLayout.setOnClickListener(this);

            // initialize spinners in the actionbar and add listener for changes
            ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.array_activity_mode,
                    android.R.layout.simple_spinner_item);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // set the navigation mode to dropdown list and add the data
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setListNavigationCallbacks(spinnerAdapter, this);
            actionBar.setDisplayHomeAsUpEnabled(false);

            // don't display the current title if we are in navigation list
            actionBar.setDisplayShowTitleEnabled(false);

            if (savedInstanceState != null && savedInstanceState.containsKey("CurrentIndex")) {
                // The saved index is only written for FROM_LAUNCHER starts, so FROM_SIGNificant
                // restarts keep the default selection.
                skipNextNavigation = true;
                actionBar.setSelectedNavigationItem(savedInstanceState.getInt("CurrentIndex"));
            }
        }
        // for start via intent check if userId and profileName are missing, so we can add it manually
        else {
            // Starts by Intent or URI keep the fields editable only when neither value was
            // supplied; otherwise the card is darkened and taps are not handled.
            if (userId == null && profileName == null) {
                profileNameLayout.setOnClickListener(this);
                userIdLayout.setOnClickListener(this);
            }
            else {
                findViewById(R.id.LinearLayoutEnrollVerifyData).setBackgroundResource(R.drawable.card_background_dark);
            }

            // action bar up navigation
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (startType == StartType.FROM_SIGNificant) {
            // Home then leads to finishWithResult through onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // touch user data
        if (profileName != null && profileName.length() > 0) {
            profileNameText.setText(profileName);
        }

        if (userId != null && userId.length() > 0) {
            userIdText.setText(userId);
        }

        // bind the signature image adapter
        signatureGrid.setAdapter(signatureAdapter);

        // retrieve on config changed here; check if thread was running
        Object aData = getLastCustomNonConfigurationInstance();

        // Holds the HashMap built by onRetainCustomNonConfigurationInstance when this instance
        // replaces one destroyed by a configuration change. On other starts it is null and the pad
        // starts empty.
        if (aData == null) {
            signatureView.setSignaturePackets(new ArrayList<Packet>());
            signatureView.setSignatureColors(new ArrayList<>());
        } else {
            HashMap hmStore = (HashMap) aData;
            asyncTask = (ConfigChangeAwareAsyncTask) hmStore.get("WebServiceTask");
            // The retained task was detached from the old instance before being handed over;
            // setting this instance as listener lets its result arrive here. A task whose status
            // is already FINISHED gets onPostFinished called right after the listener is set.
            if (asyncTask != null) {
                asyncTask.setListener(this);

                if (asyncTask.getStatus() == Status.FINISHED) {
                    asyncTask.onPostFinished();
                }
            }

            ArrayList<Packet> packets = (ArrayList<Packet>) hmStore.get("packets");
            if (packets != null) {
                signatureView.setSignaturePackets(packets);
            } else {
                signatureView.setSignaturePackets(new ArrayList<Packet>());
            }

            signatureView.setSignatureColors(new ArrayList<>());

            // Only a non-empty rectangle was stored, so null here means none was kept.
            RectF rectF = (RectF) hmStore.get("signrectdoc");
            if (rectF != null && !rectF.isEmpty()) {
                signatureView.setSignRectDoc(rectF);
            }

            // Both keys are put unconditionally by onRetainCustomNonConfigurationInstance, so they
            // are present whenever aData is.
            signatureView.setTimeReady4TouchEvents((Long) hmStore.get("TimeReady4TouchEvents"));
            signatureView.setFirstPointAllowed((Boolean) hmStore.get("FirstPointAllowed"));

        }

        // register for signals caused by preference changes
        sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStart() {
        // The FragmentManager is fetched again here and handed to errorHandler, because every
        // dialog in this class is shown through it.
        super.onStart();
        // refresh the fragmentManager, otherwise no dialog can be displayed
        // without exception
        fragmentManager = getSupportFragmentManager();

        if (errorHandler != null) {
            errorHandler.setFragmentManager(fragmentManager);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration at the end of onCreate so a destroyed instance no longer
        // reacts to preference changes.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /*
     * menu handling
     */
    private ApplicationState applicationState;

    /**
     * Handles ActionBar creation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept so setApplicationState can toggle the Clear, Finish, Retry and Again items. The
        // setApplicationState call after inflation applies the state recorded during onCreate,
        // including the layout and input changes that were skipped while menu was null.
        this.menu = menu;

        // inflate the menu; additional items will be added to the action bar if it is present.
        getMenuInflater().inflate(R.menu.enroll, menu);

        // set menu visibility
        setApplicationState(applicationState);

        // action views for the menu items
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Retry
            MenuItem retryItem = menu.findItem(R.id.action_retry);
            // On API 11 and later these items show custom button layouts. Clicks on those buttons
            // go to the listeners set here rather than to onOptionsItemSelected, which is why each
            // listener repeats the matching branch there.
            retryItem.setActionView(R.layout.actionbar_button_retry);
            (retryItem.getActionView().findViewById(R.id.button_action_retry)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry drops the drawn signature and returns to the verification start state,
                    // where score and result are reset.
                    signatureView.clear();
                    setApplicationState(ApplicationState.VERIFY_START);
                }
            });

            // Finish
            MenuItem finishItem = menu.findItem(R.id.action_finish);
            finishItem.setActionView(R.layout.actionbar_button_finish);
            ((Button) finishItem.getActionView().findViewById(R.id.button_action_finish)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult();
                }
            });

            // Start again
            MenuItem againItem = menu.findItem(R.id.action_again);
            againItem.setActionView(R.layout.actionbar_button_again);
            ((Button) againItem.getActionView().findViewById(R.id.button_action_again)).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // handle error if add was rejected
                    switch (applicationState) {
                    case ENROLL_START:
                    case ENROLL_LOADING:
                    case ENROLL_PENDING:
                    case ENROLL_SUCCESS:
                    case ENROLL_FAIL:
                    case ENROLL_ERROR:
                        // Again restarts enrollment from the user lookup, which ends in enrolling
                        // every collected signature, or resends the retained verifySignature
                        // string.
                        fetchUserInformation(userId);
                        break;
                    case VERIFY_START:
                    case VERIFY_FAIL:
                    case VERIFY_ERROR:
                    case VERIFY_LOADING:
                    case VERIFY_SUCCESS:
                        verifySignature(verifySignature);
                        break;
                    default:
                        break;
                    }
                }
            });
        }

        return true;
    }

    /**
     * Handles ActionBar button click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch handles one menu id; the call to super at the end runs for every id and its
        // return value is returned.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finishWithResult();
        } else if (id == R.id.action_clear) {
            // reset stats
            resetSignatures(true);
            // resetSignatures empties the list, requestId and thumbnails; the state change and
            // setInputEnabled then reopen the pad for a new enrollment batch.
            setApplicationState(ApplicationState.ENROLL_START);
            signatureView.clear();
            setInputEnabled(true);
        } else if (id == R.id.action_finish) {
            finishWithResult();
        } else if (id == R.id.opt_prefs) {
            Intent intent = new Intent(EnrollActivity.this, EnrollmentSettingsActivity.class);
            // Preference edits made there come back through onSharedPreferenceChanged while this
            // instance is still registered.
            startActivity(intent);
        }
        // retry verification
        else if (id == R.id.action_retry) {
            signatureView.clear();
            setApplicationState(ApplicationState.VERIFY_START);
        } else if (id == R.id.action_again) {
            // handle error if add was rejected
            switch (applicationState) {
            case ENROLL_START:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_FAIL:
            case ENROLL_ERROR:
                fetchUserInformation(userId);
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_ERROR:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
                verifySignature(verifySignature);
                break;
            default:
                break;
            }
        } else if (id == R.id.opt_about) {
            GenericSimpleDialog.showGenericDialog(EnrollActivity.this, fragmentManager, DialogType.ABOUT);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * OK submits and Clear only wipes the pad. Taps on the data fields open UserDataDialog with
     * both required flags and the resume flag false, the argument order used in
     * onUserDataDialogPositiveClick, so entering values only updates the labels.
     */
    @Override
    public void onClick(View v) {
        // submit signatur
        if (v.getId() == R.id.button_enroll_ok) {
            submitSignature();
        }
        // Clear
        else if (v.getId() == R.id.button_enroll_clear) {
            if (signatureView != null) {
                signatureView.clear();
            }
        } else if (v.getId() == R.id.LinearLayoutUserId) {
            // dialog type 0: user id
            UserDataDialog.newInstance(userId, profileName, false, false, 0, false).show(
                    fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        } else if (v.getId() == R.id.LinearLayoutProfileName) {
            // dialog type 1: profile name
            UserDataDialog.newInstance(userId, profileName, false, false, 1, false).show(
                    fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Everything a new instance needs to continue mid-signature or mid-request goes into one
        // HashMap; onCreate reads it back through getLastCustomNonConfigurationInstance.
        ArrayList<Packet> packets = signatureView.getSignaturePackets();

        HashMap hmStore = new HashMap();

        if (asyncTask != null) {
            // The task is detached from this instance before it is handed over; onCreate of the
            // next instance attaches itself as listener.
            asyncTask.removeListener();
            hmStore.put("WebServiceTask", asyncTask);
        }

        if (packets != null)
            hmStore.put("packets", packets);

        if (signatureView.getSignRectScreenLast() != null && !signatureView.getSignRectScreenLast().isEmpty())
            hmStore.put("signrectscreenlast", (signatureView.getSignRectScreenLast()));

        if (signatureView.getSignRectDoc() != null && !signatureView.getSignRectDoc().isEmpty())
            hmStore.put("signrectdoc", (signatureView.getSignRectDoc()));

        hmStore.put("FirstPointAllowed", signatureView.isFirstPointAllowed());
        hmStore.put("TimeReady4TouchEvents", signatureView.getTimeReady4TouchEvents());

        return hmStore;
    }

    /**
     * Written keys must match the reads in onCreate: UserID, ProfileName, ServerUrl, StartType and
     * AppMode, plus per mode ImageList or VerifyScore and VerifySuccess, and EncryptedSignatures.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // store some data to instances
        outState.putString("UserID", userId);
        outState.putString("ProfileName", profileName);
        outState.putString("ServerUrl", serverUrl);
        outState.putString("StartType", startType.name());

        // store application mode
        outState.putString("AppMode", applicationState.name());

        // Only launcher starts save the spinner index.
        if (startType == StartType.FROM_LAUNCHER) {
            outState.putInt("CurrentIndex", getSupportActionBar().getSelectedNavigationIndex());
        }

        // store mode
        switch (applicationState) {
        case ENROLL_START:
        case ENROLL_LOADING:
        case ENROLL_PENDING:
        case ENROLL_SUCCESS:
        case ENROLL_FAIL:
        case ENROLL_ERROR:
            outState.putParcelableArrayList("ImageList", signatureAdapter.getImages());
            outState.putStringArrayList("EncryptedSignatures", encryptedSignatures);
            break;
        case VERIFY_START:
        case VERIFY_FAIL:
        case VERIFY_ERROR:
        case VERIFY_LOADING:
        case VERIFY_SUCCESS:
            outState.putInt("VerifyScore", verifyScore);
            outState.putBoolean("VerifySuccess", verifySuccess);
            outState.putStringArrayList("EncryptedSignatures", encryptedSignatures);

            break;
        default:
            break;
        }

        // store for future reference the current loading state
        if (asyncTask != null && asyncTask.getStatus() != Status.FINISHED) {
            outState.putBoolean("IsLoading", true);
        } else {
            outState.putBoolean("IsLoading", false);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Access static context.
     */
    public static Context getAppContext() {
        return EnrollActivity.appContext;
    }

    @Override
    public void onWrongUserCredentialsDialogPositiveClick(WrongUserCredentialsDialog dialog) {
        // Takes the corrected login and stores it when the dialog asks to save it. It then repeats
        // the step that failed: all collected signatures for enrollment, or the newest one for
        // verification, which expects at least one in the list.
        username = dialog.getUsername();
        password = dialog.getPassword();

        // save credentials
        if (dialog.saveCredentials()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            Editor editor = sharedPref.edit();
            editor.putString(getString(R.string.pref_key_bioserver_username), username);
            editor.putString(getString(R.string.pref_key_bioserver_password), password);
            // commit writes synchronously and, when the values changed, triggers
            // onSharedPreferenceChanged, which reads the same username and password back into the
            // fields.
            editor.commit();
        }

        // retry last action
        switch (applicationState) {
        case ENROLL_START:
        case ENROLL_LOADING:
        case ENROLL_PENDING:
        case ENROLL_SUCCESS:
        case ENROLL_FAIL:
        case ENROLL_ERROR:
            // retry enrollment
            enrollSignatures(encryptedSignatures.toArray(new String[encryptedSignatures.size()]));
            break;
        case VERIFY_START:
        case VERIFY_FAIL:
        case VERIFY_ERROR:
        case VERIFY_LOADING:
        case VERIFY_SUCCESS:
            // retry verify
            String enSig = encryptedSignatures.get(encryptedSignatures.size() - 1);
            verifySignature(enSig);
            break;
        default:
            break;
        }

        dialog.dismiss();
    }

    @Override
    public void onWrongUserCredentialsDialogNegativeClick(WrongUserCredentialsDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onUserDataDialogPositiveClick(UserDataDialog dialog, boolean userIdRequired, boolean profileNameRequired, boolean resumeAction) {
        // Validates the dialog's values and reopens the dialog for a required value that is still
        // empty. Once nothing is missing, it resumes the interrupted step when resumeAction is
        // set.
        String extractedProfileName = "";
        String extractedUserId = "";

        // -1: no further dialog, 0: user id, 1: profile name
        int nextDialogId = -1;

        extractedProfileName = dialog.getProfileName();
        extractedUserId = dialog.getUserId();

        // A value that is empty but not required is still stored, so it can replace an earlier
        // value with an empty one.
        if (((extractedProfileName == null || extractedProfileName.length() == 0) && profileNameRequired)) {
            nextDialogId = 1;
        } else {
            profileName = extractedProfileName;
            profileNameText.setText(profileName);
        }

        // Checked after the profile name, so when both are required and empty, nextDialogId ends
        // as 0 and the user id is asked first; the following dialog then asks for the profile
        // name.
        if (((extractedUserId == null || extractedUserId.length() == 0) && userIdRequired)) {
            nextDialogId = 0;
        } else {
            userId = extractedUserId;
            userIdText.setText(userId);
        }

        if (nextDialogId != -1) {
            UserDataDialog.newInstance(userId, profileName, userIdRequired, profileNameRequired, nextDialogId, true).show(
                    fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        }
        // if user id or profile name is filled and user request enrollment or verification
        // we should run that action again
        else if (resumeAction) {
            // Enrollment restarts at the user lookup; verification resends the newest stored
            // signature, so the list must not be empty.
            switch (applicationState) {
            case ENROLL_START:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_FAIL:
            case ENROLL_ERROR:
                fetchUserInformation(userId);
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_ERROR:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
                String enSig = encryptedSignatures.get(encryptedSignatures.size() - 1);
                verifySignature(enSig);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onUserDataDialogNegativeClick(UserDataDialog dialog) {
        // set error state when we cancel the webservice request process
        switch (applicationState) {
        // Cancelling a request-time dialog turns loading, fail and error states into the matching
        // error state so the Again item appears; start, pending and success states are left
        // unchanged.
        case ENROLL_LOADING:
        case ENROLL_FAIL:
        case ENROLL_ERROR:
            setApplicationState(ApplicationState.ENROLL_ERROR);
            break;
        case VERIFY_FAIL:
        case VERIFY_ERROR:
        case VERIFY_LOADING:
            setApplicationState(ApplicationState.VERIFY_ERROR);
            break;
        default:
            // nothing
            break;
        }
        dialog.dismiss();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Each key updates only the field or view it affects. View-related keys rebuild the
        // SigView settings, and the demo license key also resets the collected signatures.
        if (key.equals(getString(R.string.pref_key_bioserver_url))) {
            // serverUrl stays as given when it came from an Intent or URI.
            if (startType == StartType.FROM_LAUNCHER || startType == StartType.FROM_SIGNificant) {
                serverUrl = prefs.getString(getString(R.string.pref_key_bioserver_url), "");
            }
        } else if (key.equals(getString(R.string.pref_key_bioserver_use_credentials))) {
            useCredentials = prefs.getBoolean(getString(R.string.pref_key_bioserver_use_credentials), false);
        } else if (key.equals(getString(R.string.pref_key_useContinuesEnrollment))) {
            // Both the continuous-enrollment flag and the signature count go through
            // updateRequiredSignatures.
            updateRequiredSignatures(prefs, key);
        } else if (key.equals(getString(R.string.pref_key_numberOfRequiredSignatures))) {
            updateRequiredSignatures(prefs, key);
        } else if (key.equals(getString(R.string.pref_key_bioserver_password))) {
            password = prefs.getString(getString(R.string.pref_key_bioserver_password), "");
        } else if (key.equals(getString(R.string.pref_key_bioserver_username))) {
            username = prefs.getString(getResources().getString(R.string.pref_key_bioserver_username), "");
        } else if (key.equals(getString(R.string.pref_key_auto_accept_signature))) {
            autoAcceptSignature = prefs.getBoolean(getString(R.string.pref_key_auto_accept_signature), true);
            updateAutoAccept();
        } else if (key.equals(getString(R.string.pref_key_usepenmode)) || key.equals(getString(R.string.pref_key_usepalmprotection))
                || key.equals(getString(R.string.pref_key_useautopendetection)) || key.equals(getString(R.string.pref_key_leftrightlanguage))
                || key.equals(getString(R.string.pref_key_rightlefthanded)) || key.equals(getString(R.string.pref_key_sigthickness))
                || key.equals(getString(R.string.pref_key_sigcolor))) {

            configureSignatureView();
        } else if (key.equals(getString(R.string.pref_key_DemoLicense))) {
            // Signatures encrypted so far used the previous demo-certificate setting, since
            // encryptSignature reads this preference, so the batch is dropped and the current mode
            // restarts.
            demoLicense = prefs.getBoolean(getString(R.string.pref_key_DemoLicense), true);
            signatureView.setShowWatermark(demoLicense);

            switch (applicationState) {
            case ENROLL_START:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_FAIL:
            case ENROLL_ERROR:
                setApplicationState(ApplicationState.ENROLL_START);
                resetSignatures(true);
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_ERROR:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
                setApplicationState(ApplicationState.VERIFY_START);
                resetSignatures(false);
                break;
            default:
                // nothing
                break;
            }
        }
    }

    /**
     * In enrollment states the new count goes to the thumbnail adapter and to
     * sNumberOfRequiredSigns, and two or more collected signatures are enrolled at once; other
     * states only change the static count. Values are parsed as stored, without the 2..6 range
     * applied in onCreate, and a non-numeric string makes Integer.valueOf throw.
     */
    private void updateRequiredSignatures(SharedPreferences prefs, String key) {
        switch (applicationState) {
        case ENROLL_START:
        case ENROLL_LOADING:
        case ENROLL_PENDING:
        case ENROLL_SUCCESS:
        case ENROLL_FAIL:
        case ENROLL_ERROR:
            // compare the key with the value of NumberOfRequiredSignatures Key
            boolean isNumberOfRequiredSignaturesEmpty = key.equals(prefs.getString(getString(R.string.pref_key_numberOfRequiredSignatures), ""));
            if (isNumberOfRequiredSignaturesEmpty) {
                String setting = prefs.getString(getString(R.string.pref_key_numberOfRequiredSignatures), "");
                int numberOfSigns = Integer.valueOf(setting);
                signatureAdapter.onPreferenceNumberOfRequiredSignsChanged(numberOfSigns);
                sNumberOfRequiredSigns = numberOfSigns;
            } else {
                // getting value of UseContinuesEnrollment Key
                continuousEnrollment = prefs.getBoolean(getString(R.string.pref_key_useContinuesEnrollment), false);
                if (!continuousEnrollment) {
                    // Turning continuous enrollment off fixes the count at six, as in onCreate.
                    signatureAdapter.onPreferenceNumberOfRequiredSignsChanged(6);
                    sNumberOfRequiredSigns = 6;
                } else {
                    String setting = prefs.getString(getString(R.string.pref_key_numberOfRequiredSignatures), "");
                    int numberOfSigns = Integer.valueOf(setting);
                    signatureAdapter.onPreferenceNumberOfRequiredSignsChanged(numberOfSigns);
                    sNumberOfRequiredSigns = numberOfSigns;
                }
            }

            // With fewer than two collected signatures nothing is sent; with three collected, all
            // three go out as one batch regardless of the new count.
            if (encryptedSignatures == null || encryptedSignatures.size() < 2) {
                return;
            }

            // enroll the collected signatures
            enrollSignatures(encryptedSignatures.toArray(new String[encryptedSignatures.size()]));
            break;
        default:
            boolean configNumberOfRequired = key
                    .equals(prefs.getString(getString(R.string.pref_key_numberOfRequiredSignatures), ""));
            if (!configNumberOfRequired) {
                continuousEnrollment = prefs.getBoolean(getString(R.string.pref_key_useContinuesEnrollment), false);
                if (!continuousEnrollment) {
                    sNumberOfRequiredSigns = 6;
                } else {
                    String setting = prefs.getString(getString(R.string.pref_key_numberOfRequiredSignatures), "");
                    sNumberOfRequiredSigns = Integer.valueOf(setting);
                }
            } else {
                String setting = prefs.getString(getString(R.string.pref_key_numberOfRequiredSignatures), "");
                sNumberOfRequiredSigns = Integer.valueOf(setting);
            }
            break;
        }
    }

    /**
     * Handles back button pressed event.
     */
    @Override
    public void onBackPressed() {
        // From the launcher, the first Back press only shows a toast and arms a five-second
        // window, and a second press inside it finishes. Other starts finish with a result on the
        // first press.
        if (startType == StartType.FROM_LAUNCHER && backPressCount <= 0) {
            Toast.makeText(this, getString(R.string.toast_close), Toast.LENGTH_SHORT).show();
            backPressCount++;
            final EnrollActivity activityFinal = EnrollActivity.this;
            // After 5000 ms the counter drops back to 0, so a later press shows the toast again
            // instead of finishing.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    activityFinal.backPressCount = 0;
                }
            }, 5000);
        } else {
            finishWithResult();
        }
    }

    @Override
    public void onSignatureTimeout() {
        // Only fires while auto-accept is on, because updateAutoAccept registers this listener
        // only then; the signature is submitted as if OK had been tapped.
        Log.w(DEBUG_TAG, "Signature Timeout");

        submitSignature();
    }

    /**
     * In verification states a new stroke clears the previous signature; the state is recognised
     * by the VERIFY substring of its enum name.
     */
    @Override
    public void onSignatureStart() {
        // only in verify mode, we want to allow it to clear the view
        if (applicationState.name().contains("VERIFY")) {
            signatureView.clear();
        }
    }

    /**
     * Position 0 switches to enrollment and 1 to verification, each resetting the collected
     * signatures and thumbnails; returning false reports the event as unhandled.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (!skipNextNavigation) {
            if (itemPosition == 0) {
                setApplicationState(ApplicationState.ENROLL_START);
                resetSignatures(true);
            } else if (itemPosition == 1) {
                setApplicationState(ApplicationState.VERIFY_START);
                resetSignatures(false);
            }
        } else {
            this.skipNextNavigation = false;
        }
        return false;
    }

    /*
     * helper methods
     */
    private void submitSignature() {

        // check if the sigview is really empty
        if (signatureView.getSignaturePackets().size() <= 0) {
            // Nothing is submitted for an empty pad or while a task is unfinished; in both cases
            // only a toast is shown and the drawing stays on the pad.
            Toast.makeText(this, getString(R.string.error_no_signature), Toast.LENGTH_SHORT).show();

        }
        // check if some of async tasks are running
        else if (asyncTask != null && asyncTask.getStatus() != Status.FINISHED) {
            switch (applicationState) {
            case ENROLL_START:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_FAIL:
            case ENROLL_ERROR:
                Toast.makeText(this, getString(R.string.error_enrollment_still_running), Toast.LENGTH_SHORT).show();
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_ERROR:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
                Toast.makeText(this, getString(R.string.error_verification_still_running), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
        }
        else {
            // disable ok button
            okButton.setEnabled(false);

            // go depending on application mode
            switch (applicationState) {
            // ENROLL_LOADING and ENROLL_SUCCESS are not listed, so a submission in those states
            // only toggles the OK button. The limit is checked before adding: with 15 stored, the
            // 16th is still accepted, and the next submission with 16 stored fails with the
            // MAX_SIGNATURES dialog.
            case ENROLL_START:
            case ENROLL_PENDING:
            case ENROLL_FAIL:
            case ENROLL_ERROR:
                // limit numbers of signatures
                if (encryptedSignatures.size() > 15) {
                    // too many signatures
                    setApplicationState(ApplicationState.ENROLL_FAIL);

                    // show dialog
                    GenericSimpleDialog.newInstance(DialogType.MAX_SIGNATURES).show(fragmentManager.beginTransaction(), "EnrollRejected");

                    // The break leaves the drawing on the pad and skips encryption.
                    break;
                }

                // scale signature view bitmap down to needed size
                int width = (int) getResources().getDimension(com.evberel.signature_sdk.R.dimen.enroll_grid_size_width);
                // The thumbnail is rendered at the grid cell size taken from dimension resources,
                // with the demo flag passed along.
                int height = (int) getResources().getDimension(com.evberel.signature_sdk.R.dimen.enroll_grid_size_height);
                RectF recF = new RectF(0, 0, width, height);
                Bitmap orig = signatureView.getSignatureBitmap(recF, demoLicense);

                // add the new signature
                if (orig != null) {
                    // getSignatureBitmap may return null; then no thumbnail is added, but the
                    // signature is still encrypted and stored.
                    scrollToSignature(signatureAdapter.addSignature(orig));
                }

                // encrypt signature
                String encryptedSignature = encryptSignature();

                // add encrypted signature to list
                encryptedSignatures.add(encryptedSignature);

                // check if we can enroll now because enough signatures present
                if (requestId != null) {
                    // After an enrollment result supplied a request id, each new signature is sent
                    // alone; before that, the chain starts when the count reaches
                    // sNumberOfRequiredSigns. With a required count of 4, the 4th submission calls
                    // fetchUserInformation, which ends by enrolling all four.
                    enrollSignatures(new String[]{encryptedSignature});
                } else if (encryptedSignatures.size() >= sNumberOfRequiredSigns) {
                    // fetch information about user
                    fetchUserInformation(userId);
                }

                // clear signature view
                signatureView.clear();
                break;

            // VERIFY_LOADING is not listed, so a submission while verification is loading only
            // toggles the OK button.
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_ERROR:
            case VERIFY_SUCCESS:
                // The field keeps the string for the Again action, while the one-entry list serves
                // the credential and user-data retries that read its last element.
                verifySignature = encryptSignature();
                // add the signature for possible retry
                encryptedSignatures.clear();
                encryptedSignatures.add(verifySignature);

                encryptSignature();

                // verify the signature
                verifySignature(verifySignature);

                // normalize signature for possible repeated verification
                SignatureDataContainer data = signatureView.getSignatureDataContainer();

                // Normalization is redone on the container after the signature was handed to
                // verifySignature.
                data.resetNormalization();
                data.normalizeSignatureData();
                break;
            default:
                break;
            }

            // enable again
            okButton.setEnabled(true);
        }

    }

    // encrypts the signature
    private String encryptSignature() {
        // store signature data
        signatureView.StoreSignature2SignatureDataContainer(false);
        // StoreSignature2SignatureDataContainer copies the pad into the container first. The
        // demo-certificate flag is set from the current preference before encrypting, and any
        // exception is logged and turns into a null return.
        SignatureDataContainer sdc = signatureView.getSignatureDataContainer();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sdc.setUseDemoCertificate(defaultSharedPreferences.getBoolean(getString(R.string.pref_key_DemoLicense), false));

        // encrypt data
        try {
            // serialize element
            return XmlHandling.elementToString(sdc.Encrypt(this).ToElement());
        } catch (Exception ex) {
            Log.e(DEBUG_TAG, "Error while encrypting singature!", ex);
            return null;
        }
    }

    /**
     * Asks for the user id first when it is missing and refuses while another task is unfinished.
     * Otherwise it starts a verify task whose outcome arrives in handleSignatureVerifyResult.
     */
    private void verifySignature(String encryptedSignature) {
        if (userId == null || userId.length() == 0) {
            // user id missing -> ask for it
            UserDataDialog.newInstance(userId, profileName, true, false, 0, true).show(
                    fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        } else if (asyncTask != null && asyncTask.getStatus() != Status.FINISHED) {
            Toast.makeText(this, getString(R.string.error_verification_still_running), Toast.LENGTH_SHORT).show();
        } else {
            // set application state to "loading"
            setApplicationState(ApplicationState.VERIFY_LOADING);
            // A new WebService is built for every request from the current serverUrl, timeout and
            // debug flag, so changed settings apply to the next request.
            WebService wcs = new WebService(serverUrl, networkTimeout, debugMode);
            if (useCredentials) {
                HashMap<String, String> headerAttributes = new HashMap<String, String>();
                // The header value is username and password joined by a colon, so "u" and "p" give
                // "u:p"; every request method in this class builds the same header.
                headerAttributes.put("Authorization", username + ":" + password);
                wcs.setRequestHeaderPropertiesAndCustomQueryParams(headerAttributes, null);
            }

            if ((profileName != null) && (profileName.length() > 0)) {
                // With a non-empty profile name the task receives it; otherwise the constructor
                // without a profile name is used.
                asyncTask = new ConfigChangeAwareSignatureVerifyTask(this, wcs, userId, profileName, encryptedSignature);
            } else {
                asyncTask = new ConfigChangeAwareSignatureVerifyTask(this, wcs, userId, encryptedSignature);
            }

            asyncTask.setListener(this);
            asyncTask.execute();

            // continued in webWervice Thread!
        }
    }

    /**
     * Checks preconditions in order: a missing user id or profile name opens UserDataDialog with
     * resume. A missing profile id goes to addProfile, whose result calls back here. Only then
     * does the enrollment task start.
     */
    private void enrollSignatures(String[] encryptedSignatures) {
        // checke if we have to collect signature information
        if (userId == null || userId.length() == 0) {
            // user id missing -> ask for it
            UserDataDialog.newInstance(userId, profileName, true, true, 0, true).show(
                    fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        } else if (profileName == null || profileName.length() == 0) {
            // profile name missing -> ask for it
            UserDataDialog.newInstance(userId, profileName, true, true, 1, true).show(
                    fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        } else if (profileId == null || profileId.length() == 0) {
            // get profile id and start enrollment
            addProfile(userId, profileName);
        } else {
            // Same running-task guard as the other request methods; the user sees a toast and has
            // to trigger the step again.
            if (asyncTask != null && asyncTask.getStatus() != Status.FINISHED) {
                Toast.makeText(this, getString(R.string.error_enrollment_still_running), Toast.LENGTH_SHORT).show();
            } else {
                // set application state to "loading"
                setApplicationState(ApplicationState.ENROLL_LOADING);
                WebService wcs = new WebService(serverUrl, networkTimeout, debugMode);
                if (useCredentials) {
                    HashMap<String, String> headerAttributes = new HashMap<String, String>();
                    headerAttributes.put("Authorization", username + ":" + password);
                    wcs.setRequestHeaderPropertiesAndCustomQueryParams(headerAttributes, null);
                }

                // The continuous flag travels to the task as its fifth argument; requestId is null
                // for the first batch and afterwards is the id from the previous enrollment
                // result.
                if (continuousEnrollment) {
                    asyncTask = new ConfigChangeAwareEnrollmentTask(this, wcs, profileId, requestId, true, encryptedSignatures,
                            ConfigChangeAwareEnrollmentTask.EnrollSignatureVersion.V3);
                } else {
                    asyncTask = new ConfigChangeAwareEnrollmentTask(this, wcs, profileId, requestId, false, encryptedSignatures,
                            ConfigChangeAwareEnrollmentTask.EnrollSignatureVersion.V3);
                }

                asyncTask.setListener(this);
                asyncTask.execute();

                // continued in webWervice Thread!
            }
        }
    }

    /**
     * A missing user id or profile name opens UserDataDialog in ENROLL_LOADING, and its positive
     * click resumes here. The checks use the userId field while the task uses the parameter; every
     * caller in this class passes the field.
     */
    private void fetchUserInformation(String userId) {
        // checke if we have to collect signature information
        if (this.userId == null || this.userId.length() == 0) {
            // user id missing -> get it
            setApplicationState(ApplicationState.ENROLL_LOADING);
            UserDataDialog.newInstance(this.userId, profileName, true, true, 0, true).show(
                    fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        } else if (profileName == null || profileName.length() == 0) {
            // profile name missing -> get under userId
            setApplicationState(ApplicationState.ENROLL_LOADING);
            UserDataDialog.newInstance(this.userId, profileName, true, true, 1, true).show(
                    fragmentManager.beginTransaction(), "EnrollmentDataDialog");
        } else {
            // check if some of async tasks are running
            if (asyncTask != null && asyncTask.getStatus() != Status.FINISHED) {
                Toast.makeText(this, getString(R.string.error_enrollment_still_running), Toast.LENGTH_SHORT).show();
            } else {
                // set application state to "loading"
                setApplicationState(ApplicationState.ENROLL_LOADING);

                WebService wcs = new WebService(serverUrl, networkTimeout, debugMode);
                if (useCredentials) {
                    HashMap<String, String> headerAttributes = new HashMap<String, String>();
                    headerAttributes.put("Authorization", username + ":" + password);
                    wcs.setRequestHeaderPropertiesAndCustomQueryParams(headerAttributes, null);
                }
                // A successful lookup leads to fetchProfileInformation, whose profile id then
                // triggers enrollSignatures with all collected signatures.
                asyncTask = new ConfigChangeAwareGetUserInformationTask(this, wcs, userId);

                asyncTask.setListener(this);
                asyncTask.execute();

                // continued in webWervice Thread!
            }
        }
    }

    /**
     * handleAddProfileResult stores the returned profile id and enrolls the collected signatures.
     */
    private void addProfile(String biouserId, String profileName) {
        // check if some of async tasks are running
        if (asyncTask != null && asyncTask.getStatus() != Status.FINISHED) {
            Toast.makeText(this, getString(R.string.error_enrollment_still_running), Toast.LENGTH_SHORT).show();
        } else {
            // set application state to "loading"
            setApplicationState(ApplicationState.ENROLL_LOADING);
            WebService wcs = new WebService(serverUrl, networkTimeout, debugMode);

            if (useCredentials) {
                HashMap<String, String> headerAttributes = new HashMap<String, String>();
                headerAttributes.put("Authorization", username + ":" + password);
                wcs.setRequestHeaderPropertiesAndCustomQueryParams(headerAttributes, null);
            }

            asyncTask = new ConfigChangeAwareAddProfileTask(this, wcs, biouserId, profileName, true);
            asyncTask.setListener(this);
            asyncTask.execute();

            // continued in webWervice Thread!
        }
    }

    /**
     * A missing or inactive profile comes back as an error, which handleErrorResult answers with
     * addProfile in enrollment states.
     */
    private void fetchProfileInformation(String biouserId, String profileName) {
        // check if some of async tasks are running
        if (asyncTask != null && asyncTask.getStatus() != Status.FINISHED) {
            Toast.makeText(this, getString(R.string.error_enrollment_still_running), Toast.LENGTH_SHORT).show();
        } else {
            // set application state to "loading"
            setApplicationState(ApplicationState.ENROLL_LOADING);
            WebService wcs = new WebService(serverUrl, networkTimeout, debugMode);

            if (useCredentials) {
                HashMap<String, String> headerAttributes = new HashMap<String, String>();
                headerAttributes.put("Authorization", username + ":" + password);
                wcs.setRequestHeaderPropertiesAndCustomQueryParams(headerAttributes, null);
            }
            asyncTask = new ConfigChangeAwareGetProfileInformationTask(this, wcs, biouserId, profileName, true);
            asyncTask.setListener(this);
            asyncTask.execute();
            // continued in webWervice Thread!
        }
    }

    // scroll to originalSize position
    private void scrollToSignature(final int position) {
        // The visible range is read now, before the posted steps run, so the off-screen test uses
        // the grid as it was when the thumbnail was added.
        int firstp = signatureGrid.getFirstVisiblePosition();
        int lastp = signatureGrid.getLastVisiblePosition();

        final EnrollActivity activityFinal = EnrollActivity.this;
        // Three steps run later on the grid's queue: a smooth scroll to the new position, an extra
        // scroll by one cell height over 600 ms when that position was off screen, and after 500
        // ms a setSelection so the grid ends on that position.
        signatureGrid.post(new Runnable() {
            public void run() {
                activityFinal.signatureGrid.smoothScrollToPosition(position);
            }
        });

        // not on current screen
        if (position < firstp || position > lastp) {
            signatureGrid.post(new Runnable() {
                public void run() {
                    int height = (int) activityFinal.getResources().getDimension(com.evberel.signature_sdk.R.dimen.enroll_grid_size_height);
                    activityFinal.signatureGrid.smoothScrollBy(height, 600);
                }
            });
        }

        // scroll to last free element
        signatureGrid.postDelayed(new Runnable() {
            public void run() {
                activityFinal.signatureGrid.setSelection(position);
            }
        }, 500);
    }

    /**
     * Requires a non-empty user id extra; the profile name is optional. When a server extra
     * exists, the URL is built from the extras and replaces serverUrl.
     */
    private StartType parseIntentStart(Intent intent) {
        StartType resultState = StartType.FROM_LAUNCHER;

        // check userId
        if (!intent.hasExtra(KEY_BIOUSER_ID) || intent.getStringExtra(KEY_BIOUSER_ID).length() <= 0) {
            // show error
            GenericSimpleDialog.newInstance(DialogType.INVALID_START_PARAMETERS).show(fragmentManager.beginTransaction(), "Generic_Error");
        } else {
            userId = intent.getStringExtra(KEY_BIOUSER_ID);

            // check profile name is present or not
            if (intent.hasExtra(KEY_PROFILE_NAME)) {
                profileName = intent.getStringExtra(KEY_PROFILE_NAME);
            }

            // check protocol, server, port and path information
            if (intent.hasExtra(KEY_SERVER)) {
                StringBuilder sb = new StringBuilder();

                String protocol = intent.getStringExtra(KEY_PROTOCOL);

                if (protocol == null)
                    protocol = decodeString(-1).intern();

                String server = intent.getStringExtra(KEY_SERVER);

                sb.append(protocol);
                sb.append("://");
                sb.append(server);

                if (intent.hasExtra(KEY_PORT)) {
                    try {
                        int port = Integer.valueOf(intent.getStringExtra(KEY_PORT));
                        sb.append(":");
                        sb.append(port);
                    } catch (NumberFormatException exception) {
                        Log.w(DEBUG_TAG, "Port could not be converted to int!", exception);
                    }
                }

                if (intent.hasExtra(KEY_PATH)) {
                    sb.append(intent.getStringExtra(KEY_PATH));
                }

                // store server url
                serverUrl = sb.toString();
            }

            // FROM_INTENT is returned whenever the user id check passed, with or without a server.
            resultState = StartType.FROM_INTENT;
        }
        return resultState;
    }

    /**
     * Reads profile name, user id and redirect URL from the query, and only the user id is
     * required. Any exception is logged and leads back to FROM_LAUNCHER.
     */
    private StartType parseUriStart(Uri uri) {
        StartType resultState = StartType.FROM_LAUNCHER;

        try {
            // get information about user
            profileName = uri.getQueryParameter(KEY_PROFILE_NAME);
            userId = uri.getQueryParameter(KEY_BIOUSER_ID);

            // get information about server
            String protocol = uri.getQueryParameter(KEY_PROTOCOL);
            String server = uri.getQueryParameter(KEY_SERVER);
            String path = uri.getQueryParameter(KEY_PATH);
            int port = 0;

            // get redirect url
            redirectUrl = uri.getQueryParameter(KEY_REDIRECT_URL);

            // check if userId is not present
            if (userId == null || userId.length() == 0) {
                // show error
                GenericSimpleDialog.newInstance(DialogType.INVALID_START_PARAMETERS).show(fragmentManager.beginTransaction(), "Generic_Error");
            } else {
                // check protocol; the server url is not taken over for verification
                if (server != null) {

                    if (protocol == null)
                        protocol = decodeString(-1).intern();

                    // check port -----------------------------------------------
                    try {
                        port = Integer.valueOf(uri.getQueryParameter(KEY_PORT));
                    } catch (Exception ex) {
                        // init port with 0 if not found
                        port = 0;
                    }
                }
                // end if specific url

                // activate verification
                resultState = StartType.FROM_URI;
            }
            // end if

        } catch (Exception ex) {
            Log.e(DEBUG_TAG, "Error while parsing uri", ex);
            resultState = StartType.FROM_LAUNCHER;
        }
        return resultState;
    }

    /**
     * Both the user id and profile name extras must be present and non-empty; otherwise the
     * invalid-parameters dialog appears and FROM_LAUNCHER is returned.
     */
    private StartType parseEnrollIntent(Intent intent) {
        StartType resultState = StartType.FROM_LAUNCHER;

        // check userId or profileName is not present
        if (!intent.hasExtra(KEY_BIOUSER_ID) || !intent.hasExtra(KEY_PROFILE_NAME) || intent.getStringExtra(KEY_BIOUSER_ID).length() <= 0
                || intent.getStringExtra(KEY_PROFILE_NAME).length() <= 0) {
            // show error
            GenericSimpleDialog.newInstance(DialogType.INVALID_START_PARAMETERS).show(fragmentManager.beginTransaction(), "Generic_Error");
        } else {
            // get information about user
            userId = intent.getStringExtra(KEY_BIOUSER_ID);
            profileName = intent.getStringExtra(KEY_PROFILE_NAME);

            // check server information is present or not
            if (intent.hasExtra(KEY_SERVER)) {
                StringBuilder sb = new StringBuilder();

                // check protocol
                String protocol = intent.getStringExtra(KEY_PROTOCOL);
                String server = intent.getStringExtra(KEY_SERVER);

                if (protocol == null)
                    protocol = decodeString(-1).intern();

                // URL assembly here follows the same rules as parseIntentStart.
                sb.append(protocol);
                sb.append("://");
                sb.append(server);

                if (intent.hasExtra(KEY_PORT)) {
                    try {
                        int port = Integer.valueOf(intent.getStringExtra(KEY_PORT));
                        sb.append(":");
                        sb.append(port);
                    } catch (NumberFormatException exception) {
                        Log.w(DEBUG_TAG, "Port could not be converted to int!", exception);
                    }
                }

                if (intent.hasExtra(KEY_PATH)) {
                    sb.append(intent.getStringExtra(KEY_PATH));
                }

                // store server url
                serverUrl = sb.toString();
            }

            resultState = StartType.FROM_INTENT;
        }

        return resultState;
    }

    /**
     * Needs user id and profile name in the query. Unlike the Intent parsers, the port is added
     * only when it parses to a nonzero value, and the path is wrapped in slashes.
     */
    private StartType parseEnrollUri(Uri uri) {
        StartType resultState = StartType.FROM_LAUNCHER;

        try {
            // get information about user
            profileName = uri.getQueryParameter(KEY_PROFILE_NAME);
            userId = uri.getQueryParameter(KEY_BIOUSER_ID);

            // get information about server
            String protocol = uri.getQueryParameter(KEY_PROTOCOL);
            String server = uri.getQueryParameter(KEY_SERVER);
            String path = uri.getQueryParameter(KEY_PATH);
            int port = 0;

            // get redirect url
            redirectUrl = uri.getQueryParameter(KEY_REDIRECT_URL);

            // check if userId or profileName is not present
            if (userId == null || profileName == null || profileName.length() == 0 || userId.length() == 0) {
                // show error
                GenericSimpleDialog.newInstance(DialogType.INVALID_START_PARAMETERS).show(fragmentManager.beginTransaction(), "Generic_Error");
            } else {
                // check protocol
                if (server != null) {
                    if (protocol == null)
                        protocol = decodeString(-1).intern();

                    // check port -----------------------------------------------
                    try {
                        port = Integer.valueOf(uri.getQueryParameter(KEY_PORT));
                    } catch (Exception ex) {
                        // init port with 0 if not found
                        port = 0;
                    }

                    // build serverURL -----------------------------------------
                    StringBuilder sb = new StringBuilder();

                    sb.append(protocol);
                    sb.append("://");
                    sb.append(server);

                    // add port only when it has a value
                    if (port != 0) {
                        sb.append(":");
                        sb.append(port);
                    }

                    // add paths when it is not null
                    if (path != null) {
                        sb.append("/").append(path).append("/");
                    }

                    // store server url
                    serverUrl = sb.toString();
                }
                // end if specific url

                // activate enrollment
                resultState = StartType.FROM_URI;
            }
            // end if biouser_id or profile names are avail
        } catch (Exception ex) {
            // Fields already assigned before the exception keep their values, but a launcher start
            // is reported.
            Log.e(DEBUG_TAG, "Error while parsing uri", ex);
            resultState = StartType.FROM_LAUNCHER;
        }

        return resultState;
    }

    /**
     * Gathers touch capability, screen size, device detection and drawing preferences and pushes
     * them into the SigView in one setSettings call. It runs at creation and again whenever one of
     * the drawing preferences changes.
     */
    private void configureSignatureView() {
        // flag for multi touch support
        boolean multiTouch = FeatureDetector.hasTouchscreenMultitouchDistinctSupport(EnrollActivity.this);

        // detect device
        float diag = Calculate.CalcScreenDiagonal(getResources());
        // A screen diagonal above FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL counts as tablet
        // UI, which also decides whether the handedness preference is read below.
        boolean tabletUI = diag > FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL;

        // Reset first, so that turning the pen preference off clears pen mode on the next call.
        penModeEnabled = false;

        // creating shared preferences instance
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // getting values of Palmprotection and auto pen detection flags
        boolean palmProtection = sharedPref.getBoolean(getString(R.string.pref_key_usepalmprotection),
                getResources().getBoolean(R.bool.pref_default_usepalmprotection));

        boolean autoPenDetection = sharedPref.getBoolean(getString(R.string.pref_key_useautopendetection),
                getResources().getBoolean(R.bool.pref_default_useautopendetection));

        // getting value of UsePenMode Flag
        boolean penEnabled = PenDeviceDetector.isPenEnabledInPrefs(sharedPref, this);

        flyer = PenDeviceDetector.isFlyer(this);
        // Each pen flag is true only when both the device check and the pen preference are true.
        flyerPenEnabled = flyer ? penEnabled : false;

        galaxyNote = PenDeviceDetector.isGalaxyNote(this);
        galaxyNotePenEnabled = galaxyNote ? penEnabled : false;

        // snapdragon model
        snapdragonTablet = PenDeviceDetector.isQualcommSnapdragonTablet(this);
        snapdragonPenEnabled = snapdragonTablet ? penEnabled : false;

        thinkPad = PenDeviceDetector.isThinkPad();
        thinkPadPenEnabled = thinkPad ? penEnabled : false;

        fonepad = PenDeviceDetector.isFonepad();
        fonepadPenEnabled = fonepad ? penEnabled : false;

        // Pen mode is on when any detected device family has pen use enabled.
        if (galaxyNotePenEnabled || flyerPenEnabled || thinkPadPenEnabled || fonepadPenEnabled
                || snapdragonTablet && penEnabled) {
            penModeEnabled = true;
        }

        // some rotation settings
        boolean leftToRight = sharedPref.getString(getString(R.string.pref_key_leftrightlanguage), getString(R.string.pref_default_leftrightlanguage))
                .startsWith("Left");

        // On non-tablet screens the handedness preference is ignored and right-handed is assumed;
        // writing direction counts as left-to-right when the stored value starts with "Left".
        boolean rightHanded = tabletUI ? sharedPref.getString(getString(R.string.pref_key_rightlefthanded), getString(R.string.pref_default_rightlefthanded)).equalsIgnoreCase(
                "right") : true;

        signatureView.setSettings(false, multiTouch, tabletUI, palmProtection, rightHanded, leftToRight, flyer, flyerPenEnabled, galaxyNotePenEnabled, galaxyNote, thinkPadPenEnabled, thinkPad, fonepadPenEnabled, snapdragonTablet, snapdragonPenEnabled, penModeEnabled, FeatureDetector.hasPressureSupport(this, penModeEnabled),
                penEnabled,
                autoPenDetection);

        signatureView.setSigPositioning(SigPositioningType.onpage);

        // The DPI preference is only applied while the view reports none, so a value already set
        // on the view is kept; the stored string is parsed as a float.
        if (signatureView.getDPI() <= 0)
            signatureView.setDPI(Float.valueOf(sharedPref.getString(getString(R.string.pref_key_gfx_resolution),
                    Float.valueOf(getString(R.string.pref_default_gfx_resolution)).toString())));

        // A sign rectangle with a negative left or top edge is moved to 0 while keeping its size:
        // left -20 and right 180 become left 0 and right 200.
        if (signatureView.getSignRectDoc().width() > 0 && signatureView.getSignRectDoc().height() > 0) {
            float signRectDocWidth = signatureView.getSignRectDoc().width();
            float signRectDocHeight = signatureView.getSignRectDoc().height();

            if (signatureView.getSignRectDoc().left < 0) {
                signatureView.getSignRectDoc().left = 0;
                signatureView.getSignRectDoc().right = signRectDocWidth;
            }

            if (signatureView.getSignRectDoc().top < 0) {
                signatureView.getSignRectDoc().top = 0;
                signatureView.getSignRectDoc().bottom = signRectDocHeight;
            }
        }
    }

    /**
     * Enabling shows the light card background and disabling shows the dark one. Button visibility
     * only changes without auto-accept, since with auto-accept updateAutoAccept keeps both buttons
     * GONE.
     */
    private void setInputEnabled(boolean enabled) {
        signatureView.setEnabled(enabled);
        okButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);

        // the buttons are only toggled when signatures are not accepted automatically
        if (enabled) {
            if (!autoAcceptSignature) {
                okButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
            }
            signatureView.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_background));
        }
        // when disabling hide the buttons
        else {
            if (!autoAcceptSignature) {
                okButton.setVisibility(View.INVISIBLE);
                clearButton.setVisibility(View.INVISIBLE);
            }
            signatureView.setBackgroundDrawable(getResources().getDrawable(R.drawable.card_background_dark));
        }
    }

    /**
     * With auto-accept, the SigView's timeout submits the signature and the buttons are hidden.
     * Without it, the timeout listener is removed and both buttons are shown and enabled.
     */
    private void updateAutoAccept() {
        if (autoAcceptSignature) {
            signatureView.addSingatureTimeoutListener(this);
            clearButton.setEnabled(false);
            clearButton.setVisibility(View.GONE);
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        } else {
            signatureView.removeSingatureTimeoutListener(this);
            clearButton.setEnabled(true);
            clearButton.setVisibility(View.VISIBLE);
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the score with a percent sign, so 87 becomes "87 %", and picks VERIFY_SUCCESS or
     * VERIFY_FAIL from verifySuccess.
     */
    private void showVerifyResult() {
        verifyScoreValue.setText(verifyScore + " %");

        if (verifySuccess) {
            setApplicationState(ApplicationState.VERIFY_SUCCESS);
        } else {
            setApplicationState(ApplicationState.VERIFY_FAIL);
        }

    }

    /**
     * The new state is always stored, but titles, menu items, layouts and input are only updated
     * while a menu exists. Clear belongs to enrollment, Retry follows a verification result, Again
     * follows an error, and Finish appears in end states for starts other than the launcher.
     */
    private void setApplicationState(ApplicationState newApplicationState) {
        applicationState = newApplicationState;

        if (menu != null) {
            MenuItem clearItem = menu.findItem(R.id.action_clear);
            MenuItem finishItem = menu.findItem(R.id.action_finish);
            MenuItem retryItem = menu.findItem(R.id.action_retry);
            MenuItem againItem = menu.findItem(R.id.action_again);

            switch (applicationState) {
            // Ready for enrollment signatures: thumbnail grid shown, verify card hidden, pad
            // enabled.
            case ENROLL_START:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_enroll_signature);
                // hide menu
                clearItem.setVisible(true);
                retryItem.setVisible(false);
                finishItem.setVisible(false);
                againItem.setVisible(false);

                // main fragment
                signHintText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                enrollLayout.setVisibility(View.VISIBLE);
                verifyLayout.setVisibility(View.GONE);
                successImage.setVisibility(View.GONE);

                // texts
                signHintText.setText(com.evberel.signature_sdk.R.string.enroll_signingText);
                signHintText.setVisibility(View.VISIBLE);
                // enable
                setInputEnabled(true);
                break;
            // A request is running: progress bar shown, hint hidden and input disabled until a
            // result callback changes the state.
            case ENROLL_LOADING:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_enroll_signature);
                // hide menu
                clearItem.setVisible(true);
                retryItem.setVisible(false);
                finishItem.setVisible(false);
                againItem.setVisible(false);

                // main fragment
                signHintText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                enrollLayout.setVisibility(View.VISIBLE);
                verifyLayout.setVisibility(View.GONE);
                successImage.setVisibility(View.GONE);

                // texts
                signHintText.setVisibility(View.INVISIBLE);
                // enable
                setInputEnabled(false);
                break;
            // Set after a rejected enrollment or an enrollment error; the pad is enabled again
            // with a hint asking for another signature.
            case ENROLL_PENDING:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_enroll_signature);
                // hide menu
                clearItem.setVisible(true);
                retryItem.setVisible(false);
                finishItem.setVisible(false);
                againItem.setVisible(false);

                // main fragment
                signHintText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                enrollLayout.setVisibility(View.VISIBLE);
                verifyLayout.setVisibility(View.GONE);
                successImage.setVisibility(View.GONE);

                // texts
                signHintText.setText(com.evberel.signature_sdk.R.string.enroll_signingText_add);
                signHintText.setVisibility(View.VISIBLE);
                // enable
                setInputEnabled(true);
                break;
            // Enrollment completed or continued: success image shown and the pad locked until
            // Clear starts a new batch.
            case ENROLL_SUCCESS:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_enroll_signature);
                // hide menu
                clearItem.setVisible(true);
                retryItem.setVisible(false);
                if (startType != StartType.FROM_LAUNCHER) {
                    finishItem.setVisible(true);
                } else {
                    finishItem.setVisible(false);
                }
                againItem.setVisible(false);

                // main fragment
                signHintText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                enrollLayout.setVisibility(View.VISIBLE);
                verifyLayout.setVisibility(View.GONE);
                successImage.setVisibility(View.VISIBLE);

                // texts
                signHintText.setText(com.evberel.signature_sdk.R.string.enroll_signingText_success);
                signHintText.setVisibility(View.VISIBLE);
                // enable
                setInputEnabled(false);
                break;
            // Reached when the signature limit is exceeded; the enrollment grid is replaced by the
            // verify card and input stays disabled.
            case ENROLL_FAIL:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_enroll_signature);
                // hide menu
                clearItem.setVisible(true);
                retryItem.setVisible(false);
                if (startType != StartType.FROM_LAUNCHER) {
                    finishItem.setVisible(true);
                } else {
                    finishItem.setVisible(false);
                }
                againItem.setVisible(false);

                // main fragment
                signHintText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                enrollLayout.setVisibility(View.GONE);
                successImage.setVisibility(View.GONE);
                verifyLayout.setVisibility(View.VISIBLE);

                // texts
                signHintText.setText(com.evberel.signature_sdk.R.string.enroll_signingText_fail);
                signHintText.setVisibility(View.VISIBLE);
                // enable
                setInputEnabled(false);
                break;
            // A request failed: Again is offered and the pad stays disabled.
            case ENROLL_ERROR:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_enroll_signature);
                // hide menu
                clearItem.setVisible(true);
                retryItem.setVisible(false);
                if (startType != StartType.FROM_LAUNCHER) {
                    finishItem.setVisible(true);
                } else {
                    finishItem.setVisible(false);
                }
                againItem.setVisible(true);

                // main fragment
                signHintText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                enrollLayout.setVisibility(View.VISIBLE);
                verifyLayout.setVisibility(View.GONE);
                successImage.setVisibility(View.GONE);

                // texts
                signHintText.setText(com.evberel.signature_sdk.R.string.enroll_signingText);
                signHintText.setVisibility(View.INVISIBLE);
                // enable
                setInputEnabled(false);
                break;
            // The score fields are reset here, so entering this state discards any shown
            // verification result.
            case VERIFY_START:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_verify_signature);
                // hide menu
                clearItem.setVisible(false);
                retryItem.setVisible(false);
                finishItem.setVisible(false);
                againItem.setVisible(false);

                // main fragment
                signHintText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                enrollLayout.setVisibility(View.GONE);
                successImage.setVisibility(View.GONE);
                verifyLayout.setVisibility(View.VISIBLE);

                // verify fragment
                verifyScore = -1;
                verifySuccess = false;
                verifyLayout.setBackgroundResource(R.drawable.card_background_dark);
                verifyImage.setVisibility(View.INVISIBLE);
                scoreText.setVisibility(View.INVISIBLE);
                verifyResultText.setVisibility(View.INVISIBLE);
                verifyScoreValue.setVisibility(View.INVISIBLE);

                // texts
                signHintText.setText(com.evberel.signature_sdk.R.string.enroll_signingText);
                signHintText.setVisibility(View.VISIBLE);
                // enable
                setInputEnabled(true);
                break;
            // No match: cross image and score shown, Retry offered.
            case VERIFY_FAIL:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_verify_signature);
                // hide menu
                clearItem.setVisible(false);
                retryItem.setVisible(true);
                if (startType != StartType.FROM_LAUNCHER) {
                    finishItem.setVisible(true);
                } else {
                    finishItem.setVisible(false);
                }
                againItem.setVisible(false);

                // main fragment
                signHintText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                enrollLayout.setVisibility(View.GONE);
                verifyLayout.setVisibility(View.VISIBLE);

                // verify fragment
                verifyLayout.setBackgroundResource(R.drawable.card_background);
                verifyImage.setVisibility(View.VISIBLE);
                scoreText.setVisibility(View.VISIBLE);
                verifyResultText.setVisibility(View.VISIBLE);
                verifyScoreValue.setVisibility(View.VISIBLE);
                verifyImage.setImageResource(com.evberel.signature_sdk.R.drawable.cross);
                verifyResultText.setText(R.string.verify_no_success);
                // enable
                setInputEnabled(false);

                // texts
                signHintText.setText(com.evberel.signature_sdk.R.string.enroll_signingText);
                signHintText.setVisibility(View.INVISIBLE);
                break;
            // Verification request failed: result fields hidden and reset, Again offered.
            case VERIFY_ERROR:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_verify_signature);
                // hide menu
                clearItem.setVisible(false);
                retryItem.setVisible(false);
                if (startType != StartType.FROM_LAUNCHER) {
                    finishItem.setVisible(true);
                } else {
                    finishItem.setVisible(false);
                }
                againItem.setVisible(true);

                // main fragment
                signHintText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                enrollLayout.setVisibility(View.GONE);
                successImage.setVisibility(View.GONE);
                verifyLayout.setVisibility(View.VISIBLE);

                // verify fragment
                verifyScore = -1;
                verifySuccess = false;
                verifyLayout.setBackgroundResource(R.drawable.card_background_dark);
                verifyImage.setVisibility(View.INVISIBLE);
                scoreText.setVisibility(View.INVISIBLE);
                verifyResultText.setVisibility(View.INVISIBLE);
                verifyScoreValue.setVisibility(View.INVISIBLE);
                // enable
                setInputEnabled(false);

                // texts
                signHintText.setText(com.evberel.signature_sdk.R.string.enroll_signingText);
                signHintText.setVisibility(View.VISIBLE);
                break;
            // Verification request running: progress bar shown and the pad disabled.
            case VERIFY_LOADING:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_verify_signature);
                // hide menu
                clearItem.setVisible(false);
                retryItem.setVisible(false);
                finishItem.setVisible(false);
                againItem.setVisible(false);

                // main fragment
                signHintText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                enrollLayout.setVisibility(View.GONE);
                successImage.setVisibility(View.GONE);
                verifyLayout.setVisibility(View.VISIBLE);

                // enable
                setInputEnabled(false);

                // texts
                signHintText.setVisibility(View.VISIBLE);
                break;
            // Match: check image and score shown, Retry offered.
            case VERIFY_SUCCESS:
                // change activity title
                getSupportActionBar().setTitle(com.evberel.signature_sdk.R.string.title_activity_verify_signature);
                // hide menu
                clearItem.setVisible(false);
                retryItem.setVisible(true);
                if (startType != StartType.FROM_LAUNCHER) {
                    finishItem.setVisible(true);
                } else {
                    finishItem.setVisible(false);
                }
                againItem.setVisible(false);

                // main fragment
                signHintText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                enrollLayout.setVisibility(View.GONE);
                verifyLayout.setVisibility(View.VISIBLE);

                // verify fragment
                verifyLayout.setBackgroundResource(R.drawable.card_background);
                verifyImage.setVisibility(View.VISIBLE);
                scoreText.setVisibility(View.VISIBLE);
                verifyResultText.setVisibility(View.VISIBLE);
                verifyScoreValue.setVisibility(View.VISIBLE);
                verifyImage.setImageResource(com.evberel.signature_sdk.R.drawable.check);
                verifyResultText.setText(R.string.verify_success);
                // enable
                setInputEnabled(false);

                // texts
                signHintText.setText(com.evberel.signature_sdk.R.string.enroll_signingText);
                signHintText.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
            }
        }
    }

    /**
     * An IllegalArgumentException from clear is swallowed. requestId and the encrypted list are
     * emptied, and a fresh adapter replaces the thumbnails, with enrollMode chosen by the caller.
     */
    private void resetSignatures(boolean enrollMode) {
        try {
            // clear signatureview
            signatureView.clear();
        } catch (IllegalArgumentException ex) {
            // ignored, clearing may fail on the first start
        }

        requestId = null;
        encryptedSignatures.clear();
        signatureAdapter = new SignatureImageAdapter(this, enrollMode);
        signatureGrid.setAdapter(signatureAdapter);
    }

    /**
     * URI starts report by opening redirectUrl with query parameters; all other starts return an
     * Intent with profile name, user id, success flag and request id. The activity finishes in
     * both cases.
     */
    private void finishWithResult() {
        if (startType == StartType.FROM_URI) {
            try {
                // Only ENROLL_SUCCESS and VERIFY_SUCCESS count as success. With redirectUrl "r"
                // and a last result whose request id is 7, a successful run opens
                // "r?success=true&request_id=7".
                if (applicationState == ApplicationState.ENROLL_SUCCESS || applicationState == ApplicationState.VERIFY_SUCCESS) {
                    redirectUrl += "?" + KEY_SUCCESS + "=true";
                } else {
                    redirectUrl += "?" + KEY_SUCCESS + "=false";
                }

                // append the request id of the last result
                if (lastResult != null) {
                    // The request id is only added once some task has produced a result.
                    redirectUrl += "&" + KEY_REQUEST_ID + "=" + lastResult.getRequestId();
                }

                // open the uri result
                Intent result = new Intent(Intent.ACTION_VIEW);
                result.setData(Uri.parse(redirectUrl));

                startActivity(result);
            } catch (Exception ex) {
                // An exception while building or launching the redirect Intent is logged, and
                // finish still runs below.
                Log.w(DEBUG_TAG, "wrong redirect url! " + redirectUrl);
            }
        } else {
            // prepare intent
            Intent result = new Intent();

            // An enrollment or verification success sets the success extra to true; every other
            // state, loading included, reports false.
            if (applicationState == ApplicationState.ENROLL_SUCCESS) {
                // fill intent with information
                result.putExtra(KEY_PROFILE_NAME, profileName);
                result.putExtra(KEY_BIOUSER_ID, userId);
                result.putExtra(KEY_SUCCESS, true);
                if (lastResult != null) {
                    result.putExtra(KEY_REQUEST_ID, lastResult.getRequestId());
                }
            } else if (applicationState == ApplicationState.VERIFY_SUCCESS) {
                // fill intent with information
                result.putExtra(KEY_PROFILE_NAME, profileName);
                result.putExtra(KEY_BIOUSER_ID, userId);
                result.putExtra(KEY_SUCCESS, true);

                // append the request id of the last result
                if (lastResult != null) {
                    result.putExtra(KEY_REQUEST_ID, lastResult.getRequestId());
                }
            } else {
                // fill intent with information
                result.putExtra(KEY_PROFILE_NAME, profileName);
                result.putExtra(KEY_BIOUSER_ID, userId);
                result.putExtra(KEY_SUCCESS, false);

                // append the request id of the last result
                if (lastResult != null) {
                    result.putExtra(KEY_REQUEST_ID, lastResult.getRequestId());
                }
            }

            // check for activity groups
            if (this.getParent() == null) {
                // The result code is RESULT_OK in every branch, so callers read the success extra
                // for the outcome; inside an activity group the parent receives the result.
                this.setResult(Activity.RESULT_OK, result);
            } else {
                this.getParent().setResult(Activity.RESULT_OK, result);
            }
        }
        // end if
        finish();
    }

    /**
     * Chooses the reaction from the server's error name and the current mode group.
     */
    private void handleErrorResult(ErrorResult errorResult) {
        if (errorResult.getError().equals("BadPasswordException")) {
            // The first BadPasswordException without credentials switches them on and repeats the
            // step straight away. asyncTask is cleared first, because every request method refuses
            // to start while it holds an unfinished task. If credentials were already in use, the
            // user is asked for new ones, and onWrongUserCredentialsDialogPositiveClick repeats
            // the step.
            if (!useCredentials) {
                // try to use credentials instead
                useCredentials = true;

                // reset asyncTask so the retry can start
                asyncTask = null;

                // retry last action
                switch (applicationState) {
                case ENROLL_START:
                case ENROLL_LOADING:
                case ENROLL_PENDING:
                case ENROLL_SUCCESS:
                case ENROLL_FAIL:
                case ENROLL_ERROR:
                    // retry enrollment
                    enrollSignatures(encryptedSignatures.toArray(new String[encryptedSignatures.size()]));
                    break;
                case VERIFY_START:
                case VERIFY_FAIL:
                case VERIFY_ERROR:
                case VERIFY_LOADING:
                case VERIFY_SUCCESS:
                    // retry verify
                    String enSig = encryptedSignatures.get(encryptedSignatures.size() - 1);
                    verifySignature(enSig);
                    break;
                default:
                    break;
                }
            } else {
                // show wrong credential dialog
                WrongUserCredentialsDialog.newInstance(serverUrl, username, password).show(fragmentManager.beginTransaction(),
                        "Enrollment_Generic_Error");
            }
        }
        // if biouser does not exists (depending on settings) show dialog -> call this only if we want
        else if (((errorResult.getError().equals("BioUserUnknown") || errorResult.getError().equals("BioUserDoesNotExist")) && showUserNotFound)) {
            // handle error if no permission was able to get the data
            switch (applicationState) {
            // In enrollment an unknown user leads through UserNotFoundDialog and AddUserDialog to
            // creating the user; in verification it becomes VERIFY_ERROR with the error shown.
            // showUserNotFound is never changed in this class, so this branch applies to both
            // error names.
            case ENROLL_START:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_FAIL:
            case ENROLL_ERROR:
                // add the new user
                UserNotFoundDialog.newInstance(userId).show(fragmentManager.beginTransaction(), "UserNotFoundDialog");
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_ERROR:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
                // if we don't want to open the dialog we have to set the state as we would do in onAddUserDialogNegative
                setApplicationState(ApplicationState.VERIFY_ERROR);
                // and we have to show the error
                errorHandler.handleError(errorResult, userId, profileName);
                break;
            default:
                break;
            }
        }
        // if the given profile does not exist we should add it
        else if (errorResult.getError().equals("ProfileDoesNotExist")) {
            // handle error if add was rejected
            switch (applicationState) {
            // A missing profile is created with addProfile when enrolling; during verification it
            // is reported as an error.
            case ENROLL_START:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_FAIL:
            case ENROLL_ERROR:
                // add the new profile
                addProfile(userId, profileName);
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_ERROR:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
                setApplicationState(ApplicationState.VERIFY_ERROR);
                errorHandler.handleError(errorResult, userId, profileName);
                break;
            default:
                break;
            }
        } else if (errorResult.getError().equals("ProfileNotActive")) {
            // handle error if add was rejected
            switch (applicationState) {
            // An inactive profile gets the same treatment as a missing one.
            case ENROLL_START:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_FAIL:
            case ENROLL_ERROR:
                // add the new profile
                addProfile(userId, profileName);
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_ERROR:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
                setApplicationState(ApplicationState.VERIFY_ERROR);
                errorHandler.handleError(errorResult, userId, profileName);
                break;
            default:
                break;
            }

        }
        // show generic error message
        else {
            // handle error if no permission was able to get the data
            switch (applicationState) {
            // Any other error moves the current mode to its error state and is then reported
            // through errorHandler.
            case ENROLL_START:
            case ENROLL_LOADING:
            case ENROLL_PENDING:
            case ENROLL_SUCCESS:
            case ENROLL_FAIL:
            case ENROLL_ERROR:
                setApplicationState(ApplicationState.ENROLL_ERROR);
                break;
            case VERIFY_START:
            case VERIFY_FAIL:
            case VERIFY_ERROR:
            case VERIFY_LOADING:
            case VERIFY_SUCCESS:
                setApplicationState(ApplicationState.VERIFY_ERROR);
                break;
            default:
                break;
            }
            errorHandler.handleError(errorResult, userId, profileName);
        }
    }

    /*
     * WebService async task interface
     */
    @Override
    public void handleAsyncTaskResult(WebServiceResult result) {
    }

    /**
     * No-op; nothing in this class acts on these listener callbacks.
     */
    @Override
    public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result) {
    }

    @Override
    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    /**
     * Progress reports are ignored; the progress bar is only shown or hidden by
     * setApplicationState.
     */
    @Override
    public void handleTaskProgress(String description, int perc) {
    }

    @Override
    public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, boolean isAutoCompletion, boolean isTouchSignMode) {
    }

    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {

    }

    @Override
    public void handleLoadMappingLogoAsyncTaskResult(byte[] bytesLogoNew) {
    }

    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result) {
    }

    /*
     * task result handling interface
     */
    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
        // An ok result stores score and match flag and shows them; a result carrying error info,
        // or an ErrorResult, goes to handleErrorResult. A null result only clears asyncTask, and
        // exceptions while handling are logged.
        if (result != null) {
            try {
                lastResult = result;
                if (result instanceof SignatureVerifyResult) {
                    SignatureVerifyResult verResult = (SignatureVerifyResult) result;

                    // check error
                    if (verResult.getBaseResult() == BaseResult.ok) {
                        if (verResult != null) {
                            boolean verifyMatch = verResult.isVerifyMatch();
                            verifyScore = verResult.getScore();
                            verifySuccess = verResult.isVerifyMatch();

                            if (verifyMatch) {
                                // handle as successfully
                                showVerifyResult();
                            } else {
                                // handle no success
                                showVerifyResult();
                            }
                        }
                    } else {
                        String error = verResult.getErrorInfo().getError();
                        asyncTask = null;

                        // handle the error
                        handleErrorResult(verResult.getErrorInfo());
                    }
                    // end if
                } else if (result instanceof ErrorResult) {
                    // handle error
                    ErrorResult error = (ErrorResult) result;
                    handleErrorResult(error);
                    // Set after handleErrorResult, so an ErrorResult here ends in VERIFY_ERROR
                    // whatever state that method chose.
                    setApplicationState(ApplicationState.VERIFY_ERROR);
                }
                // unknown result
                else {
                    // handle unknown errors
                    Log.w(DEBUG_TAG, "Unknown result form server");
                }
                // end if verify result
            } catch (Exception ex) {
                Log.w(DEBUG_TAG, "Error in handleSignatueVerifyResult", ex);
            }
            // end if
        }
        // end if
        asyncTask = null;
    }

    @Override
    public void handleEnrollmentTaskResult(AbstractWebServiceResult result) {
        // Every ok result stores its request id so later signatures can be enrolled one at a time.
        // Completed and Continued become ENROLL_SUCCESS, and Rejected becomes ENROLL_PENDING so
        // another signature can be drawn.
        if (result != null) {
            try {
                lastResult = result;
                // confirmed
                if (result instanceof EnrollmentResult) {
                    EnrollmentResult enResult = (EnrollmentResult) result;

                    // check error
                    if (enResult.getBaseResult() == BaseResult.ok) {
                        EnrollmentResult.EnrollmentResultType resultType = enResult.getEnrollResult();

                        // get request id
                        requestId = enResult.getRequestId();

                        switch (resultType) {
                            case EnrollCompleted:
                                setApplicationState(ApplicationState.ENROLL_SUCCESS);
                                break;
                            case EnrollRejected:
                                setApplicationState(ApplicationState.ENROLL_PENDING);
                                break;
                            case EnrollContinued:
                                setApplicationState(ApplicationState.ENROLL_SUCCESS);
                                break;
                            default:
                                break;
                        }
                    } else {
                        String error = enResult.getErrorInfo().getError();

                        // handle the error
                        handleErrorResult(enResult.getErrorInfo());
                        // Set after handleErrorResult, so enrollment errors end in ENROLL_PENDING
                        // with the pad enabled, replacing ENROLL_ERROR from its generic branch,
                        // while any dialog it opened stays up.
                        setApplicationState(ApplicationState.ENROLL_PENDING);
                    }
                    // end if
                } else if (result instanceof ErrorResult) {
                    // handle error
                    ErrorResult error = (ErrorResult) result;
                    handleErrorResult(error);
                    setApplicationState(ApplicationState.ENROLL_PENDING);
                }
                // unknown result
                else {
                    // handle unknown errors
                    Log.w(DEBUG_TAG, "Unknown result form server");
                }
                // end if enrollment result
            } catch (Exception ex) {
                Log.w(DEBUG_TAG, "Error in handleEnrollmentTaskResult", ex);
            }
            // end if
        }
        // end if

        asyncTask = null;
    }

    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult result) {
        // After the user was created, the enrollment chain restarts from the user lookup.
        // asyncTask is cleared before that call because fetchUserInformation refuses while it
        // holds an unfinished task.
        if (result != null) {
            try {
                lastResult = result;
                if (result instanceof UserAddResult) {
                    UserAddResult userAddResult = (UserAddResult) result;

                    // check error
                    if (userAddResult.getBaseResult() == BaseResult.ok) {
                        asyncTask = null;
                        fetchUserInformation(userId);
                    } else {
                        String error = userAddResult.getErrorInfo().getError();
                        asyncTask = null;

                        // handle the error
                        handleErrorResult(userAddResult.getErrorInfo());
                    }
                    // end if
                } else if (result instanceof ErrorResult) {
                    // handle error
                    ErrorResult error = (ErrorResult) result;
                    handleErrorResult(error);
                    // The state is set after handleErrorResult, so an ErrorResult from adding the
                    // user ends in ENROLL_ERROR.
                    setApplicationState(ApplicationState.ENROLL_ERROR);
                }
                // unknown result
                else {
                    // handle unknown errors
                    Log.w(DEBUG_TAG, "Unknown result form server");
                }
                // end if UserAddResult
            } catch (Exception ex) {
                Log.w(DEBUG_TAG, "Error in handleAddBioUserResult", ex);
            }
            // end if
        }
        // end if
        asyncTask = null;
    }

    @Override
    public void handleAddProfileResult(AbstractWebServiceResult result) {
        // Stores the new profile id and enrolls every collected signature; with the id set,
        // enrollSignatures no longer calls addProfile.
        if (result != null) {
            try {
                lastResult = result;
                if (result instanceof AddProfileResult) {
                    AddProfileResult profileResult = (AddProfileResult) result;

                    // check error
                    if (profileResult.getBaseResult() == BaseResult.ok) {
                        // set profile id
                        profileId = profileResult.getProfileId();

                        // reset asyncTask so the enrollment can start
                        asyncTask = null;

                        // enroll stored signatures to bioserver
                        enrollSignatures(encryptedSignatures.toArray(new String[encryptedSignatures.size()]));
                    } else {
                        String error = profileResult.getErrorInfo().getError();
                        asyncTask = null;

                        // handle the error
                        handleErrorResult(profileResult.getErrorInfo());
                    }
                    // end if
                } else if (result instanceof ErrorResult) {
                    // handle error
                    ErrorResult error = (ErrorResult) result;
                    handleErrorResult(error);
                    setApplicationState(ApplicationState.ENROLL_ERROR);
                }
                // unknown result
                else {
                    // handle unknown errors
                    Log.w(DEBUG_TAG, "Unknown result form server");
                }
                // end if AddProfileResult
            } catch (Exception ex) {
                Log.w(DEBUG_TAG, "Error in handleAddProfileResult", ex);
            }
            // end if
        }
        // end if
        asyncTask = null;
    }

    @Override
    public void handleGetUserInformationResult(AbstractWebServiceResult result) {
        // An ok lookup only leads on to the profile lookup; unknown users arrive as errors, which
        // handleErrorResult turns into the add-user dialogs.
        if (result != null) {
            try {
                // remember the result
                lastResult = result;

                if (result instanceof GetUserInformationResult) {
                    GetUserInformationResult userResult = (GetUserInformationResult) result;

                    // check error
                    if (userResult.getBaseResult() == BaseResult.ok) {
                        // reset asyncTask so the next request can start
                        asyncTask = null;

                        // fetch profile information
                        fetchProfileInformation(userId, profileName);
                    } else {
                        String error = userResult.getErrorInfo().getError();
                        asyncTask = null;

                        // handle the error
                        handleErrorResult(userResult.getErrorInfo());
                    }
                    // end if
                } else if (result instanceof ErrorResult) {
                    // handle error
                    ErrorResult error = (ErrorResult) result;
                    handleErrorResult(error);
                    setApplicationState(ApplicationState.ENROLL_ERROR);
                }
                // unknown result
                else {
                    // handle unknown errors
                    Log.w(DEBUG_TAG, "Unknown result form server");
                }
                // end if getUserInformationResult
            } catch (Exception ex) {
                Log.w(DEBUG_TAG, "Error in handleGetUserInformationResult", ex);
            }
            // end if
        }
        // end if

        asyncTask = null;
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
        // Handled like handleAddProfileResult: the profile id is stored and the collected
        // signatures are enrolled.
        if (result != null) {
            try {
                lastResult = result;
                if (result instanceof GetProfileInformationResult) {
                    GetProfileInformationResult profileResult = (GetProfileInformationResult) result;

                    // check error
                    if (profileResult.getBaseResult() == BaseResult.ok) {
                        // set profile id
                        profileId = profileResult.getProfileId();

                        // reset asyncTask so the enrollment can start
                        asyncTask = null;

                        // enroll stored signatures to bioserver
                        enrollSignatures(encryptedSignatures.toArray(new String[encryptedSignatures.size()]));
                    } else {
                        String error = profileResult.getErrorInfo().getError();
                        asyncTask = null;

                        // handle the error
                        handleErrorResult(profileResult.getErrorInfo());
                    }

                } else if (result instanceof ErrorResult) {
                    // handle error
                    ErrorResult error = (ErrorResult) result;
                    handleErrorResult(error);
                    setApplicationState(ApplicationState.ENROLL_ERROR);
                }
                // unknown result
                else {
                    // handle unknown errors
                    Log.w(DEBUG_TAG, "Unknown result form server");
                }
                // end if getProfileInformationResult
            } catch (Exception ex) {
                Log.w(DEBUG_TAG, "Error in handleGetProfileInformationResult", ex);
            }
            // end if
        }
        // end if

        asyncTask = null;
    }

    /**
     * Confirming that the unknown user should be added opens AddUserDialog prefilled with the
     * current user id.
     */
    @Override
    public void onUserNotFoundDialogDialogPositiveClick() {
        // add the new user
        AddUserDialog.newInstance(userId).show(fragmentManager.beginTransaction(), "AddUserDialog");
    }

    /**
     * Declining turns loading, fail and error states into the matching error state, as the other
     * negative dialog callbacks do.
     */
    @Override
    public void onUserNotFoundDialogDialogNegativeClick() {
        // handle error if no permission was able to get the data
        switch (applicationState) {
        case ENROLL_LOADING:
        case ENROLL_FAIL:
        case ENROLL_ERROR:
            setApplicationState(ApplicationState.ENROLL_ERROR);
            break;
        case VERIFY_FAIL:
        case VERIFY_ERROR:
        case VERIFY_LOADING:
            setApplicationState(ApplicationState.VERIFY_ERROR);
            break;
        default:
            break;
        }

    }

    @Override
    public void onAddUserDialogPositiveClick(AddUserDialog dialog) {
        // The entered user id replaces userId before validation, so an empty entry also clears it.
        // With an empty display name or id the dialog reopens; otherwise a
        // ConfigChangeAwareBioUserAddTask adds the user, and its result arrives in
        // handleAddBioUserResult.
        String extractedDisplayName = "";
        String extractedUserId = "";

        extractedDisplayName = dialog.getDisplayName();
        extractedUserId = dialog.getUserId();

        // take over the entered user id
        userId = extractedUserId;

        // check displayname null or empty
        if (((extractedDisplayName == null || extractedDisplayName.length() == 0) || (extractedUserId == null || extractedUserId.length() == 0))) {
            AddUserDialog.newInstance(userId).show(fragmentManager.beginTransaction(), "AddUserDialog");
        } else {
            // set data
            userIdText.setText(userId);
            final String finUserId = userId;
            final String finDisplayName = dialog.getDisplayName();

            // create and start async task
            if (asyncTask != null && asyncTask.getStatus() != Status.FINISHED) {
                Toast.makeText(this, getString(R.string.error_enrollment_still_running), Toast.LENGTH_SHORT).show();
            } else {
                // set application state to "loading"
                setApplicationState(ApplicationState.ENROLL_LOADING);
                // add the user immediately
                WebService wcs = new WebService(serverUrl, networkTimeout, debugMode);
                if (useCredentials) {
                    HashMap<String, String> headerAttributes = new HashMap<String, String>();
                    headerAttributes.put("Authorization", username + ":" + password);
                    wcs.setRequestHeaderPropertiesAndCustomQueryParams(headerAttributes, null);
                }
                asyncTask = new ConfigChangeAwareBioUserAddTask(this, wcs, finUserId, finDisplayName, true);
                asyncTask.setListener(this);
                asyncTask.execute();

                // continued in webWervice Thread!
            }
        }
    }

    /**
     * Same state handling as onUserNotFoundDialogDialogNegativeClick, leaving start, pending and
     * success states unchanged.
     */
    @Override
    public void onAddUserDialogNegativeClick(AddUserDialog dialog) {
        // handle error if no permission was able to get the data
        switch (applicationState) {
        case ENROLL_LOADING:
        case ENROLL_FAIL:
        case ENROLL_ERROR:
            setApplicationState(ApplicationState.ENROLL_ERROR);
            break;
        case VERIFY_FAIL:
        case VERIFY_ERROR:
        case VERIFY_LOADING:
            setApplicationState(ApplicationState.VERIFY_ERROR);
            break;
        default:
            // nothing
            break;
        }
    }

    // decodes a string from the encoded bytes
    private static String decodeString(int offset) {
        // Builds four bytes: the first is the fixed start value, and each next one adds the
        // following table entry plus four to a running int before the cast to byte. The
        // String(byte[], int) constructor with high byte 0 turns each byte into one char. With
        // offset -1 the loop reads encodedBytes[4] through [6]; any larger offset indexes past the
        // seven entries and throws.
        byte[] source = encodedBytes;
        int value = 104;
        byte[] decoded = new byte[4];
        int index = offset + 4;
        int position = 0;
        while (true) {
            index++;
            decoded[position] = (byte) value;
            int next = position + 1;
            if (position == 3) {
                return new String(decoded, 0);
            }
            value = value + source[index] + 4;
            position = next;
        }
    }

    /**
     * FROM_LAUNCHER is the default and the fallback for invalid parameters; FROM_INTENT and
     * FROM_URI follow successful parameter parsing; FROM_SIGNificant comes from the extra checked
     * in onCreate.
     */
    private enum StartType {
        FROM_LAUNCHER, FROM_INTENT, FROM_URI, FROM_SIGNificant;
    }

    /*
     * States switched by setApplicationState
     */
    private enum ApplicationState {
        // enrollment view
        ENROLL_START, ENROLL_PENDING, ENROLL_LOADING, ENROLL_SUCCESS, ENROLL_FAIL, ENROLL_ERROR,
        // verify view
        VERIFY_START, VERIFY_LOADING, VERIFY_SUCCESS, VERIFY_FAIL, VERIFY_ERROR
    }
}
