package com.evberel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberel.enums.SigPositioningType;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.Draw;
import com.evberel.helper.Emulator;
import com.evberel.helper.LibraryLoader;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.AppContext;
import com.evberel.signature.CapturingComponentInformation;
import com.evberel.signature.DeviceInformation;
import com.evberel.signature.Dimension;
import com.evberel.signature.GeneralInfo;
import com.evberel.signature.Packet;
import com.evberel.signature.PressureInformation;
import com.evberel.signature.SignatureArea;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.TimeInformation;
import com.evberel.signature.ZAxisInformation;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The signature view is responsible for drawing and capturing a signature.
 */
public class SigView extends ImageView {

    /**
     * Capacity of the four per-pointer buffers; it is read when each view is constructed, so
     * activeIndex must stay below this value.
     */
    private static int maxPoints = 256;

    private static final String logTag = SigView.class.getSimpleName();

    /**
     * The only message code the timeout loop posts to itself; the handler callback leaves any
     * other code unhandled.
     */
    private static final int TIMEOUT_HANDLER_LOOP_MESSAGE = 0;

    /**
     * When set and no earlier pen flag matches in onTouchEvent, events without a stylus pointer
     * found by findPenPointer are consumed without drawing.
     */
    private boolean penToolTypeSupported;
    private boolean extraPenOption;

    /**
     * The background bitmap, <b>reduced</b> by the area allowed to sign.
     */
    private Bitmap documentBitmap;

    /**
     * The bitmap created from the sign rectangle in the document.
     */
    private Bitmap signRectBitmap;

    /**
     * If set, the sign rectangle is shown in its physical size.
     */
    private boolean physicalSizeMode;

    /**
     * Arrow button for middle mode; onSizeChanged hides it or rotates it through
     * rotateToMiddleIcon, so it must be set before a layout reaches that code.
     */
    private ImageButton middleIconButton;

    /**
     * The bitmap the signature strokes are drawn into.
     */
    private Bitmap signatureBitmap;

    /**
     * The gray background bitmap used in middle and zoomed out mode.
     */
    private Bitmap grayBackgroundBitmap;

    /**
     * Scale factor between document coordinates and screen coordinates.
     */
    private float scaleFactor;

    /**
     * The bitmap background created from the document.
     */
    private Bitmap backgroundBitmap;

    /**
     * Number of move steps of the current stroke.
     */
    private int pointCounter;

    /**
     * Makes findNearestPointer prefer the candidate pointer with the smallest x instead of the
     * largest.
     */
    private boolean rightToLeft;
    /**
     * Lets finger input pick a pointer other than the one that went down first, and makes
     * releaseTouch follow index shifts when other pointers lift.
     */
    private boolean pointerSwitchEnabled;
    /**
     * Chooses whether midLimitX and farLimitX are measured from the left or the right edge of
     * limitRect, and which side of the band findNearestPointer searches.
     */
    private boolean selectFromRight;

    /**
     * The size (in cm) to show the signature field in.
     */
    private float fieldSize;

    /**
     * The information about the position of the area which is allowed to contain signature strokes.
     */
    private SigPositioningType sigPositioning;

    /**
     * File of the document image; null or an empty string makes onSizeChanged derive the sign
     * rectangle from the captured signature bounds instead.
     */
    private String backgroundImagePath;
    /**
     * Read only by clear(), where it decides whether externalPenSupported alone makes
     * anyPenSupported true.
     */
    private boolean penHintFlag;

    /**
     * The time of the last touch event.
     */
    private long lastTouchTime;

    /**
     * The aspect ratio of the sign rectangle (x divided by y).
     */
    private float aspectRatio;

    /**
     * Size from the last onSizeChanged call, passed back in when setMiddleMode or reset rerun the
     * layout.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Middle x limit of the limit rectangle.
     */
    private float midLimitX;

    /**
     * Two thirds x limit of the limit rectangle.
     */
    private float farLimitX;

    /**
     * The core strokes of the user.
     */
    private ArrayList<Packet> signaturePackets;

    /**
     * Previous size from the last onSizeChanged call, passed back on relayout so the first-layout
     * check for touchReadyTime sees the same values.
     */
    private int oldViewWidth;
    private int oldViewHeight;

    /**
     * Parallel list holding one color per packet in signaturePackets; every code path that adds a
     * packet also adds the current signatureColor here.
     */
    private ArrayList<Integer> signatureColors;

    /**
     * Record which document edges the visible area had to be clamped to; they decide whether the
     * middle button is shown and which edge stays anchored when the area is shrunk.
     */
    private boolean clippedTop;
    private boolean clippedBottom;
    private boolean clippedLeft;
    private boolean clippedRight;

    /**
     * The canvas drawing into the signature bitmap.
     */
    private Canvas drawCanvas;

    /**
     * Middle mode keeps the sign rectangle centered in the view even past the document edges,
     * fills the uncovered area gray and shifts everything by the sign offsets.
     */
    private boolean signViewInMiddle;

    /**
     * The offset of the view on the document (in document coordinates).
     */
    private float offsetX;

    /**
     * The offset of the view on the document (in document coordinates).
     */
    private float offsetY;

    /**
     * The offset of the sign rectangle in screen coordinates.
     */
    private float signOffsetX;

    /**
     * The offset of the sign rectangle in screen coordinates.
     */
    private float signOffsetY;

    /**
     * Document units by which the visible area starts above the document top in middle mode; it
     * shifts the crop and draw position of the document bitmap.
     */
    private float topOffset;

    /**
     * Direction of the largest clipping in middle mode, used to rotate the middle button; stays
     * null until such a layout happens.
     */
    private IconDirection currentRotation;

    /**
     * The points of the current stroke.
     */
    private PointF[] touchPoints;
    /**
     * Pressure of the sample stored in touchPoints at the same index, used to detect pressure
     * changes while a stroke is drawn.
     */
    private float[] touchPressures;
    /**
     * Sample staged from the current event; it is copied into touchPoints only once continueStroke
     * has decided how the segment relates to limitRect.
     */
    private PointF[] nextTouchPoints;
    private float[] nextTouchPressures;

    /**
     * The point with the largest x drawn.
     */
    private PointF maxXPoint;

    /**
     * The point with the smallest x drawn.
     */
    private PointF minXPoint;

    /**
     * The last point drawn.
     */
    private PointF lastPoint;

    /**
     * Index into touchPoints array for the current event.
     */
    private int activeIndex;

    /**
     * primary pointer index of the current path
     */
    private int pointerIndex;

    /**
     * primary pointerId of the current path
     */
    private int pointerId;

    /**
     * The screen coordinates, that are allowed to create a signature.
     */
    private RectF limitRect;

    /**
     * True only for the move step in which a stroke re-enters limitRect; continueStroke then
     * starts a new stroke at the border point.
     */
    private boolean insideField;
    /**
     * True after continueStroke ended a stroke at the limit border, so releaseTouch only resets
     * tracking instead of finishing the stroke a second time.
     */
    private boolean clampedToBorder;

    /**
     * The sign rectangle of the document in document coordinates.
     */
    private RectF signRectDoc;

    /**
     * The sign rectangle of the document in view coordinates.
     */
    private RectF signRectLayout;

    /**
     * The sign rectangle in view coordinates, shifted by the sign offsets.
     */
    private RectF boundingRect;

    /**
     * The document area shown in the view (in document coordinates).
     */
    private RectF signAreaDoc;

    /**
     * The viewRect for the view.
     */
    private RectF viewRect;

    /**
     * The area of the view covered by the document.
     */
    private RectF intersectRect;

    /**
     * The zoomed out mode (to see the whole document within the view).
     */
    private boolean zoomedOut;

    /**
     * The screen rectangle the signature packets were last mapped to.
     */
    private RectF signRectScreenLast;

    /**
     * Despite its name, it is used only to map stored packet coordinates from signRectScreenLast
     * onto the new signRectLayout after a size change.
     */
    private Matrix screenFromDocMatrix;
    /**
     * Maps view coordinates to document coordinates in signAreaDoc; the shifting loop in
     * onSizeChanged rebuilds it in the opposite direction and inverts it in place to keep this
     * direction.
     */
    private Matrix screen2DocMatrix;

    /**
     * Document size in pixels as read from the image header, or the size of the placeholder bitmap
     * when the image gives no size.
     */
    private int docWidth;
    private int docHeight;

    /**
     * Color appended to signatureColors for every new packet; setSignatureColor changes it
     * together with the paints.
     */
    private int signatureColor;
    /**
     * Base stroke width from the preferences; with pressure support the drawn width is this value
     * times the event pressure.
     */
    private float strokeWidth;

    /**
     * The dpi of the device.
     */
    private float dpi;

    /**
     * allows the SigView to capture the first signature point, even if the touch events are not ready.
     */
    private boolean firstPointAllowed;

    /**
     * The dataset that contains the signature and all normalization functionalities.
     */
    protected SignatureDataContainer mSignatureData;

    /**
     * Set by the first accepted touch of a signature and cleared by the timeout check or clear(),
     * so onSignatureStart and onSignatureTimeout fire once per signature.
     */
    private boolean signInProgress;
    private boolean spenSupported;
    private boolean htcPenSupported;
    private boolean htcEventEnabled;
    private boolean spenEventEnabled;
    /**
     * Once true, the auto-detect branch of onTouchEvent drops every event not recognised as a pen
     * event, except on an emulator.
     */
    private boolean anyPenSupported;
    private boolean stylusToolTypeSupported;
    /**
     * Makes finger input choose its pointer through findNearestPointer on touch down and, without
     * pen support, on every move.
     */
    private boolean hasSnapToArea;
    /**
     * Switches packets to event pressure times 1024 and the drawn width to pressure times
     * strokeWidth; continueStroke may set it at runtime when it detects a stylus.
     */
    private boolean pressureSupported;
    /**
     * Enables the stylus pointer search in touchDown and onTouchEvent, and the per-pressure-change
     * segments in continueStroke.
     */
    private boolean penModeFlag;
    private boolean extraStylusOption;
    private boolean externalPenSupported;
    private boolean showWatermark;

    /**
     * Pixel format for every bitmap this view creates.
     */
    private Bitmap.Config bitmapConfig;

    /**
     * Click listener for a retry control; it keeps the clicked view unclickable while clear()
     * runs.
     */
    private View.OnClickListener retryClickListener;

    /**
     * Created with a callback only, so it runs on the looper of the thread that constructs the
     * view; the message loop starts when the view is attached.
     */
    private Handler timeoutHandler;

    /**
     * Checks if the current device is an emulator.
     */
    private boolean isEmulator;

    /**
     * Receivers of start and timeout notifications; ArrayList keeps duplicates, so a listener
     * added twice is called twice.
     */
    private ArrayList<SignatureTimeoutListener> timeoutListeners;

    /**
     * Cached in the constructor; setSettings re-reads the preferences and rebuilds signPaint from
     * them.
     */
    private Resources resources;
    private SharedPreferences preferences;

    /**
     * Paint used in drawing signature strokes.
     */
    private Paint signPaint;

    /**
     * Paint used in drawing single dots.
     */
    private Paint dotPaint;

    /**
     * Paint used to draw the cropped signature in getSignatureBitmap; it copies signPaint's
     * settings with gray color and width 1.
     */
    private Paint framePaint;

    /**
     * Its xdpi and ydpi turn the view size into centimetres when the field size is fitted in
     * onSizeChanged.
     */
    private DisplayMetrics displayMetrics;

    /**
     * The path for the real strokes to draw on the view.
     */
    private Path strokePath;

    /**
     * The path for the dots, that should be drawn, when selecting only one point.
     */
    private Path dotPath;

    /**
     * Paint for drawing bitmaps.
     */
    private Paint bitmapPaint;

    private Paint grayPaint;

    /**
     * Overlay paint, to illustrate outside of sign rectangle
     */
    private Paint overlayPaint;

    /**
     * The timestamp when the view is ready for any touch events.
     */
    private long touchReadyTime;

    /**
     * Notifies each listener when a signature is in progress and the last accepted touch is more
     * than 1200 ms old; clearing signInProgress first keeps later loop ticks silent until a new
     * touch arrives. Example: last touch at 10 000 ms and a check at 11 300 ms gives a gap of
     * 1300, so listeners are called.
     */
    private void checkSignatureTimeout() {
        if (this.signInProgress && System.currentTimeMillis() - this.lastTouchTime > 1200L) {
            this.signInProgress = false;
            Iterator<SignatureTimeoutListener> iterator = this.timeoutListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onSignatureTimeout();
            }
        }
    }

    /**
     * Posts the next loop message 500 ms ahead; the handler callback runs the check and calls this
     * again, so the loop keeps itself alive until onDetachedFromWindow removes pending messages.
     */
    private void scheduleTimeoutCheck() {
        this.timeoutHandler.sendMessageDelayed(this.timeoutHandler.obtainMessage(TIMEOUT_HANDLER_LOOP_MESSAGE), 500L);
    }

    /**
     * Sets defaults, loads stroke color and width from the default shared preferences and builds
     * the reusable paints and paths; signaturePackets and signatureColors are not created here.
     */
    public SigView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.clippedTop = false;
        this.clippedBottom = false;
        this.clippedLeft = false;
        this.clippedRight = false;
        this.drawCanvas = new Canvas();
        this.signViewInMiddle = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.signOffsetX = 0;
        this.signOffsetY = 0;
        this.topOffset = 0;
        this.currentRotation = null;
        // One slot per possible pointer index; the slots are filled with PointF objects further
        // down so touch handling can set them in place without allocating.
        this.touchPoints = new PointF[maxPoints];
        this.touchPressures = new float[maxPoints];
        this.nextTouchPoints = new PointF[maxPoints];
        this.nextTouchPressures = new float[maxPoints];
        this.maxXPoint = new PointF();
        this.minXPoint = new PointF();
        this.lastPoint = new PointF();
        this.activeIndex = -1;
        this.pointerIndex = -1;
        this.pointerId = -1;
        this.limitRect = new RectF();
        this.insideField = false;
        this.clampedToBorder = false;
        this.signRectDoc = new RectF();
        this.signRectLayout = new RectF();
        this.boundingRect = new RectF();
        this.signAreaDoc = new RectF();
        this.viewRect = new RectF();
        this.intersectRect = new RectF();
        this.zoomedOut = false;
        this.signRectScreenLast = new RectF();
        this.screenFromDocMatrix = new Matrix();
        this.screen2DocMatrix = new Matrix();
        this.docWidth = 0;
        this.docHeight = 0;
        this.signatureColor = Color.BLACK;
        this.strokeWidth = 8;
        // -1 marks that no dpi was given; the value is only stored and returned by getDPI and
        // setDPI.
        this.dpi = -1;
        this.firstPointAllowed = false;
        this.mSignatureData = new SignatureDataContainer();
        this.signInProgress = false;
        this.spenSupported = false;
        this.htcPenSupported = false;
        this.htcEventEnabled = false;
        this.spenEventEnabled = false;
        this.anyPenSupported = false;
        this.stylusToolTypeSupported = false;
        this.hasSnapToArea = false;
        this.pressureSupported = false;
        this.penModeFlag = false;
        this.extraStylusOption = false;
        this.externalPenSupported = false;
        this.showWatermark = false;
        // The format chosen here is reused for every bitmap this view allocates unless
        // setBitmapConfig replaces it.
        this.bitmapConfig = Bitmaps.getBestBitmapConfig(getResources());

        // The clicked view is made unclickable before clear() and clickable again after it
        // returns, so it cannot be triggered again in between.
        this.retryClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                view.setClickable(false);
                SigView.this.clear();
                view.setClickable(true);
            }
        };

        // loop checking for a signature timeout
        this.timeoutHandler = new Handler(new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                boolean handled;
                switch (msg.what) {
                    case TIMEOUT_HANDLER_LOOP_MESSAGE:
                        // Checks first, then reschedules, so the loop continues after each check;
                        // returning true marks the loop message as consumed.
                        SigView.this.checkSignatureTimeout();
                        SigView.this.scheduleTimeoutCheck();
                        handled = true;
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });

        // On an emulator onTouchEvent skips the pen-only lock so strokes can be drawn with a
        // mouse.
        this.isEmulator = Emulator.DeviceIsEmulator(context);
        this.timeoutListeners = new ArrayList<>();

        this.resources = this.getResources();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // Create the foreground (signature) paint.
        this.signPaint = new Paint();
        this.signPaint.setFilterBitmap(true);
        this.signPaint.setAntiAlias(true);
        this.signPaint.setDither(true);

        // Color.parseColor throws IllegalArgumentException for a stored value it cannot parse,
        // which would fail construction of the view.
        this.signPaint.setColor(Color.parseColor(this.preferences.getString(this.resources.getString(R.string.pref_key_sigcolor), this.resources.getString(R.string.pref_default_sigcolor))));
        this.signPaint.setStyle(Paint.Style.STROKE);
        this.signPaint.setStrokeJoin(Paint.Join.ROUND);
        this.signPaint.setStrokeCap(Paint.Cap.ROUND);

        // Float.valueOf throws NumberFormatException if the stored thickness is not a number.
        this.strokeWidth = Float.valueOf(this.preferences.getString(this.getResources().getString(R.string.pref_key_sigthickness), this.getResources().getString(R.string.pref_default_sigthickness)));

        this.signPaint.setStrokeWidth(this.strokeWidth);

        // The copy is taken now, so later pressure-based setStrokeWidth calls on signPaint do not
        // change the dot width; setSignatureColor updates the colors of both paints.
        this.dotPaint = new Paint(this.signPaint);
        this.dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Copies signPaint and changes color and width, so the frame paint keeps antialiasing and
        // dithering.
        this.framePaint = new Paint(this.signPaint);
        this.framePaint.setColor(Color.GRAY);
        this.framePaint.setStrokeWidth(1f);

        this.displayMetrics = this.resources.getDisplayMetrics();

        // prepare the paths.
        this.strokePath = new Path();
        this.strokePath.incReserve(200);
        this.dotPath = new Path();
        this.dotPath.incReserve(2);

        // create paint objects that can be simply re-used.
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setColor(Color.CYAN);
        this.bitmapPaint.setDither(true);
        this.bitmapPaint.setAntiAlias(true);
        this.bitmapPaint.setFilterBitmap(true);

        this.grayPaint = new Paint();
        this.grayPaint.setColor(Color.GRAY);
        this.grayPaint.setDither(true);
        this.grayPaint.setAntiAlias(true);
        this.grayPaint.setFilterBitmap(true);

        // Half-transparent gray fill laid over the whole document so that everything outside the
        // sign rectangle appears shaded once the sign rectangle is drawn back on top.
        this.overlayPaint = new Paint(this.signPaint);
        this.overlayPaint.setColor(Color.GRAY);
        this.overlayPaint.setAlpha(128);
        this.overlayPaint.setStrokeWidth(1);
        this.overlayPaint.setStyle(Paint.Style.FILL);

        // prepare for the first strokes
        this.maxXPoint.set(-1, -1);
        // Sentinels chosen so the first real point replaces both extremes; findNearestPointer
        // tests these exact values to detect that nothing was drawn yet.
        this.minXPoint.set(9999999.0f, 9999999.0f);
        this.lastPoint.set(-1, -1);

        // initialize the arrays.
        for (int i = 0; i < maxPoints; i++) {
            // Only touchPoints and nextTouchPoints need objects; the pressure arrays are primitive
            // floats already zeroed.
            this.touchPoints[i] = new PointF(-1, -1);
            this.nextTouchPoints[i] = new PointF(-1, -1);
        }

        // initialize the timestamp for the touch events as invalid.
        this.touchReadyTime = -1;
    }

    /**
     * Returns the bitmap the image view currently shows; the cast throws ClassCastException if a
     * drawable other than a BitmapDrawable was set.
     */
    public Bitmap getActualBitmap() {
        BitmapDrawable bd = (BitmapDrawable) getDrawable();
        return bd != null ? bd.getBitmap() : null;
    }

    /**
     * Replaces the field only; drawCanvas keeps drawing into the previous bitmap until resetBitmap
     * points it at a new one.
     */
    public void setBitmap(Bitmap bitmap) {
        this.signatureBitmap = bitmap;
    }

    public Bitmap.Config getBitmapConfig() {
        return this.bitmapConfig;
    }

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }

    /**
     * Releases the old signature bitmap through Bitmaps.dumpBitmap, allocates a transparent one of
     * the given size and points drawCanvas at it, so the next strokes land in the new bitmap. On
     * OutOfMemoryError the activity shows dialog 2 and the field is released again, leaving onDraw
     * without a signature bitmap.
     */
    private void resetBitmap(int width, int height) {
        try {
            signatureBitmap = Bitmaps.dumpBitmap(signatureBitmap);
            signatureBitmap = Bitmap.createBitmap(width, height, this.bitmapConfig);
            signatureBitmap.eraseColor(Color.TRANSPARENT);

            drawCanvas.setBitmap(signatureBitmap);
        } catch (OutOfMemoryError e) {
            ((Activity) this.getContext()).showDialog(2);
            signatureBitmap = Bitmaps.dumpBitmap(signatureBitmap);
        }
    }

    /**
     * Erases the signature: the bitmap is recreated at the view size, pointer tracking and
     * extremes return to their sentinels, both paths and both lists are emptied and normalization
     * data is dropped. It also recomputes anyPenSupported from the configured flags, undoing a pen
     * detected at runtime, and ends the signature in progress.
     */
    public void clear() {
        this.resetBitmap(this.getWidth(), this.getHeight());

        this.pointerId = -1;
        this.activeIndex = -1;
        this.pointerIndex = -1;

        this.maxXPoint.set(-1, -1);
        this.minXPoint.set(9999999.0f, 9999999.0f);
        this.lastPoint.set(-1, -1);

        this.strokePath.reset();
        this.dotPath.reset();

        this.invalidate();

        this.signaturePackets.clear();
        this.signatureColors.clear();

        // Delete previous normalization information, as there is nothing to be normalized anymore.
        this.mSignatureData.resetNormalization();

        // Because && binds tighter than ||, penHintFlag only qualifies externalPenSupported.
        // Example: spenSupported alone gives true; externalPenSupported true with penHintFlag
        // false gives false.
        if (this.spenSupported || this.htcPenSupported || this.penToolTypeSupported || this.stylusToolTypeSupported || this.externalPenSupported && this.penHintFlag) {
            this.anyPenSupported = true;
        } else {
            this.anyPenSupported = false;
        }

        // Cleared so the next accepted touch fires onSignatureStart again and the timeout check
        // stays idle meanwhile.
        this.signInProgress = false;
    }

    public OnClickListener getRetryClickListener() {
        return retryClickListener;
    }

    /**
     * Recomputes the whole layout for a new size. With a background image it measures the
     * document, derives scaleFactor, picks the visible document area signAreaDoc, maps signRectDoc
     * into signRectLayout and builds the shown bitmaps; without an image, or after any Exception
     * in that work, the sign rectangle is placed from the bounds of the captured packets. It then
     * sets the limit rectangle, recreates the signature bitmap and remaps stored packets from
     * signRectScreenLast onto signRectLayout before redrawing them. setMiddleMode and reset call
     * it directly with the stored sizes.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Stored so setMiddleMode and reset can rerun this layout without a real size change.
        this.viewWidth = width;
        this.viewHeight = height;
        this.oldViewWidth = oldWidth;
        this.oldViewHeight = oldHeight;

        // A zero width or height skips the whole layout, leaving all rectangles and bitmaps from
        // the previous layout.
        if (width > 0 && height > 0) {
            // set, if the sign rectangle was computed from the signature bounds instead of the document
            boolean fromSignatureBounds;
            try {
                boolean viewWiderThanDoc = false;
                // Check, if there is a background image
                if (this.backgroundImagePath != null && !this.backgroundImagePath.equalsIgnoreCase("")) {

                    // First, get the size of the document without decoding the image.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // inJustDecodeBounds makes decodeFile read only the image header: it returns
                    // null and fills outWidth and outHeight, so the full image is not held in
                    // memory yet.
                    opts.inJustDecodeBounds = true;
                    opts.inPurgeable = true;
                    opts.inPreferredConfig = bitmapConfig;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        opts.inMutable = true;
                    }

                    // The returned value is null in bounds-only mode; only the size fields of opts
                    // are used from this call.
                    this.backgroundBitmap = BitmapFactory.decodeFile(this.backgroundImagePath, opts);
                    this.docWidth = opts.outWidth;
                    this.docHeight = opts.outHeight;

                    // No usable size: a placeholder from createEmptyBitmap supplies the document
                    // size and is then released, since the real bitmap is decoded later. Example:
                    // with an empty signRectDoc and a 1080 x 1920 view, signRectDoc becomes
                    // 0,0,1080,1920 and the document size 1081 x 1921.
                    if (this.docWidth == 0 || this.docHeight == 0) {
                        backgroundBitmap = Bitmaps.dumpBitmap(backgroundBitmap);

                        try {
                            this.backgroundBitmap = this.createEmptyBitmap(width, height);
                            this.docWidth = this.backgroundBitmap.getWidth();
                            this.docHeight = this.backgroundBitmap.getHeight();
                        } catch (OutOfMemoryError e) {
                            ((Activity) this.getContext()).showDialog(2);
                        }

                        // Stops the layout when no placeholder could be obtained, after the
                        // out-of-memory dialog was shown.
                        if (this.backgroundBitmap == null) {
                            Log.e(logTag, "Out of memory exception! 2");
                            return;
                        }

                        this.backgroundBitmap = Bitmaps.dumpBitmap(backgroundBitmap);
                    }

                    // Width divided by height of the sign rectangle; a 400 x 100 rectangle gives
                    // 4.
                    this.aspectRatio = this.signRectDoc.width() / this.signRectDoc.height();

                    // fit the field size (in cm) into the view
                    float fitHeight = this.fieldSize / this.aspectRatio;

                    // fieldSize is a width in centimetres and the view width in centimetres is
                    // pixels / xdpi * 2.54. Example: 1080 px at xdpi 420 is 6.53 cm, so a field
                    // size of 8 cm shrinks to 6.53 and fitHeight becomes 6.53 / 4 = 1.63. The
                    // field is overwritten, so later layouts start from the reduced value.
                    if (width / displayMetrics.xdpi * 2.54f < this.fieldSize) {
                        this.fieldSize = width / displayMetrics.xdpi * 2.54f;
                        fitHeight = this.fieldSize / this.aspectRatio;
                    }

                    // The same fit for the height: if the field height exceeds the view height in
                    // centimetres, the height is capped and the width recomputed from the aspect
                    // ratio, so both dimensions fit the view.
                    if (height / displayMetrics.ydpi * 2.54f < fitHeight) {
                        fitHeight = height / displayMetrics.ydpi * 2.54f;
                        this.fieldSize = this.aspectRatio * fitHeight;
                    }

                    // scaleFactor is view pixels per document pixel. Portrait views fit the width,
                    // landscape views the height; physical size mode uses the fitted field size in
                    // pixels instead of the whole view. Example: portrait width 1080 and a sign
                    // rectangle 400 wide give 2.7.
                    if (width <= height) {
                        this.scaleFactor = (this.physicalSizeMode ? this.fieldSize * displayMetrics.xdpi / 2.54f : width) / this.signRectDoc.width();
                    } else {
                        this.scaleFactor = (this.physicalSizeMode ? fitHeight * displayMetrics.ydpi / 2.54f : height) / this.signRectDoc.height();
                    }

                    // the viewRect indicates the real limits of the current screen.
                    this.viewRect.set(getLeft(), getTop(), getRight(), getBottom());

                    // The view expressed in document pixels. Example: 1080 x 1920 at scaleFactor
                    // 2.7 gives 400 x 711.1 with aspect ratio 0.5625.
                    float height_screen = height / this.scaleFactor;
                    float width_screen = width / this.scaleFactor;
                    float aspectRatio_screen = width_screen / height_screen;

                    // Centers the sign rectangle vertically in the visible area. Example: height
                    // 711.1 and a sign rectangle of height 100 at top 500 give v_pad 305.6,
                    // vOffset 194.4 and bottomPos 905.6.
                    float v_pad = (height_screen - this.signRectDoc.height()) / 2.0f;
                    float vOffset = this.signRectDoc.top - v_pad;
                    float bottomPos = vOffset + height_screen;

                    float h_pad = (width_screen - this.signRectDoc.width()) / 2.0f;
                    float hOffset = this.signRectDoc.left - h_pad;
                    float rightPos = hOffset + width_screen;

                    // The visible area would start above the document: it is clamped to the top
                    // edge, and in middle mode the distance is kept as offsetY so the document is
                    // drawn shifted down by that amount.
                    if (vOffset < 0) {
                        if (this.signViewInMiddle) {
                            this.offsetY = -vOffset;
                            this.currentRotation = IconDirection.TOP;
                        }
                        this.clippedTop = true;
                        vOffset = 0;
                        bottomPos = height_screen;

                    } else if (vOffset + height_screen > this.docHeight) {
                        // The visible area would end below the document: offsetY becomes docHeight
                        // - bottomPos, a negative value, and the area is anchored at the bottom.
                        // Example: docHeight 800 and bottomPos 905.6 give offsetY -105.6 and
                        // vOffset 800 - 711.1 = 88.9. BOTTOM only replaces the arrow direction
                        // when this overflow exceeds the previous offsetY.
                        if (this.signViewInMiddle) {
                            float clip = this.docHeight - bottomPos;
                            if ((clip < 0f ? -clip : clip) > this.offsetY) {
                                this.currentRotation = IconDirection.BOTTOM;
                            }
                            this.offsetY = this.docHeight - bottomPos;
                        }
                        this.clippedBottom = true;
                        bottomPos = this.docHeight;
                        vOffset = bottomPos - height_screen;
                    }

                    // Left clipping works like top clipping; LEFT replaces the arrow direction
                    // only when the horizontal shift is larger than offsetY.
                    if (hOffset < 0) {
                        if (this.signViewInMiddle) {
                            this.offsetX = -hOffset;
                            if (this.offsetX > this.offsetY) {
                                this.currentRotation = IconDirection.LEFT;
                            }
                        }
                        this.clippedLeft = true;
                        hOffset = 0;
                        rightPos = width_screen;

                    } else if (hOffset + width_screen > this.docWidth) {
                        if (this.signViewInMiddle) {
                            // Right clipping sets a negative offsetX; RIGHT becomes the arrow
                            // direction only when the horizontal overflow exceeds both offsetX and
                            // the absolute offsetY.
                            float clipRight = this.docWidth - rightPos;
                            if (clipRight < 0f) {
                                clipRight = -clipRight;
                            }
                            float clipBottom = this.offsetY < 0f ? -this.offsetY : this.offsetY;
                            if (clipRight > this.offsetX && clipRight > clipBottom) {
                                this.currentRotation = IconDirection.RIGHT;
                            }
                            this.offsetX = this.docWidth - rightPos;
                        }
                        this.clippedRight = true;
                        rightPos = this.docWidth;
                        hOffset = rightPos - width_screen;
                    }

                    // Outside middle mode a visible area larger than the document in one dimension
                    // is shrunk to the document there, and the other dimension is recomputed from
                    // the view's aspect ratio while the clipped edge stays anchored. Example:
                    // width_screen 400 over docWidth 300 gives rightPos 300 and height_screen 300
                    // / 0.5625 = 533.3.
                    if (!this.signViewInMiddle) {
                        if (width_screen > this.docWidth) {

                            // the width of the view is larger than the width of the document.
                            hOffset = 0f;
                            rightPos = this.docWidth;

                            // adjust the height based on the given width.
                            height_screen = rightPos / aspectRatio_screen;

                            if (this.clippedBottom) {
                                vOffset = bottomPos - height_screen;
                            } else {
                                bottomPos = vOffset + height_screen;
                            }
                            viewWiderThanDoc = true;
                        }

                        if (height_screen > this.docHeight) {

                            // the height of the view is larger than the height of the document.
                            vOffset = 0f;
                            bottomPos = this.docHeight;

                            // adjust the width based on the given height.
                            width_screen = bottomPos * aspectRatio_screen;

                            if (this.clippedRight) {
                                hOffset = rightPos - width_screen;
                            } else {
                                rightPos = hOffset + width_screen;
                            }
                        }
                    }

                    // This document region is what the whole view displays.
                    this.signAreaDoc = new RectF(hOffset, vOffset, rightPos, bottomPos);

                    // Fitting the view rectangle onto signAreaDoc gives the view-to-document
                    // mapping; its inverse then carries signRectDoc into view coordinates.
                    this.screen2DocMatrix.setRectToRect(this.viewRect, this.signAreaDoc, Matrix.ScaleToFit.CENTER);

                    // translate the sign rectangle from document coordinates into view coordinates.
                    Matrix mDocToViewMatrix = new Matrix();
                    this.screen2DocMatrix.invert(mDocToViewMatrix);
                    mDocToViewMatrix.mapRect(this.signRectLayout, this.signRectDoc);

                    // Outside middle mode the sign rectangle is pushed into the view by moving
                    // signAreaDoc, with at most three passes so the loop ends even if the
                    // rectangle cannot fit.
                    if (!this.signViewInMiddle) {

                        // Move the sign rectangle into the view, at most three times.
                        int guard = 3;
                        RectF oldSigRect = new RectF();
                        // Each adjustment turns the pixel shift into document pixels through
                        // scaleFactor, rebuilds the matrix from signAreaDoc to the view, remaps
                        // signRectDoc, then inverts the matrix in place so the field again maps
                        // view to document.
                        while (guard > 0 && !this.viewRect.contains(this.signRectLayout)) {

                            guard = guard - 1;
                            float x_adjust = 0f;
                            float y_adjust = 0f;

                            oldSigRect.set(this.signRectLayout);

                            if (this.signRectLayout.bottom > this.viewRect.bottom) {

                                this.signRectLayout.bottom = viewRect.bottom;
                                this.signRectLayout.top = this.signRectLayout.bottom - oldSigRect.height();

                                // Example: sign rectangle bottom at 2000 in a view ending at 1920
                                // with height 270 moves its top from 1730 to 1650, so y_adjust is
                                // 80 / 2.7 = 29.6 document pixels and signAreaDoc moves down by
                                // that much.
                                y_adjust = (oldSigRect.top - this.signRectLayout.top) / this.scaleFactor;
                                this.signAreaDoc.top = this.signAreaDoc.top + y_adjust;
                                this.signAreaDoc.bottom = this.signAreaDoc.bottom + y_adjust;

                                this.screen2DocMatrix.setRectToRect(this.signAreaDoc,
                                        this.viewRect, Matrix.ScaleToFit.CENTER);
                                this.screen2DocMatrix.mapRect(this.signRectLayout, this.signRectDoc);
                                this.screen2DocMatrix.invert(this.screen2DocMatrix);
                            }

                            if (this.signRectLayout.right > this.viewRect.right) {

                                this.signRectLayout.right = this.viewRect.right;
                                this.signRectLayout.left = this.signRectLayout.right - oldSigRect.width();

                                x_adjust = (oldSigRect.right - this.signRectLayout.right) / this.scaleFactor;
                                this.signAreaDoc.left = this.signAreaDoc.left + x_adjust;
                                this.signAreaDoc.right = this.signAreaDoc.right + x_adjust;

                                this.screen2DocMatrix.setRectToRect(this.signAreaDoc,
                                        this.viewRect, Matrix.ScaleToFit.CENTER);
                                this.screen2DocMatrix.mapRect(this.signRectLayout, this.signRectDoc);
                                this.screen2DocMatrix.invert(this.screen2DocMatrix);
                            }

                            // Refreshed so the left and top corrections measure from the rectangle
                            // already moved by the bottom and right corrections.
                            oldSigRect.set(this.signRectLayout);

                            if (this.signRectLayout.left < this.viewRect.left) {

                                this.signRectLayout.left = this.viewRect.left;
                                this.signRectLayout.right = this.signRectLayout.left + oldSigRect.width();

                                x_adjust = (this.signRectLayout.right - oldSigRect.right) / this.scaleFactor;
                                this.signAreaDoc.left = this.signAreaDoc.left - x_adjust;
                                this.signAreaDoc.right = this.signAreaDoc.right - x_adjust;

                                this.screen2DocMatrix.setRectToRect(this.signAreaDoc,
                                        this.viewRect, Matrix.ScaleToFit.CENTER);
                                this.screen2DocMatrix.mapRect(this.signRectLayout, this.signRectDoc);
                                this.screen2DocMatrix.invert(this.screen2DocMatrix);
                            }

                            if (this.signRectLayout.top < this.viewRect.top) {

                                this.signRectLayout.top = this.viewRect.top;
                                this.signRectLayout.bottom = this.signRectLayout.top + oldSigRect.height();

                                y_adjust = (this.signRectLayout.bottom - oldSigRect.bottom) / this.scaleFactor;
                                this.signAreaDoc.top = this.signAreaDoc.top - y_adjust;
                                this.signAreaDoc.bottom = this.signAreaDoc.bottom - y_adjust;

                                this.screen2DocMatrix.setRectToRect(this.signAreaDoc,
                                        this.viewRect, Matrix.ScaleToFit.CENTER);
                                this.screen2DocMatrix.mapRect(this.signRectLayout, this.signRectDoc);
                                this.screen2DocMatrix.invert(this.screen2DocMatrix);
                            }
                        }
                    }

                    // Zoomed out mode: show the whole document width within the view.
                    if (this.signRectLayout.right > this.viewRect.right + 15 || this.signRectLayout.bottom > this.viewRect.bottom + 15) {

                        // Reached when the sign rectangle still reaches more than 15 px past the
                        // right or bottom edge. The visible area becomes the whole document width
                        // with a height matching the view: docWidth 1000 in a 1080 x 1920 view
                        // gives h 1777.8, and offsetY = (h - docHeight) / 2 centers the document
                        // vertically. The new scaleFactor simplifies to width / w, here 1.08.
                        this.zoomedOut = true;

                        float w = docWidth;
                        float h = (float) docWidth * height / width;
                        this.offsetY = (h - this.docHeight) / 2.0f;

                        this.viewRect.set(getLeft(), getTop(), getRight(), getBottom());

                        this.signAreaDoc = new RectF(0f, 0f, w, h);

                        this.screen2DocMatrix.setRectToRect(this.viewRect, this.signAreaDoc, Matrix.ScaleToFit.CENTER);

                        Matrix tempMatrix = new Matrix();
                        this.screen2DocMatrix.invert(tempMatrix);
                        tempMatrix.mapRect(this.signRectLayout, this.signRectDoc);

                        this.scaleFactor = height / (this.signAreaDoc.width() * height / width);
                    }

                    // The middle button is hidden when no edge was clipped, when zoomed out or
                    // when the view is wider than the document; otherwise, in middle mode, the
                    // larger absolute offset decides the arrow, a positive value pointing left or
                    // top.
                    if (!this.clippedTop && !this.clippedBottom && !this.clippedLeft && !this.clippedRight || this.zoomedOut || viewWiderThanDoc) {
                        this.middleIconButton.setVisibility(View.GONE);
                    } else if (this.signViewInMiddle) {
                        if ((offsetX > 0 ? offsetX : -offsetX) > (offsetY > 0 ? offsetY : -offsetY)) {
                            if (offsetX > 0) {
                                this.currentRotation = IconDirection.LEFT;
                            } else {
                                this.currentRotation = IconDirection.RIGHT;
                            }
                        } else {
                            if (offsetY > 0) {
                                this.currentRotation = IconDirection.TOP;
                            } else {
                                this.currentRotation = IconDirection.BOTTOM;
                            }
                        }

                        rotateToMiddleIcon(this.currentRotation);
                    }

                    // The previous bitmaps are released before the full image is decoded, so they
                    // are not held together with it.
                    this.grayBackgroundBitmap = Bitmaps.dumpBitmap(this.grayBackgroundBitmap);
                    this.documentBitmap = Bitmaps.dumpBitmap(this.documentBitmap);

                    this.backgroundBitmap = Bitmaps.dumpBitmap(this.backgroundBitmap);
                    this.signRectBitmap = Bitmaps.dumpBitmap(this.signRectBitmap);

                    // Now decode the image in decodeFile()
                    opts.inJustDecodeBounds = false;

                    try {
                        if (this.backgroundImagePath == null || this.backgroundImagePath.equalsIgnoreCase("")) {
                            int max_length = (width > height) ? width : height;
                            max_length = max_length + 500;
                            this.backgroundBitmap = this.createEmptyBitmap(max_length, max_length);
                        } else {
                            this.backgroundBitmap = BitmapFactory.decodeFile(this.backgroundImagePath, opts);
                        }

                        // A failed or empty decode falls back to a placeholder of the view size;
                        // if even that is missing the layout stops.
                        if (this.backgroundBitmap == null || this.backgroundBitmap.getWidth() == 0 || this.backgroundBitmap.getHeight() == 0) {
                            this.backgroundBitmap = Bitmaps.dumpBitmap(this.backgroundBitmap);
                            this.backgroundBitmap = this.createEmptyBitmap(width, height);

                            if (this.backgroundBitmap == null) {
                                Log.e(logTag, "Out of memory exception! 3");
                                return;
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        ((Activity) this.getContext()).showDialog(2);
                        Log.e(logTag, "Out of memory exception! 4");
                        return;
                    }

                    // Example: signAreaDoc starting at -50 gives topOffset 50, so the crop below
                    // starts at document row 0 instead of a negative row.
                    if (this.signViewInMiddle && this.signAreaDoc.top < 0) {
                        this.topOffset = -this.signAreaDoc.top;
                    }

                    // The gray bitmap covers the whole visible area in document pixels; the
                    // document is drawn onto it at the stored offsets further down.
                    if (this.signViewInMiddle || this.zoomedOut) {
                        this.grayBackgroundBitmap = Bitmaps.dumpBitmap(this.grayBackgroundBitmap);
                        this.grayBackgroundBitmap = Bitmap.createBitmap(Math.round(this.signAreaDoc.width()), Math.round(this.signAreaDoc.height()), this.bitmapConfig);
                        this.grayBackgroundBitmap.eraseColor(Color.GRAY);
                    }

                    // The bitmap background, reduced by the area allowed to sign.
                    try {
                        // Zoomed out shows the whole document; otherwise only the visible area is
                        // copied, shifted down by topOffset in middle mode.
                        if (this.zoomedOut) {
                            this.documentBitmap = Bitmap.createBitmap(backgroundBitmap);
                        } else {
                            this.documentBitmap = Bitmaps.copyBitmapWithCheck(backgroundBitmap,
                                    Math.round(this.signAreaDoc.left),
                                    Math.round(this.signAreaDoc.top + this.topOffset),
                                    Math.round(this.signAreaDoc.width()),
                                    Math.round(this.signAreaDoc.height()), bitmapConfig);
                        }
                    } catch (OutOfMemoryError e) {
                        ((Activity) this.getContext()).showDialog(2);
                        this.documentBitmap = null;
                        Log.e(logTag, "Out of memory exception! 5");
                        return;
                    }

                    if (documentBitmap == null) {
                        Log.e(logTag, "Out of memory exception! 6");
                        return;
                    }

                    // Physical size mode shades the document and draws an unshaded copy of the
                    // sign rectangle back on top. Example: sign rectangle at left 500 and visible
                    // area at left 300 place the copy at x 200, plus offsetX in middle or zoomed
                    // mode.
                    if (this.physicalSizeMode) {
                        this.signRectBitmap = Bitmaps.dumpBitmap(this.signRectBitmap);

                        try {
                            this.signRectBitmap = Bitmaps.copyBitmapWithCheck(backgroundBitmap,
                                    Math.round(this.signRectDoc.left),
                                    Math.round(this.signRectDoc.top),
                                    Math.round(this.signRectDoc.width()),
                                    Math.round(this.signRectDoc.height()),
                                    bitmapConfig);

                            if (this.signRectBitmap == null) {
                                Log.e(logTag, "Out of memory exception! 7");
                                return;
                            }

                            // Unload the document from memory, only the sign rectangle area is needed from now on.
                            if (this.documentBitmap != this.backgroundBitmap) {
                                this.backgroundBitmap = Bitmaps.dumpBitmap(this.backgroundBitmap);
                            }
                        } catch (OutOfMemoryError e) {
                            ((Activity) this.getContext()).showDialog(2);
                            Log.e(logTag, "Out of memory exception! 8");
                            return;
                        }

                        if (this.signViewInMiddle || this.zoomedOut) {
                            // Offsets in view pixels: an offsetX of 40 document pixels at
                            // scaleFactor 2.7 gives 108. They shift boundingRect, intersectRect
                            // and the stored packet coordinates.
                            this.signOffsetX = this.offsetX * scaleFactor;
                            this.signOffsetY = this.offsetY * scaleFactor;
                            Canvas canvas = new Canvas(this.grayBackgroundBitmap);

                            // draw the documentBitmap on the grayBackgroundBitmap
                            canvas.drawBitmap(documentBitmap, this.offsetX, this.offsetY + this.topOffset, this.bitmapPaint);

                            // gray out the whole bitmap.
                            canvas.drawRect(0, 0, this.grayBackgroundBitmap.getWidth(), this.grayBackgroundBitmap.getHeight(), this.overlayPaint);
                            // The document is no longer needed in this mode, since the gray
                            // composite is the bitmap that gets shown.
                            this.documentBitmap = Bitmaps.dumpBitmap(this.documentBitmap);

                            // draw the sign rectangle on top.
                            float x_left = this.offsetX + (this.signRectDoc.left - this.signAreaDoc.left);
                            float y_top = this.offsetY + (this.signRectDoc.top - this.signAreaDoc.top);
                            canvas.drawBitmap(this.signRectBitmap, x_left, y_top, this.bitmapPaint);

                        } else {

                            Canvas canvas = new Canvas(documentBitmap);

                            // gray out the whole bitmap.
                            canvas.drawRect(0, 0, documentBitmap.getWidth(), documentBitmap.getHeight(), this.overlayPaint);

                            // draw the sign rectangle on top.
                            float x_left = this.signRectDoc.left - this.signAreaDoc.left;
                            float y_top = this.signRectDoc.top - this.signAreaDoc.top;
                            canvas.drawBitmap(this.signRectBitmap, x_left, y_top, this.bitmapPaint);
                        }

                        this.signRectBitmap = Bitmaps.dumpBitmap(this.signRectBitmap);
                    }
                    // The reference check keeps the shown bitmap alive when Bitmap.createBitmap
                    // returned its source object itself in zoomed-out mode.
                    if (this.documentBitmap != this.backgroundBitmap) {
                        this.backgroundBitmap = Bitmaps.dumpBitmap(this.backgroundBitmap);
                    }
                    // Records that signRectLayout came from the document, so signRectScreenLast
                    // takes it below.
                    fromSignatureBounds = false;

                } else {
                    // Without a document there is nothing to center on, so middle mode is switched
                    // off and the view rectangle starts at the origin.
                    this.signViewInMiddle = false;

                    // the viewRect indicates the real limits of the current screen.
                    this.viewRect = new RectF(0, 0, width, height);

                    // The stored packets are in signRectScreenLast coordinates; their bounds are
                    // placed at the same relative position in the new view, capped to the view
                    // size.
                    RectF boundsRectF = getSignatureBoundingBoxRectF();

                    // get new dimensions, that will fit into the new view.
                    int newWidth = (int) boundsRectF.width();
                    if (newWidth > width) {
                        newWidth = width;
                    }

                    int newHeight = (int) boundsRectF.height();
                    if (newHeight > height) {
                        newHeight = height;
                    }

                    // midXBegin is the left gap divided by the free width in the old rectangle.
                    // Example: old width 1080 and bounds at 140 with width 800 give 140 / 280 =
                    // 0.5. A new width of 1920 gives 0.5 * 280 + 840 / 2 = 560; a new width of 720
                    // caps newWidth to 720 and gives 0.
                    float midXBegin = boundsRectF.left / (this.signRectScreenLast.width() - boundsRectF.width());
                    int newXBegin;
                    if (width > this.signRectScreenLast.width()) {
                        newXBegin = (int) ((int) (midXBegin * (this.signRectScreenLast.width() - newWidth)) + (width - this.signRectScreenLast.width()) / 2.0f);
                    } else {
                        newXBegin = (int) (midXBegin * (width - newWidth));
                    }

                    float midYBegin = boundsRectF.top / (this.signRectScreenLast.height() - boundsRectF.height());
                    int newYBegin;
                    if (height > this.signRectScreenLast.height()) {
                        newYBegin = (int) ((int) (midYBegin * (this.signRectScreenLast.height() - newHeight)) + (height - this.signRectScreenLast.height()) / 2.0f);
                    } else {
                        newYBegin = (int) (midYBegin * (height - newHeight));
                    }

                    this.signRectLayout = new RectF(newXBegin, newYBegin, newXBegin + newWidth, newYBegin + newHeight);

                    // The bounds become the source rectangle, so the remapping below moves the
                    // packets from their bounds onto signRectLayout.
                    this.signRectScreenLast = boundsRectF;
                    fromSignatureBounds = true;
                }

            } catch (Exception e) {
                // Any Exception in the document layout lands here and uses the same bounds-based
                // placement, so a layout still produces a sign rectangle; OutOfMemoryError is an
                // Error and is not caught by this clause.
                this.signViewInMiddle = false;

                // the viewRect indicates the real limits of the current screen.
                this.viewRect = new RectF(0, 0, width, height);

                RectF boundsRectF = getSignatureBoundingBoxRectF();

                // get new dimensions, that will fit into the new view.
                int newWidth = (int) boundsRectF.width();
                if (newWidth > width) {
                    newWidth = width;
                }

                int newHeight = (int) boundsRectF.height();
                if (newHeight > height) {
                    newHeight = height;
                }

                float midXBegin = boundsRectF.left / (this.signRectScreenLast.width() - boundsRectF.width());
                int newXBegin;
                if (width > this.signRectScreenLast.width()) {
                    newXBegin = (int) ((int) (midXBegin * (this.signRectScreenLast.width() - newWidth)) + (width - this.signRectScreenLast.width()) / 2.0f);
                } else {
                    newXBegin = (int) (midXBegin * (width - newWidth));
                }

                float midYBegin = boundsRectF.top / (this.signRectScreenLast.height() - boundsRectF.height());
                int newYBegin;
                if (height > this.signRectScreenLast.height()) {
                    newYBegin = (int) ((int) (midYBegin * (this.signRectScreenLast.height() - newHeight)) + (height - this.signRectScreenLast.height()) / 2.0f);
                } else {
                    newYBegin = (int) (midYBegin * (height - newHeight));
                }

                this.signRectLayout = new RectF(newXBegin, newYBegin, newWidth + newXBegin, newHeight + newYBegin);

                this.signRectScreenLast = boundsRectF;
                fromSignatureBounds = true;
            }

            // The area of the view covered by the document.
            if (this.zoomedOut) {
                // intersectRect is the part of the view showing document pixels and becomes the
                // limit rectangle in middle and zoomed modes. Zoomed out, its bottom equals the
                // view height minus signOffsetY: with signOffsetY 100 in a 1920 view from 0, it
                // spans 100 to 1820.
                this.intersectRect = new RectF(this.viewRect.left + this.signOffsetX,
                        this.viewRect.top + this.signOffsetY,
                        this.viewRect.width(),
                        this.signOffsetY + this.viewRect.height() - this.signOffsetY * 2.0f);
            } else if (this.docWidth * this.scaleFactor < this.viewRect.width()) {
                // The document is narrower than the view, so the covered area ends at the scaled
                // document width and height instead of the view edges.
                this.intersectRect = new RectF(this.viewRect.left + this.signOffsetX,
                        this.viewRect.top + this.signOffsetY,
                        this.viewRect.left + this.signOffsetX + this.docWidth * this.scaleFactor,
                        this.viewRect.top + (this.offsetY + this.topOffset) * this.scaleFactor
                                + this.docHeight * this.scaleFactor);
            } else {
                this.intersectRect = new RectF(this.viewRect.left + this.signOffsetX,
                        this.viewRect.top + this.signOffsetY,
                        this.viewRect.right + this.signOffsetX,
                        this.viewRect.bottom + this.signOffsetY);
            }

            // The sign rectangle moved by the sign offsets, used as limit rectangle in middle and
            // zoomed modes.
            this.boundingRect = new RectF(this.signRectLayout.left + this.signOffsetX,
                    this.signRectLayout.top + this.signOffsetY,
                    this.signRectLayout.right + this.signOffsetX,
                    this.signRectLayout.bottom + this.signOffsetY);

            // Must follow the rectangle updates above, since updateLimitRect copies one of them.
            this.updateLimitRect();

            // Recreating the bitmap discards the drawn strokes; they are redrawn from the packets
            // below.
            resetBitmap(width, height);

            // Remaps stored packets when both a previous rectangle and packets exist. With CENTER
            // fitting, 0,0,1080,1920 onto 0,0,1920,1080 scales by 0.5625 and adds an x offset of
            // 656.25, so the point 540,960 moves to 960,540.
            if (this.signRectScreenLast != null && !this.signRectScreenLast.isEmpty() && this.signaturePackets != null && !this.signaturePackets.isEmpty()) {

                // map the packets from the old screen rectangle into the new one.
                this.screenFromDocMatrix.setRectToRect(this.signRectScreenLast,
                        this.signRectLayout, Matrix.ScaleToFit.CENTER);

                // The packets are flattened into x,y pairs, two floats per packet, so one
                // mapPoints call transforms all of them; the results are written back into the
                // same Packet objects.
                float[] pointsNew = new float[this.signaturePackets.size() << 1];
                int indexpointsNew = 0;
                for (Packet packet : this.signaturePackets) {
                    pointsNew[indexpointsNew] = packet.getXF();
                    pointsNew[indexpointsNew + 1] = packet.getYF();
                    indexpointsNew = indexpointsNew + 2;
                }

                screenFromDocMatrix.mapPoints(pointsNew);

                indexpointsNew = 0;
                for (Packet packet : this.signaturePackets) {
                    packet.setXF(pointsNew[indexpointsNew]);
                    packet.setYF(pointsNew[indexpointsNew + 1]);
                    indexpointsNew = indexpointsNew + 2;
                }

                // one color per packet.
                if (this.signatureColors.size() != this.signaturePackets.size()) {
                    // When the lengths differ, every packet gets the current color, replacing any
                    // earlier per-packet colors.
                    this.signatureColors.clear();
                    for (int i = 0; i < this.signaturePackets.size(); i++) {
                        this.signatureColors.add(this.signatureColor);
                    }
                }

                // draw the signature again on the canvas
                Draw.rePaintSignature(this.drawCanvas, this.signPaint, this.strokePath,
                        this.signaturePackets, getSignatureColorsWithIntArray(),
                        this.strokeWidth, this.signOffsetX, this.signOffsetY);
            }

            // Records the coordinate space the packets now live in for the next layout: the sign
            // rectangle with a document, otherwise the whole view.
            if (!fromSignatureBounds && this.backgroundImagePath != null && !this.backgroundImagePath.equalsIgnoreCase("")) {
                this.signRectScreenLast.set(this.signRectLayout);
            } else {
                this.signRectScreenLast.set(this.viewRect);
            }

            // The gray composite is shown in middle and zoomed modes, the cropped document
            // otherwise.
            if (!(this.signViewInMiddle || this.zoomedOut)) {
                this.setImageBitmap(documentBitmap);
            } else {
                this.setImageBitmap(this.grayBackgroundBitmap);
            }

            this.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Only set the ready time on the first layout and if it is not already set.
            if ((oldWidth == 0 || oldHeight == 0) && this.touchReadyTime == -1) {
                // Set only on the first layout and only if no time was given through
                // setTimeReady4TouchEvents; uptimeMillis shares its time base with
                // MotionEvent.getEventTime, which onTouchEvent compares against it.
                this.touchReadyTime = SystemClock.uptimeMillis();
            }
        }
    }

    /**
     * Draw order: watermark, image, finished strokes, the live path, then dots; the watermark is
     * drawn first, so the image from super.onDraw covers it wherever the image is opaque.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.showWatermark) {
            this.drawWatermark(canvas);
        }

        super.onDraw(canvas);

        // A null signatureBitmap, before the first layout or after a failed allocation, makes
        // drawBitmap throw NullPointerException; it is swallowed, which also skips both paths for
        // that frame.
        try {
            // Draw the bitmap with the finished strokes.
            canvas.drawBitmap(this.signatureBitmap, 0, 0, this.bitmapPaint);

            // draw the actually used path.
            canvas.drawPath(this.strokePath, this.signPaint);

            // draw all the dots.
            canvas.drawPath(this.dotPath, this.dotPaint);
        } catch (NullPointerException e) { }
    }

    /**
     * Draws the demo watermark text rotated in the center of the canvas.
     * @param canvas
     */
    private void drawWatermark(Canvas canvas) {

        // The canvas size is used, so the same routine serves the view and the exported bitmap in
        // getSignatureBitmap.
        int height = canvas.getHeight();
        int width = canvas.getWidth();

        Paint paint = new Paint();
        Rect rect = new Rect();

        String watermark = this.getContext().getString(R.string.demo_watermark_text);

        // place the watermark in suitable size.
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        // Text height is a tenth of the smaller side: 1080 x 1920 gives 108.
        paint.setTextSize(Math.min(height, width) / 10);
        paint.getTextBounds(watermark, 0, watermark.length(), rect);

        int watermarkHeight = rect.height();
        int watermarkWidth = rect.width();

        // draw the watermark at the center.
        canvas.save();
        // Rotates the canvas 25 degrees counter-clockwise around its center; restore() below
        // undoes it for the following drawing.
        canvas.rotate(-25, width / 2, height / 2);

        // Centered start; text wider than the canvas gives a negative value, which is reset to 0.
        // Example: text 600 wide on 1080 gives 240.
        int left = (width / 2) - (watermarkWidth / 2);
        if (left < 0 || left > width) {
            left = 0;
        }
        // drawText treats this as the baseline; a negative value is replaced by the canvas height.
        int top = (height / 2) - (watermarkHeight / 2);
        if (top < 0 || top > height) {
            top = height;
        }

        canvas.drawText(watermark, left, top, paint);
        canvas.restore();
    }

    /**
     * Filters and dispatches one event. Events older than touchReadyTime are consumed without
     * effect, a disabled view returns false, and configured pen types drop events not coming from
     * that pen. Without configuration the first detected pen event switches anyPenSupported on and
     * later non-pen events are dropped. An accepted event sets signInProgress, notifying
     * onSignatureStart once, and refreshes lastTouchTime for the timeout loop.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Example: touchReadyTime 5000 drops an event stamped 4990 and accepts one at 5010, which
        // sets firstPointAllowed so the check is skipped from then on. While touchReadyTime is -1
        // every event is consumed.
        if (!this.firstPointAllowed) {

            // only check, if touchReadyTime is set.
            if (this.touchReadyTime != -1) {

                // Ignore events older than the time the view became ready.
                if (this.touchReadyTime > event.getEventTime()) {
                    return true;
                } else {
                    this.firstPointAllowed = true;
                }
            } else {
                return true;
            }
        }

        if (!isEnabled()) {
            return false;
        }

        // decide, if the event is a pen or finger event.
        boolean checkIfPenWasFound = false;

        // If LibraryLoader.isHTCPenEvent throws, this pen type is switched off, anyPenSupported is
        // recomputed from the other flags and the current event is processed normally.
        if (this.htcPenSupported) {
            try {
                if (!LibraryLoader.isHTCPenEvent(event)) {
                    return true;
                }
            } catch (NoSuchMethodError e) {
                // Clearing htcPenSupported makes later events take the other branches.
                this.htcPenSupported = false;
                this.anyPenSupported = this.spenSupported || this.penToolTypeSupported || this.stylusToolTypeSupported || this.externalPenSupported;
            } catch (Exception e) {
                this.htcPenSupported = false;
                this.anyPenSupported = this.spenSupported || this.penToolTypeSupported || this.stylusToolTypeSupported || this.externalPenSupported;
            }
        } else if (this.spenSupported) {
            // check if the event is actually from the pen or not
            try {
                // An exception from LibraryLoader.isEventSpen is printed and the event is
                // processed as if it came from the pen.
                if (!LibraryLoader.isEventSpen(event)) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (this.penToolTypeSupported) {
            // No stylus pointer in the event: it is consumed without drawing.
            if (findPenPointer(event) < 0) {
                return true;
            }
        } else if (this.stylusToolTypeSupported) {
            if (findPenPointer(event) < 0) {
                return true;
            }
        } else {
            // With externalPenSupported as the only pen flag, every event is consumed here without
            // drawing.
            if (this.externalPenSupported) {
                return true;
            }

            // no pen support configured, try to identify autonomously if there was a pen event.
            if (this.htcEventEnabled) {
                try {
                    checkIfPenWasFound = LibraryLoader.isHTCPenEvent(event);
                } catch (NoSuchMethodError e) {
                } catch (Exception e) { }
            } else if (this.spenEventEnabled) {
                try {
                    checkIfPenWasFound = LibraryLoader.isEventSpen(event);
                } catch (Exception e) { e.printStackTrace(); }
            } else if (this.penModeFlag && findPenPointer(event) >= 0) {
                checkIfPenWasFound = true;
            }

            // On an emulator the pen detection is ignored, to be able to draw with the mouse.
            if (!this.isEmulator) {
                // once a pen was found, only pen events are accepted.
                if (!this.anyPenSupported && checkIfPenWasFound) {
                    // The first detected pen event latches anyPenSupported and shows the pen hint;
                    // only clear() or setIsAnyPenSupported change it afterwards.
                    this.anyPenSupported = true;
                    setupPenHint();
                } else if (this.anyPenSupported && !checkIfPenWasFound) {
                    // After the latch, events not detected as pen events are consumed without
                    // drawing.
                    return true;
                }
            }
        }

        // If there is no signature in progress, notify the listeners.
        if (!this.signInProgress) {

            // Listeners hear about the start before the first action is handled; signInProgress
            // then arms the timeout check.
            Iterator<SignatureTimeoutListener> iterator = this.timeoutListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onSignatureStart();
            }

            this.signInProgress = true;
        }

        // ACTION_MASK removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match for any pointer.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN:
            this.touchDown(event);
            this.invalidate();
            break;
        case MotionEvent.ACTION_UP:
            this.releaseTouch(event);
            this.invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            this.continueStroke(event);
            this.invalidate();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // A second pointer going down also reaches touchDown, which ignores it while a pointer
            // is tracked.
            this.touchDown(event);
            this.invalidate();
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // In the htcPenSupported mode a pointer going up counts as a move when the library
            // reports a pen event, and as a release only when the check throws; otherwise nothing
            // happens.
            if (this.htcPenSupported) {
                try {
                    if (LibraryLoader.isHTCPenEvent(event)) {
                        this.continueStroke(event);
                        this.invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.releaseTouch(event);
                    this.invalidate();
                }
            } else {
                this.releaseTouch(event);
                this.invalidate();
            }
            break;
        // Any other action, for example ACTION_CANCEL, is treated as a move.
        default:
            this.continueStroke(event);
            this.invalidate();
            break;
        }
        // Only events that reached the switch update the time the timeout check compares against.
        this.lastTouchTime = System.currentTimeMillis();

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        // Removing first leaves exactly one pending loop message even if the view is attached
        // again.
        this.timeoutHandler.removeMessages(TIMEOUT_HANDLER_LOOP_MESSAGE);
        this.timeoutHandler.sendMessageDelayed(this.timeoutHandler.obtainMessage(TIMEOUT_HANDLER_LOOP_MESSAGE), 500);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.timeoutHandler.removeMessages(TIMEOUT_HANDLER_LOOP_MESSAGE);
        super.onDetachedFromWindow();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The superclass state and signInProgress are stored.
        Bundle bundle = new Bundle();
        // Only the superclass state and signInProgress are saved; packets and bitmaps are not part
        // of this bundle.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putBoolean("SignInProgress", this.signInProgress);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A Parcelable that is not a Bundle is passed to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            this.signInProgress = bundle.getBoolean("SignInProgress");

            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Starts tracking a pointer, choosing between a pen pointer and a finger pointer.
     */
    private void touchDown(MotionEvent event) {

        // Pointer 0 is used unless a pen pointer is found below.
        int currentEventPointerIndex = 0;

        // only process, if no pointer is tracked yet.
        if (this.pointerIndex < 0) {

            // Detects a pen pointer for the down event: for the two library checks it is the
            // pointer that caused the action, in pen mode the first stylus pointer found by
            // findPenPointer.
            int penPointerIndex = -1;
            boolean checkPenEvent = false;
            if (this.htcEventEnabled) {
                try {
                    checkPenEvent = LibraryLoader.isHTCPenEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (checkPenEvent) {
                    penPointerIndex = event.getActionIndex();
                }
            } else if (this.spenEventEnabled) {
                try {
                    checkPenEvent = LibraryLoader.isEventSpen(event);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w("Significant", "despite this seems to be a note device, the isEventSpen Method crashed!");
                }
                if (checkPenEvent) {
                    penPointerIndex = event.getActionIndex();
                }
            } else if (this.penModeFlag) {
                penPointerIndex = findPenPointer(event);
                if (penPointerIndex >= 0) {
                    checkPenEvent = true;
                }
            }

            // Refreshed because the limit may depend on whether strokes already exist.
            this.updateLimitRect();

            // Finger input with pointer switching uses pointer 0 directly, or lets
            // findNearestPointer choose when snapping is on; if no pointer qualifies nothing is
            // tracked.
            if (!checkPenEvent && this.pointerSwitchEnabled) {

                if (!this.hasSnapToArea) {
                    this.pointerIndex = 0;
                    this.activeIndex = 0;
                } else {
                    findNearestPointer(event);
                    if (this.pointerIndex < 0) {
                        return;
                    }
                }
            } else {
                // Pen input, or finger input without pointer switching, is accepted only when the
                // down point lies inside limitRect; otherwise pointerIndex stays -1 and a later
                // down event can try again.
                if (penPointerIndex >= 0) {
                    currentEventPointerIndex = penPointerIndex;
                }

                // Check, if the point is within the limit rectangle.
                if (!isPointInRect(event.getX(currentEventPointerIndex), event.getY(currentEventPointerIndex), this.limitRect, this.limitRect.right, this.limitRect.left)) {
                    return;
                }
                this.pointerIndex = currentEventPointerIndex;
                this.activeIndex = currentEventPointerIndex;
            }

            // remember the current pointerId.
            this.pointerId = event.getPointerId(this.pointerIndex);

            // The start sample goes into the activeIndex slot, while the event is read through
            // pointerIndex.
            this.touchPoints[this.activeIndex].set(event.getX(this.pointerIndex), event.getY(this.pointerIndex));
            this.touchPressures[this.activeIndex] = event.getPressure(this.pointerIndex);
            // insideField is true only in the move step where continueStroke itself starts a
            // stroke at the border, so a stroke is started here only when it is false.
            if (!this.insideField) {
                startStroke(event);
            }
        }
    }

    /**
     * Starts a new stroke at the current touch point.
     * @param event         The MotionEvent to be processed.
     */
    private void startStroke(MotionEvent event) {
        // Resets the move counter, which finishStroke uses to tell a tap from a stroke.
        this.pointCounter = 0;
        this.strokePath.reset();

        this.strokePath.moveTo(this.touchPoints[this.activeIndex].x, this.touchPoints[this.activeIndex].y);

        // With pressure the packet stores pressure times 1024 (0.5 gives 512) and the width
        // becomes strokeWidth times pressure (8 * 0.5 = 4); without it the packet stores a fixed
        // 100. Coordinates are stored minus the sign offsets, and a color is added for each packet
        // to keep both lists the same length.
        if (this.pressureSupported) {
            this.signaturePackets.add(new Packet(this.touchPoints[this.activeIndex].x - this.signOffsetX,
                    this.touchPoints[this.activeIndex].y - this.signOffsetY,
                    event.getPressure(this.pointerIndex) * 1024.0f,
                    event.getEventTime()));
            this.signatureColors.add(this.signatureColor);
            this.signPaint.setStrokeWidth(this.strokeWidth
                    * event.getPressure(this.pointerIndex));
        } else {
            this.signaturePackets.add(new Packet(this.touchPoints[this.activeIndex].x - this.signOffsetX,
                    this.touchPoints[this.activeIndex].y - this.signOffsetY,
                    100.0f, event.getEventTime()));
            this.signatureColors.add(this.signatureColor);
        }
        // update the extremes of the signature.
        if (this.touchPoints[this.activeIndex].x > this.maxXPoint.x) {
            // The extremes steer which pointer findNearestPointer prefers.
            this.maxXPoint.set(this.touchPoints[this.activeIndex]);
        }
        if (this.touchPoints[this.activeIndex].x < this.minXPoint.x) {
            this.minXPoint.set(this.touchPoints[this.activeIndex]);
        }
        // lastPoint stays -1 until a first point, which findNearestPointer treats as nothing drawn
        // yet.
        this.lastPoint.set(this.touchPoints[this.activeIndex]);
    }

    /**
     * Continue a stroke with a MotionEvent.
     *
     * @param event
     */
    @SuppressLint("NewApi")
    private void continueStroke(MotionEvent event) {

        // Only continue the old stroke, if a valid finger or pen is down.
        if (this.pointerIndex >= 0) {

            // Refreshed on every move because the limit can change once the first stroke exists.
            this.updateLimitRect();

            // In snap mode finger input may move pointerIndex to another pointer on each move;
            // activeIndex stays the same, so the stroke continues in its slot.
            if (this.hasSnapToArea && !this.anyPenSupported && this.pointerSwitchEnabled) {
                findNearestPointer(event);
                if (this.pointerIndex < 0) {
                    return;
                }
            }

            // skip, if the point is already drawn
            if (event.getX(this.pointerIndex) != this.touchPoints[this.activeIndex].x || event.getY(this.pointerIndex) != this.touchPoints[this.activeIndex].y) {

                // The new sample is staged here; touchPoints still holds the previous one until
                // the segment is classified. A sample at exactly the previous position is skipped
                // entirely.
                this.nextTouchPoints[this.activeIndex].set(event.getX(this.pointerIndex), event.getY(this.pointerIndex));
                this.nextTouchPressures[this.activeIndex] = event.getPressure(this.pointerIndex);

                // Check, if current point and old point are inside the limit rectangle.
                if (this.nextTouchPoints[this.activeIndex].y >= this.limitRect.top &&
                        this.nextTouchPoints[this.activeIndex].y <= this.limitRect.bottom &&
                        this.touchPoints[this.activeIndex].y >= this.limitRect.top &&
                        this.touchPoints[this.activeIndex].y <= this.limitRect.bottom &&
                        this.nextTouchPoints[this.activeIndex].x >= this.limitRect.left &&
                        this.nextTouchPoints[this.activeIndex].x <= this.limitRect.right &&
                        this.touchPoints[this.activeIndex].x >= this.limitRect.left &&
                        this.touchPoints[this.activeIndex].x <= this.limitRect.right) {

                    // Both points inside: a plain segment, drawn by the last branch below.
                    this.insideField = false;
                    this.clampedToBorder = false;
                } else if (!(this.touchPoints[this.activeIndex].y < this.limitRect.top) &&
                        !(this.touchPoints[this.activeIndex].x < this.limitRect.left) &&
                        !(this.touchPoints[this.activeIndex].y > this.limitRect.bottom) &&
                        !(this.touchPoints[this.activeIndex].x > this.limitRect.right)) {

                    // The stroke leaves the limit rectangle: clamp the new point to the border.
                    this.touchPoints[this.activeIndex].set(this.nextTouchPoints[this.activeIndex]);
                    // Old point inside, new one outside: the new point is clamped to the border
                    // and finishStroke ends the stroke there. Example: limit right 1078 and x 1100
                    // give x 1078. touchPoints keeps the unclamped position so the next move
                    // compares against where the pointer really is.
                    boolean clampedY;
                    boolean clampedX;
                    // top/bottom border
                    if (this.nextTouchPoints[this.activeIndex].y < this.limitRect.top) {
                        this.nextTouchPoints[this.activeIndex].y = this.limitRect.top;
                        clampedY = true;
                    } else if (this.nextTouchPoints[this.activeIndex].y > this.limitRect.bottom) {
                        this.nextTouchPoints[this.activeIndex].y = this.limitRect.bottom;
                        clampedY = true;
                    } else {
                        clampedY = false;
                    }

                    // left/right border
                    if (this.nextTouchPoints[this.activeIndex].x < this.limitRect.left) {
                        this.nextTouchPoints[this.activeIndex].x = this.limitRect.left;
                        clampedX = true;
                    } else if (this.nextTouchPoints[this.activeIndex].x > this.limitRect.right) {
                        this.nextTouchPoints[this.activeIndex].x = this.limitRect.right;
                        clampedX = true;
                    } else {
                        clampedX = false;
                    }
                    this.clampedToBorder = clampedY | clampedX;
                    insideField = false;

                } else {
                    // Old point outside: while the new point is outside too, only the position is
                    // tracked and nothing is drawn.
                    if (!(this.nextTouchPoints[this.activeIndex].y >= this.limitRect.top) ||
                            !(this.nextTouchPoints[this.activeIndex].y <= this.limitRect.bottom) ||
                            !(this.nextTouchPoints[this.activeIndex].x >= this.limitRect.left) ||
                            !(this.nextTouchPoints[this.activeIndex].x <= this.limitRect.right)) {
                        this.touchPoints[this.activeIndex].set(this.nextTouchPoints[this.activeIndex]);
                        return;
                    }

                    // The stroke enters the limit rectangle: start at the border.
                    insideField = true;
                    this.clampedToBorder = false;

                    // The stroke re-enters: its start is the old point with any coordinate beyond
                    // the border clamped, the other coordinate taken from the new point. Example:
                    // limit top 2, old y -30 and new y 50 give a start y of 2; an in-range old x
                    // is replaced by the new x.
                    if (this.touchPoints[this.activeIndex].y < this.limitRect.top) {
                        this.touchPoints[this.activeIndex].y = this.limitRect.top;
                    } else if (this.touchPoints[this.activeIndex].y > this.limitRect.bottom) {
                        this.touchPoints[this.activeIndex].y = this.limitRect.bottom;
                    } else {
                        this.touchPoints[this.activeIndex].y = this.nextTouchPoints[this.activeIndex].y;
                    }

                    if (this.touchPoints[this.activeIndex].x < this.limitRect.left) {
                        this.touchPoints[this.activeIndex].x = this.limitRect.left;
                    } else if (this.touchPoints[this.activeIndex].x > this.limitRect.right) {
                        this.touchPoints[this.activeIndex].x = this.limitRect.right;
                    } else {
                        this.touchPoints[this.activeIndex].x = this.nextTouchPoints[this.activeIndex].x;
                    }
                }

                // A clamped segment ends the stroke, a re-entry starts one, and any other segment
                // extends the current path.
                if (this.clampedToBorder) {
                    finishStroke(event);
                } else if (insideField) {
                    startStroke(event);
                } else {

                    // Without pressure support, a stylus tool type on API 14 and later, or a
                    // pointer with zero touch, tool and contact size on older versions, switches
                    // pressure support on for the rest of the view's life and logs a warning.
                    float oldPressure = this.touchPressures[this.activeIndex];

                    // Decide, if there is pressure support.
                    if (!this.pressureSupported) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                            if (event.getToolType(this.pointerIndex) == MotionEvent.TOOL_TYPE_STYLUS) {
                                Log.w("Significant", "SigView, touch_move, Es wurde durch MotionEvent.TOOL_TYPE_STYLUS eine pen erkannt. Druckunterstützung wird aktiviert!");
                                this.pressureSupported = true;
                            }

                        } else {
                            try {
                                if (event.getTouchMajor(this.pointerIndex) <= 0.0f && event.getToolMajor(this.pointerIndex) <= 0.0f
                                        && event.getSize(this.pointerIndex) <= 0.0f) {
                                    Log.w("Significant", "SigView, touch_move, Es wurde durch event.getTouchMajor/getToolMajor/getSize eine pen erkannt. Druckunterstützung wird aktiviert!");
                                    this.pressureSupported = true;
                                }
                            } catch (NoSuchMethodError e) { }
                        }
                    }

                    // Historical samples are added as quadratic curves ending halfway to the next
                    // sample, which smooths the path. Example: from 100,100 to 110,120 the curve
                    // uses control 100,100 and ends at 105,110.
                    float oldX = this.touchPoints[this.activeIndex].x;
                    float oldY = this.touchPoints[this.activeIndex].y;

                    for (int index = 0; index < event.getHistorySize(); index++) {

                        float next_x = event.getHistoricalX(this.pointerIndex, index);
                        float next_y = event.getHistoricalY(this.pointerIndex, index);

                        float next_Pressure = event.getHistoricalPressure(this.pointerIndex, index);

                        // on a change of the pressure, draw the path so far with the old width.
                        if (next_Pressure != oldPressure && this.penModeFlag && this.pressureSupported) {

                            // In pen mode with pressure, each pressure change draws the path so
                            // far into the bitmap with the old pressure width (8 * 0.25 = 2) and
                            // starts a new path at that sample; setLastPoint moves the curve end
                            // onto the actual sample.
                            this.signPaint.setStrokeWidth(oldPressure * this.strokeWidth);

                            this.strokePath.quadTo(oldX, oldY, (next_x + oldX) / 2f, (next_y + oldY) / 2f);
                            this.strokePath.setLastPoint(next_x, next_y);
                            this.drawCanvas.drawPath(this.strokePath, this.signPaint);
                            this.strokePath.reset();
                            this.strokePath.moveTo(next_x, next_y);
                            this.strokePath.lineTo(next_x, next_y);
                            oldPressure = next_Pressure;
                            oldY = next_y;
                            oldX = next_x;
                        } else {
                            this.strokePath.quadTo(oldX, oldY, (next_x + oldX) / 2f, (next_y + oldY) / 2f);
                            oldY = next_y;
                            oldX = next_x;
                        }
                    }

                    // The last curve heads halfway to the current event's point; the remaining
                    // half is added by the next move or by finishStroke.
                    this.strokePath.quadTo(oldX, oldY, (this.nextTouchPoints[this.activeIndex].x + oldX) / 2f, (this.nextTouchPoints[this.activeIndex].y + oldY) / 2f);
                    this.pointCounter++;

                    // Save new point for next call.
                    this.touchPoints[this.activeIndex].set(this.nextTouchPoints[this.activeIndex]);
                    this.touchPressures[this.activeIndex] = this.nextTouchPressures[this.activeIndex];

                    // With pressure, index 0 of the history is skipped when the last packet is not
                    // older than it. Example: last packet at 1000 and history at 1000, 1008, 1016
                    // adds only 1008 and 1016; a repeated 1008 would also be skipped.
                    if (this.pressureSupported) {
                        int firstHistoryIndex;
                        if (event.getHistorySize() > 0 && this.signaturePackets
                                .get(this.signaturePackets.size() - 1)
                                .getTime() >= (int) event.getHistoricalEventTime(0)) {
                            // Exclude historical event of the same time
                            firstHistoryIndex = 1;
                        } else {
                            firstHistoryIndex = 0;
                        }

                        for (int index = firstHistoryIndex; index < event.getHistorySize(); index++) {

                            // skip historical events not newer than the previous one.
                            boolean notNewer = index > 0
                                    && event.getHistoricalEventTime(index - 1) >= event.getHistoricalEventTime(index);

                            if (!notNewer) {
                                this.signaturePackets.add(new Packet(
                                        event.getHistoricalX(this.pointerIndex, index) - this.signOffsetX,
                                        event.getHistoricalY(this.pointerIndex, index) - this.signOffsetY,
                                        event.getHistoricalPressure(this.pointerIndex, index) * 1024.0f,
                                        event.getHistoricalEventTime(index)));
                                this.signatureColors.add(this.signatureColor);
                            }
                        }

                        // The current sample is added only when its time is later than the last
                        // packet's, so it does not duplicate a historical sample with the same
                        // time.
                        if (this.signaturePackets.get(this.signaturePackets.size() - 1).getTime() < (int) event.getEventTime()) {
                            this.signaturePackets.add(new Packet(
                                    this.nextTouchPoints[this.activeIndex].x - this.signOffsetX,
                                    this.nextTouchPoints[this.activeIndex].y - this.signOffsetY,
                                    event.getPressure(this.pointerIndex) * 1024.0f,
                                    event.getEventTime()));
                            this.signatureColors.add(this.signatureColor);
                        }

                        // draw the path with the current pressure width and start a new one.
                        this.signPaint.setStrokeWidth(this.strokeWidth
                                * event.getPressure(this.pointerIndex));
                        // In pressure mode the path is drawn into the bitmap on every move with
                        // the current pressure width and a new path starts at this sample; the
                        // zero-length lineTo gives the next curve its starting point. Without
                        // pressure the path grows until finishStroke and onDraw shows it live.
                        this.strokePath.setLastPoint(
                                this.nextTouchPoints[this.activeIndex].x,
                                this.nextTouchPoints[this.activeIndex].y);
                        this.drawCanvas.drawPath(this.strokePath, this.signPaint);
                        this.strokePath.reset();
                        this.strokePath.moveTo(this.nextTouchPoints[this.activeIndex].x,
                                this.nextTouchPoints[this.activeIndex].y);
                        this.strokePath.lineTo(this.nextTouchPoints[this.activeIndex].x,
                                this.nextTouchPoints[this.activeIndex].y);
                    } else {
                        // Same packet bookkeeping as the pressure branch, with the constant 100 as
                        // pressure.
                        int firstHistoryIndex;
                        if (event.getHistorySize() > 0 && this.signaturePackets
                                .get(this.signaturePackets.size() - 1)
                                .getTime() >= (int) event.getHistoricalEventTime(0)) {
                            // Exclude historical event of the same time
                            firstHistoryIndex = 1;
                        } else {
                            firstHistoryIndex = 0;
                        }

                        for (int index = firstHistoryIndex; index < event.getHistorySize(); index++) {

                            // skip historical events not newer than the previous one.
                            boolean notNewer = index > 0
                                    && event.getHistoricalEventTime(index - 1) >= event.getHistoricalEventTime(index);

                            if (!notNewer) {
                                this.signaturePackets.add(new Packet(
                                        event.getHistoricalX(this.pointerIndex, index) - this.signOffsetX,
                                        event.getHistoricalY(this.pointerIndex, index) - this.signOffsetY,
                                        100.0f, event.getHistoricalEventTime(index)));
                                this.signatureColors.add(this.signatureColor);
                            }
                        }

                        if (this.signaturePackets.get(this.signaturePackets.size() - 1).getTime() < (int) event.getEventTime()) {
                            this.signaturePackets.add(new Packet(
                                    this.nextTouchPoints[this.activeIndex].x - this.signOffsetX,
                                    this.nextTouchPoints[this.activeIndex].y - this.signOffsetY,
                                    100.0f, event.getEventTime()));
                            this.signatureColors.add(this.signatureColor);
                        }
                    }

                    // update the extremes of the signature.
                    if (this.nextTouchPoints[this.activeIndex].x > this.maxXPoint.x) {
                        this.maxXPoint.set(this.nextTouchPoints[this.activeIndex]);
                    }
                    if (this.nextTouchPoints[this.activeIndex].x < this.minXPoint.x) {
                        this.minXPoint.set(this.nextTouchPoints[this.activeIndex]);
                    }
                    // lastPoint and the extremes are updated only for drawn segments, not for
                    // skipped or clamped ones.
                    this.lastPoint.set(this.nextTouchPoints[this.activeIndex]);
                }
            }
        }
    }

    /**
     * Stop tracking the current pointer and finish its stroke.
     */
    private void releaseTouch(MotionEvent event) {

        if (this.pointerIndex >= 0) {

            // The action without pointer bits, so both ACTION_UP and ACTION_POINTER_UP can be
            // tested.
            int screenCurrentEventAction = event.getAction() & MotionEvent.ACTION_MASK;

            // With several pointers down, some releases are not the tracked pointer's and must not
            // end its stroke.
            if (event.getPointerCount() > 1) {

                // Tracking pointer 0 while another pointer lifts keeps the stroke going.
                if (this.pointerIndex == 0 && screenCurrentEventAction == MotionEvent.ACTION_POINTER_UP) {
                    return;
                }

                // Without pointer switching, an ACTION_UP while tracking index 1 is ignored.
                if (!this.pointerSwitchEnabled) {
                    if (this.pointerIndex == 1 && screenCurrentEventAction == MotionEvent.ACTION_UP) {
                        return;
                    }
                } else if (event.getActionIndex() != this.pointerIndex) {

                    // Another pointer goes up; a lower index shifts our pointer index down.
                    if (event.getActionIndex() > this.pointerIndex) {
                        event.getActionIndex();
                        return;
                    }
                    event.getActionIndex();
                    // A lifted pointer at a lower index shifts the remaining pointers down, so the
                    // index is decremented to keep following the same pointer. Example: tracking
                    // index 2 while pointer 0 lifts gives index 1 in later events.
                    this.pointerIndex--;
                    return;
                }
            }

            // The final sample is read from the event before the tracking indices are reset.
            this.nextTouchPoints[this.activeIndex].set(event.getX(this.pointerIndex), event.getY(this.pointerIndex));
            this.nextTouchPressures[this.activeIndex] = event.getPressure(this.pointerIndex);

            // Was the stroke already ended at the border?
            if (this.clampedToBorder) {
                // The stroke was already finished at the border by continueStroke, so only
                // tracking is reset.
                this.pointerIndex = -1;
                this.activeIndex = -1;
            } else {
                // force the finishing point into the limit rectangle.
                if (this.nextTouchPoints[this.activeIndex].y < this.limitRect.top) {
                    // Example: limit bottom 1918 and a release at y 1950 finish the stroke at
                    // 1918.
                    this.nextTouchPoints[this.activeIndex].y = this.limitRect.top;
                } else if (this.nextTouchPoints[this.activeIndex].y > this.limitRect.bottom) {
                    this.nextTouchPoints[this.activeIndex].y = this.limitRect.bottom;
                }

                if (this.nextTouchPoints[this.activeIndex].x < this.limitRect.left) {
                    this.nextTouchPoints[this.activeIndex].x = this.limitRect.left;
                } else if (this.nextTouchPoints[this.activeIndex].x > this.limitRect.right) {
                    this.nextTouchPoints[this.activeIndex].x = this.limitRect.right;
                }

                // finishStroke reads activeIndex and pointerIndex, so they are reset only after it
                // returns.
                finishStroke(event);

                this.activeIndex = -1;
                this.pointerIndex = -1;
            }
        }
    }

    /**
     * Finishes a stroke with a MotionEvent.
     *
     * @param event
     */
    private void finishStroke(MotionEvent event) {
        // No move steps and an end equal to the start make a tap. If firstPointAllowed is false
        // and at most two packets exist, the whole signature is cleared instead of drawing a dot.
        if (this.nextTouchPoints[this.activeIndex].equals(this.touchPoints[this.activeIndex].x, this.touchPoints[this.activeIndex].y) && this.pointCounter == 0) {

            if (!this.firstPointAllowed && this.signaturePackets.size() <= 2) {
                clear();
                return;
            }
            // draw only a dot.
            this.dotPath.reset();
            // The dot is a circle of radius 2 drawn with the filled dot paint directly into the
            // bitmap.
            this.dotPath.moveTo(this.nextTouchPoints[this.activeIndex].x, this.nextTouchPoints[this.activeIndex].y);
            this.dotPath.addCircle(this.nextTouchPoints[this.activeIndex].x, this.nextTouchPoints[this.activeIndex].y, 2.0f, Path.Direction.CW);
            this.drawCanvas.drawPath(this.dotPath, this.dotPaint);
            this.dotPath.reset();

            // without pressure support, add two neighbour packets so the dot has an extent.
            if (!this.pressureSupported) {
                // Without pressure two neighbour packets are added so the dot has an extent in the
                // stored data. Example: last packet 300,400 at 5000 adds 301,400 at 5001 and
                // 300,401 at 5002.
                Packet aux = this.signaturePackets.get(this.signaturePackets.size() - 1);
                this.signaturePackets.add(new Packet(aux.getXF() + 1, aux.getYF(), aux.getPressureF(), aux.getTime() + 1));
                this.signatureColors.add(this.signatureColor);
                this.signaturePackets.add(new Packet(aux.getXF(), aux.getYF() + 1, aux.getPressureF(), aux.getTime() + 2));
                this.signatureColors.add(this.signatureColor);
            }

        } else if (this.nextTouchPoints[this.activeIndex].equals(this.touchPoints[this.activeIndex].x, this.touchPoints[this.activeIndex].y) && this.signaturePackets.size() <= 2) {
            // An end equal to the last tracked point with at most two packets in the list clears
            // the whole signature and draws nothing.
            clear();
            return;
        }

        // Moves the path end onto the real final point instead of the last halfway point.
        this.strokePath.setLastPoint(this.nextTouchPoints[this.activeIndex].x, this.nextTouchPoints[this.activeIndex].y);
        Packet lastPacket = this.signaturePackets.get(this.signaturePackets.size() - 1);
        // The end point is added as a normal packet only if it differs from the last stored
        // packet; the comparison is made in packet coordinates, with the sign offsets removed.
        if (lastPacket.getXF() != this.nextTouchPoints[this.activeIndex].x - this.signOffsetX || lastPacket.getYF() != this.nextTouchPoints[this.activeIndex].y - this.signOffsetY) {
            if (this.pressureSupported) {
                this.signaturePackets.add(new Packet(this.nextTouchPoints[this.activeIndex].x - this.signOffsetX, this.nextTouchPoints[this.activeIndex].y - this.signOffsetY, event.getPressure(this.pointerIndex) * 1024.0f, event.getEventTime()));
                this.signatureColors.add(this.signatureColor);
                this.signPaint.setStrokeWidth(this.strokeWidth * event.getPressure(this.pointerIndex));
            } else {
                this.signaturePackets.add(new Packet(this.nextTouchPoints[this.activeIndex].x - this.signOffsetX, this.nextTouchPoints[this.activeIndex].y - this.signOffsetY, 100.0f, event.getEventTime()));
                this.signatureColors.add(this.signatureColor);
            }
        }
        // a packet without pressure marks the end of the stroke.
        this.signaturePackets.add(new Packet(this.nextTouchPoints[this.activeIndex].x - this.signOffsetX, this.nextTouchPoints[this.activeIndex].y - this.signOffsetY, 0.0f, event.getEventTime()));
        // Every finished stroke ends with this zero-pressure packet; getSignatureBoundingBoxRectF
        // gives it no stroke extent.
        this.signatureColors.add(this.signatureColor);
        // The finished path is drawn into the bitmap before it is reset, so the stroke stays
        // visible after the live path is cleared.
        this.drawCanvas.drawPath(this.strokePath, this.signPaint);

        // clear the path for the next stroke.
        this.strokePath.reset();

        // update the extremes of the signature.
        if (this.nextTouchPoints[this.activeIndex].x > this.maxXPoint.x) {
            this.maxXPoint.set(this.nextTouchPoints[this.activeIndex]);
        }
        if (this.nextTouchPoints[this.activeIndex].x < this.minXPoint.x) {
            this.minXPoint.set(this.nextTouchPoints[this.activeIndex]);
        }
        this.lastPoint.set(this.nextTouchPoints[this.activeIndex]);
    }

    /**
     * Find the pen pointer in the given event.
     *
     * @param event the motion event.
     * @return the index of the pen pointer or -1 if none found.
     */
    @SuppressLint("NewApi")
    private static int findPenPointer(MotionEvent event) {
        // On API 14 and later the first pointer reporting TOOL_TYPE_STYLUS wins, so the lowest
        // index is returned.
        int pointer = 0;
        int pointerCount = event.getPointerCount();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            for (; pointer < pointerCount; pointer++) {
                if (event.getToolType(pointer) == MotionEvent.TOOL_TYPE_STYLUS) {
                    return pointer;
                }
            }
        } else {
            while (pointer < pointerCount) {
                try {
                    // a pointer without any contact size is taken as a pen.
                    if (event.getTouchMajor(pointer) <= 0.0f && event.getToolMajor(pointer) <= 0.0f && event.getSize(pointer) <= 0.0f) {
                        return pointer;
                    }
                    // On older versions a pointer with zero touch, tool and contact size counts as
                    // a pen; if the size methods are missing, -1 is returned.
                    pointer++;
                } catch (NoSuchMethodError e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Selects the pointer fitting best to the direction of the signature written so far.
     *
     * @param event the motion event.
     */
    private void findNearestPointer(MotionEvent event) {

        // minX and maxX start one pixel outside limitRect so that the first candidate inside it
        // always wins the comparison.
        int pointer = 0;
        int nearestPointer = -1;
        float minX = this.limitRect.right + 1.0f;
        float maxX = this.limitRect.left - 1.0f;
        int pointerCount = event.getPointerCount();

        // The candidate must lie inside limitRect vertically and inside a horizontal band whose
        // width grows as the signature progresses; among candidates the largest x wins, or the
        // smallest with rightToLeft.
        if (this.selectFromRight) {

            float calcXBorder;
            // With selectFromRight the band runs from the left edge: before any packet to
            // midLimitX, then to the right edge once maxXPoint reached midLimitX, otherwise to
            // farLimitX. Example: limit 2 to 1078 gives 540 and 719.3.
            if (this.signaturePackets.size() > 0) {
                if (this.maxXPoint.x >= this.farLimitX) {
                    calcXBorder = this.limitRect.right;
                } else if (this.maxXPoint.x >= this.midLimitX) {
                    calcXBorder = this.limitRect.right;
                } else {
                    calcXBorder = this.farLimitX;
                }
            } else {
                calcXBorder = this.midLimitX;
            }

            if (this.rightToLeft) {
                for (; pointer < pointerCount; pointer++) {
                    // Candidates must also lie left of the rightmost drawn point or within a
                    // distance of midLimitX from it, unless nothing was drawn yet.
                    if (isPointInRect(event.getX(pointer), event.getY(pointer), this.limitRect, calcXBorder, this.limitRect.left) && event.getX(pointer) < minX
                            && (this.maxXPoint.x == -1 || this.lastPoint.x == -1 || event.getX(pointer) <= this.maxXPoint.x
                            || Calculate.distance(event.getX(pointer), event.getY(pointer), this.maxXPoint.x, this.maxXPoint.y) <= this.midLimitX)) {
                        minX = event.getX(pointer);
                        nearestPointer = pointer;
                    }
                }
            } else {
                for (; pointer < pointerCount; pointer++) {
                    if (isPointInRect(event.getX(pointer), event.getY(pointer), this.limitRect, calcXBorder, this.limitRect.left) && event.getX(pointer) > maxX
                            && (this.maxXPoint.x == -1 || this.lastPoint.x == -1 || event.getX(pointer) <= this.maxXPoint.x
                            || Calculate.distance(event.getX(pointer), event.getY(pointer), this.maxXPoint.x, this.maxXPoint.y) <= this.midLimitX)) {
                        maxX = event.getX(pointer);
                        nearestPointer = pointer;
                    }
                }
            }

        } else {

            float calcXBorder;
            // Mirrored: the band runs to the right edge, starting at midLimitX before any packet,
            // at the left edge once minXPoint is at or left of midLimitX, otherwise at farLimitX.
            if (this.signaturePackets.size() > 0) {
                if (this.minXPoint.x <= this.farLimitX) {
                    calcXBorder = this.limitRect.left;
                } else if (this.minXPoint.x <= this.midLimitX) {
                    calcXBorder = this.limitRect.left;
                } else {
                    calcXBorder = this.farLimitX;
                }
            } else {
                calcXBorder = this.midLimitX;
            }

            if (this.rightToLeft) {
                for (; pointer < pointerCount; pointer++) {
                    // Candidates must lie right of the leftmost drawn point or within a distance
                    // of midLimitX from it; the 9999999 sentinel means no point yet.
                    if (isPointInRect(event.getX(pointer), event.getY(pointer), this.limitRect, this.limitRect.right, calcXBorder) && event.getX(pointer) < minX
                            && (this.minXPoint.x == 9999999.0f || this.lastPoint.x == -1 || event.getX(pointer) >= this.minXPoint.x
                            || Calculate.distance(event.getX(pointer), event.getY(pointer), this.minXPoint.x, this.minXPoint.y) <= this.midLimitX)) {
                        minX = event.getX(pointer);
                        nearestPointer = pointer;
                    }
                }
            } else {
                for (; pointer < pointerCount; pointer++) {
                    if (isPointInRect(event.getX(pointer), event.getY(pointer), this.limitRect, this.limitRect.right, calcXBorder) && event.getX(pointer) > maxX
                            && (this.minXPoint.x == 9999999.0f || this.lastPoint.x == -1 || event.getX(pointer) >= this.minXPoint.x
                            || Calculate.distance(event.getX(pointer), event.getY(pointer), this.minXPoint.x, this.minXPoint.y) <= this.midLimitX)) {
                        maxX = event.getX(pointer);
                        nearestPointer = pointer;
                    }
                }
            }
        }
        // Without a candidate pointerIndex keeps its previous value, so callers only see -1 if it
        // was -1 already.
        if (nearestPointer >= 0) {
            this.pointerIndex = nearestPointer;

            // activeIndex is set only when unset, so a running stroke keeps its buffer slot while
            // the read pointer changes.
            if (this.activeIndex < 0) {
                this.activeIndex = nearestPointer;
            }
        }
    }

    /**
     * Check, if the point lies between <i>left</i> and <i>right</i> and between the top and bottom of <i>area</i>.
     */
    private static boolean isPointInRect(float pointX, float pointY, RectF area, float right, float left) {
        // All four bounds are inclusive; touchDown passes limitRect's own edges,
        // findNearestPointer a narrower band.
        return pointX >= left && pointX <= right && pointY >= area.top && pointY <= area.bottom;
    }

    /**
     * Determines the limits to draw points into, depending on the sigPositioning parameter,
     * reduced by two pixels in each direction.
     */
    private void updateLimitRect() {

        // In physical size mode sigPositioning decides: withinfield keeps input in the sign
        // rectangle, intersectswithfield does so until a stroke exists and then allows the view,
        // onpage allows the view; in middle or zoomed mode the shifted counterparts boundingRect
        // and intersectRect are used.
        if (this.physicalSizeMode) {
            if (this.sigPositioning != null) {
                switch (this.sigPositioning) {
                // Any unlisted value is handled by the default case exactly like withinfield.
                case withinfield:
                    if (!this.signViewInMiddle && !this.zoomedOut) {
                        this.limitRect.set(this.signRectLayout);
                        break;
                    }
                    this.limitRect.set(this.boundingRect);
                    break;
                // Both the packet list and the live path must be empty for the first stroke to be
                // limited to the field.
                case intersectswithfield:
                    if (!this.signViewInMiddle && !this.zoomedOut) {
                        if (this.signaturePackets.isEmpty() && this.strokePath.isEmpty()) {
                            this.limitRect.set(this.signRectLayout);
                            break;
                        }
                        this.limitRect.set(this.viewRect);
                        break;
                    }
                    if (this.signaturePackets.isEmpty() && this.strokePath.isEmpty()) {
                        this.limitRect.set(this.boundingRect);
                        break;
                    }
                    this.limitRect.set(this.intersectRect);
                    break;
                case onpage:
                    if (!this.signViewInMiddle && !this.zoomedOut) {
                        this.limitRect.set(this.viewRect);
                        break;
                    }
                    this.limitRect.set(this.intersectRect);
                    break;
                default:
                    if (!this.signViewInMiddle && !this.zoomedOut) {
                        this.limitRect.set(this.signRectLayout);
                        break;
                    }
                    this.limitRect.set(this.boundingRect);
                    break;
                }
            } else if (!this.signViewInMiddle && !this.zoomedOut) {
                // A null sigPositioning behaves like intersectswithfield.
                if (this.signaturePackets.isEmpty() && this.strokePath.isEmpty()) {
                    this.limitRect.set(this.signRectLayout);
                } else {
                    this.limitRect.set(this.viewRect);
                }
            } else if (this.signaturePackets.isEmpty() && this.strokePath.isEmpty()) {
                this.limitRect.set(this.boundingRect);
            } else {
                this.limitRect.set(this.intersectRect);
            }
        } else if (!this.signViewInMiddle && !this.zoomedOut) {
            // Without physical size mode the whole view, or the document part of it in middle or
            // zoomed mode, is allowed.
            this.limitRect.set(this.viewRect);
        } else {
            this.limitRect.set(this.intersectRect);
        }

        // Shrinks each side by 2 px: a view of 0,0,1080,1920 gives 2,2,1078,1918.
        this.limitRect.left = this.limitRect.left + 2;
        this.limitRect.top = this.limitRect.top + 2;
        this.limitRect.right = this.limitRect.right - 2;
        this.limitRect.bottom = this.limitRect.bottom - 2;

        // Half and two thirds of the limit width feed the bands in findNearestPointer.
        float halfWidth = (this.limitRect.right - this.limitRect.left) / 2.0f;
        float twoThirdsWidth = (this.limitRect.right - this.limitRect.left) / 3.0f * 2.0f;
        // Measured from the left, width 1076 from 2 gives midLimitX 540 and farLimitX 719.3;
        // measured from the right, midLimitX is the same center and farLimitX is 1078 - 717.3 =
        // 360.7.
        if (this.selectFromRight) {
            this.midLimitX = halfWidth + this.limitRect.left;
            this.farLimitX = this.limitRect.left + twoThirdsWidth;
        } else {
            this.midLimitX = this.limitRect.right - halfWidth;
            this.farLimitX = this.limitRect.right - twoThirdsWidth;
        }
    }

    /**
     * Creates a bitmap of the size of the sign rectangle filled with the background color.
     * If the sign rectangle is empty, it is set to the given size first.
     */
    private Bitmap createEmptyBitmap(int width, int height) {

        // Side effect: an empty or missing sign rectangle is replaced by one of the given size,
        // which later layouts and getSignRectDoc see.
        if (this.signRectDoc == null || this.signRectDoc.isEmpty() || this.signRectDoc.width() <= 0f || this.signRectDoc.height() <= 0f) {
            this.signRectDoc = new RectF(0f, 0f, width, height);
        }

        // One extra pixel per dimension: a 400 x 100 rectangle gives 401 x 101.
        Bitmap emptyBitmap = Bitmap.createBitmap(Math.round(this.signRectDoc.width()) + 1, Math.round(this.signRectDoc.height()) + 1, this.bitmapConfig);

        try {
            // eraseColor throws IllegalStateException on an immutable bitmap; that failure is
            // ignored and the bitmap is returned unfilled.
            emptyBitmap.eraseColor(getResources().getColor(R.color.touchimageview_background));
        } catch (IllegalStateException e) { }

        return emptyBitmap;
    }

    /**
     * Shows a hint to sign with the pen.
     */
    public void setupPenHint() {
        // The context is cast to Activity, so a view created with another context throws
        // ClassCastException here.
        TextView textSignaturePalmHint = (TextView) ((Activity) this.getContext()).findViewById(R.id.signpalmhint);
        TextView textSignatureTitle = (TextView) ((Activity) this.getContext()).findViewById(R.id.signtitle);

        // The palm hint view is preferred; the title is used only when that view does not exist,
        // and nothing changes when no pen is supported.
        if (this.anyPenSupported) {
            if (textSignaturePalmHint != null) {
                textSignaturePalmHint.setText(R.string.usepenhint2);
            } else if (textSignatureTitle != null) {
                textSignatureTitle.setText(R.string.usepenhint);
            }
        }
    }

    /**
     * Stores the current signature in the SignatureDataContainer.
     */
    public void StoreSignature2SignatureDataContainer() {
        // do not save the xml to a file by default.
        StoreSignature2SignatureDataContainer(false);
    }

    /**
     * Stores the current signature in the SignatureDataContainer and normalizes it.
     *
     * @param saveXml If set to true, saves the xml data to the default xml location.
     */
    protected void StoreSignature2SignatureDataContainer(boolean saveXml) {

        // A null or empty list stores nothing, leaving the container's previous data.
        if (this.signaturePackets != null && this.signaturePackets.size() > 0) {
            int numberpackets = this.signaturePackets.size();

            // Device information is set before the data, so normalization can use it.
            this.setDeviceInformation();

            // The container receives an array of the current Packet objects in stroke order.
            this.mSignatureData.setSignatureData(this.signaturePackets.toArray(new Packet[numberpackets]));
            this.mSignatureData.normalizeSignatureData();

            if (saveXml) {
                // The file name is fixed and the folder comes from a string resource.
                XmlHandling.elementToXmlFileWithFileName(
                        this.mSignatureData.ToXmlElement(),
                        getResources().getString(R.string.pref_default_sigdata_folder),
                        "sigdatacontainer.xml");
            }
        }
    }

    protected SignatureDataContainer getSignatureDataContainer() {
        return this.mSignatureData;
    }

    /**
     * Fills the device information of the signature data container.
     */
    protected void setDeviceInformation() {
        // Builds a new device description on every call, replacing the previous one in the
        // container.
        DeviceInformation mDeviceInfo = new DeviceInformation();
        mDeviceInfo.PressureInfo = new PressureInformation();
        mDeviceInfo.TimeInfo = new TimeInformation();
        mDeviceInfo.zAxisInfo = new ZAxisInformation();
        mDeviceInfo.Device = new GeneralInfo();
        mDeviceInfo.CapturingComponentInfo = new CapturingComponentInformation();

        AppContext lAppContext = AppContext.getAppContext();
        // The capturing component is named by the app type and the package name.
        mDeviceInfo.CapturingComponentInfo.setName(lAppContext.getAppType().toString() + ", " + lAppContext.getContext().getPackageName());
        final String CURRENT_API_VERSION = "2.4.18 r1571";
        mDeviceInfo.CapturingComponentInfo.setVersion(CURRENT_API_VERSION);

        // Manufacturer, model and build id
        mDeviceInfo.Device.setName(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.ID);
        mDeviceInfo.Device.setDeviceId(android.os.Build.DEVICE);
        mDeviceInfo.Device.setDeviceVersion(android.os.Build.ID);

        // set size of the view
        DisplayMetrics dm = resources.getDisplayMetrics();
        // The area uses the view's position in its parent and its current size.
        mDeviceInfo.SignatureArea = new SignatureArea(new Point(getLeft(), getTop()), new Dimension(getRight() - getLeft(), getBottom() - getTop()));

        // The physical size comes from viewRect in pixels, converted with the horizontal and
        // vertical densities.
        mDeviceInfo.PhysicalSizeInPoints = new Dimension(Math.round(Calculate.Pixel2Points(this.viewRect.width(), dm.xdpi)), Math.round(Calculate.Pixel2Points(this.viewRect.height(), dm.ydpi)));

        // set hardware display size
        mDeviceInfo.LCDSize = new Dimension(dm.widthPixels, dm.heightPixels);

        // set pressure parameters.
        if (this.spenSupported) {
            // Each configured pen flag and detected pressure support report the range 0 to 1024,
            // matching the pressure times 1024 stored in packets.
            mDeviceInfo.PressureInfo.setSupported(true);
            mDeviceInfo.PressureInfo.setMinPressure((short) 0);
            mDeviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (this.htcPenSupported) {
            mDeviceInfo.PressureInfo.setSupported(true);
            mDeviceInfo.PressureInfo.setMinPressure((short) 0);
            mDeviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (this.penToolTypeSupported) {
            mDeviceInfo.PressureInfo.setSupported(true);
            mDeviceInfo.PressureInfo.setMinPressure((short) 0);
            mDeviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (this.stylusToolTypeSupported) {
            mDeviceInfo.PressureInfo.setSupported(true);
            mDeviceInfo.PressureInfo.setMinPressure((short) 0);
            mDeviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (this.externalPenSupported) {
            mDeviceInfo.PressureInfo.setSupported(true);
            mDeviceInfo.PressureInfo.setMinPressure((short) 0);
            mDeviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (this.externalPenSupported) {
            mDeviceInfo.PressureInfo.setSupported(true);
            mDeviceInfo.PressureInfo.setMinPressure((short) 0);
            mDeviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (mDeviceInfo.PressureInfo.isSupported()) {
            mDeviceInfo.PressureInfo.setSupported(true);
            mDeviceInfo.PressureInfo.setMinPressure((short) 0);
            mDeviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else if (this.pressureSupported) {
            mDeviceInfo.PressureInfo.setSupported(true);
            mDeviceInfo.PressureInfo.setMinPressure((short) 0);
            mDeviceInfo.PressureInfo.setMaxPressure((short) 1024);
        } else {
            // Without pressure support the range is 0 to 100, matching the constant 100 stored in
            // packets.
            mDeviceInfo.PressureInfo.setMinPressure((short) 0);
            mDeviceInfo.PressureInfo.setMaxPressure((short) 100);
        }
        // No samples are recorded while the pen is lifted, while timing is reported as supported.
        mDeviceInfo.PressureInfo.setAirmovesSupported(false);

        // time support
        mDeviceInfo.TimeInfo.setSupported(true);
        mDeviceInfo.TimeInfo.setFixedSamplingRate(false);
        mDeviceInfo.TimeInfo.setTimeSupportDuringAirmoves(true);

        // set z-axis information
        mDeviceInfo.AzimuthSupported = false;
        mDeviceInfo.PenRotationSupported = false;
        mDeviceInfo.ElevationSupported = false;
        mDeviceInfo.zAxisInfo.setSupported(false);

        // Replaces any device information stored in the container before.
        this.mSignatureData.setDeviceInfo(mDeviceInfo);
    }

    public void setBackgroundImagePath(String backgroundImagePath) {
        this.backgroundImagePath = backgroundImagePath;
    }

    public RectF getSignRectDoc() {
        return this.signRectDoc;
    }

    /**
     * The RectF is stored as is, so later changes by the caller affect the next layout;
     * createEmptyBitmap may replace it.
     */
    public void setSignRectDoc(RectF signRectDoc) {
        this.signRectDoc = signRectDoc;
    }

    public float getDPI() {
        return this.dpi;
    }

    public void setDPI(float dpi) {
        this.dpi = dpi;
    }

    public SigPositioningType getSigPositioning() {
        return sigPositioning;
    }

    public void setSigPositioning(SigPositioningType sigPositioning) {
        this.sigPositioning = sigPositioning;
    }

    /**
     * Overwritten by clear() from the configured flags and by the pen detection in onTouchEvent.
     */
    public void setIsAnyPenSupported(boolean anyPenSupported) {
        this.anyPenSupported = anyPenSupported;
    }

    public RectF getSignRectScreenLast() {
        return this.signRectScreenLast;
    }

    /**
     * The rectangle the stored packets are taken to lie in at the next layout; onSizeChanged later
     * writes into this same object with set().
     */
    public void setSignRectScreenLast(RectF signRectScreen) {
        this.signRectScreenLast = signRectScreen;
    }

    public long getTimeReady4TouchEvents() {
        return this.touchReadyTime;
    }

    /**
     * Uses the uptimeMillis time base of MotionEvent.getEventTime; -1 makes onTouchEvent drop
     * every event until firstPointAllowed becomes true.
     */
    public void setTimeReady4TouchEvents(long touchReadyTime) {
        this.touchReadyTime = touchReadyTime;
    }

    public boolean isFirstPointAllowed() {
        return this.firstPointAllowed;
    }

    /**
     * true skips the readiness check in onTouchEvent entirely.
     */
    public void setFirstPointAllowed(boolean firstPointAllowed) {
        this.firstPointAllowed = firstPointAllowed;
    }

    public ArrayList<Packet> getSignaturePackets() {
        return this.signaturePackets;
    }

    /**
     * The list is used directly: strokes append to it and onSizeChanged rewrites its coordinates
     * in place.
     */
    public void setSignaturePackets(ArrayList<Packet> signaturePackets) {
        this.signaturePackets = signaturePackets;
    }

    public ArrayList<Integer> getSignatureColors() {
        return this.signatureColors;
    }

    /**
     * Copies the colors into a new int array in packet order, the form Draw.rePaintSignature
     * receives.
     */
    public int[] getSignatureColorsWithIntArray() {
        int[] parameters = new int[signatureColors.size()];
        for (int i = 0; i < signatureColors.size(); i++) {
            parameters[i] = signatureColors.get(i);
        }
        return parameters;
    }

    /**
     * Must have one entry per packet; onSizeChanged refills it with the current color when the
     * lengths differ.
     */
    public void setSignatureColors(ArrayList<Integer> signatureColors) {
        this.signatureColors = signatureColors;
    }

    public boolean getIsAnyPenSupported() {
        return this.anyPenSupported;
    }

    public Bitmap getBackgroundBitmap() {
        return this.backgroundBitmap;
    }

    public Bitmap getSignRectBackgroundBitmap() {
        return this.signRectBitmap;
    }

    public Bitmap getGrayBackgroundBitmap() {
        return this.grayBackgroundBitmap;
    }

    public Bitmap getDocumentBackgroundBitmap() {
        return this.documentBitmap;
    }

    public RectF getSignAreaDoc() {
        return this.signAreaDoc;
    }

    public Matrix getScreen2DocMatrix() {
        return this.screen2DocMatrix;
    }

    /**
     * Calculates the bounds of the signature packets, including half of the stroke width.
     */
    public RectF getSignatureBoundingBoxRectF() {
        // With no packets the loop does not run and the rectangle keeps its start values, left and
        // top at Float.MAX_VALUE.
        float bottom = Float.MIN_VALUE;
        ArrayList<Packet> list = this.signaturePackets;
        Packet[] packets = list.toArray(new Packet[list.size()]);
        float top = Float.MAX_VALUE;
        float left = Float.MAX_VALUE;
        float right = Float.MIN_VALUE;
        for (int i = 0; i < packets.length; i++) {
            float halfStroke;
            // Pressure exactly 100 is the no-pressure value and gets half the full width; other
            // values scale by pressure / 1024. Example: width 8 and pressure 512 give 2;
            // end-of-stroke packets with pressure 0 give 0.
            if (packets[i].getPressureF() == 100.0f) {
                halfStroke = this.strokeWidth * 0.5f;
            } else {
                halfStroke = this.strokeWidth * (packets[i].getPressureF() / 1024.0f) * 0.5f;
            }
            if (left > packets[i].getXF() - halfStroke) {
                left = packets[i].getXF() - halfStroke;
            }
            if (top > packets[i].getYF() - halfStroke) {
                top = packets[i].getYF() - halfStroke;
            }
            if (right < packets[i].getXF() + halfStroke) {
                right = packets[i].getXF() + halfStroke;
            }
            if (bottom < packets[i].getYF() + halfStroke) {
                bottom = packets[i].getYF() + halfStroke;
            }
        }
        return new RectF(left, top, right, bottom);
    }

    public Rect getSignatureBoundingBoxRect() {
        RectF boundsRectF = getSignatureBoundingBoxRectF();
        // Each edge is rounded separately, so the integer width can differ by one from the float
        // width.
        return new Rect(Math.round(boundsRectF.left), Math.round(boundsRectF.top),
                Math.round(boundsRectF.right), Math.round(boundsRectF.bottom));
    }

    /**
     * Stores the pen and input flags and rebuilds signPaint and fieldSize from preferences;
     * dotPaint, framePaint and overlayPaint keep their constructor settings, and a color set on
     * signPaint by setSignatureColor is replaced by the stored preference.
     */
    public void setSettings(
            final boolean signOnPhone,
            final boolean pointerSwitchEnabled,
            final boolean physicalSizeMode,
            final boolean hasSnapToArea,
            final boolean rightToLeft,
            final boolean selectFromRight,
            final boolean htcEventEnabled,
            final boolean htcPenSupported,
            final boolean spenSupported,
            final boolean spenEventEnabled,
            final boolean penToolTypeSupported,
            final boolean extraPenOption,
            final boolean stylusToolTypeSupported,
            final boolean extraStylusOption,
            final boolean externalPenSupported,
            final boolean anyPenSupported,
            final boolean pressureSupported,
            final boolean penHintFlag,
            final boolean penModeFlag) {

        this.pointerSwitchEnabled = pointerSwitchEnabled;
        this.physicalSizeMode = physicalSizeMode;
        this.hasSnapToArea = hasSnapToArea;
        this.rightToLeft = rightToLeft;
        this.selectFromRight = selectFromRight;
        this.htcEventEnabled = htcEventEnabled;
        this.htcPenSupported = htcPenSupported;
        this.spenSupported = spenSupported;
        this.spenEventEnabled = spenEventEnabled;
        this.penToolTypeSupported = penToolTypeSupported;
        this.extraPenOption = extraPenOption;
        this.stylusToolTypeSupported = stylusToolTypeSupported;
        this.extraStylusOption = extraStylusOption;
        this.externalPenSupported = externalPenSupported;
        this.anyPenSupported = anyPenSupported;
        this.pressureSupported = pressureSupported;
        this.penModeFlag = penModeFlag;
        this.penHintFlag = penHintFlag;

        // Preferences are re-read so changes made since construction take effect.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        // Create the foreground (signature) paint.
        this.signPaint = new Paint();
        this.signPaint.setFilterBitmap(true);
        this.signPaint.setAntiAlias(true);
        this.signPaint.setDither(true);

        this.signPaint.setColor(Color.parseColor(this.preferences.getString(this.resources.getString(R.string.pref_key_sigcolor), this.resources.getString(R.string.pref_default_sigcolor))));
        this.signPaint.setStyle(Paint.Style.STROKE);
        this.signPaint.setStrokeJoin(Paint.Join.ROUND);
        this.signPaint.setStrokeCap(Paint.Cap.ROUND);

        this.strokeWidth = Float.valueOf(this.preferences.getString(this.getResources().getString(R.string.pref_key_sigthickness), this.getResources().getString(R.string.pref_default_sigthickness)));

        this.signPaint.setStrokeWidth(this.strokeWidth);

        // The sign-on-phone size comes from a resource parsed as an integer; otherwise the
        // preference is parsed as a float, and both throw NumberFormatException on non-numeric
        // text.
        if (signOnPhone) {
            this.fieldSize = Integer.parseInt(this.getResources().getString(R.string.pref_default_signonphone_sigfieldSize));
        } else {
            this.fieldSize = Float.valueOf(this.preferences.getString(this.resources.getString(R.string.pref_key_sigfieldSize),
                    this.resources.getString(R.string.pref_default_sigfieldSize)));
        }
    }

    /**
     * Exports the drawn signature: the area around the packets is cut from the signature bitmap,
     * scaled to fit destBoundaries and centered in a new bitmap of that size. Returns null when no
     * signature bitmap exists.
     */
    public Bitmap getSignatureBitmap(RectF destBoundaries, boolean showWatermark) {
        Bitmap dBitmap;
        if (null != this.signatureBitmap) {
            RectF borders = getSignatureBoundsInArea();
            Matrix m = new Matrix();
            if (null != destBoundaries) {
                // CENTER keeps the aspect ratio. Example: bounds 200 x 100 into 400 x 400 scale by
                // 2 to 400 x 200, which is then drawn at y 100.
                m.setRectToRect(borders, destBoundaries, Matrix.ScaleToFit.CENTER);
            } else {
                // Without a target the result has exactly the size of the bounds and no scaling is
                // applied.
                destBoundaries = new RectF(0f, 0f, borders.width(), borders.height());
            }
            Log.i(logTag, borders.toString());

            dBitmap = Bitmap.createBitmap(Math.round(destBoundaries.width()), Math.round(destBoundaries.height()), this.bitmapConfig);
            Canvas canvas = new Canvas(dBitmap);

            Bitmap crop = Bitmap.createBitmap(this.signatureBitmap, Math.round(borders.left),
                    Math.round(borders.top),
                    Math.round(borders.width()),
                    Math.round(borders.height()),
                    m,
                    true);
            // Centers the scaled crop in the target, since the crop is smaller than the target
            // along one axis when aspect ratios differ.
            canvas.drawBitmap(crop,
                    (destBoundaries.width() - crop.getWidth()) / 2,
                    (destBoundaries.height() - crop.getHeight()) / 2,
                    this.framePaint);
            // The crop is released once it has been drawn into the result.
            Bitmaps.dumpBitmap(crop);

            if (showWatermark) {
                this.drawWatermark(canvas);
            }
        } else {
            dBitmap = null;
        }
        return dBitmap;
    }

    /**
     * Calculate the painted signature bounds in <b>this</b> area, extended by 5 pixels.
     */
    public RectF getSignatureBoundsInArea() {

        // Uses the integer packet coordinates from Packet.getX and getY.
        int maxX = -1;
        int minY = Integer.MAX_VALUE;
        int minX = Integer.MAX_VALUE;
        int maxY = -1;

        for (Packet packet : this.signaturePackets) {

            if (packet.getX() > maxX) {
                maxX = packet.getX();
            }

            if (packet.getY() > maxY) {
                maxY = packet.getY();
            }

            if (packet.getX() < minX) {
                minX = packet.getX();
            }

            minY = packet.getY() < minY ? packet.getY() : minY;
        }

        // Adds a 5 px margin clamped to the view. Example: packets spanning x 100 to 300 and y 50
        // to 120 in a 1080 x 1920 view give 95,45,305,125.
        int left = minX - 5 > 0 ? minX - 5 : 0;
        int top = minY - 5 > 0 ? minY - 5 : 0;

        if (maxX + 5 <= getWidth()) {
            maxX += 5;
        } else {
            maxX = getWidth();
        }

        if (maxY + 5 <= getHeight()) {
            maxY += 5;
        } else {
            maxY = getHeight();
        }

        return new RectF(left, top, maxX, maxY);
    }

    /**
     * Read by onDraw on each frame, so the change shows at the next redraw.
     */
    public void setShowWatermark(boolean showWatermark) {
        this.showWatermark = showWatermark;
    }

    /**
     * ArrayList accepts duplicates, so adding a listener twice makes it fire twice.
     */
    public void addSingatureTimeoutListener(SignatureTimeoutListener listener) {
        timeoutListeners.add(listener);
    }

    /**
     * ArrayList.remove removes only the first matching entry.
     */
    public void removeSingatureTimeoutListener(SignatureTimeoutListener listener) {
        timeoutListeners.remove(listener);
    }

    /**
     * Needed before a layout that clips the document, since onSizeChanged hides or rotates this
     * button.
     */
    public void setImageButtonToMiddle(ImageButton middleIconButton) {
        this.middleIconButton = middleIconButton;
    }

    /**
     * Only stores the flag; the next onSizeChanged applies it, whereas setMiddleMode relayouts at
     * once.
     */
    public void setSignViewToMiddle(boolean middle) {
        this.signViewInMiddle = middle;
    }

    public boolean getSignViewToMiddle() {
        return this.signViewInMiddle;
    }

    /**
     * Leaving middle mode zeroes all offsets before relayout, since they only make sense in that
     * mode.
     */
    public void setMiddleMode(boolean middle) {
        this.signViewInMiddle = middle;
        if (!middle) {
            this.offsetX = 0;
            this.offsetY = 0;
            this.signOffsetX = 0;
            this.signOffsetY = 0;
            this.topOffset = 0;
        }
        // Reruns the layout with the stored sizes, remapping captured packets onto the new sign
        // rectangle.
        onSizeChanged(this.viewWidth, this.viewHeight, this.oldViewWidth, this.oldViewHeight);
    }

    /**
     * The enum constant's name, or null before any middle-mode layout chose a direction.
     */
    public String getCurrentRotation() {
        return this.currentRotation != null ? this.currentRotation.toString() : null;
    }

    /**
     * Sets the signature color.
     */
    public void setSignatureColor(int color) {
        // Affects only packets added from now on; onSizeChanged recolors all packets with this
        // value when the color list and packet list differ in length.
        this.signatureColor = color;
        this.signPaint.setColor(color);
        this.dotPaint.setColor(color);
    }

    /**
     * Clears the signature and offsets and relays out, while keeping the current middle mode
     * setting.
     */
    public void reset() {
        clear();
        this.offsetX = 0;
        this.offsetY = 0;
        this.signOffsetX = 0;
        this.signOffsetY = 0;
        this.topOffset = 0;
        onSizeChanged(this.viewWidth, this.viewHeight, this.oldViewWidth, this.oldViewHeight);
    }

    @SuppressLint("NewApi")
    public void rotateToMiddleIcon(IconDirection direction) {
        // View.setRotation exists from API 11, so older devices keep the button unrotated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            switch (direction) {
                case LEFT:
                    this.middleIconButton.setRotation(90.0f);
                    break;
                case TOP:
                    this.middleIconButton.setRotation(180.0f);
                    break;
                case RIGHT:
                    this.middleIconButton.setRotation(270.0f);
                    break;
                case BOTTOM:
                    this.middleIconButton.setRotation(0.0f);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Direction chosen by onSizeChanged in middle mode; rotateToMiddleIcon turns each value into a
     * quarter-turn angle for the button.
     */
    public enum IconDirection {
        LEFT, TOP, RIGHT, BOTTOM
    }
}
