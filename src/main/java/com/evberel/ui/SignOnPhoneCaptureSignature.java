/*
 * Runs a signature capture screen that is tied to a server token and driven by timed polling. A
 * poll timer repeatedly asks the server for the sign task. Once the task carries a description
 * (background image, sign area, binding XML, encryption certificate), the signing view and its
 * controls are enabled and a second timer watches for the task ending. On accept, the captured
 * strokes are encrypted against the binding and certificate, rendered to a base64 PNG, and
 * submitted. Web-service results come back through the listener callbacks, which restart polling
 * or finish with a result Intent. The two timers, the two task fields and the signed flag are
 * shared state across these steps.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.Draw;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.FileHandling;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.IBinding;
import com.evberel.signature.Packet;
import com.evberel.signature.SignOnPhoneHashBinding;
import com.evberel.signature.SignOnPhoneTransactionBinding;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature_sdk.R;
import com.evberel.signonphone.Customer;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.CancelTaskResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.GetSignTaskResult;
import com.evberel.webservice.result.SetSignTaskResultResult;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskListener;
import com.evberel.webservice.thread.ConfigChangeAwareCancelTaskResultAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetSignTaskAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareSetSignTaskResultAsyncTask;
import com.evberel.webservice.thread.GenericWebServiceAsyncTaskReturnType;
import com.evberel.webservice.thread.TemplateDownloadReturnType;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.kobjects.base64.Base64;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Implements the task listener so web-service tasks report back here. Only the get-sign-task,
 * set-sign-task-result and cancel-task callbacks have bodies.
 */
public class SignOnPhoneCaptureSignature extends Activity implements ConfigChangeAwareAsyncTaskListener {
	// Bundle KEYs
	public static final String BUNDLE_BACKGROUND_IMAGE_PATH = "background_image_bytes";
	/**
	 * These four floats form signRectDoc in onCreate, as left, top, right and bottom; they are
	 * only read when BUNDLE_HAS_DESCRIPTION is true.
	 */
	public static final String BUNDLE_SIGNRECTDOCLEFT = "signrectDoc_left";
	public static final String BUNDLE_SIGNRECTDOCTOP = "signrectDoc_top";
	public static final String BUNDLE_SIGNRECTDOCRIGHT = "signrectDoc_right";
	public static final String BUNDLE_SIGNRECTDOCBOTTOM = "signrectDoc_bottom";
	/**
	 * Read with bundle.get and cast to SigPositioningType, so the extra must hold that type or
	 * null.
	 */
	public static final String BUNDLE_SIGPOSITIONING = "SigPositioning";
	/**
	 * Chooses the start-up path: true enables signing at once and starts description polling,
	 * false shows the waiting state and starts plain polling.
	 */
	public static final String BUNDLE_HAS_DESCRIPTION = "has_description";
	public static final String BUNDLE_BINDING_XML = "binding_xml";
	public static final String BUNDLE_BIO_ENCRYP_CERTIFICATE = "bio_encryp_certificat";
	public static final String BUNDLE_TEXTS = "texts";
	public static final String BUNDLE_CREATION_TICKS = "creation_ticks";
	public static final String BUNDLE_TOKEN = "token";
	/**
	 * Parcelable Customer. Its URL and button colours are read by button tinting, the spinner text
	 * colour and every web-service call.
	 */
	public static final String BUNDLE_CUSTOMER = "customer";
	/**
	 * String forms of these values are stored as the move button's tag and compared with equals to
	 * toggle middle mode.
	 */
	private enum MOVE_TAG {
		TO_MIDDLE,
		FROM_MIDDLE,
	}
	// ACTIVITY COMMUNICATION
	public static final String INTENT_BUNDLE_SignatureDataContainer = "SignatureDataContainer";
	public static final String INTENT_BUNDLE_SignAreaDocLeft = "SignAreaDocLeft";
	public static final String INTENT_BUNDLE_SignAreaDocTop = "SignAreaDocTop";
	public static final String INTENT_BUNDLE_SignAreaDocRight = "SignAreaDocRight";
	public static final String INTENT_BUNDLE_SignAreaDocBottom = "SignAreaDocBottom";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxLeft = "SignatureBoundingBoxLeft";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxTop = "SignatureBoundingBoxTop";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxRight = "SignatureBoundingBoxRight";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxBottom = "SignatureBoundingBoxBottom";
	public static final String INTENT_BUNDLE_Screen2DocMatrix = "Screen2DocMatrix";
	public static final String INTENT_BUNDLE_SignatureColors = "SignatureColors";
	public static final String INTENT_BUNDLE_SignatureThicknesses = "Thicknesses";
	public static final String INTENT_BUNDLE_ERROR_CODE = "intent_error_code";
	public static final String INTENT_BUNDLE_ERROR_MESSAGE = "intent_error_message";
	public static final String INTENT_BUNDLE_TOKEN = "intent_bundle_token";
	public static final String INTENT_BUNDLE_BINDING_XML = "intent_binding_xml";
	public static final String INTENT_BUNDLE_BIO_ENCRYP_CERTIFICATE = "intent_bio_encryp_certificat";
	public static final String INTENT_BUNDLE_TEXTS = "intent_texts";
	public static final String INTENT_BUNDLE_CREATION_TICKS = "intent_creation_ticks";
	private SharedPreferences mSettings;
	private Bitmap bitmap = null;
	/**
	 * Sign area in document pixels, built from the four float extras.
	 */
	private RectF signRectDoc;
	/**
	 * Certificate and binding XML come from the launch extras or from the latest GetSignTask
	 * result that has a description; encryptSignature reads both at accept time.
	 */
	private String mBioEncryptCertificate;
	private String mBindingXml;
	private HashMap<String, String> mTexts;
	SigView mView;
	RelativeLayout progressContainer;
	TextView progressTextView;
	/**
	 * Filled by the accept handler before encryptSignature and renderSignatureImage run; both
	 * dereference it.
	 */
	SignatureDataContainer signatureDataContainer = null;
	private ImageButton moveToMiddleButton = null;
	private View acceptButton = null;
	private View retryButton = null;
	private View cancelButton = null;
	private View disconnectButton = null;
	Spinner colorSpinner = null;
	
	/**
	 * Each ...PenEnabled flag below is its device check ANDed with the pen preference, and
	 * anyPenSupported is true when at least one of them is.
	 */
	private boolean galaxyNotePenEnabled = false;
	private boolean flyerPenEnabled = false;
	private boolean thinkPadPenEnabled = false;
	private boolean snapdragonPenEnabled = false;
	private boolean isFlyer = false;
	private boolean isGalaxyNote = false;
	private boolean isThinkPad = false;
	private boolean isQualcommSnapdragonTablet = false;
	private boolean isFonepad = false;
	private boolean fonepadPenEnabled = false;
	private boolean anyPenSupported = false;
	private boolean hasDescription = false;	
	
	/**
	 * Holds the running set-sign-result or cancel task; a new one is only started when this is
	 * null or FINISHED, so at most one such task runs at a time.
	 */
	ConfigChangeAwareAsyncTask<Void, Void, ? extends AbstractWebServiceResult> currentTask = null;
	/**
	 * Guards polling: fetchSignTask starts a new get task only when this is null or FINISHED, so
	 * timer ticks during a running request are dropped.
	 */
	private ConfigChangeAwareGetSignTaskAsyncTask getSignTask = null;
	String mToken;
	long mCreationTicks;
	Customer mCustomer;
	String username;
	String password;
	boolean useCredentials;
	/**
	 * Replaced in onCreate by the value from the network timeout resource.
	 */
	int networkTimeout = 30000;
	boolean debug = false;

	// timers
	private Timer pollTimer = null;
	Timer descriptionPollTimer = null;
	/**
	 * Timer periods in milliseconds for plain polling and description polling.
	 */
	private int pollIntervalMs = 1000;
	private int descriptionPollIntervalMs = 2000;
	/**
	 * Set after a successful submission. Together with a null pollTimer, it tells the forced
	 * Active branch of handleGetSignTaskAsyncTaskResult to resume plain polling.
	 */
	private boolean signed = false;

	/**
	 * Reads preferences and device capabilities, configures SigView, applies launch extras and
	 * retained state, clamps the sign area, then starts one of the two pollers. Polling starts
	 * last so the view and mCustomer are ready before any result arrives.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No Title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		// Load preferences
		mSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// Credentials are joined as username:password into the Authorization header of every
		// request when useCredentials is true.
		username = mSettings.getString(getString(R.string.pref_key_signonphone_server_username), "");
		password = mSettings.getString(getString(R.string.pref_key_signonphone_server_password), "");
		useCredentials = mSettings.getBoolean(getString(R.string.pref_key_signonphone_server_use_credentials), false);
		// Integer.valueOf throws NumberFormatException if the resource string is not a plain
		// integer.
		networkTimeout = Integer.valueOf(getResources().getString(R.string.pref_default_network_timeout));
		debug = getResources().getBoolean(R.bool.pref_default_debug);

		boolean hasTouchscreenMultitouchDistinct = FeatureDetector.hasTouchscreenMultitouchDistinctSupport(this);
		// Only devices whose screen diagonal exceeds the detector's threshold count as tablets;
		// the handedness preference is consulted only for them.
		boolean isTabletDevice =
				(Calculate.CalcScreenDiagonal(getResources()) > FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL);
		
		boolean usePalmProtection = mSettings.getBoolean(getResources().getString(R.string.pref_key_usepalmprotection), getResources().getBoolean(R.bool.pref_default_usepalmprotection));
		boolean useAutoPenDetection = mSettings.getBoolean(getResources().getString(R.string.pref_key_useautopendetection), getResources().getBoolean(R.bool.pref_default_useautopendetection));
		boolean isPenEnabledInPrefs = PenDeviceDetector.isPenEnabledInPrefs(mSettings, this);
		

		isFlyer = PenDeviceDetector.isFlyer(this);
		flyerPenEnabled = isFlyer && isPenEnabledInPrefs;

		isQualcommSnapdragonTablet = PenDeviceDetector.isQualcommSnapdragonTablet(this);
		snapdragonPenEnabled = isQualcommSnapdragonTablet && isPenEnabledInPrefs;

		isGalaxyNote  = PenDeviceDetector.isGalaxyNote(this);
		galaxyNotePenEnabled = isGalaxyNote && isPenEnabledInPrefs;
		isThinkPad  = PenDeviceDetector.isThinkPad();
		thinkPadPenEnabled = isThinkPad && isPenEnabledInPrefs;

		isFonepad = PenDeviceDetector.isFonepad();
		fonepadPenEnabled = isFonepad && isPenEnabledInPrefs;

		if (galaxyNotePenEnabled || flyerPenEnabled || thinkPadPenEnabled || fonepadPenEnabled || snapdragonPenEnabled) {
			anyPenSupported = true;
		}
		
		// Non-tablet devices always stay right-handed, whatever the preference says.
		boolean rightHanded = true;
		if (isTabletDevice) {
			String rightLeft = mSettings.getString(
				getResources().getString(R.string.pref_key_rightlefthanded),
				getResources().getString(R.string.pref_default_rightlefthanded));
			// Only the text "right", in any letter case, means right-handed; any other value gives
			// left-handed.
			rightHanded = rightLeft.equalsIgnoreCase("right");
		}
		setContentView(R.layout.capturesignature);
		String signatureHint = mSettings.getString(
				getResources().getString(R.string.pref_key_leftrightlanguage),
				getResources().getString(R.string.pref_default_leftrightlanguage));
		// Case-sensitive prefix test, so "Left..." gives true while "left..." gives false.
		boolean leftToRight = signatureHint.startsWith("Left");

		mView = (SigView)findViewById(R.id.SigView);
		progressContainer = (RelativeLayout)findViewById(R.id.sigViewProgressContainer);
		progressTextView = (TextView)findViewById(R.id.textViewProgressSigViewInfo);
		
		mView.setSettings(true, hasTouchscreenMultitouchDistinct, isTabletDevice, usePalmProtection, rightHanded, leftToRight, 
				isFlyer, flyerPenEnabled, galaxyNotePenEnabled, isGalaxyNote, thinkPadPenEnabled, isThinkPad, fonepadPenEnabled, isQualcommSnapdragonTablet, snapdragonPenEnabled, anyPenSupported, 
				FeatureDetector.hasPressureSupport(this, anyPenSupported), isPenEnabledInPrefs, useAutoPenDetection);
		
		mView.setBitmapConfig(Bitmaps.getBestBitmapConfig(getResources()));
		
		acceptButton = findViewById(R.id.AcceptButton);
		cancelButton = findViewById(R.id.CancelButton);
		retryButton = findViewById(R.id.RetryButton);
		disconnectButton = findViewById(R.id.DisconnectButton);

		acceptButton.setOnClickListener(acceptClickListener);
		cancelButton.setOnClickListener(cancelClickListener);
		// The retry listener is supplied by the view itself, so clearing strokes is handled there.
		retryButton.setOnClickListener(mView.getRetryClickListener());
		disconnectButton.setOnClickListener(disconnectClickListener);

		moveToMiddleButton = (ImageButton)findViewById(R.id.SigViewToMiddleButton);
		// The move-to-middle button starts hidden and is handed to the view, which controls it
		// from then on.
		moveToMiddleButton.setVisibility(View.GONE);
		mView.setImageButtonToMiddle(moveToMiddleButton);

		ArrayList<Packet> lastPackets = null;
		ArrayList<Integer> lastSignatureColors = null;

		// Customer
		Bundle bundle = this.getIntent().getExtras();
		// mCustomer and mToken are only set inside this block. Later steps such as button tinting,
		// the spinner runnable and every fetch read mCustomer, so the launching Intent must carry
		// extras.
		if (bundle != null) {
			hasDescription = bundle.getBoolean(BUNDLE_HAS_DESCRIPTION);
			// With a description in the extras the view is enabled straight away and the waiting
			// screen is skipped.
			if (hasDescription) {
				mView.setBackgroundImagePath(bundle.getString(BUNDLE_BACKGROUND_IMAGE_PATH));
				signRectDoc = new RectF(bundle.getFloat(BUNDLE_SIGNRECTDOCLEFT), bundle.getFloat(BUNDLE_SIGNRECTDOCTOP),
					bundle.getFloat(BUNDLE_SIGNRECTDOCRIGHT), bundle.getFloat(BUNDLE_SIGNRECTDOCBOTTOM));
				mView.setSignRectDoc(signRectDoc);
				mBindingXml = bundle.getString(BUNDLE_BINDING_XML);
				mBioEncryptCertificate = bundle.getString(BUNDLE_BIO_ENCRYP_CERTIFICATE);
				// Unchecked cast; the extra must be a HashMap<String, String> or a
				// ClassCastException is thrown here.
				mTexts = (HashMap<String, String>)bundle.getSerializable(BUNDLE_TEXTS);
				mCreationTicks = bundle.getLong(BUNDLE_CREATION_TICKS);

				progressTextView.setText("");
				progressContainer.setVisibility(View.INVISIBLE);
				mView.setVisibility(View.VISIBLE);
				mView.setEnabled(true);
				// Pen enabled gives the pen-only hint; a pen-capable device with the pen
				// preference off gives the pen-or-finger hint; any other device gives the
				// finger-only hint.
				if (anyPenSupported) {
					Toast.makeText(this, getString(R.string.toast_signingOnlyPenText), Toast.LENGTH_SHORT).show();
				} else if (isFlyer || isQualcommSnapdragonTablet || isGalaxyNote || isThinkPad || isFonepad) {
					Toast.makeText(this, getString(R.string.toast_signingPenOrFingerText), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.toast_signingOnlyFingerText), Toast.LENGTH_SHORT).show();
				}
			}
			mView.setSignViewToMiddle(true);
			// Because 96 is set here, the preference-based resolution further down only applies
			// when there were no extras and the DPI is still zero or less.
			mView.setDPI(96f);
			mView.setSigPositioning((SigPositioningType)bundle.get(BUNDLE_SIGPOSITIONING));
			mToken = bundle.getString(BUNDLE_TOKEN);
			mCustomer = bundle.getParcelable(BUNDLE_CUSTOMER);
			progressContainer.setVisibility(View.VISIBLE);
			View layoutSig = findViewById(R.id.SigButtonBar);
			layoutSig.setBackgroundColor(mCustomer.mSigButtonBg);
			
			// The layout may define these controls as text Buttons or as ImageButtons. For
			// ImageButtons the cast to Button throws ClassCastException, and the catch tints the
			// image instead.
			try {
				Button acceptTextButton = (Button)findViewById(R.id.AcceptButton);
				acceptTextButton.setTextColor(mCustomer.mSigButtonFg);
				acceptTextButton.getCompoundDrawables()[0].setColorFilter(mCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
				Button retryTextButton = (Button)findViewById(R.id.RetryButton);
				retryTextButton.setTextColor(mCustomer.mSigButtonFg);
				retryTextButton.getCompoundDrawables()[0].setColorFilter(mCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
				Button cancelTextButton = (Button)findViewById(R.id.CancelButton);
				cancelTextButton.setTextColor(mCustomer.mSigButtonFg);
				cancelTextButton.getCompoundDrawables()[0].setColorFilter(mCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
			} catch (Exception e) {
				ImageButton acceptImageButton = (ImageButton)findViewById(R.id.AcceptButton);
				acceptImageButton.setColorFilter(mCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
				ImageButton retryImageButton = (ImageButton)findViewById(R.id.RetryButton);
				retryImageButton.setColorFilter(mCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
				ImageButton cancelImageButton = (ImageButton)findViewById(R.id.CancelButton);
				cancelImageButton.setColorFilter(mCustomer.mSigButtonFg, PorterDuff.Mode.SRC_IN);
			}
		}
		// Shows the token in the progress text; mToken is null here when there were no extras.
		progressTextView.setText(getString(R.string.signonphone_text_view_connected_with_token, mToken));
		
		// Signature color spinner
		colorSpinner = (Spinner)findViewById(R.id.spinnerSignatureColor);
		// The display array and the values array are treated as parallel: a position in one names
		// the same colour in the other.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this,
				R.array.signature_colorArray,
				R.layout.spinner_signature_title);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		colorSpinner.setAdapter(adapter);
		colorSpinner.setOnItemSelectedListener(new SignatureColorListener());

		final String signatureColorText = mSettings.getString(
				getResources().getString(R.string.pref_key_sigcolor),
				getResources().getString(R.string.pref_default_sigcolor));

		List<String> signatureColorValues = Arrays.asList(getResources()
				.getStringArray(R.array.signature_colorValuesArray));
		// indexOf returns -1 when the stored colour is not among the values.
		int signatureColorTextIndex = signatureColorValues.indexOf(signatureColorText);
		colorSpinner.setSelection(signatureColorTextIndex);
		// Posted so it runs after the spinner has been laid out; before layout getChildCount is
		// zero and no text would be tinted.
		colorSpinner.post(new Runnable() {
		    public void run() {
		    	for (int i = 0; i < colorSpinner.getChildCount(); ++i) {
		    		TextView tv = (TextView)colorSpinner.getChildAt(i).findViewById(R.id.spinner_signature_color_textview);
					tv.setTextColor(mCustomer.mSigButtonFg);
		    	}
		    }
		});

		// With a description the signing controls are shown; without one only the disconnect
		// button is visible while the screen waits.
		if (hasDescription) {
			setSigningMode(false);
		} else {
			setSigningMode(true);
		}

		if (mView.getDPI() <= 0) {
			String sigresolution = mSettings.getString(
				getResources().getString(R.string.pref_key_gfx_resolution),
				getResources().getString(R.string.pref_default_gfx_resolution));
			mView.setDPI(Float.valueOf(sigresolution));
		}

		// State saved by onRetainNonConfigurationInstance across a configuration change. Its keys
		// must match the ones written there.
		Object lastNonConfigurationInstance = getLastNonConfigurationInstance();
		if (lastNonConfigurationInstance != null) {
			HashMap<String, ? extends Object> lastState = (HashMap<String, ? extends Object>)lastNonConfigurationInstance;
			lastPackets = (ArrayList<Packet>)lastState.get("packets");
			lastSignatureColors = (ArrayList<Integer>)lastState.get("signatureColors");

			mView.setSignRectScreenLast((RectF)lastState.get("signrectscreenlast"));
			RectF sr = (RectF)lastState.get("signrectdoc");
			// Only a non-empty rectangle replaces the sign area, since
			// onRetainNonConfigurationInstance skips empty ones anyway.
			if (sr != null && !sr.isEmpty()) {
				mView.setSignRectDoc(sr);
			}
			// These three keys are always written when state is retained, so they are present
			// whenever lastState exists.
			mView.setTimeReady4TouchEvents((Long)lastState.get("TimeReady4TouchEvents"));
			mView.setFirstPointAllowed((Boolean)lastState.get("FirstPointAllowed"));
			mView.setIsAnyPenSupported((Boolean)lastState.get("isAnyPenSupported"));

			mView.setSignViewToMiddle(true);
		}
		// Called after the retained pen flag is restored so the hint reflects it.
		mView.setupPenHint();

		// The view always receives non-null packet and colour lists: the retained lists when
		// present, new empty lists otherwise.
		if (lastPackets != null) {
			mView.setSignaturePackets(lastPackets);
		} else {
			mView.setSignaturePackets(new ArrayList<Packet>());
		}
		
		if (lastSignatureColors != null) {
			mView.setSignatureColors(lastSignatureColors);
		} else {
			mView.setSignatureColors(new ArrayList<Integer>());
		}
		
		// A sign area that starts above or left of the document is shifted to 0 while keeping its
		// size. Width and height are captured first because changing left or top would change
		// them. Example: left -20, right 180 gives width 200, and the result is left 0, right 200.
		if (mView.getSignRectDoc().width() > 0 && mView.getSignRectDoc().height() > 0) {
			float orgSigWidth = mView.getSignRectDoc().width();
			float orgSigHeight = mView.getSignRectDoc().height();
			if (mView.getSignRectDoc().left < 0) {
				mView.getSignRectDoc().left = 0;
				mView.getSignRectDoc().right = orgSigWidth;
			}
	
			if (mView.getSignRectDoc().top < 0) {
				mView.getSignRectDoc().top = 0;
				mView.getSignRectDoc().bottom = orgSigHeight;
			}
		}

		// The same choice as the signing mode: one poller runs for the description phase, the
		// other for plain waiting.
		if (hasDescription) {
			startDescriptionPolling();
		} else {
			startPolling();
		}
	}

	// start timers
	private void startDescriptionPolling() {
		// The timer thread starts here; the first tick comes one interval later.
		descriptionPollTimer = new Timer();
		// Captured so a tick already queued on the UI thread does nothing once stopTimers or
		// another start has cleared or replaced the field.
		final Timer timer = descriptionPollTimer;
		// The first run comes one interval after scheduling. TimerTask.run executes on the Timer's
		// own thread, not the UI thread, so the fetch is posted to the UI thread.
		descriptionPollTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (descriptionPollTimer == timer) {
							// Asks for the full task (not description-only) with forceGetSign. The
							// handler then reacts to the task leaving the Active state or
							// restarting without a description.
							fetchSignTask(true, true);
						}
					}
				});
			}
		}, descriptionPollIntervalMs, descriptionPollIntervalMs);
	}

	/**
	 * Plain waiting poller. Each tick fetches the task without forcing, so a newly described task
	 * moves into the description branch. The identity check below drops stale ticks, as in
	 * startDescriptionPolling.
	 */
	private void startPolling() {
		pollTimer = new Timer();
		final Timer timer = pollTimer;
		pollTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (pollTimer == timer) {
							fetchSignTask(false, false);
						}
					}
				});
			}
		}, pollIntervalMs, pollIntervalMs);
	}

	// stop timers
	final void stopTimers() {
		// cancel stops future runs and purge drops the cancelled tasks. Nulling the fields makes
		// runnables already queued on the UI thread skip their fetch through the identity checks.
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer.purge();
			pollTimer = null;
		}
		if (descriptionPollTimer != null) {
			descriptionPollTimer.cancel();
			descriptionPollTimer.purge();
			descriptionPollTimer = null;
		}
	}
	
	/**
	 * Finishes with RESULT_CANCELED on every path, including a plain disconnect. A null Intent is
	 * replaced by an empty one so the caller always gets an Intent.
	 */
	private void finishWithResult(final Intent returnIntent) {
		stopTimers();
		if (mView != null) {
			mView.clear();
		}
		setResult(RESULT_CANCELED, returnIntent == null ? new Intent() : returnIntent);
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
		stopTimers();
	}
	
	/**
	 * Validates that strokes exist, switches to the waiting screen, maps the signature box to
	 * document coordinates, then encrypts, renders and submits. The invisible-view check turns a
	 * second tap during submission into a no-op.
	 */
	private View.OnClickListener acceptClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mView.getSignaturePackets() == null || mView.getSignaturePackets().size() <= 0) {
				runOnUiThread(new Runnable() {
						  public void run() {
								Toast.makeText(SignOnPhoneActivity.getAppContext(), getString(R.string.toast_message_no_signature_available), Toast.LENGTH_SHORT).show();
						  }
						});

				return ;
			}
			
			// The view is hidden below once submission starts, so this test ignores repeated taps.
			if (mView.getVisibility() == View.INVISIBLE) return ;

			setSigningMode(true);

			mView.setVisibility(View.INVISIBLE);
			mView.setEnabled(false);
			progressContainer.setVisibility(View.VISIBLE);
			// Only description polling is stopped here; stopTimers runs just before the request is
			// sent.
			if (descriptionPollTimer != null) {
				descriptionPollTimer.cancel();
				descriptionPollTimer.purge();
				descriptionPollTimer = null;
			}
			progressTextView.setText(getString(R.string.signonphone_text_view_progress_signing_document));

			// The bounding box from the view is mapped through the screen-to-document matrix.
			// mapRect stores the axis-aligned bounds of the mapped rectangle in sigRotDoc, and
			// that rectangle is sent to the server.
			RectF bb = mView.getSignatureBoundingBoxRectF();
			RectF sigRotDoc = new RectF();
			mView.getScreen2DocMatrix().mapRect(sigRotDoc, bb);

			// Must come before encryption and rendering, which both read signatureDataContainer.
			mView.StoreSignature2SignatureDataContainer(false);
			signatureDataContainer = mView.getSignatureDataContainer();
			
			//encrypt the signature
			String signature = encryptSignature();
			// A null means parseBinding found no usable binding or Encrypt threw; the activity
			// then finishes with the token and an error message.
			if (signature == null) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(INTENT_BUNDLE_TOKEN, mToken);
				returnIntent.putExtra(INTENT_BUNDLE_ERROR_CODE, "Error");
				returnIntent.putExtra(INTENT_BUNDLE_ERROR_MESSAGE, "Encrypting signature failed");
				finishWithResult(returnIntent);
				return;
			}
			
			//render signature image and encode as base64 PNG
			String image = renderSignatureImage(bb);
			if (image == null) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra(INTENT_BUNDLE_TOKEN, mToken);
				returnIntent.putExtra(INTENT_BUNDLE_ERROR_CODE, "Error");
				returnIntent.putExtra(INTENT_BUNDLE_ERROR_MESSAGE, "Generating signature image failed");
				finishWithResult(returnIntent);
				return;
			}
			
			// When a task is still running nothing is sent, and the screen stays in the waiting
			// state set above.
			if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
				stopTimers();
				WebService webService = new WebService(mCustomer.mCustomerURL, networkTimeout, debug);
				if (useCredentials) {
					HashMap<String, String> headers = new HashMap<String, String>();
					// The header value is the raw username:password text, with no encoding or
					// scheme prefix.
					headers.put("Authorization", username + ":" + password);
					webService.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
				}
				// The request carries the token, creation ticks, encrypted signature XML, base64
				// PNG and document-space rectangle. Its outcome arrives in
				// handleSetSignTaskResultAsyncTaskResult.
				currentTask = new ConfigChangeAwareSetSignTaskResultAsyncTask(SignOnPhoneCaptureSignature.this, webService, mToken, mCreationTicks, signature, image, sigRotDoc);
				currentTask.setListener(SignOnPhoneCaptureSignature.this);
				currentTask.execute();
			}
		}
	};

	/**
	 * Returns the encrypted container as an XML string, or null when the binding cannot be parsed
	 * or encryption throws. The certificate is taken from the server string rather than the file
	 * system. parseBinding runs twice, so the binding set on the container comes from a second
	 * parse of mBindingXml.
	 */
	final String encryptSignature() {
		String encryptedData = null;
		signatureDataContainer.setUseCertificateFromFileSystem(false);
		signatureDataContainer.setCertificateFromServer(mBioEncryptCertificate);
		if (parseBinding() != null) {
			signatureDataContainer.setBinding(parseBinding());
			try {
				encryptedData = XmlHandling.elementToString(signatureDataContainer.Encrypt(this).ToElement());
			} catch (Exception e) {
				Log.e(SignOnPhoneActivity.DEBUG_TAG, "Error while encrypting singature!", e);
			}
		}
		return encryptedData;
	}
	
	/**
	 * Parses mBindingXml and returns a transaction or hash binding, or null. Any exception,
	 * including the one from a null mBindingXml in StringReader, is swallowed and gives null.
	 */
	private IBinding parseBinding() {
		IBinding signatureBinding = null;
		try {
			SAXBuilder builder = new SAXBuilder();
			// external entities resolve to nothing
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document xmlDoc = builder.build(new StringReader(mBindingXml));
			// The choice is a substring test on the raw XML text, not on the root element name.
			// TransactionBinding is checked first, so XML containing both names yields a
			// transaction binding.
			if (mBindingXml.contains("TransactionBinding")) {
				signatureBinding = SignOnPhoneTransactionBinding.FromXmlElement(xmlDoc.getRootElement());
			} else if (mBindingXml.contains("HashBinding")) {
				signatureBinding = SignOnPhoneHashBinding.FromXmlElement(xmlDoc.getRootElement());
			}
		} catch (Exception ex) {
		}
		return signatureBinding;
	}
	
	@SuppressLint("NewApi")
	private String renderSignatureImage(RectF signatureBoundingBox) {
		Canvas _canvas;
		Path _path;
		Paint _paint;

		_canvas = new Canvas();
		_path = new Path();
		// Pre-sizes the path's storage for about 200 points to cut reallocation while strokes are
		// drawn.
		_path.incReserve(200);

		_paint = new Paint();
		_paint.setAntiAlias(true);
		_paint.setDither(true);
		_paint.setFilterBitmap(true);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeJoin(Paint.Join.ROUND);
		_paint.setStrokeCap(Paint.Cap.ROUND);
		
		final String sigthickness = mSettings.getString(
			getResources().getString(R.string.pref_key_sigthickness),
			getResources().getString(R.string.pref_default_sigthickness));
		// Stroke width comes from the thickness preference; Float.valueOf throws
		// NumberFormatException on non-numeric text.
		float mSigThickness = Float.valueOf(sigthickness);
		_paint.setStrokeWidth(mSigThickness);

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inInputShareable = true;
		bitmapOptions.inPreferredConfig = Bitmaps.getBestBitmapConfig(getResources()); 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bitmapOptions.inMutable = true;
		}

		Bitmap bitmapPicture = null;

		try
		{
			// Math.rint rounds half to even, so a width of 120.5 becomes 120 and 121.5 becomes
			// 122.
			int width = (int)Math.rint(signatureBoundingBox.width());
			int heigth = (int)Math.rint(signatureBoundingBox.height());
			
			Bitmaps.dumpBitmap(bitmapPicture);
			bitmapPicture = Bitmap.createBitmap(width, heigth, bitmapOptions.inPreferredConfig);
			bitmapPicture.eraseColor(Color.TRANSPARENT);
			_canvas.setBitmap(bitmapPicture);
		}
		catch (OutOfMemoryError e)
		{
			// Allocation failure shows dialog 2 and returns null, so the accept handler finishes
			// with the image-generation error.
			showDialog(2);
			return null;
		}
		
		// prepare signature data
		Packet[] sigData = signatureDataContainer.getSignatureData();
		// New Packet objects are built from the originals, so the coordinate edits below change
		// those objects and not the entries of sigData.
		Packet[] sigDataFlipped = new Packet[sigData.length];
		for (int i = 0; i < sigDataFlipped.length; i++) {
			sigDataFlipped[i] = new Packet(sigData[i]);
		}
		float signAreaHeight = signatureDataContainer.getDeviceInfo().SignatureArea.getHeight();
		final int len = sigDataFlipped.length;
		// Each y is reflected within the signature area height, then both axes are shifted by the
		// box's top-left corner. Example: area height 400, packet (150, 300), box left 50 and top
		// 60 gives y 400-300=100, then (100, 40).
		for (int i=0; i < len; i++) {
			sigDataFlipped[i].setYF(signAreaHeight - sigDataFlipped[i].getYF());
			sigDataFlipped[i].setXF(sigDataFlipped[i].getXF() - signatureBoundingBox.left);
			sigDataFlipped[i].setYF(sigDataFlipped[i].getYF() - signatureBoundingBox.top);
		}

		ArrayList<Packet> sigArrayList = new ArrayList<Packet>(Arrays.asList(sigDataFlipped));
		
		int[] intColors = this.mView.getSignatureColorsWithIntArray();
		// Per-packet colours are used only when there is exactly one per packet. Otherwise every
		// packet gets the preference colour, and Color.parseColor throws IllegalArgumentException
		// on an unparsable string.
		if (intColors == null || !(intColors.length == sigData.length)) {
			intColors = new int[sigData.length];
			final String sigColorString = mSettings.getString(getString(R.string.pref_key_sigcolor), getString(R.string.pref_default_sigcolor));
			int sigColor = Color.parseColor(sigColorString);
			for (int q=0;q < sigData.length; ++q) {
				intColors[q] = sigColor;
			}
		}
		
		Draw.rePaintSignature(_canvas, _paint, _path, sigArrayList, intColors, mSigThickness, 0f, 0f);

		//convert bitmap to byte array
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 is ignored by the encoder.
		bitmapPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return Base64.encode(stream.toByteArray());
	}

	// Handle SetSignTaskResult result
	@Override
	public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result) {
		try {
			if (result != null) {
				if (result instanceof SetSignTaskResultResult) {
					SetSignTaskResultResult setSignTaskResult = (SetSignTaskResultResult)result;
					if (setSignTaskResult.isSuccess()) {
						signed = true;
						// Forced fetch: with pollTimer null and signed true, an Active result
						// clears signed and restarts plain polling.
						fetchSignTask(false, true);
						Toast.makeText(SignOnPhoneActivity.getAppContext(), getString(R.string.signonphone_toast_message_sign_successful, (new Date()).toLocaleString()), Toast.LENGTH_SHORT).show();
					} else {
						finishWithError(setSignTaskResult.getErrorCode(), setSignTaskResult.getErrorMessage(), true);
					}
					currentTask = null;
				} else if (result instanceof ErrorResult) {
					ErrorResult setSignTaskResult = (ErrorResult)result;
					Log.w(SignOnPhoneActivity.DEBUG_TAG, "Error result: " + setSignTaskResult.getError());
					finishWithError(setSignTaskResult.getError(), setSignTaskResult.getErrorMessage(), true);
					currentTask = null;
				} else {
					Log.w(SignOnPhoneActivity.DEBUG_TAG, "Unknown result form server");
					finishWithError(getString(R.string.signonphone_dialog_title_error), getString(R.string.signonphone_dialog_text_unknown_server_error), true);
				}
			}
		} catch (Exception e) {
			Log.w(SignOnPhoneActivity.DEBUG_TAG, "Error occuried, please try again: "+e);
			finishWithError(getString(R.string.signonphone_dialog_title_error), getString(R.string.signonphone_dialog_text_unknown_error), true);
		}
		currentTask = null;
	}
	
	// fetch sign task
	private void fetchSignTask(boolean getDescriptionOnly, boolean forceGetSign) {
		if (getSignTask == null || getSignTask.getStatus() == AsyncTask.Status.FINISHED) {
			WebService webService = new WebService(mCustomer.mCustomerURL, networkTimeout, debug);
			if (useCredentials) {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", username + ":" + password);
				webService.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
			}
			getSignTask = new ConfigChangeAwareGetSignTaskAsyncTask(this, webService, mToken, getDescriptionOnly, forceGetSign);
			getSignTask.setListener(this);
			getSignTask.execute();
		}
	}
	
	// Handle Getsigntask result
	@Override
	public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, boolean getDescriptionOnly, boolean forceGetSign) {
		try {
			if (result != null) {
				if (result instanceof GetSignTaskResult) {
					GetSignTaskResult getSignTaskResult = (GetSignTaskResult)result;
					if (getSignTaskResult.isSuccess()) {
						switch (getSignTaskResult.getTaskState()) {
							case Active: {
									// Forced fetches come from description polling and from after
									// a submission. When the task is still Active with a
									// description and no submission is pending, neither inner
									// branch matches, so description polling simply continues.
									if (forceGetSign) {
										// Reached after a successful submission, because
										// stopTimers set pollTimer to null. Returning here skips
										// every later getSignTask reset; the guard in
										// fetchSignTask still accepts the finished task.
										if (pollTimer == null && signed) {
											signed = false;
											startPolling();
											return;
										} else if (!getSignTaskResult.hasDescription()) {
											//started again
											progressTextView.setText(getString(R.string.signonphone_text_view_connected_with_token, mToken));
											// The task became active again without a description,
											// so the screen returns to waiting. Setting signed and
											// forcing another fetch makes the next Active result
											// take the branch above and resume plain polling.
											setSigningMode(true);
											mView.setVisibility(View.INVISIBLE);
											mView.setEnabled(false);
											progressContainer.setVisibility(View.VISIBLE);
											stopTimers();
											// Cleared first so the guard in fetchSignTask lets the
											// next request start even if the current task is not
											// yet marked FINISHED.
											getSignTask = null;
											signed = true;
											fetchSignTask(false, true);
										}

										getSignTask = null;
										break;
									}
	
									if (getSignTaskResult.hasDescription()) {
										//first set the data, second start timer
										if (getDescriptionOnly) {
											// The base64 background is decoded and written through
											// FileHandling, and the returned path is given to the
											// view.
											mView.setBackgroundImagePath(FileHandling.generateSignOnPhoneSigViewBackgroundImage(this, mToken, Base64.decode(getSignTaskResult.getSigningBackgroundImage())));
											// The server sends the area as [x, y, width, height]
											// from the upper left. It becomes left, top,
											// left+width, top+height; for example [100, 200, 300,
											// 80] gives (100, 200, 400, 280).
											mView.setSignRectDoc(new RectF(getSignTaskResult.getSigningAreaInPixelsFromUpperLeft().get(0),
												getSignTaskResult.getSigningAreaInPixelsFromUpperLeft().get(1),
												getSignTaskResult.getSigningAreaInPixelsFromUpperLeft().get(0)+getSignTaskResult.getSigningAreaInPixelsFromUpperLeft().get(2),
												getSignTaskResult.getSigningAreaInPixelsFromUpperLeft().get(1)+getSignTaskResult.getSigningAreaInPixelsFromUpperLeft().get(3)));

											mView.setSignViewToMiddle(true);
											
											mBindingXml = getSignTaskResult.getBindingXml();
											mBioEncryptCertificate = getSignTaskResult.getBiometricEncryptionCertificate();
											mTexts = getSignTaskResult.getTexts();
											mCreationTicks = getSignTaskResult.getCreationTicks();

											// The view is reset after the new area and binding are
											// set, so strokes from an earlier task are not kept.
											mView.reset();
											progressTextView.setText("");
											progressContainer.setVisibility(View.INVISIBLE);
											mView.setVisibility(View.VISIBLE);
											mView.setEnabled(true);

											setSigningMode(false);

											startDescriptionPolling();
										} else {
											// Plain polling has found a description. The poller is
											// stopped and a description-only fetch is made, whose
											// result lands in the branch above.
											if (pollTimer != null) {
												pollTimer.cancel();
												pollTimer.purge();
												pollTimer = null;
											}
											getSignTask = null;
											fetchSignTask(true, false);
										}
									} else {
										// No description yet, so the screen keeps showing the
										// token and keeps waiting.
										progressTextView.setText(getString(R.string.signonphone_text_view_connected_with_token, mToken));
									}
								}
								break;
							case InactiveAccepted: {
									// Inactive states finish with an informational message and
									// return no token.
									finishWithError(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_accepted, mToken), false);
								}
								break;
							case InactiveRejected: {
									finishWithError(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_rejected, mToken), false);
								}
								break;
							case InactiveUndefined: {
									finishWithError(getString(R.string.signonphone_dialog_title_information), getString(R.string.signonphone_dialog_text_inactive_undefined, mToken), false);
								}
								break;
							case Deleted: {
									// Deleted during a forced fetch is reported as an error with
									// the token returned; during plain polling it is reported as
									// success with no token.
									if (forceGetSign) {
										finishWithError("Token does not exist anymore", getString(R.string.signonphone_dialog_text_token_does_not_exist_anymore, mToken), true);
									} else {
										finishWithError(getString(R.string.signonphone_dialog_title_success), getString(R.string.signonphone_dialog_text_success_signatures), false);
									}
								}
								break;
						}
					} else {
						// A failed GetSignTaskResult finishes with the server's error code and
						// message and returns the token.
						finishWithError(getSignTaskResult.getErrorCode(), getSignTaskResult.getErrorMessage(), true);
					}
					getSignTask = null;
				} else if (result instanceof ErrorResult) {
					ErrorResult getSignTaskResult = (ErrorResult)result;
					Log.w(SignOnPhoneActivity.DEBUG_TAG, "Error result: " + getSignTaskResult.getError());
					finishWithError(getSignTaskResult.getError(), getSignTaskResult.getErrorMessage(), true);
				} else {
					Log.w(SignOnPhoneActivity.DEBUG_TAG, "Unknown result form server");
					finishWithError(getString(R.string.signonphone_dialog_title_error), getString(R.string.signonphone_dialog_text_unknown_server_error), true);
				}
			}
		} catch (Exception e) {
			Log.w(SignOnPhoneActivity.DEBUG_TAG, "Error occuried, please try again: "+e);
			finishWithError(getString(R.string.signonphone_dialog_title_error), getString(R.string.signonphone_dialog_text_unknown_error), true);
		}
		getSignTask = null;
	}

	// Handle CancelTask result
	@Override
	public void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult result) {
		try {
			if (result != null) {
				if (result instanceof CancelTaskResult) {
					CancelTaskResult cancelTaskResult = (CancelTaskResult)result;
					startPolling();
					if (!cancelTaskResult.isSuccess()) {
						finishWithError(getString(R.string.signonphone_dialog_title_error), getString(R.string.signonphone_dialog_text_cannot_cancel_task), true);
					}
					currentTask = null;
				} else if (result instanceof ErrorResult) {
					stopTimers();
					ErrorResult cancelTaskResult = (ErrorResult)result;
					Log.w(SignOnPhoneActivity.DEBUG_TAG, "Error result: " + cancelTaskResult.getError());
					finishWithError(cancelTaskResult.getError(), cancelTaskResult.getErrorMessage(), true);
				} else {
					stopTimers();
					Log.w(SignOnPhoneActivity.DEBUG_TAG, "Unknown result form server");
					finishWithError(getString(R.string.signonphone_dialog_title_error), getString(R.string.signonphone_dialog_text_cannot_cancel_task), true);
				}
			}
		} catch (Exception e) {
			stopTimers();
			Log.w(SignOnPhoneActivity.DEBUG_TAG, "Error occuried, please try again: "+e);
			finishWithError(getString(R.string.signonphone_dialog_title_error), getString(R.string.signonphone_dialog_text_cannot_cancel_task), true);
		}
		currentTask = null;
	}

	// change UI to signing mode
	private void setSigningMode(boolean enableSigning) {
		if (enableSigning) {
			acceptButton.setEnabled(false);
			acceptButton.setVisibility(View.GONE);
			retryButton.setEnabled(false);
			retryButton.setVisibility(View.GONE);
			cancelButton.setEnabled(false);
			cancelButton.setVisibility(View.GONE);
			colorSpinner.setEnabled(false);
			colorSpinner.setVisibility(View.GONE);
			disconnectButton.setEnabled(true);
			disconnectButton.setVisibility(View.VISIBLE);
		} else {
			acceptButton.setEnabled(true);
			acceptButton.setVisibility(View.VISIBLE);
			retryButton.setEnabled(true);
			retryButton.setVisibility(View.VISIBLE);
			cancelButton.setEnabled(true);
			cancelButton.setVisibility(View.VISIBLE);
			colorSpinner.setEnabled(true);
			colorSpinner.setVisibility(View.VISIBLE);
			disconnectButton.setEnabled(false);
			disconnectButton.setVisibility(View.GONE);
		}
	}
	
	// set failed result and close activity
	private void finishWithError(String errorCode, String errorMessage, boolean canUseToken) {
		stopTimers();
		Intent returnIntent = new Intent();
		returnIntent.putExtra(INTENT_BUNDLE_TOKEN, canUseToken ? mToken : null);
		returnIntent.putExtra(INTENT_BUNDLE_ERROR_CODE, errorCode);
		returnIntent.putExtra(INTENT_BUNDLE_ERROR_MESSAGE, errorMessage);
		finishWithResult(returnIntent);
	}

	/**
	 * Stops both pollers and switches to the waiting screen, then sends a cancel request if no
	 * other task is running. The view's clickable state is turned off during the handler and
	 * restored at its end.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			view.setClickable(false);

			stopTimers();
			setSigningMode(true);
			mView.setVisibility(View.INVISIBLE);
			mView.setEnabled(false);
			progressContainer.setVisibility(View.VISIBLE);
			if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
				WebService webService = new WebService(mCustomer.mCustomerURL, networkTimeout, debug);
				if (useCredentials) {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", username + ":" + password);
					webService.setRequestHeaderPropertiesAndCustomQueryParams(headers, null);
				}
				currentTask = new ConfigChangeAwareCancelTaskResultAsyncTask(SignOnPhoneCaptureSignature.this, webService, mToken);
				currentTask.setListener(SignOnPhoneCaptureSignature.this);
				currentTask.execute();
			}
			view.setClickable(true);
		}
	};
	
	/**
	 * Returns only the token, with no error code, and finishes through finishWithResult like every
	 * other exit.
	 */
	private View.OnClickListener disconnectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			view.setClickable(false);
			Intent returnIntent = new Intent();
			returnIntent.putExtra(INTENT_BUNDLE_TOKEN, mToken);
			finishWithResult(returnIntent);
		}
	};

	/**
	 * Saves strokes, colours, sign rectangles and touch and pen state for onCreate to restore
	 * after a configuration change. The key strings must match those read there. Rectangles are
	 * saved only when non-empty, and the three view flags are always saved.
	 */
	@Override
	public Object onRetainNonConfigurationInstance ()
	{
		HashMap<String, Object> _lastState = new HashMap<String, Object>();

		ArrayList<Packet> tmpPackets = mView.getSignaturePackets();

		if (tmpPackets != null) {
			_lastState.put("packets", tmpPackets);
		}
		
		ArrayList<Integer> tmpColors = mView.getSignatureColors();
		if (tmpColors != null) {
			_lastState.put("signatureColors", tmpColors);
		}

		if (mView.getSignRectScreenLast() != null && !mView.getSignRectScreenLast().isEmpty()) {
			_lastState.put("signrectscreenlast", mView.getSignRectScreenLast());
		}

		if (mView.getSignRectDoc() != null && !mView.getSignRectDoc().isEmpty()) {
			_lastState.put("signrectdoc", mView.getSignRectDoc());
		}

		_lastState.put("FirstPointAllowed", mView.isFirstPointAllowed());
		_lastState.put("TimeReady4TouchEvents", mView.getTimeReady4TouchEvents());
		_lastState.put("isAnyPenSupported", mView.getIsAnyPenSupported());

		return _lastState;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimers();
		
		if (isFinishing())
		{
			bitmap = Bitmaps.dumpBitmap(bitmap);
			Bitmaps.dumpBitmap(mView.getBackgroundBitmap());
			Bitmaps.dumpBitmap(mView.getGrayBackgroundBitmap());
			Bitmaps.dumpBitmap(mView.getDocumentBackgroundBitmap());
			Bitmaps.dumpBitmap(mView.getSignRectBackgroundBitmap());
		}

		bitmap = null;
		recycleView(mView);
		mView = null;
	}
	
	/**
	 * Walks the view tree and clears backgrounds and image drawables. Each cast that does not fit
	 * (a non-group or non-ImageView) throws ClassCastException and is ignored, so each step
	 * applies only to views of the matching type.
	 */
	private void recycleView(View _view)
	{
		if (_view != null)
		{
			try
			{
				ViewGroup tmpViewGroup = (ViewGroup)_view;
				final int len = tmpViewGroup.getChildCount();
				for (int i = 0; i < len; i++) {
					recycleView(tmpViewGroup.getChildAt(i));
				}
			}
			catch (Exception e) {}
			try
			{
				_view.setBackgroundDrawable(null);
			}
			catch (Exception e) {}
			try
			{
				ImageView _imageView = (ImageView)_view; 
				_imageView.setImageDrawable(null);
				_imageView.setBackgroundDrawable(null);
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Applies the chosen colour from the values array at the selected position and re-tints the
	 * shown title text. Any exception, such as an unparsable colour, is swallowed, leaving the
	 * previous colour.
	 */
	private final class SignatureColorListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			try {
				TextView signatureColorTextView = ((TextView) parent.findViewById(R.id.spinner_signature_color_textview));
				signatureColorTextView.setTextColor(mCustomer.mSigButtonFg);

				final String[] signatureColorValues = getResources().getStringArray(R.array.signature_colorValuesArray);
				mView.setSignatureColor(Color.parseColor(signatureColorValues[pos]));

			} catch (Exception e) {
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	}

	/**
	 * Toggles middle mode on the view and flips the button's tag and icon between the two MOVE_TAG
	 * values. setRotation needs a newer API level, hence the lint suppression. Taps are ignored
	 * while the view is hidden.
	 */
	@SuppressLint("NewApi")
	private ImageButton.OnClickListener moveToMiddleClickListener = new ImageButton.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (mView.getVisibility() == View.INVISIBLE) return;
			view.setClickable(false);
			ImageButton image = (ImageButton)view;
			String tagName = (String)image.getTag();
			//wait for click
			if (tagName.equals(MOVE_TAG.TO_MIDDLE.toString()))
				mView.setMiddleMode(true);
			else
				mView.setMiddleMode(false);

			//set new Image
			if (tagName.equals(MOVE_TAG.TO_MIDDLE.toString())) {

				image.setTag(MOVE_TAG.FROM_MIDDLE.toString());
				image.setImageResource(R.drawable.btn_move_sigview);
				
			} else {
				image.setTag(MOVE_TAG.TO_MIDDLE.toString());
				image.setImageResource(R.drawable.btn_middle_sigview);
				image.setRotation(0f);
			}
			view.setClickable(true);
		}
	};

	/**
	 * The remaining listener callbacks have empty bodies, so results of the other task types are
	 * ignored by this activity.
	 */
	@Override
	public void handleAsyncTaskResult(WebServiceResult result) {
	}

	@Override
	public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result) {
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
	public void handleTaskProgress(String Message, int Progress) {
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
	public void handleGetVersionAsyncTaskResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult result) {
	}

	@Override
	public void handleLoadMappingLogoAsyncTaskResult(byte[] result) {
	}
}
