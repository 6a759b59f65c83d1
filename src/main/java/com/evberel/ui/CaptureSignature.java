/*
 * Hosts a SigView where the user signs, sets it up from preferences, pen-device detection and the
 * starting intent's extras, and returns the captured signature to the caller. onCreate configures
 * the view and restores strokes, colours and geometry from the map that
 * onRetainNonConfigurationInstance saved before a configuration change. Accept turns the view's
 * SignatureDataContainer into an XML string and places it, with bounding box, sign area and
 * screen-to-document matrix, in a result intent. That intent is then broadcast locally for bio
 * verification, shown behind a free-workstep dialog, or returned at once. statusReceiver,
 * registered in onCreate and unregistered in onDestroy, ends the bio path and dismisses the
 * progress dialog that onCreateDialog stored in a field.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.XmlHandling;
import com.evberel.inapp.WorkstepCounter;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CaptureSignature extends Activity
{
	/**
	 * Loaded in onCreate and read again by acceptClicked for the date/location and debug-save
	 * settings.
	 */
	SharedPreferences prefs;

	/**
	 * Dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog; they must
	 * stay distinct because the framework builds and reuses one dialog per id.
	 */
	public static final int DIALOG_BIO_PROGRESS = 3;
	public static final int DIALOG_BIO_VERIFICATION_ERROR = 4;
	public static final int DIALOG_BIO_USER_SUSPENDED_ERROR = 5;
	public static final int DIALOG_BIO_DECRYPT_ERROR = 6;
	public static final int DIALOG_FREE_WORSTEP_SIGNS_LEFT = 7;
	public static final int DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT = 8;
	protected static final int DIALOG_NETWORK_ERROR_GENERIC_UNKNOWN = 1;
	public static final int DIALOG_OUT_OF_MEMORY = 2;

	/* keys for bundle */
	public static final String BUNDLE_SIGPOSITIONING = "SigPositioning";
	/**
	 * Keys read from the starting intent's extras in onCreate; the four signrectDoc keys together
	 * give the sign rect in document coordinates.
	 */
	public static final String BUNDLE_DPI = "DPI";
	public static final String BUNDLE_SIGNRECTDOCLEFT = "signrectDoc_left";
	public static final String BUNDLE_SIGNRECTDOCRIGHT = "signrectDoc_right";
	public static final String BUNDLE_SIGNRECTDOCTOP = "signrectDoc_top";
	public static final String BUNDLE_SIGNRECTDOCBOTTOM = "signrectDoc_bottom";
	public static final String BUNDLE_BACKGROUNDIIMAGEPATH = "hintergrundbildpfad";
	public static final String BUNDLE_BIO_VERIFICATION = "BioVerification";
	public static final String BUNDLE_AKT_RECT_ID = "bundle_aktRectId";
	public static final String BUNDLE_AKT_WORKSTEP_ID = "bundle_aktWorkstepId";

	/* keys for intents */
	public static final String INTENT_BUNDLE_SignatureDataContainer = "SignatureDataContainer";
	/**
	 * Keys under which acceptClicked puts its results into the intent it returns or broadcasts.
	 */
	public static final String INTENT_BUNDLE_SignatureColors = "SignatureColors";
	public static final String INTENT_BUNDLE_Screen2DocMatrix = "Screen2DocMatrix";
	public static final String INTENT_BUNDLE_SignAreaDocLeft = "SignAreaDocLeft";
	public static final String INTENT_BUNDLE_SignAreaDocRight = "SignAreaDocRight";
	public static final String INTENT_BUNDLE_SignAreaDocTop = "SignAreaDocTop";
	public static final String INTENT_BUNDLE_SignAreaDocBottom = "SignAreaDocBottom";
	public static final String INTENT_BUNDLE_SignatureThicknesses = "Thicknesses";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxLeft = "SignatureBoundingBoxLeft";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxTop = "SignatureBoundingBoxTop";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxRight = "SignatureBoundingBoxRight";
	public static final String INTENT_BUNDLE_SignatureBoundingBoxBottom = "SignatureBoundingBoxBottom";
	/**
	 * These use an "ibundle_" prefix, so they differ from the incoming extras keys for the same
	 * ids.
	 */
	public static final String INTENT_BUNDLE_AktRectId = "ibundle_aktRectId";
	public static final String INTENT_BUNDLE_AktWorkstepId = "ibundle_aktWorkstepId";

	/**
	 * Set to null in onDestroy, which is why statusReceiver looks the view up again before using
	 * it.
	 */
	private SigView mView;

	private Bitmap bitmap = null;

	/**
	 * From the BUNDLE_BIO_VERIFICATION extra; when true, Accept waits for a broadcast reply
	 * instead of returning straight away.
	 */
	private boolean bioVerification;
	/**
	 * Both ids pass from the starting extras into the result intent unchanged, and they survive
	 * rotation through the retained map.
	 */
	private String aktRectId;
	private String aktWorkstepId;

	/**
	 * Filled in acceptClicked, after SigView has stored the signature, and then serialised to XML.
	 */
	private SignatureDataContainer signatureDataContainer = null;

	/**
	 * The button's tag holds a MOVE_TAG name as a String, and that tag decides which way the next
	 * click moves the view.
	 */
	private ImageButton buttonSigViewToMiddle = null;
	/**
	 * Created only when DIALOG_BIO_PROGRESS is first shown; statusReceiver dismisses it on every
	 * reply except a request.
	 */
	private ProgressDialog myProgressDialog = null;

	/**
	 * For each device family, the isX flag records detection and the xPenEnabled flag adds the pen
	 * preference; both are computed in onCreate.
	 */
	private boolean galaxyNotePenEnabled = false;
	private boolean flyerPenEnabled = false;
	private boolean thinkPadPenEnabled = false;
	private boolean qualcommPenEnabled = false;
	private boolean isFlyer = false;
	private boolean isGalaxyNote = false;
	private boolean isThinkPad = false;
	private boolean isQualcommSnapdragonTablet = false;
	private boolean isFonepad = false;
	private boolean fonepadPenEnabled = false;
	/**
	 * True as soon as any of the five xPenEnabled flags is true.
	 */
	private boolean penOnly = false;

	/**
	 * Stored in the button tag through toString(); TO_MIDDLE means the next click moves the view
	 * to the middle, FROM_MIDDLE means it moves it back.
	 */
	private enum MOVE_TAG
	{
		TO_MIDDLE,
		FROM_MIDDLE
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registering first means results of a bio verification started from this instance can
		// reach statusReceiver; onDestroy always unregisters it, including on rotation.
		LocalBroadcastManager.getInstance(CaptureSignature.this).registerReceiver(statusReceiver, new IntentFilter(INTENT_BIO_VERIFICATION_ACTION));

		// Android needs window features requested before setContentView, which happens further
		// down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean TouchscreenMultitouchSupport = FeatureDetector
				.hasTouchscreenMultitouchDistinctSupport(this);
		// Large screens are the only ones where the handedness preference is read.
		boolean LargeScreen = Calculate.CalcScreenDiagonal(getResources()) > FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL;
		boolean UsePalmProtection = prefs.getBoolean(getResources().getString(R.string.pref_key_usepalmprotection), getResources().getBoolean(R.bool.pref_default_usepalmprotection));
		boolean UseAutoPenDetection = prefs.getBoolean(getResources().getString(R.string.pref_key_useautopendetection), getResources().getBoolean(R.bool.pref_default_useautopendetection));
		boolean PenEnabled = PenDeviceDetector.isPenEnabledInPrefs(prefs, this);

		isFlyer = PenDeviceDetector.isFlyer(this);
		flyerPenEnabled = isFlyer && PenEnabled;

		isQualcommSnapdragonTablet = PenDeviceDetector.isQualcommSnapdragonTablet(this);
		qualcommPenEnabled = isQualcommSnapdragonTablet && PenEnabled;

		isGalaxyNote = PenDeviceDetector.isGalaxyNote(this);
		galaxyNotePenEnabled = isGalaxyNote && PenEnabled;

		isThinkPad = PenDeviceDetector.isThinkPad();
		thinkPadPenEnabled = isThinkPad && PenEnabled;

		isFonepad = PenDeviceDetector.isFonepad();
		fonepadPenEnabled = isFonepad && PenEnabled;
		
		// pen-only mode as soon as any supported pen device has its pen enabled
		if (galaxyNotePenEnabled || flyerPenEnabled || thinkPadPenEnabled || fonepadPenEnabled || qualcommPenEnabled) penOnly = true;

		// Small screens are always right-handed. On a large screen the stored value is compared to
		// "right" ignoring case, so "Right" gives true and any other value gives false.
		boolean RightHandedMode = (LargeScreen ? prefs.getString(getResources().getString(R.string.pref_key_rightlefthanded), getResources().getString(R.string.pref_default_rightlefthanded)).equalsIgnoreCase("right") : true);

		setContentView(R.layout.capturesignature);

		// Pen-only devices get the pen text. Devices with none of the five families detected get
		// the finger text. A detected device whose pen preference is off gets the pen-or-finger
		// text.
		if (penOnly)
			Toast.makeText(this, getString(R.string.toast_signingOnlyPenText), Toast.LENGTH_SHORT).show();
		else if (!(isFlyer || isQualcommSnapdragonTablet || isGalaxyNote || isThinkPad|| isFonepad))
			Toast.makeText(this, getString(R.string.toast_signingOnlyFingerText), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, getString(R.string.toast_signingPenOrFingerText), Toast.LENGTH_SHORT).show();

		// The match is case-sensitive: only values starting with "Left" count as left-to-right.
		boolean leftToRight = prefs.getString(getResources().getString(R.string.pref_key_leftrightlanguage), getResources().getString(R.string.pref_default_leftrightlanguage)).startsWith("Left");

		mView = (SigView) findViewById(R.id.SigView);
		// setSettings takes a long list of positional booleans, so their order here must match the
		// parameter order in SigView.
		mView.setSettings(false, TouchscreenMultitouchSupport, LargeScreen, UsePalmProtection
				, RightHandedMode, leftToRight, isFlyer, flyerPenEnabled, galaxyNotePenEnabled, isGalaxyNote, thinkPadPenEnabled, isThinkPad, fonepadPenEnabled, isQualcommSnapdragonTablet, qualcommPenEnabled, penOnly, FeatureDetector.hasPressureSupport(this, penOnly), PenEnabled, UseAutoPenDetection);
				
		mView.setBitmapConfig(Bitmaps.getBestBitmapConfig(getResources()));

		View acceptButton = findViewById(R.id.AcceptButton);
		View cancelButton = findViewById(R.id.CancelButton);
		View retryButton = findViewById(R.id.RetryButton);

		buttonSigViewToMiddle = (ImageButton) findViewById(R.id.SigViewToMiddleButton);
		// SigView receives the same button that moveToMiddleClicked handles, and the two share it.
		mView.setImageButtonToMiddle(buttonSigViewToMiddle);

		acceptButton.setOnClickListener(acceptClicked);
		cancelButton.setOnClickListener(cancelClicked);
		// Retry is handled completely by SigView's own listener.
		retryButton.setOnClickListener(mView.getRetryClickListener());
		buttonSigViewToMiddle.setOnClickListener(moveToMiddleClicked);

		Spinner spinner = (Spinner) findViewById(R.id.spinnerSignatureColor);
		// Labels come from signature_colorArray, but SpinnerColorListener indexes
		// signature_colorValuesArray by position, so both arrays must list colours in the same
		// order.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.signature_colorArray, R.layout.spinner_signature_title);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new SpinnerColorListener());

		String sigColor = prefs.getString(getResources().getString(R.string.pref_key_sigcolor), getResources().getString(R.string.pref_default_sigcolor));
		String[] colorValuesArray = getResources().getStringArray(R.array.signature_colorValuesArray);
		// Preselects the stored colour; the resulting selection reaches SigView through
		// SpinnerColorListener.
		spinner.setSelection(Arrays.asList(colorValuesArray).indexOf(sigColor));

		ArrayList<Packet> signaturePackets = null;
		ArrayList<Integer> signatureColors = null;

		// If there are no extras, SigView keeps its defaults, bioVerification stays false and both
		// ids stay null.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null)
		{
			mView.setBackgroundImagePath(bundle.getString(BUNDLE_BACKGROUNDIIMAGEPATH));

			// RectF takes left, top, right, bottom, so the keys are read in that order.
			mView.setSignRectDoc(new RectF(bundle.getFloat(BUNDLE_SIGNRECTDOCLEFT),
					bundle.getFloat(BUNDLE_SIGNRECTDOCTOP),
					bundle.getFloat(BUNDLE_SIGNRECTDOCRIGHT),
					bundle.getFloat(BUNDLE_SIGNRECTDOCBOTTOM)));

			mView.setDPI(bundle.getFloat(BUNDLE_DPI));
			// The positioning type comes out as a plain object and is cast, so the caller must put
			// a SigPositioningType under this key.
			mView.setSigPositioning((SigPositioningType) bundle.get(BUNDLE_SIGPOSITIONING));
			bioVerification = bundle.getBoolean(BUNDLE_BIO_VERIFICATION);

			aktRectId = bundle.getString(BUNDLE_AKT_RECT_ID);
			aktWorkstepId = bundle.getString(BUNDLE_AKT_WORKSTEP_ID);
		}

		// A missing or zero DPI extra, or a negative one, falls back to the resolution preference,
		// which is stored as a string and parsed to float.
		float dpi = mView.getDPI();
		if (dpi <= 0.0f)
			mView.setDPI(Float.valueOf(prefs.getString(getResources().getString(R.string.pref_key_gfx_resolution), getResources().getString(R.string.pref_default_gfx_resolution))));

		// Non-null only when the activity is recreated after onRetainNonConfigurationInstance; its
		// keys must match the ones written there. The values it holds take priority over the
		// intent extras.
		Object retained = getLastNonConfigurationInstance();
		if (retained != null)
		{
			HashMap<Object, Object> config = (HashMap<Object, Object>) retained;

			aktRectId = (String) config.get("last_aktRectId");
			aktWorkstepId = (String) config.get("last_aktWorkstepId");
			signaturePackets = (ArrayList<Packet>) config.get("packets");
			signatureColors = (ArrayList<Integer>) config.get("signatureColors");
			mView.setSignRectScreenLast((RectF) config.get("signrectscreenlast"));
			RectF savedSignrectDoc = (RectF) config.get("signrectdoc");
			// The saved document rect replaces the one from the extras only if it is non-empty,
			// which is also the only case in which it was saved.
			if (savedSignrectDoc != null && !savedSignrectDoc.isEmpty())
			{
				mView.setSignRectDoc(savedSignrectDoc);
			}
			// onRetainNonConfigurationInstance always puts these keys, so the casts unbox entries
			// that exist in the map.
			mView.setTimeReady4TouchEvents((Long) config.get("TimeReady4TouchEvents"));
			mView.setFirstPointAllowed((Boolean) config.get("FirstPointAllowed"));
			mView.setIsAnyPenSupported((Boolean) config.get("isAnyPenSupported"));
			Boolean signViewToMiddleWasEnabled = ((Boolean) config.get("signViewToMiddle"));

			// When the view was in the middle, the button goes back to FROM_MIDDLE with the move
			// icon, so the next click returns the view.
			if (signViewToMiddleWasEnabled)
			{
				buttonSigViewToMiddle.setTag(MOVE_TAG.FROM_MIDDLE.toString());
				buttonSigViewToMiddle.setImageResource(R.drawable.btn_move_sigview);

				// restore state from last rotation
				Object rotation = config.get("signViewRotation");

				if (rotation != null)
				{
					// The rotation is read back as a String and turned into an IconDirection by
					// name, so the stored value must be a constant's exact name.
					mView.rotateToMiddleIcon(SigView.IconDirection.valueOf((String) rotation));
				}

			}
			else
			{
				buttonSigViewToMiddle.setTag(MOVE_TAG.TO_MIDDLE.toString());
				buttonSigViewToMiddle.setImageResource(R.drawable.btn_middle_sigview);
			}

			mView.setSignViewToMiddle(signViewToMiddleWasEnabled);
		}

		// Runs after the retained pen-support flag has been restored.
		mView.setupPenHint();

		// Empty lists are used when nothing was retained, so SigView gets a list here rather than
		// null.
		if (signaturePackets != null)
			mView.setSignaturePackets(signaturePackets);
		else	
			mView.setSignaturePackets(new ArrayList<Packet>());

		if (signatureColors != null)
			mView.setSignatureColors(signatureColors);
		else
			mView.setSignatureColors(new ArrayList<Integer>());

		// shift a sign rect with negative coordinates back to the origin, keeping its size
		if (mView.getSignRectDoc().width() > 0.0f && mView.getSignRectDoc().height() > 0.0f)
		{
			float width = mView.getSignRectDoc().width();
			float height = mView.getSignRectDoc().height();

			// Example: a rect from left -20 to right 80 has width 100 and becomes left 0, right
			// 100; top and bottom are shifted the same way with the height.
			if (mView.getSignRectDoc().left < 0.0f)
			{
				mView.getSignRectDoc().left = 0.0f;
				mView.getSignRectDoc().right = width;
			}
			if (mView.getSignRectDoc().top < 0.0f)
			{
				mView.getSignRectDoc().top = 0.0f;
				mView.getSignRectDoc().bottom = height;
			}
		}
	}

	/**
	 * The framework calls this once per id and reuses the result; later showDialog calls go
	 * through onPrepareDialog, which refreshes what depends on the bundle.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String errorMessage;

		switch (id)
		{
			// The network and out-of-memory dialogs ignore the bundle and only close themselves.
			case DIALOG_NETWORK_ERROR_GENERIC_UNKNOWN:
				builder.setTitle(getString(R.string.error_network));
				builder.setMessage(getString(R.string.error_network_unknown));
				builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				return builder.create();

			case DIALOG_OUT_OF_MEMORY:
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(getString(R.string.error_outofmemory));
				builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				return builder.create();

			case DIALOG_BIO_PROGRESS:
				// Kept in a field so statusReceiver can dismiss it once the verification reply
				// arrives.
				myProgressDialog = new ProgressDialog(this);
				myProgressDialog.setIndeterminate(false);
				myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				myProgressDialog.setMessage(getResources().getString(R.string.hint_bio_verifying));

				return myProgressDialog;

			// All three bio errors share one dialog body; the text comes from the "ErrorMessage"
			// bundle entry, so a bundle is required for these ids.
			case DIALOG_BIO_VERIFICATION_ERROR:
			case DIALOG_BIO_USER_SUSPENDED_ERROR:
			case DIALOG_BIO_DECRYPT_ERROR:
				errorMessage = bundle.getString("ErrorMessage");
				builder.setTitle(getString(R.string.error_generic));
				builder.setMessage(errorMessage);
				builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

				return builder.create();

			// OK returns RESULT_OK with the intent acceptClicked placed in the bundle, then
			// finishes. The signature is handed back only after the user confirms.
			case DIALOG_FREE_WORSTEP_SIGNS_LEFT:
				int freeWorkstepsLeft = bundle.getInt("freeWorkstepSignsLeft");
				String freeCountNextCountDate = bundle.getString("freeWorkstepSignsNextDate");
				final Intent bundleIntent = (Intent) bundle.getParcelable("intentBundleKey");

				builder.setTitle(getString(R.string.hint_generic));
				// Arguments go in as count, then date, matching the placeholders of
				// dialog_message_free_workstep_signs_left.
				builder.setMessage(String.format(getString(R.string.dialog_message_free_workstep_signs_left), freeWorkstepsLeft, freeCountNextCountDate));
				builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						CaptureSignature.this.setResult(RESULT_OK, bundleIntent == null ? new Intent() : bundleIntent);
						CaptureSignature.this.finish();
					}
				});
				return builder.create();

			case DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT:
				int maxFreeSignsCount = bundle.getInt("freeWorkstepSign");
				String freeSignsNextCountDate = bundle.getString("freeWorkstepSignsNextDate");
				final Intent xbundleIntent = (Intent) bundle.getParcelable("intentBundleKey");

				builder.setTitle(getString(R.string.hint_generic));
				// Here the order is date first, then count, to fit
				// dialog_message_free_workstep_signs.
				builder.setMessage(String.format(getString(R.string.dialog_message_free_workstep_signs), freeSignsNextCountDate, maxFreeSignsCount));
				builder.setNeutralButton(R.string.okText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						CaptureSignature.this.setResult(RESULT_OK, (xbundleIntent == null ? new Intent() : xbundleIntent));
						CaptureSignature.this.finish();
					}
				});

				return builder.create();
		}

		// Ids that no case handles produce no dialog.
		return null;
	}

	/**
	 * Runs before each show of a cached dialog. It replaces the message and the neutral button
	 * listener, so OK returns the intent from the current Accept and not the one captured when the
	 * dialog was first built.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle)
	{
		AlertDialog alert;

		switch (id)
		{
			case DIALOG_BIO_VERIFICATION_ERROR:
			case DIALOG_BIO_USER_SUSPENDED_ERROR:
			case DIALOG_BIO_DECRYPT_ERROR:
				String errorMessage = bundle.getString("ErrorMessage");
				alert = (AlertDialog) dialog;
				alert.setMessage(errorMessage);
				break;

			case DIALOG_FREE_WORSTEP_SIGNS_LEFT:
				int freeWorkstepsLeft = bundle.getInt("freeWorkstepSignsLeft");
				String freeCountNextCountDate = bundle.getString("freeWorkstepSignsNextDate");
				final Intent bundleIntent = (Intent) bundle.getParcelable("intentBundleKey");

				alert = (AlertDialog) dialog;
				alert.setMessage(String.format(getString(R.string.dialog_message_free_workstep_signs_left), freeWorkstepsLeft, freeCountNextCountDate));
				alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.okText), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						CaptureSignature.this.setResult(RESULT_OK, bundleIntent == null ? new Intent() : bundleIntent);
						CaptureSignature.this.finish();
					}
				});
				break;

			case DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT:
				int maxFreeSignsCount = bundle.getInt("freeWorkstepSign");
				String freeSignsNextCountDate = bundle.getString("freeWorkstepSignsNextDate");
				final Intent xbundleIntent = (Intent) bundle.getParcelable("intentBundleKey");

				alert = (AlertDialog) dialog;
				alert.setMessage(String.format(getString(R.string.dialog_message_free_workstep_signs), freeSignsNextCountDate, maxFreeSignsCount));
				alert.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.okText), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						CaptureSignature.this.setResult(RESULT_OK, (xbundleIntent == null ? new Intent() : xbundleIntent));
						CaptureSignature.this.finish();
					}
				});

				break;
		}
	}

	/**
	 * Builds the map that onCreate reads back through getLastNonConfigurationInstance after a
	 * configuration change. The packet and colour lists are put into the map as the view returns
	 * them.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		final HashMap<Object, Object> configSaver = new HashMap<Object, Object>();

		configSaver.put("last_aktRectId", aktRectId);
		configSaver.put("last_aktWorkstepId", aktWorkstepId);

		ArrayList<Packet> packets = mView.getSignaturePackets();
		if (packets != null)
		{
			configSaver.put("packets", packets);
		}

		ArrayList<Integer> signatureColors = mView.getSignatureColors();
		if (signatureColors != null)
		{
			configSaver.put("signatureColors", signatureColors);
		}

		// Rects are stored only when non-null and non-empty; onCreate then keeps the rect it
		// already has for any key that is missing.
		if (mView.getSignRectScreenLast() != null && !mView.getSignRectScreenLast().isEmpty())
		{
			configSaver.put("signrectscreenlast", mView.getSignRectScreenLast());
		}

		if (mView.getSignRectDoc() != null && !mView.getSignRectDoc().isEmpty())
		{
			configSaver.put("signrectdoc", mView.getSignRectDoc());
		}

		configSaver.put("FirstPointAllowed", mView.isFirstPointAllowed());
		configSaver.put("TimeReady4TouchEvents", mView.getTimeReady4TouchEvents());
		configSaver.put("isAnyPenSupported", mView.getIsAnyPenSupported());

		configSaver.put("signViewToMiddle", mView.getSignViewToMiddle());
		configSaver.put("signViewRotation", mView.getCurrentRotation());

		return configSaver;

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		LocalBroadcastManager.getInstance(CaptureSignature.this).unregisterReceiver(statusReceiver);

		// Bitmaps are released only when the activity is really finishing, not when it is
		// destroyed for a configuration change.
		if (isFinishing())
		{
			bitmap = Bitmaps.dumpBitmap(bitmap);
			Bitmaps.dumpBitmap(mView.getBackgroundBitmap());
			Bitmaps.dumpBitmap(mView.getGrayBackgroundBitmap());
			Bitmaps.dumpBitmap(mView.getDocumentBackgroundBitmap());
			Bitmaps.dumpBitmap(mView.getSignRectBackgroundBitmap());
		}
		bitmap = null;

		releaseViews(mView);
		mView = null;

	}

	/**
	 * Walks the view tree depth-first. Each cast sits in its own try block, so a view that is not
	 * a ViewGroup or ImageView just skips that step, and the remaining steps still run.
	 */
	private void releaseViews(View v)
	{
		if (v != null)
		{
			try
			{
				ViewGroup vg = (ViewGroup) v;

				int childs = vg.getChildCount();

				for (int i = 0; i < childs; i++)
				{
					View child = vg.getChildAt(i);
					releaseViews(child);
				}

			}

			catch (Exception e)
			{
			}

			try
			{
				v.setBackgroundDrawable(null);

			}
			catch (Exception e)
			{
			}

			try
			{
				ImageView iv = (ImageView) v;

				iv.setImageDrawable(null);
				iv.setBackgroundDrawable(null);
			}
			catch (Exception e)
			{
			}
		}

	}

	/**
	 * Switches SigView's middle mode according to the tag, then flips the tag and icon. Returning
	 * from the middle also resets the button's rotation to 0; setRotation is a newer API, hence
	 * the lint suppression.
	 */
	@SuppressLint("NewApi")
	private View.OnClickListener moveToMiddleClicked = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.setClickable(false);

			ImageButton button = (ImageButton) v;
			String tag = (String) button.getTag();

			// The tag is read once, before it changes, so both checks below see the same
			// direction.
			if (tag.equals(MOVE_TAG.TO_MIDDLE.toString()))
			{
				mView.setMiddleMode(true);
			}
			else
			{
				mView.setMiddleMode(false);
			}

			if (tag.equals(MOVE_TAG.TO_MIDDLE.toString()))
			{
				button.setTag(MOVE_TAG.FROM_MIDDLE.toString());
				button.setImageResource(R.drawable.btn_move_sigview);
			}
			else
			{
				button.setTag(MOVE_TAG.TO_MIDDLE.toString());
				button.setImageResource(R.drawable.btn_middle_sigview);

				button.setRotation(0.0f);
			}

			v.setClickable(true);
		}
	};

	/**
	 * With no strokes, only a toast is shown and the activity stays open. Otherwise the button is
	 * disabled, a result intent is built, and the activity leaves along one of three paths: bio
	 * verification, a free-workstep dialog, or an immediate RESULT_OK.
	 */
	private View.OnClickListener acceptClicked = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (mView.getSignaturePackets() == null || mView.getSignaturePackets().size() <= 0)
			{
				Toast.makeText(v.getContext(), getString(R.string.toast_message_no_signature_available), Toast.LENGTH_SHORT).show();

			}
			else
			{
				v.setClickable(false);

				// The free-workstep check decides whether the "signed with" text is shown and
				// which dialog, if any, comes before the result is returned.
				WorkstepFreeCounterlistCheckResult workstepFreeCounterlistCheckResult = DocumentImage.check4Workstep2BAdded2FreeCounterList(aktWorkstepId);
				ShowSignedWithResult showSignedWith = DocumentImage.getShowSignedWithResult(WorkstepCounter.isFreeSigningAvailable(workstepFreeCounterlistCheckResult));
				int freeWorkstepsLeft = DocumentImage.getFreeWorkstepsLeft();
				String freeCountNextCountDate = DocumentImage.getNextNewCounterDate().toLocaleString();
				int showFreeWorkstepsLeftDialog = WorkstepCounter.showFreeWorkstepsLeftDialog(workstepFreeCounterlistCheckResult, showSignedWith, freeWorkstepsLeft);
				boolean showSigned = WorkstepCounter.showSignedWith(showSignedWith);

				boolean signDateLocation = prefs.getBoolean(getResources().getString(R.string.pref_key_show_date_location_signature), getResources().getBoolean(R.bool.pref_default_show_date_location_signature));

				RectF signatureBoundingBox = mView.getSignatureBoundingBoxRectF();

				// If date/location or "signed with" text is drawn, the box is widened to the last
				// screen sign rect. Example: box (10,10,50,30) joined with rect (0,0,100,40) gives
				// (0,0,100,40).
				if (signDateLocation || showSigned)
				{
					RectF writeStuffRect = mView.getSignRectScreenLast();

					signatureBoundingBox.left = Math.min(signatureBoundingBox.left, writeStuffRect.left);
					signatureBoundingBox.right = Math.max(signatureBoundingBox.right, writeStuffRect.right);
					signatureBoundingBox.top = Math.min(signatureBoundingBox.top, writeStuffRect.top);
					signatureBoundingBox.bottom = Math.max(signatureBoundingBox.bottom, writeStuffRect.bottom);
				}

				// The container has to be stored before getSignatureDataContainer is read on the
				// next lines.
				mView.StoreSignature2SignatureDataContainer(prefs.getBoolean(getResources().getString(R.string.pref_key_debug_savesigdatacontainer), getResources().getBoolean(R.bool.pref_default_savesigdatacontainer)));

				signatureDataContainer = mView.getSignatureDataContainer();

				String sigdatastring = XmlHandling.elementToString(signatureDataContainer.ToXmlElement());

				Intent intent = new Intent();
				intent.putExtra(INTENT_BUNDLE_SignatureDataContainer, sigdatastring);
				intent.putExtra(INTENT_BUNDLE_SignatureColors, mView.getSignatureColorsWithIntArray());

				// Holds the nine values of the 3x3 screen-to-document matrix in Matrix.getValues
				// order.
				float[] mappings = new float[9];
				mView.getScreen2DocMatrix().getValues(mappings);

				intent.putExtra(INTENT_BUNDLE_AktRectId, aktRectId);
				intent.putExtra(INTENT_BUNDLE_AktWorkstepId, aktWorkstepId);
				intent.putExtra(INTENT_BUNDLE_Screen2DocMatrix, mappings);
				intent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxLeft, signatureBoundingBox.left);
				intent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxTop, signatureBoundingBox.top);
				intent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxRight, signatureBoundingBox.right);
				intent.putExtra(INTENT_BUNDLE_SignatureBoundingBoxBottom, signatureBoundingBox.bottom);
				intent.putExtra(INTENT_BUNDLE_SignAreaDocLeft, mView.getSignAreaDoc().left);
				intent.putExtra(INTENT_BUNDLE_SignAreaDocTop, mView.getSignAreaDoc().top);
				intent.putExtra(INTENT_BUNDLE_SignAreaDocRight, mView.getSignAreaDoc().right);
				intent.putExtra(INTENT_BUNDLE_SignAreaDocBottom, mView.getSignAreaDoc().bottom);

				// The progress dialog is shown before sending, so statusReceiver can dismiss it
				// later. The request goes out with the action this activity listens on, but its
				// status 1 matches none of the receiver's branches, so the activity ignores its
				// own request.
				if (bioVerification)
				{
					showDialog(DIALOG_BIO_PROGRESS);

					intent.setAction(INTENT_BIO_VERIFICATION_ACTION);
					intent.putExtra(INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, BIO_VERIFICATION_REQUEST);

					LocalBroadcastManager.getInstance(CaptureSignature.this).sendBroadcast(intent);
				}
				else
				{
					// A positive result shows the remaining-count dialog, zero shows the
					// no-free-signs dialog, and a negative value returns the result at once.
					if (showFreeWorkstepsLeftDialog > 0)
					{
						Bundle bundle = new Bundle();
						bundle.putInt("freeWorkstepSignsLeft", freeWorkstepsLeft);
						bundle.putString("freeWorkstepSignsNextDate", freeCountNextCountDate);
						bundle.putParcelable("intentBundleKey", intent);

						showDialog(DIALOG_FREE_WORSTEP_SIGNS_LEFT, bundle);
					}
					else if (showFreeWorkstepsLeftDialog == 0)
					{
						Bundle bundle = new Bundle();
						// The zero case shows the maximum free count instead of the remaining
						// count.
						int maxFreeSigns = DocumentImage.getMaxFreeWorksteps();
						bundle.putInt("freeWorkstepSign", maxFreeSigns);
						bundle.putString("freeWorkstepSignsNextDate", freeCountNextCountDate);
						bundle.putParcelable("intentBundleKey", intent);

						showDialog(DIALOG_NO_FREE_WORSTEP_SIGNS_LEFT, bundle);
					}
					else
					{
						setResult(RESULT_OK, (intent == null ? new Intent() : intent));

						finish();
					}
				}
			}
		}

	};

	/**
	 * Clears the strokes and returns RESULT_CANCELED with an empty intent.
	 */
	private View.OnClickListener cancelClicked = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			v.setClickable(false);

			mView.clear();

			setResult(RESULT_CANCELED, new Intent());

			finish();
		}
	};

	/**
	 * Handle spinner to change the signature colors.
	 *
	 */
	private final class SpinnerColorListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			String[] colorValuesArray = getResources().getStringArray(R.array.signature_colorValuesArray);

			int penColor = Color.parseColor(colorValuesArray[position]);
			mView.setSignatureColor(penColor);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			// no need to do anything
		}
	}

	/**
	 * Handles bio-verification replies. Status and error code default to -1 when absent. Each
	 * reply other than a request dismisses myProgressDialog, which acceptClicked created before
	 * broadcasting.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			int status = intent.getIntExtra(INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY, -1);
			int errorCode = intent.getIntExtra(INTENT_BIO_VERIFICATION_ERROR_CODE_BUNDLE_KEY, -1);

			// mView is null once onDestroy has run, so it is looked up again by id.
			if (mView == null)
				mView = (SigView) findViewById(R.id.SigView);

			// Success finishes with RESULT_FIRST_USER and an empty intent, not RESULT_OK and the
			// signature intent.
			if (status == BIO_VERIFICATION_OK)
			{
				myProgressDialog.dismiss();
				CaptureSignature.this.setResult(RESULT_FIRST_USER, new Intent());
				finish();
			}
			else if (status == BIO_VERIFICATION_ERROR)
			{
				// The view is cleared and Accept, which acceptClicked disabled, becomes clickable
				// again so the user can sign once more.
				myProgressDialog.dismiss();
				if (mView != null)
				{
					mView.clear();
					Button accept = (Button) findViewById(R.id.AcceptButton);
					if (accept != null)
						accept.setClickable(true);
				}
				// A non-negative code is used as a string resource id for the message; the -1
				// default shows no dialog.
				if (errorCode >= 0)
				{
					String ErrorMessage = getString(errorCode);

					Bundle argsBundle = new Bundle();
					argsBundle.putString("ErrorMessage", ErrorMessage);
					showDialog(DIALOG_BIO_VERIFICATION_ERROR, argsBundle);
				}
			}
			else if (status == BIO_VERIFICATION_DECRYPT_ERROR)
			{
				myProgressDialog.dismiss();
				if (mView != null)
				{
					mView.clear();
					Button accept = (Button) findViewById(R.id.AcceptButton);
					if (accept != null)
						accept.setClickable(true);
				}
				if (errorCode >= 0)
				{
					String ErrorMessage = getString(errorCode);

					Bundle argsBundle = new Bundle();
					argsBundle.putString("ErrorMessage", ErrorMessage);
					showDialog(DIALOG_BIO_DECRYPT_ERROR, argsBundle);
				}
			}
			else if (status == BIO_VERIFICATION_USER_SUSPENDED_ERROR)
			{
				myProgressDialog.dismiss();
				if (mView != null)
				{
					mView.clear();
					Button accept = (Button) findViewById(R.id.AcceptButton);
					if (accept != null)
						accept.setClickable(true);
				}
				if (errorCode >= 0)
				{
					String ErrorMessage = getString(errorCode);

					Bundle argsBundle = new Bundle();
					argsBundle.putString("ErrorMessage", ErrorMessage);
					showDialog(DIALOG_BIO_USER_SUSPENDED_ERROR, argsBundle);
				}
			}
			else if (status == BIO_VERIFICATION_OTHER_ERROR)
			{
				// Unlike the other error branches, this one cancels the activity, and only when
				// the view is still there.
				myProgressDialog.dismiss();
				if (mView != null)
				{
					mView.clear();

					CaptureSignature.this.setResult(RESULT_CANCELED, new Intent());
					finish();
				}
			}
		}
	};

	/**
	 * Numeric status codes carried under INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY; each error
	 * number also appears in its matching ..._CODE string.
	 */
	public static final int BIO_VERIFICATION_USER_SUSPENDED_ERROR = 13407;
	public static final String BIO_VERIFICATION_USER_SUSPENDED_ERROR_CODE = "ERROR_13407";
	public static final int BIO_VERIFICATION_DECRYPT_ERROR = 13409;
	public static final String BIO_VERIFICATION_DECRYPT_ERROR_CODE = "ERROR_13409";

	public static final int BIO_VERIFICATION_OK = 2;
	public static final int BIO_VERIFICATION_REQUEST = 1;
	public static final int BIO_VERIFICATION_OTHER_ERROR = 3;
	public static final int BIO_VERIFICATION_ERROR = 12864;

	/**
	 * This one action is used both to register statusReceiver and to send the verification
	 * request.
	 */
	public static final String INTENT_BIO_VERIFICATION_ACTION = "bio-verification";
	public static final String INTENT_BIO_VERIFICATION_STATUS_BUNDLE_KEY = "status";
	public static final String INTENT_BIO_VERIFICATION_ERROR_CODE_BUNDLE_KEY = "internalErrorCode";

	public static final String BIO_VERIFICATION_ERROR_CODE = "ERROR_12864";

	/**
	 * Reports every key-down as handled without passing it to Activity's default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        return true;
    }
}
