/*
 * Runs the token-entry screen: the user types or scans a token, and the matching signing task is
 * fetched from the chosen service provider and opened in the signature capture activity. At start,
 * resolveCustomer picks the provider in this order: a link intent, then the customer file saved on
 * disk, then restored state, then the server mapping. The mapping result either reuses the stored
 * provider or shows a selection dialog, and applyCustomerTheme then colours the screen and loads
 * the logo from storage or the server. A submitted token starts a version request; a successful
 * reply starts a sign-task request, and an active task launches the capture screen. Mapping,
 * version and sign-task requests share the currentTask slot, so only one of them runs at a time,
 * and each result handler clears the slot.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.CheckString;
import com.evberel.helper.FileHandling;
import com.evberel.signature.AppContext;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.Customer;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.GetVersionResult;
import com.evberel.webservice.result.LoadMappingResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetSignTaskAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetVersionAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareLoadMappingAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareLoadMappingLogoAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.kobjects.base64.Base64;

/**
 * The activity is itself the listener for every web-service task it starts, and it listens for
 * preference changes while the settings screen is open.
 */
@SuppressLint("NewApi")
public class SignOnPhoneActivity extends ActionBarActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        ConfigChangeAwareAsyncTaskListener {
    /**
     * Log tag used by every log call in this class except the three logo storage methods, which
     * pass their own tags.
     */
    public static String DEBUG_TAG = "SignOnPhone";
    /**
     * Set in onCreate and read by the static saveCustomer and loadSavedCustomer and by
     * getAppContext, so none of them can work before the first onCreate has run.
     */
    private static Context applicationContext;

    /**
     * Filled from a successful version reply; getServerVersion falls back to V1 while it is still
     * null.
     */
    private static ServerVersion sServerVersion = null;
    public enum ServerVersion {
        V1,
        V2;

        /**
         * Returns V1 whatever string it is given, including null.
         */
        public static ServerVersion getVersion(String version){
            return V1;
        }
    }

    // request codes:
    private static int REQUEST_SIGN = 1;
    /**
     * The QR scanner uses the literal request code 0, which keeps the three onActivityResult
     * branches apart from REQUEST_SIGN (1) and this code (2).
     */
    private static int REQUEST_SETTINGS = 2;

    /**
     * These four keys are used both for the Bundle and for the retained HashMap, so onCreate reads
     * either restore path with the same names.
     */
    public static final String LASTCONFIG_token = "token";
    public static final String LASTCONFIG_currentcustomer = "currentcustomer";
    public static final String LASTCONFIG_customernames = "customernames";
    public static final String LASTCONFIG_urlservercustomer = "urlservercustomer";

    /**
     * Private app directory whose files onDestroy deletes, whatever wrote them there.
     */
    public static final String BACKGROUND_IMAGE_DIR = "bg_images";

    /**
     * Single request slot for mapping, version and sign-task calls: loadMapping,
     * sendGetSignTaskTask and submitToken start nothing while it holds a task whose status is not
     * FINISHED, and the result handlers and applyCustomerTheme set it back to null.
     */
    private ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> currentTask = null;

    /**
     * Kept apart from currentTask so a logo download does not block token requests;
     * loadLogoFromServer starts a new one only when this is null or finished.
     */
    private ConfigChangeAwareLoadMappingLogoAsyncTask logoTask = null;

    // Customer data
    private Customer currentCustomer;
    /**
     * Names of all providers from the last mapping, or only the link customer's name; passed to
     * the settings screen.
     */
    private ArrayList<String> customerNames;
    /**
     * Base address for the version and sign-task requests; mapping and logo requests use serverUrl
     * instead.
     */
    private String customerUrl;

    // Token from user
    private String token;

    // GUI variables
    // Sometimes its easy to show a toast about an error to the user. Sometimes
    // restarting/closing the app is needed. This simple fragment will handle
    // such errors
    private ErrorHandler errorHandler;
    // EditText to enter token
    private EditText tokenEditText;
    // Button to accept the token
    private ImageButton acceptTokenButton;
    // button to scan a qr code
    private ImageButton qrCodeButton;
    // some MenuItems to adjust the color inside the action bar
    private MenuItem prefsMenuItem, aboutMenuItem;
    /**
     * Outermost view; its height against the window's root height drives the keyboard check, and
     * it takes the customer background colour.
     */
    private View rootView;
    // View dividerView
    private View dividerView;
    // main GUI container (used for showing/hide - keyboard)
    View rootContainer;
    // GUI container for showing progressbar
    View progressTokenContainer;
    // used for displaying the service provider logo
    private ImageView serviceProviderImage;
    // progressbar for the mapping and logo download
    private ProgressBar loadingProgressBar;

    // debug flag passed to the web service
    private boolean debugMode = false;
    // fragmentmanager for showing/removing genericsimpledialogfragment-fragments
    private FragmentManager fragmentManager;
    // backpress counter
    private int backPressCount;
    // timeout for network request (get version and get sign task)
    private int networkTimeout = 15000;
    // timeout for network request (loadmapping and loadmappinglogo)
    private int loadMappingTimeout = 5000;
    // Url for receiving the customer data and logo
    private String serverUrl;
    /**
     * Username and password are read from preferences in onCreate and updated by the preference
     * listener; when useCredentials is set they are joined as "username:password" into an
     * Authorization header.
     */
    private String serverUsername = null;
    private String serverPassword = null;

    /**
     * True makes every web request carry the Authorization header built from the two fields above.
     */
    private boolean useCredentials = false;
    private boolean useCustomUrl = false;
    /**
     * Forces the provider selection dialog on the next successful mapping result;
     * handleLoadMappingResult clears it as soon as it shows the dialog.
     */
    private boolean askForServiceProvider = true;
    private boolean keyboardVisible = false;
    /**
     * Blocks a second scanner launch until the request code 0 result arrives and clears it.
     */
    private boolean qrScanRunning = false;
    /**
     * Set in the non-link branch of resolveCustomer and cleared by the mapping result handler;
     * while it is true onCreateOptionsMenu hides the settings item.
     */
    private boolean mappingPending = false;
    /**
     * True only while the settings reset block rewrites preferences; onSharedPreferenceChanged
     * skips its loadMapping calls while it is set.
     */
    private boolean resettingSettings = false;

    /**
     * Reads preferences and resources into fields, wires the views and listeners, restores token
     * and customer state, and finally resolves which customer to show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the layout
        setContentView(R.layout.signonphone_main);
        // Stored before anything that may call saveCustomer or loadSavedCustomer, since both go
        // through this static context.
        applicationContext = getApplicationContext();

        // print out AppType and package for verification
        String tmpVersionName = "1.0.0";
        // The version name only feeds the log line; if the package lookup fails the placeholder
        // string stays.
        final PackageManager pm = getPackageManager();
        try {
            tmpVersionName = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final AppContext appContext = AppContext.getAppContext();
        Log.i(DEBUG_TAG, "SignOnPhone, onCreate, AppType: "
                + appContext.getAppType().toString() + ", package: "
                + appContext.getContext().getPackageName());

        // print out version name and used SDK-version
        Log.i(DEBUG_TAG, "SignOnPhone, onCreate: Version " + tmpVersionName
                + ", using SDK version 2.4.18 r1571");

        // The build time is taken from the timestamp of the classes.dex entry inside the installed
        // package file; if that entry is missing, getEntry returns null, ze.getTime() throws, and
        // the catch logs "Unknown".
        try {
            final ApplicationInfo ai = pm.getApplicationInfo(
                    getPackageName(), 0);
            // The zip is closed in the finally block even when reading the entry throws.
            final ZipFile zf = new ZipFile(ai.sourceDir);
            final long time;
            try {
                final ZipEntry ze = zf.getEntry("classes.dex");
                time = ze.getTime();
            } finally {
                zf.close();
            }
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            // Formatting in UTC makes the logged build time the same on every device, whatever its
            // time zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            final String newTime = sdf.format(new Date(time));
            Log.i(DEBUG_TAG, "SignOnPhone, onCreate: Build date: " + newTime);
        } catch (Exception e) {
            Log.i(DEBUG_TAG, "SignOnPhone, onCreate: Build date: Unknown");
        }
        // set the fragmentmanager for the generic dialog
        setFragmentManager();
        // Preferences are read once here; later changes reach these fields only through
        // onSharedPreferenceChanged while the settings screen is open.
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(SignOnPhoneActivity.this);

        // get URL for mapping data
        serverUrl = getString(R.string.pref_default_signonphone_server_url);
        // Credential preferences fall back to the resource defaults when nothing was stored yet.
        serverUsername = settings.getString(
                getString(R.string.pref_key_signonphone_server_username),
                getString(R.string.pref_default_signonphone_server_username));
        serverPassword = settings.getString(
                getString(R.string.pref_key_signonphone_server_password),
                getString(R.string.pref_default_signonphone_server_password));
        useCredentials = settings.getBoolean(
                getString(R.string.pref_key_signonphone_server_use_credentials),
                getResources().getBoolean(
                        R.bool.pref_default_signonphone_server_use_credentials));
        // The timeout resource is parsed as a decimal integer and replaces the 15000 ms field
        // default; a non-numeric resource would make Integer.valueOf throw here.
        networkTimeout = Integer.valueOf(getResources().getString(
                R.string.pref_default_network_timeout));
        // The debug flag is read from resources only and passed to every WebService this activity
        // creates.
        debugMode = getResources().getBoolean(R.bool.pref_default_debug);

        // When true, the next successful mapping shows the provider dialog even if a provider is
        // already stored.
        askForServiceProvider =
                settings.getBoolean(getString(R.string.pref_key_signonphone_ask_for_service_provider_at_start),
                        getResources().getBoolean(
                                R.bool.pref_default_signonphone_ask_for_service_provider_at_start));

        // When true, the customer is built from the custom URL preference instead of the server
        // mapping; onCreateOptionsMenu and the preference listener act on it.
        useCustomUrl =
                settings.getBoolean(getString(R.string.pref_key_signonphone_use_custom_url),
                        getResources().getBoolean(
                                R.bool.pref_default_signonphone_use_custom_url));

        // create the errorhandler
        errorHandler = new ErrorHandler(SignOnPhoneActivity.this);

        // create edittext for the token
        tokenEditText = (EditText) findViewById(R.id.editTextToken);
        // setting new action for pressing the keyboard "done"
        tokenEditText.setOnEditorActionListener(editorActionListener);
        // Makes the keyboard show a done action, which editorActionListener turns into a token
        // submit.
        tokenEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // create button to accept the token
        acceptTokenButton = (ImageButton) findViewById(R.id.AcceptTokenButton);
        // setting new action for pressing the button
        acceptTokenButton.setOnClickListener(acceptClickListener);

        // set the listener that will look for a keyboard being shown
        rootView = findViewById(R.id.signOnPhoneRoot);
        rootContainer = findViewById(R.id.signOnPhoneRootContainer);
        progressTokenContainer = findViewById(R.id.progressTokenContainer);
        // create imageview to show the customer logo
        serviceProviderImage = (ImageView) findViewById(R.id.imageViewServiceProvider);
        // create progressbar for the mapping and logo download
        loadingProgressBar = (ProgressBar) findViewById(R.id.progressBarLoadingMapping);

        // create button to use a qr code scanner
        qrCodeButton = (ImageButton) findViewById(R.id.imageButtonQRCode);
        // setting new action for pressing the button
        qrCodeButton.setOnClickListener(qrClickListener);
        // create view divider (which changes color on theming)
        dividerView = findViewById(R.id.viewDivider);

        // listener to check the visibility of the keyboard
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The window's root height minus this view's height is the space taken by
                        // system bars and keyboard; for example 1920 minus 1150 gives 770, which
                        // is above 100 and counts as a visible keyboard.
                        final int newBarHeight = rootView.getRootView().getHeight()
                                - rootView.getHeight();
                        // if more than 100 pixels, its probably a keyboard...
                        keyboardVisible = newBarHeight > 100;
                    }
                });

        // restore a previously stored state
        Object retained;
        // The retained object is preferred because it survives a configuration change in the same
        // process; the Bundle is read only when there is none, as after the process was recreated.
        if (((retained = getLastCustomNonConfigurationInstance()) == null)
                && (savedInstanceState != null)) {
            token = savedInstanceState.getString(LASTCONFIG_token);
            currentCustomer = savedInstanceState
                    .getParcelable(LASTCONFIG_currentcustomer);
            customerNames = savedInstanceState
                    .getStringArrayList(LASTCONFIG_customernames);
            customerUrl = savedInstanceState
                    .getString(LASTCONFIG_urlservercustomer);
        } else if (retained != null) {
            // The unchecked casts match the map built in onRetainCustomNonConfigurationInstance
            // under the same keys.
            final HashMap<String, Object> dict = (HashMap<String, Object>) retained;
            token = (String) dict.get(LASTCONFIG_token);
            currentCustomer = (Customer) dict.get(LASTCONFIG_currentcustomer);
            customerNames = (ArrayList<String>) dict
                    .get(LASTCONFIG_customernames);
            customerUrl = (String) dict.get(LASTCONFIG_urlservercustomer);
        }
        // Called after the restore so that a restored currentCustomer can be applied when no
        // customer file exists on disk.
        resolveCustomer();
    }

    /**
     * Hides the progress view left over from an earlier token request, rebinds the dialog fragment
     * manager, and colours the action bar if a customer is already set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        progressTokenContainer.setVisibility(View.INVISIBLE);
        // set the fragmentmanager for the generic dialog
        setFragmentManager();

        applyActionBarChanges(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Deletes every file in the background image directory; getDir creates the directory if
     * needed, and listFiles returns null when it cannot be read, which the null check covers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // clear all saved images
        final File backgroundImagePath = this.getDir(BACKGROUND_IMAGE_DIR,
                Context.MODE_PRIVATE);
        final File[] imageFiles = backgroundImagePath.listFiles();
        if (imageFiles != null) {
            for (final File file : imageFiles) {
                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * setIntent must come first because resolveCustomer reads getIntent(); without it the activity
     * would keep acting on the intent it was started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // store the new intent
        setIntent(intent);
        // check the new intent
        resolveCustomer();
    }

    // check if a new intent is a significant link or not
    private void resolveCustomer() {
        // Any intent whose action is neither null nor MAIN is treated as a link; a launcher start
        // or a null action falls through to the saved, restored or server customer.
        final Intent intent = getIntent();
        if (intent != null && intent.getAction() != null
                && !intent.getAction().equals(Intent.ACTION_MAIN)) {
            // Use intent if we get one
            applyCustomerFromUri(intent.getData());
        } else {
            // Set even when a saved customer is found, so the settings item stays hidden until
            // applyActionBarChanges or applyCustomerTheme shows it again.
            mappingPending = true;
            // first try to use a saved state
            final Customer savedCustomer = loadSavedCustomer();
            if (savedCustomer == null) {
                // No saved customer - see if we have one from
                // "savedInstanceState"
                final Customer restoredCustomer = currentCustomer;
                if (restoredCustomer == null) {
                    // Nothing available - fall back to loading from server
                    loadMapping();
                } else {
                    // Apply the restored customer
                    applyCustomerTheme(useCustomUrl, false);
                }
            } else {
                // Use the saved customer
                applyCustomer(savedCustomer);
            }
        }
    }

    // applies a new customer, which came from a link
    private void applyCustomerFromUri(final Uri data) {
        // customer validation
        if (data == null || data.getScheme() == null) {
            // A link without data or without a scheme cannot name a customer, so the server
            // mapping is loaded instead.
            loadMapping();
            return;
        }
        // The scheme is compared without case against "significantsop" and against two more
        // schemes that decodeKeyedString builds from sDecodeKey; any other scheme falls back to
        // the server mapping.
        if (!data.getScheme().equalsIgnoreCase("significantsop")) {
            if (!data.getScheme().equalsIgnoreCase(
                    decodeKeyedString(sDecodeKey[10] - 1, sDecodeKey[10], sDecodeKey[10] - 1).intern())
                    && !data.getScheme().equalsIgnoreCase(
                    decodeKeyedString(sDecodeKey[10], sDecodeKey[10] - 1, sDecodeKey[10] - 1)
                            .intern())) {
                loadMapping();
                return;
            }
        }
        // Customer parses the link itself and reports in mCustomerValid whether the result is
        // usable; an invalid link shows an error dialog and still loads the mapping, so the screen
        // does not stay empty.
        final Customer customer = new Customer(data);
        if (!customer.mCustomerValid) {
            errorHandler.handleError(new ErrorResult(
                    getString(R.string.signonphone_dialog_title_error),
                    getString(R.string.signonphone_dialog_text_invalid_link)));
            loadMapping();
            return;
        }
        applyCustomer(customer);
    }

    /**
     * Makes a link customer the active one: it turns off the custom URL and the ask-at-start
     * preferences, sets the customer fields, remembers the provider name, writes the customer file
     * and applies the theme with the customer's own logo.
     */
    private void applyCustomer(Customer currentCustomer) {
        SharedPreferences settings;
        // a customer from a link disables the custom url and the service provider dialog
        PreferenceManager
                .getDefaultSharedPreferences(SignOnPhoneActivity.this)
                .edit()
                .putBoolean(
                        getResources().getString(
                                R.string.pref_key_signonphone_use_custom_url),
                        false)
                .commit();
        // Both preference writes use commit, so they are on disk before the customer file is saved
        // below.
        PreferenceManager
                .getDefaultSharedPreferences(SignOnPhoneActivity.this)
                .edit()
                .putBoolean(
                        getResources().getString(
                                R.string.pref_key_signonphone_ask_for_service_provider_at_start),
                        false)
                .commit();
        // set the leading customer
        this.currentCustomer = currentCustomer;
        // Later version and sign-task requests go to this customer's URL.
        customerUrl = this.currentCustomer.mCustomerURL;
        // The list holds only the link customer, so the settings screen offers just that one name
        // until a server mapping replaces it.
        customerNames = new ArrayList<String>();
        customerNames.add(currentCustomer.mCustomerName);
        // remember the chosen service provider
        settings = PreferenceManager
                .getDefaultSharedPreferences(SignOnPhoneActivity.this);
        settings.edit()
                .putString(
                        getResources()
                                .getString(
                                        R.string.pref_key_signonphone_service_provider),
                        currentCustomer.mCustomerName).commit();
        // With this file present, the next launcher start takes the saved-customer branch of
        // resolveCustomer and skips the mapping request.
        saveCustomer(this.currentCustomer);

        applyCustomerTheme(false, false);
    }

    /**
     * Keeps references to the settings and about items so applyActionBarChanges can tint them, and
     * applies the custom URL customer here when that option is on.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signonphone, menu);

        // Items are matched by id rather than position, so the order in the menu resource does not
        // matter.
        for (int i = 0; i < menu.size(); ++i) {
            int newID = menu.getItem(i).getItemId();
            if (newID == R.id.opt_prefs) {
                prefsMenuItem = menu.getItem(i);
                // hide the settings while the mapping is still pending
                if(mappingPending)
                	prefsMenuItem.setVisible(false);
            } else if (newID == R.id.opt_about)
            	aboutMenuItem = menu.getItem(i);
        }

        // Each time the menu is created with the custom URL option on, a new Customer is built
        // from the stored URL string and replaces the current one.
        if (useCustomUrl) {
            currentCustomer = new Customer(PreferenceManager
                    .getDefaultSharedPreferences(this).getString(
                            getString(R.string.pref_key_signonphone_custom_url),
                            getString(R.string.pref_default_signonphone_custom_url)));
            customerUrl = currentCustomer.mCustomerURL;
            applyCustomerTheme(useCustomUrl, false);
        }

        applyActionBarChanges(false);

        return true;
    }

    /**
     * Opens the settings screen or the about dialog; the superclass call still runs for both.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Handle item selection: identify the action item based on its id
        final int id = item.getItemId();
        // The listener is registered only for the time the settings screen is open and is removed
        // again in the REQUEST_SETTINGS branch of onActivityResult.
        if (id == R.id.opt_prefs) {
            // Set up a listener whenever a key changes
            PreferenceManager
                    .getDefaultSharedPreferences(SignOnPhoneActivity.this)
                    .registerOnSharedPreferenceChangeListener(this);

            // go to preferences activity
            final Intent intent = new Intent(SignOnPhoneActivity.this, SignOnPhoneSettingsActivity.class);
            intent.putStringArrayListExtra("customerNames", customerNames);
            // The extra key is named for names but carries the whole current customer as a
            // Parcelable.
            intent.putExtra("currentCustomerNames", (Parcelable) currentCustomer);
            startActivityForResult(intent, REQUEST_SETTINGS);

        } else if (id == R.id.opt_about) {
            GenericSimpleDialog.showGenericDialog(SignOnPhoneActivity.this,
                    fragmentManager,
                    GenericSimpleDialog.DialogType.ABOUT);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the same four values as onSaveInstanceState to the next instance after a configuration
     * change; onCreate reads this map before it looks at the Bundle.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        final HashMap<String, Object> items = new HashMap<String, Object>();
        items.put(LASTCONFIG_token, token);
        items.put(LASTCONFIG_currentcustomer, currentCustomer);
        items.put(LASTCONFIG_customernames, customerNames);
        items.put(LASTCONFIG_urlservercustomer, customerUrl);
        return items;
    }

    /**
     * Writes the state before calling the superclass, under the keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString(LASTCONFIG_token, token);
        outState.putParcelable(LASTCONFIG_currentcustomer, currentCustomer);
        outState.putStringArrayList(LASTCONFIG_customernames, customerNames);
        outState.putString(LASTCONFIG_urlservercustomer, customerUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles three request codes: the capture screen, the QR scanner (code 0) and the settings
     * screen.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // After the capture screen the input view is shown again and the progress view that
        // submitTokenset is hidden.
        if (requestCode == REQUEST_SIGN) {
            // activity with request code REQUEST_SIGN
            rootContainer.setVisibility(View.VISIBLE);
            progressTokenContainer.setVisibility(View.INVISIBLE);

            // Any result other than canceled clears the token and the field; a canceled capture
            // can send back the token to prefill it and an error code and message to show.
            if (resultCode != RESULT_CANCELED) {
                token = null;
                tokenEditText.setText("");
            } else {
                if (data != null) {
                    // take over the token if the activity sent us one
                    token = data.getStringExtra("intent_bundle_token");
                    if (token != null) {
                        tokenEditText.setText(token);
                    } else {
                        tokenEditText.setText("");
                    }
                    // load the error code from the returned intent and show
                    // it to the user if it exists
                    final String errorString = data
                            .getStringExtra("intent_error_code");
                    final String stringMessage = data
                            .getStringExtra("intent_error_message");
                    // The error is shown only when both code and message came back; a lone value
                    // is dropped.
                    if (errorString != null && stringMessage != null) {
                        showError(errorString, stringMessage);
                    }
                }
            }
        } else if (requestCode == 0) {
        	// Cleared before the result is checked, so a new scan can be started after success,
        	// cancel or any other code.
        	qrScanRunning = false;
            if (resultCode == RESULT_OK) {
                // qr scanner result
                tokenEditText.setText(data.getStringExtra("SCAN_RESULT"));

                // onActivityResult already runs on the main thread, so runOnUiThread runs
                // submitToken at once, with the scanned text already in the field.
                runOnUiThread(new Runnable() {
                    public void run() {
                        submitToken();
                    }
                });

            } else if (resultCode == RESULT_CANCELED)
                Toast.makeText(applicationContext,
                        getString(R.string.signonphone_dialog_text_qr_code_scanner),
                        Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_SETTINGS) {
            // back to the main activity, free the listener
            PreferenceManager
                    .getDefaultSharedPreferences(SignOnPhoneActivity.this)
                    .unregisterOnSharedPreferenceChangeListener(this);

            // The static flag is cleared before the reset so it runs only once per settings visit.
            if (SignOnPhoneSettingsActivity.sResetUI) {
            	SignOnPhoneSettingsActivity.sResetUI = false;
            	
            	// With the total dark flag set, applyCustomerTheme reads only default colours and
            	// shows no logo, so it works with no customer at all.
            	applyCustomerTheme(false, true);
            	
            	// The input view stays hidden behind the progress bar until the reloaded mapping
            	// applies a customer theme.
            	rootContainer.setVisibility(View.INVISIBLE);
            	loadingProgressBar.setVisibility(View.VISIBLE);
            	
                // the user has restored all settings to default
                // reset all variables
                currentCustomer = null;
                customerNames = null;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The credential preferences are put back to their resource defaults; each commit
                // writes at once.
                prefs.edit()
                        .putString(getString(R.string.pref_key_signonphone_server_username),
                                getString(R.string.pref_default_signonphone_server_username)).commit();
                prefs.edit()
                        .putString(getString(R.string.pref_key_signonphone_server_password),
                                getString(R.string.pref_default_signonphone_server_password)).commit();
                prefs.edit()
                        .putBoolean(getString(R.string.pref_key_signonphone_server_use_credentials),
                                getResources()
                                        .getBoolean(R.bool.pref_default_signonphone_server_use_credentials)).commit();
                // Set before the preference writes that follow and cleared only after loadMapping
                // has been started.
                resettingSettings = true;
                // Storing "-1" makes the next mapping reply count as a new version unless the
                // server sends "-1" itself, so the provider dialog is shown again.
                prefs.edit()
                        .putString(getString(R.string.pref_key_signonphone_mapping_version),
                                "-1").commit();

                // The fields are reset together with their preferences so that this instance and
                // later starts agree.
                useCustomUrl = getResources().getBoolean
                        (R.bool.pref_default_signonphone_use_custom_url);
                prefs.edit().putBoolean(getString(R.string.pref_key_signonphone_use_custom_url),
                        useCustomUrl).commit();
                askForServiceProvider = getResources().getBoolean
                        (R.bool.pref_default_signonphone_ask_for_service_provider_at_start);
                prefs.edit().putBoolean(getString(R.string.pref_key_signonphone_ask_for_service_provider_at_start),
                        askForServiceProvider).commit();
                prefs.edit().putString(getString(R.string.pref_key_signonphone_custom_url),
                        getResources().getString(R.string.pref_default_signonphone_custom_url)).commit();

                // load the mapping again
                loadMapping();
                // Cleared right after loadMapping returns, which is before its asynchronous result
                // arrives.
                resettingSettings = false;
            }
        }
    }

    /**
     * Active only while the settings screen is open; a changed provider reloads the mapping,
     * credential keys update the fields for the next request, and the custom URL keys switch
     * between the server mapping and a customer built from that URL.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // A specific key was changed, apply these changes
        if (key.equals(getString(R.string.pref_key_signonphone_service_provider))) {
            // reload the mapping for the new service provider
            if (!resettingSettings)
            	loadMapping();
        } else if (key.equals(getString(R.string.pref_key_signonphone_server_use_credentials))) {
            // use the credential changes in the next request
            useCredentials = sharedPreferences.getBoolean(
                    getString(R.string.pref_key_signonphone_server_use_credentials),
                    getResources().getBoolean(R.bool.pref_default_signonphone_server_use_credentials));
        } else if (key.equals(getString(R.string.pref_key_signonphone_server_password))) {
            // use the credential changes in the next request
            serverPassword = sharedPreferences.getString(
                    getString(R.string.pref_key_signonphone_server_password),
                    getString(R.string.pref_default_signonphone_server_password));
        } else if (key.equals(getString(R.string.pref_key_signonphone_server_username))) {
            // use the credential changes in the next request
            serverUsername = sharedPreferences.getString(
                    getResources().getString(R.string.pref_key_signonphone_server_username),
                    getString(R.string.pref_default_signonphone_server_username));
            
        } else if (key.equals(getString(R.string.pref_key_signonphone_use_custom_url))
                || key.equals(getString(R.string.pref_key_signonphone_custom_url))) {
            // check the use custom url checkbox and save it into the
            // class value
            useCustomUrl = sharedPreferences.getBoolean(
                    getString(R.string.pref_key_signonphone_use_custom_url),
                    getResources().getBoolean(R.bool.pref_default_signonphone_use_custom_url));
            // check if the app shall use the custom url instead of the server
            // mapping
            if (!useCustomUrl) {
                // use the server mapping
                currentCustomer = null;
                // With the custom URL off, customer and URL are dropped so the reloaded mapping
                // chooses the customer again by the stored provider name.
                customerUrl = null;
                if(!resettingSettings)
                loadMapping();
            } else {
                // use the custom url
                final String serviceProviderUrl = sharedPreferences
                        .getString(
                                getString(R.string.pref_key_signonphone_custom_url),
                                getString(R.string.pref_default_signonphone_custom_url));
                // The custom URL string alone defines the customer here, and the theme then shows
                // the bundled logo because useCustomUrl is true.
                currentCustomer = new Customer(serviceProviderUrl);

                applyCustomerTheme(useCustomUrl, false);

                customerUrl = currentCustomer.mCustomerURL;
            }
        }
    }

    /**
     * Starts the mapping download from serverUrl with the 5000 ms mapping timeout; its result
     * comes back in handleLoadMappingAsyncTaskResult.
     */
    private void loadMapping() {
        // forget the saved customer and load all defined customers
        File customerFile = new File(applicationContext.getFilesDir(), "currentCustomer.dat");
        // The customer file is deleted before the busy check, so it is gone even when no new
        // request is started.
        customerFile.delete();

        // check if we still handle an old request
        if (currentTask != null
                && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
            // Only one request may use currentTask, so a call while a task is running does nothing
            // else.
            Log.e(DEBUG_TAG, "loadMapping: Webservice is still running");
            return;
        }
        // set the loadingProgressBar visible
        loadingProgressBar.setVisibility(View.VISIBLE);
        final WebService newWebService
                = new WebService(serverUrl, loadMappingTimeout, debugMode);
        if (useCredentials) {
            final HashMap<String, String> requestHeader = new HashMap<String, String>();
            // The header value is the username and password joined by a colon, for example user
            // "a" and password "b" give "a:b".
            requestHeader.put("Authorization", serverUsername + ":" + serverPassword);
            newWebService.setRequestHeaderPropertiesAndCustomQueryParams(
                    requestHeader, null);
        }
        // The listener is set before execute, so the mapping result reaches this activity.
        currentTask = new ConfigChangeAwareLoadMappingAsyncTask(this, newWebService);
        currentTask.setListener(this);
        currentTask.execute();
    }

    /* AsyncTaskListener implementation */
    @Override
    public void handleLoadMappingAsyncTaskResult(
            final AbstractWebServiceResult result) {
        // Decides whether to fall back to an offline mapping: a LoadMappingResult uses
        // handleLoadMappingResult's answer, a null result does not fall back, and any other result
        // type or an exception while handling it does.
        mappingPending = false;
    	boolean loadOffline = true;
        try {
            if (result != null && result instanceof LoadMappingResult) {
                loadOffline = handleLoadMappingResult((LoadMappingResult) result);
            } else if (result == null) {
                // no result at all
                loadOffline = false;
            }
            // any other result falls back to the offline mapping
        } catch (Exception e) {
            // the result wasn´t formated correctly

            //Fall back to offline mapping
        	loadOffline = true;
        }
    	if(loadOffline)
    	{
    		// The last mapping saved on disk is tried first and the copy bundled in the resources
    		// second; when both are null nothing is applied.
    		LoadMappingResult offlineMapping = FileHandling.loadSignOnPhoneOfflineMappingFromDisc(applicationContext);
            if(offlineMapping == null)
            	offlineMapping = FileHandling.loadSignOnPhoneOfflineMappingFromResources(applicationContext);
            if(offlineMapping != null)
            	handleLoadMappingResult(offlineMapping);
    	}
        // Frees the slot after both the server and the offline paths have run.
        currentTask = null;
    }

    // returns true if the offline mapping shall be used instead
    private boolean handleLoadMappingResult(final LoadMappingResult loadResult) {
    	// Returns false after applying a successful mapping and true when the result carries the
    	// error flag, which tells the caller to try an offline mapping.
    	new StringBuilder("handleLoadMapping: ").append(loadResult);

        if (!loadResult.mErrorOccured) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SignOnPhoneActivity.this);

            final List<Customer> customers = loadResult.mCustomers;

            final String key = getString(R.string.pref_key_signonphone_service_provider);
            // Null until a provider was chosen once, which forces the selection dialog below.
            final String serviceProviderName = settings.getString(key, null);

            // Takes the first mapping entry whose name equals the stored provider; if none
            // matches, currentCustomer keeps whatever value it had before.
            for(int i = 0; i < customers.size(); i++) {
                if(customers.get(i).mCustomerName.equals(serviceProviderName)) {
                    currentCustomer = customers.get(i);
                    break;
                }
            }
            // Rebuilt from every entry in mapping order, so the settings screen offers exactly the
            // providers of this mapping.
            customerNames = new ArrayList<String>();

            for(int i = 0; i < customers.size(); i++) {
                customerNames.add(customers.get(i).mCustomerName);
            }

            final String versionKey = getString(R.string.pref_key_signonphone_mapping_version);
            final String mappingVersion = settings.getString(versionKey, null);
            // A missing stored version counts as new because equals(null) is false; for example, a
            // stored "3" and a server "4" give true and store "4".
            final boolean newVersion = !loadResult.mVersion.equals(mappingVersion);
            if(newVersion) {
                settings.edit().putString(
                        getString(R.string.pref_key_signonphone_mapping_version),
                        loadResult.mVersion).commit();
            }

            new StringBuilder().append(currentCustomer)
                    .append(", ").append(serviceProviderName)
                    .append(", ").append(askForServiceProvider)
                    .append(", ").append(newVersion);
            // The dialog is shown when no customer is known, no provider name is stored, the user
            // asked for it, or the mapping version changed; otherwise the known customer is
            // applied directly.
            if (currentCustomer == null || serviceProviderName == null
                    || askForServiceProvider || newVersion) {
            	// Cleared at once, so a later mapping load shows the dialog only when one of the
            	// other conditions holds.
            	askForServiceProvider = false;
            
                final AlertDialog.Builder serviceProviderDialog = new AlertDialog.Builder(SignOnPhoneActivity.this);
                // The dialog cannot be dismissed without a choice, so a provider is always stored
                // once it closes.
                serviceProviderDialog.setCancelable(false);

                serviceProviderDialog.setTitle(getString(R.string.signonphone_dialog_title_select_service_provider));

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        SignOnPhoneActivity.this,
                        android.R.layout.select_dialog_singlechoice);

                for (int i = 0; i < customers.size(); i++)
                    arrayAdapter.add(customers.get(i).mCustomerName);
                
                final SignOnPhoneActivity activity = SignOnPhoneActivity.this;
                serviceProviderDialog.setAdapter(arrayAdapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The picked name is looked up again in the customer list; with
                                // duplicate names the first entry wins.
                                final String name = arrayAdapter.getItem(which);
                                for (int i = 0; i < customers.size(); ++i) {
                                    if (customers.get(i).mCustomerName.equals(name)) {
                                        final SharedPreferences settingsSettings =
                                                PreferenceManager.getDefaultSharedPreferences(activity);
                                        settingsSettings
                                                .edit()
                                                .putString(
                                                        getResources()
                                                                .getString(
                                                                        R.string.pref_key_signonphone_service_provider),
                                                        customers.get(i).mCustomerName).commit();

                                        // With the custom URL active the pick is only stored as a
                                        // preference, and the custom URL customer stays on screen.
                                        if (!useCustomUrl) {
                                            currentCustomer = customers.get(i);
                                            customerUrl = currentCustomer.mCustomerURL;
                                            applyCustomerTheme(useCustomUrl, false);
                                        }
                                        break;
                                    }
                                }
                            }
                        });
                // show the selection dialog
                serviceProviderDialog.show();

                // Save loaded mapping
                FileHandling.saveSignOnPhoneMappingFileToDisc(SignOnPhoneActivity.getAppContext(), loadResult);
            } else {
                // the known service provider can be used directly
                if (!useCustomUrl) {
                    // currentCustomer cannot be null here, because a null customer always takes
                    // the dialog branch above.
                    customerUrl = currentCustomer.mCustomerURL;
                    applyCustomerTheme(useCustomUrl, false);
                }
            }
            currentTask = null;
            return false;
        } else {
            currentTask = null;
        	return true;
        }
    }

    /**
     * Downloads the logo of currentCustomer, which must not be null; while an earlier logo task is
     * still running the call does nothing.
     */
    private void loadLogoFromServer() {
        if (logoTask == null
                || logoTask.getStatus() == AsyncTask.Status.FINISHED) {
            final WebService newWebService = new WebService(serverUrl, loadMappingTimeout, debugMode);
            if (useCredentials) {
                final HashMap<String, String> requestHeader = new HashMap<String, String>();
                requestHeader.put("Authorization", serverUsername + ":" + serverPassword);
                newWebService.setRequestHeaderPropertiesAndCustomQueryParams(requestHeader, null);
            }
            // The logo file name and the complete-path flag come from the customer, and the result
            // arrives in handleLoadMappingLogoAsyncTaskResult.
            logoTask = new ConfigChangeAwareLoadMappingLogoAsyncTask(this,
                    newWebService, currentCustomer.mLogoFileName, currentCustomer.mUseCompletePath);
            logoTask.setListener(this);
            logoTask.execute();
        }
    }

    /**
     * Reads the cached logo of currentCustomer from private storage; a missing file or any other
     * exception gives null, and so does a file BitmapFactory cannot decode.
     */
    private Bitmap loadLogoFromStorage() {
        Bitmap logo;
        try {
            // The file name is "customerName_logoFileName" passed through
            // replaceInvalidFilenameString, the same name saveLogoToStorage writes and the logo
            // version preference uses.
            final File filePath = getFileStreamPath
                    (new CheckString().replaceInvalidFilenameString((currentCustomer.mCustomerName + "_" + currentCustomer.mLogoFileName)));
            final FileInputStream fis = new FileInputStream(filePath);
            try {
                logo = BitmapFactory.decodeStream(fis);
            } finally {
                fis.close();
            }
        } catch (Exception e) { //fail silently
            Log.e("load logo offline on internal storage", e.getMessage());

            logo = null;
        }

        return logo;
    }

    /**
     * Shows the input view and hides the progress bar even when no data came back, then displays
     * and caches the logo and records its version.
     */
    @Override
    public void handleLoadMappingLogoAsyncTaskResult(final byte[] data) {
        rootContainer.setVisibility(View.VISIBLE);
        loadingProgressBar.setVisibility(View.INVISIBLE);
        if (data != null) {
            // decodeByteArray returns null for bytes it cannot decode; saving a null bitmap then
            // throws inside saveLogoToStorage, which returns false, so no version is stored.
            final Bitmap logo = BitmapFactory.decodeByteArray(data, 0,
                    data.length);
            serviceProviderImage.setImageBitmap(logo);
            final boolean newSuccess = saveLogoToStorage(logo);

            try {
                // remember the logo version for the stored file
                final String filePath = new CheckString()
                        .replaceInvalidFilenameString((currentCustomer.mCustomerName + "_" + currentCustomer.mLogoFileName));
                // The version is stored under the logo file name only when the file really exists;
                // applyCustomerTheme compares it with mLogoVersion to choose between cache and
                // download.
                if (newSuccess
                        && getFileStreamPath(filePath).exists()) {
                    PreferenceManager.getDefaultSharedPreferences(SignOnPhoneActivity.this)
                            .edit().putInt(filePath, currentCustomer.mLogoVersion).commit();
                }
            } catch (Exception e) { // fail silently
                Log.e("handleLoadMappingLogoAsyncTaskResult() on internal storage", e.getMessage());

            }
        }

        // Frees the logo slot so the next theme change may start another download.
        logoTask = null;
    }

    /**
     * Writes the bitmap as PNG into a private file named like the one loadLogoFromStorage reads;
     * PNG is lossless, so the quality value 100 has no effect.
     */
    private boolean saveLogoToStorage(final Bitmap bitmapImage) {

        Bitmap logoBitmap = bitmapImage;

        try {
            final String imageFileName = new CheckString()
                    .replaceInvalidFilenameString((currentCustomer.mCustomerName + "_" + currentCustomer.mLogoFileName));
            FileOutputStream fos;
            // MODE_PRIVATE replaces any earlier file of the same name.
            fos = openFileOutput(imageFileName, MODE_PRIVATE);

            try {
                // Use the compress method on the BitMap object to write image to the OutputStream
                logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                // The stream is closed in the finally block; true is returned only when writing
                // and closing both succeeded.
                fos.close();
            }

            return true;
        } catch (Exception e) { // fail silently
            Log.e("saveToInternalStorage()", e.getMessage());

            return false;
        }
    }

    /**
     * Colours the action bar and tints the two menu icons, with default colours when the dark flag
     * is set and the customer's colours otherwise.
     */
    private void applyActionBarChanges(final boolean newIsDark){
        new StringBuilder("applyActionBarChanges").append(currentCustomer).append(", ").append(getActionBar());
        int actionBarId;
        // From Honeycomb on, the id of AppCompat's toolbar is used; older versions use the title
        // view id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            actionBarId = R.id.action_bar; // AppCompat's bar, a Toolbar whose title has no id
        else
            actionBarId = R.id.action_bar_title;

        if (actionBarId > 0) {
            // find the view of the title of the action bar and set the color of it
            final Toolbar decorTitleView = (Toolbar) findViewById(actionBarId);
            if (decorTitleView != null) {
                // Posting delays the work until the toolbar has been laid out and the support
                // action bar is available.
                decorTitleView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a customer nothing changes, even with the dark flag, so after a
                        // settings reset the bar keeps its old colours until a customer is set.
                        if(currentCustomer != null && getSupportActionBar() != null) {
                            getSupportActionBar().setBackgroundDrawable(
                                    new ColorDrawable(newIsDark ? Customer.sDefaultButtonBg
                                            : currentCustomer.mButtonBg));
                            decorTitleView.setTitleTextColor(newIsDark ? Customer.sDefaultButtonFg :
                                    currentCustomer.mButtonFg);

                            //extra settings for the menu buttons

                            if (prefsMenuItem != null) {
                                // tint the icon
                                final Drawable icon = getResources().getDrawable(R.drawable.ic_action_settings);
                                icon.setColorFilter(newIsDark ? Customer.sDefaultButtonFg
                                        : currentCustomer.mButtonFg, PorterDuff.Mode.SRC_IN);
                                prefsMenuItem.setIcon(icon);
                                // Making both items visible here is what brings back the settings
                                // item that onCreateOptionsMenu hid while the mapping was pending.
                                prefsMenuItem.setVisible(true);
                            }
                            if (aboutMenuItem != null) {
                                // tint the icon
                                final Drawable icon = getResources().getDrawable(R.drawable.ic_action_about);
                                icon.setColorFilter(newIsDark ? Customer.sDefaultButtonFg
                                        : currentCustomer.mButtonFg, PorterDuff.Mode.SRC_IN);
                                aboutMenuItem.setIcon(icon);
                                aboutMenuItem.setVisible(true);
                            }
                        }
                    }});
            }
        }
    }
    
    /**
     * The first flag shows the bundled custom logo, the second uses default colours and no logo,
     * and with neither the customer's colours and logo are used; currentCustomer must be non-null
     * unless the second flag is set.
     */
    private void applyCustomerTheme(final boolean newSpecialColors, final boolean newTotalDarkColors) {
        // the task can be used again
        currentTask = null;
        
        rootContainer.setVisibility(View.VISIBLE);

        // make the settings visible again
        if (prefsMenuItem != null)
            prefsMenuItem.setVisible(true);
        // set the bg color of the activity
        rootView.setBackgroundColor(newTotalDarkColors ? Customer.sDefaultBG : currentCustomer.mBG);
        // Each colour choice is a ternary, so with the dark flag the customer is never
        // dereferenced.
        rootContainer.setBackgroundColor(newTotalDarkColors ? Customer.sDefaultBG : currentCustomer.mBG);
        // set the text color of the edittext for entering the token
        tokenEditText.setTextColor(newTotalDarkColors ? Customer.sDefaultText : currentCustomer.mText);
        dividerView.setBackgroundColor(newTotalDarkColors ? Customer.sDefaultText : currentCustomer.mText);
        ((TextView) findViewById(R.id.textViewProgressTokenInfo))
                .setTextColor(newTotalDarkColors ? Customer.sDefaultText : currentCustomer.mText);

        ((TextView) findViewById(R.id.textViewUserInfo1))
                .setTextColor(newTotalDarkColors ? Customer.sDefaultText : currentCustomer.mText);
        ((TextView) findViewById(R.id.textViewUserInfo2))
                .setTextColor(newTotalDarkColors ? Customer.sDefaultText : currentCustomer.mText);
        ((TextView) findViewById(R.id.textViewUserInfo3))
                .setTextColor(newTotalDarkColors ? Customer.sDefaultText : currentCustomer.mText);
        ((TextView) findViewById(R.id.textViewPoweredBy))
                .setTextColor(newTotalDarkColors ? Customer.sDefaultText : currentCustomer.mText);

        // set the image drawable colorfilter for buttons and images
        acceptTokenButton.getDrawable().setColorFilter(
                newTotalDarkColors ? Customer.sDefaultButtonFg : currentCustomer.mButtonFg, PorterDuff.Mode.SRC_IN);
        qrCodeButton.getDrawable().setColorFilter(
                newTotalDarkColors ? Customer.sDefaultButtonFg : currentCustomer.mButtonFg, PorterDuff.Mode.SRC_IN);
        // The background drawables are loaded fresh and tinted with SRC_IN, so the button shape
        // keeps its form and takes the chosen colour.
        final Drawable acceptButtonBackground = getResources().getDrawable(
                R.drawable.btn_accept_token_selector);
        acceptButtonBackground.setColorFilter(newTotalDarkColors ? Customer.sDefaultButtonBg
                : currentCustomer.mButtonBg, PorterDuff.Mode.SRC_IN);
        acceptTokenButton.setBackgroundDrawable(acceptButtonBackground);
        final Drawable qrButtonBackground = getResources().getDrawable(R.drawable.btn_accept_token_selector2);
        qrButtonBackground.setColorFilter(newTotalDarkColors ? Customer.sDefaultButtonBg
                : currentCustomer.mButtonBg, PorterDuff.Mode.SRC_IN);
        qrCodeButton.setBackgroundDrawable(qrButtonBackground);

        // The action bar gets the same dark or customer colours as the screen.
        applyActionBarChanges(newTotalDarkColors);
        loadingProgressBar.setVisibility(View.INVISIBLE);

        rootContainer.setVisibility(View.VISIBLE);

        // The custom URL case always shows the logo bundled with the app and never goes to the
        // network.
        if (newSpecialColors)
            // load the static custom logo from the local drawable
            serviceProviderImage.setImageBitmap
                    (BitmapFactory.decodeResource
                            (getResources(), R.drawable.sop_custom_logo));
        else if (newTotalDarkColors)
            serviceProviderImage.setImageBitmap(null);
        else {
            // load the logo from the phone and check if it still has the same
            // version as the one of the customer
            boolean withWebservice = true;

            // The old image is cleared first, so a previous customer's logo is not shown while the
            // new one is looked up or downloaded.
            serviceProviderImage.setImageBitmap(null);

            // file name has schema: CUSTOMERNAME_LOGOFILENAME
            final String identifier = new CheckString()
                    .replaceInvalidFilenameString((currentCustomer.mCustomerName + "_" + currentCustomer.mLogoFileName));

            // The default of -1 means no cached logo; for example, a stored 3 and a customer
            // version 3 load the file, while a customer version 4 starts a download.
            final int loadedVersion = PreferenceManager
                    .getDefaultSharedPreferences(SignOnPhoneActivity.this)
                    .getInt(identifier, -1);
            if (loadedVersion == currentCustomer.mLogoVersion) {
                final Bitmap logo = loadLogoFromStorage();
                if (logo != null) {
                    serviceProviderImage.setImageBitmap(logo);
                    withWebservice = false;
                }

            }

            // A download also starts when the versions match but the stored file could not be read
            // or decoded.
            if (withWebservice) {
                // the logo is in another version than in the image storage
                // download the logo again
                 loadLogoFromServer();
            }
        }
    }

    /* AsyncTaskListener implementation */
    @Override
    public void handleGetVersionAsyncTaskResult(
            final AbstractWebServiceResult result) {
        // A successful version reply starts the sign-task request for the current token; error
        // replies, unknown result types and exceptions show an error dialog, and a null result
        // shows nothing.
        if (result != null) {
            try {
                if (result instanceof GetVersionResult) {
                    final GetVersionResult versionResult = (GetVersionResult) result;
                    if (versionResult.isSuccess()) {
                        // currentTask is cleared before sendGetSignTaskTask because this callback
                        // runs while the version task's status is not yet FINISHED, and the busy
                        // check there would otherwise refuse the request.
                        sServerVersion = ServerVersion.getVersion(versionResult.getResult());
                        // the version is correctly reported. get the sign task
                        currentTask = null;

                        // start the second task to get the sign task information
                        sendGetSignTaskTask(token, true, false);
                        // Returning skips the final reset, which would otherwise clear the sign
                        // task that was just started.
                        return;
                    } else {
                        // we got an error and need to inform the user
                        showError(versionResult.getErrorCode(), versionResult.getErrorMessage());
                    }
                    currentTask = null;
                } else if (result instanceof ErrorResult) {
                    final ErrorResult resultError = (ErrorResult) result;
                    // show the error to the user
                    showError(resultError.getError(), resultError.getErrorMessage());
                    Log.w(DEBUG_TAG, "Error result: "
                            + resultError.getError() + ", message: "
                            + resultError.getErrorMessage());
                    currentTask = null;
                } else {
                    // An unknown result type gets the generic server error; the slot is freed at
                    // the end of the method.
                    Log.w(DEBUG_TAG, "Unknown result form server");
                    showError(
                            getString(R.string.signonphone_dialog_title_error),
                            getString(R.string.signonphone_dialog_text_unknown_server_error));
                }
            } catch (Exception e) {
                // the result wasn´t formated correctly
                Log.w(DEBUG_TAG, "Error occuried, please try again: " + e);
                showError(getString(R.string.signonphone_dialog_title_error),
                        getString(R.string.signonphone_dialog_text_unknown_error));
            }
        }
        currentTask = null;
    }

    /**
     * Builds a request against the customer URL with the network timeout and runs it through the
     * shared slot; the reply goes to handleGetSignTaskAsyncTaskResult with both flags passed back.
     */
    private void sendGetSignTaskTask(final String taskToken, final boolean signOnly,
                                     final boolean checkWorkstep) {
        // check if we still handle an old request
        if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED) {
            Log.e(DEBUG_TAG, "getSignTask: Webservice is still running");
            return;
        }
        // The URL is customerUrl, which stays null until a customer has been applied.
        final WebService newWebService
                = new WebService(customerUrl, networkTimeout, debugMode);
        if (useCredentials) {
            final HashMap<String, String> requestHeader = new HashMap<String, String>();
            requestHeader.put("Authorization", serverUsername + ":" + serverPassword);
            newWebService.setRequestHeaderPropertiesAndCustomQueryParams(requestHeader, null);
        }
        currentTask = new ConfigChangeAwareGetSignTaskAsyncTask(this, newWebService, taskToken,
                signOnly, checkWorkstep);
        currentTask.setListener(this);
        currentTask.execute();
    }

    /* AsyncTaskListener implementation */
    @Override
    public void handleGetSignTaskAsyncTaskResult(
            final AbstractWebServiceResult result, final boolean signOnly,
            final boolean checkWorkstep) {
        // Turns a sign-task reply into either the capture screen or a dialog; every path other
        // than the active state ends in showError, which shows the input view again.
        if (result != null) {
            try {
                if (result instanceof GetSignTaskResult) {
                    final GetSignTaskResult signTaskResult = (GetSignTaskResult) result;

                    if (signTaskResult.isSuccess()) {
                        // Only the active state leaves the progress view up; the capture screen's
                        // result in onActivityResult restores the input view.
                        switch (signTaskResult.getTaskState()) {
                            case Active:
                                // the task is active, show the signature capture view
                                final Intent intentCapture = new Intent(this,
                                        SignOnPhoneCaptureSignature.class);
                                // The customer goes along as a Parcelable, so the capture screen
                                // can use its colours.
                                intentCapture.putExtra("token", token);
                                intentCapture.putExtra("has_description",
                                        signTaskResult.hasDescription());
                                intentCapture.putExtra("customer",
                                        (Parcelable) currentCustomer);

                                intentCapture.putExtra("SigPositioning",
                                        SigPositioningType.withinfield);

                                if (signTaskResult.hasDescription()) {
                                    // The background comes as Base64 text and is decoded to bytes
                                    // before FileHandling builds the background image from it and
                                    // the token.
                                    final byte[] imageBackGroundJSON = Base64
                                            .decode(signTaskResult
                                                    .getSigningBackgroundImage());
                                    // Get the background image bytes
                                    // (byte[])
                                    intentCapture
                                            .putExtra(
                                                    "background_image_bytes",
                                                    FileHandling
                                                            .generateSignOnPhoneSigViewBackgroundImage(
                                                                    SignOnPhoneActivity.this,
                                                                    token, imageBackGroundJSON));
                                    // The server sends the signing area as x, y, width and height;
                                    // the capture screen gets edges, for example 40, 100, 200, 80
                                    // give left 40, top 100, right 240 and bottom 180.
                                    intentCapture.putExtra("signrectDoc_left",
                                            signTaskResult.getSigningAreaInPixelsFromUpperLeft().get(0));
                                    intentCapture.putExtra("signrectDoc_top",
                                            signTaskResult.getSigningAreaInPixelsFromUpperLeft().get(1));
                                    intentCapture.putExtra(
                                            "signrectDoc_right",
                                            signTaskResult.getSigningAreaInPixelsFromUpperLeft().get(0)
                                                    + signTaskResult.getSigningAreaInPixelsFromUpperLeft()
                                                    .get(2));
                                    intentCapture.putExtra(
                                            "signrectDoc_bottom",
                                            signTaskResult.getSigningAreaInPixelsFromUpperLeft().get(1)
                                                    + signTaskResult.getSigningAreaInPixelsFromUpperLeft()
                                                    .get(3));
                                    intentCapture.putExtra("binding_xml",
                                            signTaskResult.getBindingXml());
                                    intentCapture
                                            .putExtra(
                                                    "bio_encryp_certificat",
                                                    signTaskResult.getBiometricEncryptionCertificate());
                                    intentCapture.putExtra("texts",
                                            signTaskResult.getTexts());
                                    intentCapture.putExtra("creation_ticks",
                                            signTaskResult.getCreationTicks());
                                }
                                // The REQUEST_SIGN code routes the capture screen's result to the
                                // first branch of onActivityResult.
                                startActivityForResult(intentCapture,
                                        REQUEST_SIGN);

                                break;
                            // The three inactive states and the deleted state each show their own
                            // message, with the token filled into the text.
                            case InactiveAccepted:
                                // the task is deleted, but as accepted
                                showError(getString(R.string.signonphone_dialog_title_information),
                                        getString(R.string.signonphone_dialog_text_inactive_accepted, token));
                                break;
                            case InactiveRejected:
                                // the task is deleted, but as rejected
                                showError(getString(R.string.signonphone_dialog_title_information),
                                        getString(R.string.signonphone_dialog_text_inactive_rejected, token));
                                break;
                            case InactiveUndefined:
                                // the task is deleted, but we don't know with
                                // what state
                                showError(getString(R.string.signonphone_dialog_title_information),
                                        getString(R.string.signonphone_dialog_text_inactive_undefined, token));
                                break;
                            case Deleted:
                                // the token was not found in the system
                                showError(getString(R.string.signonphone_dialog_title_token_error),
                                        getString(R.string.signonphone_dialog_text_token_does_not_exist, token));
                                break;
                        }
                    } else {
                        // we got an error and need to inform the user
                        showError(signTaskResult.getErrorCode(), signTaskResult.getErrorMessage());
                    }
                    // re-set the task to release the possibility of running another task
                    currentTask = null;
                } else if (result instanceof ErrorResult) {
                    final ErrorResult resultError = (ErrorResult) result;
                    // show the error to the user
                    showError(resultError.getError(), resultError.getErrorMessage());
                    Log.w(DEBUG_TAG, "Error result: "
                            + resultError.getError() + ", message: "
                            + resultError.getErrorMessage());
                    currentTask = null;
                } else {
                    Log.w(DEBUG_TAG, "Unknown result form server");
                    showError(
                            getString(R.string.signonphone_dialog_title_error),
                            getString(R.string.signonphone_dialog_text_unknown_server_error));
                }
            } catch (Exception e) {
                // the result wasn't in correct format
                Log.w(DEBUG_TAG, "Error occuried, please try again: " + e);
                showError(getString(R.string.signonphone_dialog_title_error),
                        getString(R.string.signonphone_dialog_text_unknown_error));

            }
        }
        // Frees the slot on every path, including a null result.
        currentTask = null;
    }

    /**
     * Maps known server error codes to localized title and text and shows them in a dialog; for a
     * mapped code the given description is not used.
     */
    private void showError(String errorCode, String description) {
        // Missing values are filled in: with both null the generic title and network text are
        // used; with only the code null, the description is kept under the generic title.
        if (errorCode == null && description == null) {
            errorCode = getString(R.string.error_generic);
            description = getString(R.string.error_network_unknown);
        } else if (errorCode == null) {
            errorCode = getString(R.string.error_generic);
        }

        // work through possible error codes and show an error msg to the user
        String messageTitle, messageText;
        // Codes are compared exactly and with case, so any other spelling reaches the default
        // branch.
        if (errorCode.equals("ERR0002")) {
            // the given token is not existing in the server system
            messageTitle = getString(R.string.signonphone_dialog_title_token_error);
            messageText = getString(R.string.signonphone_dialog_text_no_task_found, token);
        } else if (errorCode.equals("ERR0003")) {
            // the token does not have the correct length
            messageTitle = getString(R.string.signonphone_dialog_title_token_error);
            messageText = getString(R.string.signonphone_dialog_text_token_has_invalid_length, token);
        } else if (errorCode.equals("ERR0005")) {
            // the token was accepted/rejected already
            messageTitle = getString(R.string.signonphone_dialog_title_token_error);
            messageText = getString(R.string.signonphone_dialog_text_task_already_processed);
        } else if (errorCode.equals("ERR0004")) {
            // the token does not have the correct characters
            messageTitle = getString(R.string.signonphone_dialog_title_token_error);
            messageText = getString(R.string.signonphone_dialog_text_token_was_modified, token);
        } else if (errorCode.equals("ERR0007")) {
            // This code gets the same title and text as ERR0004.
            messageTitle = getString(R.string.signonphone_dialog_title_token_error);
            messageText = getString(R.string.signonphone_dialog_text_token_was_modified, token);
        } else if (errorCode.equals("Token does not exist anymore")) {
            messageTitle = getString(R.string.signonphone_dialog_title_information);
            messageText = getString(R.string.signonphone_dialog_text_token_does_not_exist_anymore, token);
        } else if (errorCode.equals("BadPasswordException")) {
            // username/password is wrong
            messageTitle = getString(R.string.signonphone_dialog_title_wrong_user_credentials);
            messageText = getString(R.string.signonphone_dialog_text_wrong_user_credentials);
        } else {
            // default error handled by the errorHandler
            messageTitle = errorCode;
            // An unknown code is used as the title and the server description as the text.
            messageText = description;
        }
        // reset the frame layout and show the edit text field instead
        progressTokenContainer.setVisibility(View.INVISIBLE);
        // Every error brings back the input view, so the user can enter another token.
        rootContainer.setVisibility(View.VISIBLE);

        errorHandler.handleError(new ErrorResult(messageTitle, messageText));
    }

    /**
     * Writes the customer with Java serialization to a private file that loadSavedCustomer reads
     * back at the next start; an IOException is printed and the file is left as far as it was
     * written.
     */
    private static void saveCustomer(final Customer currentCustomer) {
        ObjectOutputStream objectOutput = null;
        FileOutputStream fileOutput = null;
        try {
            fileOutput = applicationContext.openFileOutput(
                    "currentCustomer.dat", Context.MODE_PRIVATE);
            objectOutput = new ObjectOutputStream(fileOutput);
            objectOutput.writeObject(currentCustomer);
            // Syncing the file descriptor pushes the written bytes to storage before the stream is
            // closed.
            fileOutput.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the object stream also closes the file stream below it, so the file stream
            // is closed on its own only when the object stream was never created.
            if (objectOutput != null)
                try {
                    objectOutput.close();
                } catch (IOException e) {
                }
            else if (fileOutput != null)
                try {
                    fileOutput.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Returns null when the file does not exist, which loadMapping causes by deleting it, and also
     * when reading or class lookup fails.
     */
    private static Customer loadSavedCustomer() {
        Customer customer = null;
        ObjectInputStream objectinputstream = null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = applicationContext.getApplicationContext().openFileInput("currentCustomer.dat");

            objectinputstream = new ObjectInputStream(fileInputStream);
            // The cast expects the same type that saveCustomer wrote.
            customer = ((Customer) objectinputstream.readObject());

        } catch (FileNotFoundException e) {

        } catch (IOException e) {

            e.printStackTrace();
        } catch (ClassNotFoundException e) {

            e.printStackTrace();
        } finally {
            // The close follows the same rule as in saveCustomer: the file stream is closed
            // directly only when no object stream was opened.
            if (objectinputstream != null)
                try {
                    objectinputstream.close();
                } catch (IOException e) {
                }
            else if (fileInputStream != null)
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
        }
        return customer;
    }

    @Override
    public void onBackPressed() {
        // finish on the second backpress
        if (backPressCount > 0)
            finish();
        else {
            // show a toast and wait for second backpress within 5 seconds
            Toast.makeText(SignOnPhoneActivity.this, getString(R.string.toast_close),
                    Toast.LENGTH_SHORT).show();
            // A second press finishes the activity only while the counter is still above 0; for
            // example, presses at 0 s and 3 s close it, but a press at 6 s only shows the toast
            // again.
            ++backPressCount;
            // The Handler belongs to the main thread, so the reset runs there 5000 ms after the
            // first press.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    backPressCount = 0;
                }
            }, 5000);
        }
    }

    /**
     * @return the applicationContext
     */
    public static Context getAppContext() {
        // Null until the first onCreate has stored the application context.
        return applicationContext;
    }
    
    public static ServerVersion getServerVersion() {
        // Without a version reply yet, callers get V1 and the field keeps it.
        if(sServerVersion == null)
            sServerVersion = ServerVersion.V1;
        return sServerVersion;
    }

    /**
     * Method to set the fragment manager for a dialog. setFragmentManager() is
     * called on onCreate() and onStart()
     */
    public void setFragmentManager() {
        // In onCreate this runs before errorHandler is created, so the handler first receives the
        // manager from the call in onStart.
        fragmentManager = this.getSupportFragmentManager();
        if (errorHandler != null)
            errorHandler.setFragmentManager(fragmentManager);
    }

    @Override
    public void handleAsyncTaskResult(final WebServiceResult result) {
        // nothing to do for now
    }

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
    public void handleEnrollmentTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleSignatureVerifyResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleAddBioUserResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetUserInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleAddProfileResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleGetProfileInformationResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleTaskProgress(String message, int progress) {
    }

    @Override
    public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result) {
    }

    @Override
    public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result) {
    }

    @Override
    public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result) {
    }

    // builds a string from the differences stored in sDecodeKey
	private static String decodeKeyedString(final int lengthBase, final int indexBase, final int valueBase) {
		// Builds a string of lengthBase plus 4 characters: the first character code comes from
		// valueBase, and each next one is the previous value minus the key byte at a running index
		// plus 4, with the start index taken from indexBase.
		final byte[] encoded = sDecodeKey;
		final int length = lengthBase + 4;
		final byte[] bytestring = new byte[length];
		// The start value and the start index both depend on the arguments, so the call sites
		// choose different strings by ordering the same arguments differently.
		int value = 104 - valueBase * 2;
		int index = 7 - indexBase * 3;
		int n = 0;
		while (true) {
			final int next = n + 1;
			bytestring[n] = (byte) value;
			// The loop stops once the last slot is filled, so the array is filled exactly once.
			if (next == length) {
				// This String constructor puts 0 into the high byte of each char, so every byte
				// turns into the char with its unsigned value.
				return new String(bytestring, 0);
			}
			// Each step reads one more entry of sDecodeKey, so the start index plus the length
			// must stay inside the array.
			value = value - encoded[index] + 4;
			index++;
			n = next;
		}
	}

    /**
     * Difference table read by decodeKeyedString; its last entry also supplies the arguments at
     * the call sites in applyCustomerFromUri.
     */
    private final static byte[] sDecodeKey = { 6, 90, 9, -109, -8, 4, 8, -8, 4, 8, 1 };

    // submits the token when the keyboard "done" or enter key is pressed
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // actionId is checked first because the done action can arrive with a null event, and
            // the || then never reads the event.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                submitToken();

                return true;
            } else
                return false;
        }
    };
    
    private void submitToken() {
        // getText().toString() does not return null, so the check below amounts to an empty-field
        // test; the empty string is still stored in token.
        token = tokenEditText.getText().toString();
        boolean tokenEntered = false;

        if (token != null && !token.isEmpty())
            tokenEntered = true;
        else {
            // show the toast at the top while the keyboard is visible
            if (keyboardVisible) {
                final Toast toast = Toast.makeText(
                        SignOnPhoneActivity.this,
                        getString(R.string.signonphone_toast_message_no_token_available),
                        Toast.LENGTH_SHORT);
                // With the keyboard up a bottom toast would be covered, so it is moved to the top
                // with a 20 pixel offset.
                toast.setGravity(Gravity.TOP, 0, 20);
                toast.show();
            } else
                Toast.makeText(SignOnPhoneActivity.this,
                        getString(R.string.signonphone_toast_message_no_token_available),
                        Toast.LENGTH_SHORT).show();
        }

        if (tokenEntered){
            // hide the edit text field and show the progess dialog instead
            // (will be reset in the activity result method)
            // every UI interaction has to be done in run on UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // submitToken runs on the main thread, so this runnable runs at once;
                    // onActivityResult or showError switches the views back.
                    rootContainer.setVisibility(View.INVISIBLE);
                    progressTokenContainer.setVisibility(View.VISIBLE);
                }
            });

            // close the keyboard
           final InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(INPUT_METHOD_SERVICE);
           // The keyboard is closed through the window token of the input container.
           imm.hideSoftInputFromWindow(rootContainer.getApplicationWindowToken(), 0);

            // While another request holds the slot only a log line is written, and no version
            // request starts.
            if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED)
                // check if we still handle an old request
                Log.e(DEBUG_TAG, "getVersion: Webservice is still running");
            else {
                // check the server version
                final WebService newWebService
                        = new WebService(customerUrl, networkTimeout, debugMode);
                if (useCredentials) {
                    final HashMap<String, String> requestHeader = new HashMap<String, String>();
                    requestHeader.put("Authorization", serverUsername + ":" + serverPassword);
                    newWebService.setRequestHeaderPropertiesAndCustomQueryParams(requestHeader, null);
                }
                // The version reply goes to handleGetVersionAsyncTaskResult, which starts the
                // sign-task request for the stored token.
                currentTask = new ConfigChangeAwareGetVersionAsyncTask(SignOnPhoneActivity.this, newWebService);
                currentTask.setListener(SignOnPhoneActivity.this);
                currentTask.execute();
            }
        }
    }

    // submits the token when the accept button is pressed
    private View.OnClickListener acceptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            submitToken();
        }
    };
    
    // starts the qr code scanner when its button is pressed
    private View.OnClickListener qrClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            startQrScan();
        }
    };
    
    private void startQrScan() {
        if (!qrScanRunning) {
            qrScanRunning = true;
          	// The scan intent is limited to this app's package, so the scanner activity has to be
          	// part of this app.
          	final Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
      		scanIntent.setPackage(getPackageName());
      		scanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            // Request code 0 sends the scan result to the QR branch of onActivityResult, which
            // clears qrScanRunning.
            startActivityForResult(scanIntent, 0);
        }
    }

}
