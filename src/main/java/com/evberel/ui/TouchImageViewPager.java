/*
 * A ViewPager whose pages are TouchImageView views, one per BitmapReference in mBitmapRefVector.
 * It draws nothing itself but owns the shared artwork for signature fields, form controls and
 * reading-task borders, and the lists of signature rectangles, text annotations, PDF form groups
 * and reading-task rectangles. For each of these it tracks one current item, set by the Find* hit
 * tests, which take screen coordinates on the visible page. Apart from form fields, "no current
 * item" is an empty sentinel object rather than null. The host context must be an
 * ActionBarActivity, and page changes cast it to DocumentImage.
 * initializeEditTextAnnotationGuiElements must run before the text annotation methods, which use
 * the views it looks up.
 */
package com.evberel.ui;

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
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.InputMode;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.listeners.ConfirmReadingTaskFocusListener;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepTasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * A special scrollable ViewPager that allows for scrolling of
 * {@link TouchImageView} objects.
 */

public class TouchImageViewPager extends ViewPager {
    /**
     * One BitmapReference per document page. Its size feeds the navigation bar's page count and
     * decides in checkDocumentAllowsEditing whether editing is possible.
     */
    public Vector<BitmapReference> mBitmapRefVector;
    /**
     * Starts as Idle and is switched to Document by setBitmapRefVector once a non-empty vector
     * arrives; nothing here switches it back.
     */
    public BackgroundImageType mBackgroundImageType = BackgroundImageType.Idle;
    /**
     * Kept alongside the superclass adapter because getItem and updateViewsFromBitmapRefVector
     * belong to this adapter type; setAdapter keeps both in step.
     */
    private TouchImageViewPagerAdapter pagerAdapter;
    /**
     * Cached view of the visible page. onPageSelected replaces it and getCurView fills it lazily
     * when null; most forwarding methods act on it.
     */
    private TouchImageView curView;
    private ActionBarActivity actionBarActivity;
    /**
     * Static, so every pager instance shares these drawables; each constructor reloads them
     * through initBitmaps, and the setters below replace them for all instances.
     */
    public static NinePatchDrawable mRect9Patch;
    public static NinePatchDrawable mRectRequired9Patch;
    public static NinePatchDrawable mInactiveRect9Patch;
    public static NinePatchDrawable mRectSelected9Patch;
    /**
     * Sign field backgrounds with the tap-to-sign caption already painted on, produced by
     * initBitmaps.
     */
    public static Bitmap mRectBitmap;
    public static Bitmap mRectRequiredBitmap;
    public static Bitmap mInactiveRectBitmap;
    public static Bitmap mRectSelectedBitmap;
    public static Bitmap mCheckBoxBitmap;
    public static Bitmap mRadioButtonBitmap;
    public static NinePatchDrawable mComboBoxDrawable;

    /**
     * Confirm-reading artwork: two nine-patch borders plus four solid-colour bitmaps, one per
     * reading task state.
     */
    public static NinePatchDrawable mConfirmReadingBorder;
    public static NinePatchDrawable mConfirmReadingBorderRequired;
    public static Bitmap mConfirmReadingDone;
    public static Bitmap mConfirmReadingProgress;
    public static Bitmap mConfirmReadingUndone;
    public static Bitmap mConfirmReadingDisabled;

    /**
     * Sentinel for "no current signature rectangle": mAktRect points here instead of being null,
     * so code can clear mSelected on it without a null check; tests for "nothing selected" compare
     * by identity.
     */
    SignatureRectangle emptyRect = new SignatureRectangle();
    public SignatureRectangle mAktRect = emptyRect;
    /**
     * All signature rectangles of the document; page numbers stored in them are one-based.
     */
    public ArrayList<SignatureRectangle> mRects = new ArrayList<>();
    TextAnnotation emptyTextAnno = new TextAnnotation();
    public TextAnnotation mAktTextAnno = emptyTextAnno;
    /**
     * Snapshot of the current annotation taken by openTextAnnotation while it is valid; reset to
     * null whenever another annotation becomes current or the list is replaced.
     */
    public TextAnnotation mBackupTextAnno = null;
    public ArrayList<TextAnnotation> mTextAnnotations = new ArrayList<>();
    ReadingTaskRectangle emptyReadingRect = new ReadingTaskRectangle();
    public ReadingTaskRectangle mAktReadingRect = emptyReadingRect;
    public ArrayList<ReadingTaskRectangle> mReadingRects = new ArrayList<>();
    public ArrayList<PdfFormsGroup> mPdfFormsGroups = new ArrayList<>();
    /**
     * Current form field; unlike the other current items it uses null, not a sentinel, for "none".
     */
    private PdfFormField aktPdfFormField = null;
    /**
     * Set by FindAktPdfFormField when the last tap picked a field, either by direct hit or by the
     * nearest-edge fallback.
     */
    public boolean mPdfFormFieldClicked = false;
    private boolean formFillingActive = false;
    /**
     * Field initialisers run after the View superclass constructor, so getResources is already
     * usable here.
     */
    private Resources resources = getResources();
    private FragmentManager fragmentManager;
    Context context;
    /**
     * Inline editor for text box form fields; updateFormFillingEditTextVisibility shows it only
     * for a current text box field on the visible page.
     */
    EditText formFillingEditText = null;
    DisplayMetrics displayMetrics;
    SharedPreferences preferences;

    /**
     * View related
     */
    View textAnnotationBar;
    /**
     * Null until initializeEditTextAnnotationGuiElements looks it up in the activity layout.
     */
    EditText textAnnotationInput;
    private InputMethodManager inputMethodManager;
    private Spinner fontNameSpinner;
    Spinner fontSizeSpinner;
    Spinner fontColorSpinner;
    private Button italicButton;
    private Button boldButton;

    /**
     * Size constants
     */
    private float minRectHeight = 40.0f;
    private float defaultRectHeight = 20.0f;
    /**
     * In points; initializeEditTextAnnotationGuiElements preselects this value in the font size
     * spinner.
     */
    private int defaultFontSize = 11;

    /**
     * Only stored and read through its accessors in this class.
     */
    boolean createNewAktRect = false;

    /**
     * Each flag is set to true by the matching Find* method when a search runs.
     */
    private boolean rectSearchStarted;
    private boolean textAnnotationSearchStarted;
    private boolean pdfFormSearchStarted;
    private boolean readingTaskSearchStarted;

    /**
     * Both constructors need the context to be an ActionBarActivity, since initBitmaps casts it,
     * and they attach the page listener that keeps curView and the navigation bar in step.
     */
    public TouchImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initBitmaps();
        this.setOnPageChangeListener(new PagerPageChangeListener());
    }

    public TouchImageViewPager(Context context) {
        super(context);
        this.context = context;
        initBitmaps();
        this.setOnPageChangeListener(new PagerPageChangeListener());
    }

    /**
     * Keeps the cached current view, the thumbnail list and the navigation bar on the selected
     * page, and drops reading-task focus when a swipe settles on another page.
     */
    private final class PagerPageChangeListener implements OnPageChangeListener {
        private TouchImageViewPager pager = TouchImageViewPager.this;
        /**
         * Position of the last selected page, compared in onPageScrollStateChanged to tell whether
         * the pager is settling on a different page.
         */
        private int lastPage = 0;

        @Override
        public final void onPageSelected(int position) {
            // a swipe carries the zoom mode over, as the page bar's buttons do
            ((DocumentImage) pager.context).showPage(position, ZoomMode.FullKeep);
            // The cached view is swapped for the adapter's view at the new position, so getCurView
            // and the forwarding methods act on the visible page; without an adapter it is
            // cleared.
            if (pager.pagerAdapter != null) {
                pager.curView = pager.pagerAdapter.getItem(position);
            } else {
                pager.curView = null;
            }

            ((DocumentImage) pager.context).mThumbnailListView.setPageNumber(position);

            // The bar shows one-based numbers, so position 0 of a five page vector becomes page 1
            // of 5; with no vector both values are -1.
            if (pager.mBitmapRefVector != null) {
                DocumentImage.updateNavigationBar(position + 1, pager.mBitmapRefVector.size());
            } else {
                DocumentImage.updateNavigationBar(-1, -1);
            }

            lastPage = position;
        }

        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public final void onPageScrollStateChanged(int state) {
            // While settling, getCurrentItem already reports the target page. A swipe that springs
            // back to the same page keeps the reading task, while one that lands elsewhere removes
            // its focus.
            if (state == ViewPager.SCROLL_STATE_SETTLING) {
                if (lastPage != pager.getCurrentItem()) {
                    pager.unsetAktReadingTask();
                }
            }

        }
    }

    /**
     * Loads all static drawables and bakes the caption into the four sign field bitmaps. The text
     * size starts at 10% of the required bitmap's width and drops by one pixel until the widest
     * line fits in 60% of it. For a 400 px wide bitmap it starts at 40 px and shrinks while a line
     * is wider than 240 px.
     */
    private void initBitmaps() {
        Bitmap.Config bestConfig = Bitmaps.getBestBitmapConfig(getResources());
        // Throws ClassCastException when the view is not hosted by an ActionBarActivity.
        this.actionBarActivity = (ActionBarActivity) getContext();
        displayMetrics = resources.getDisplayMetrics();

        /**
         * Signature Drawables
         */
        mRectRequired9Patch = (NinePatchDrawable) resources.getDrawable(com.evberel.signature_sdk.R.drawable.sigfield_unsigned_required);
        mRect9Patch = (NinePatchDrawable) resources.getDrawable(com.evberel.signature_sdk.R.drawable.sigfield_unsigned_unselected);
        mInactiveRect9Patch = (NinePatchDrawable) resources.getDrawable(com.evberel.signature_sdk.R.drawable.sigfield_unsigned_unselected_inactive);
        mRectSelected9Patch = (NinePatchDrawable) resources.getDrawable(com.evberel.signature_sdk.R.drawable.sigfield_unsigned_selected);

        JniBitmapHolder jniHolder = new JniBitmapHolder();

        /* required sign field bitmap */
        Bitmap bitmap = BitmapFactory.decodeResource(resources, com.evberel.signature_sdk.R.drawable.sigfield_unsigned_required);

        String firstLine, secondLine = null;
        Paint p = new Paint();
        Rect bounds = new Rect();
        Rect bounds2 = new Rect();
        float textSize; // in Pixels
        int xMiddleF, yf, xMiddleS, ys;

        p.setColor(Color.WHITE);
        firstLine = this.context.getString(com.evberel.signature_sdk.R.string.drawable_language_tap_to_sign);
        Locale current = Locale.getDefault();
        boolean needsLineBreak = false;
        // German or the "in" language code gets the caption on two lines. secondLine stays null
        // otherwise and is only read when needsLineBreak is set.
        if (
                current.getLanguage().equals(Locale.GERMAN.toString()) ||
                        current.getLanguage().equals("in"))
        {
            secondLine = this.context.getString(com.evberel.signature_sdk.R.string.drawable_language_tap_to_sign_second_line);
            needsLineBreak = true;
        }

        textSize = 0.1f * bitmap.getWidth();
        p.setTextSize(textSize);
        p.getTextBounds(firstLine, 0, firstLine.length(), bounds);

        if (needsLineBreak) {
            p.getTextBounds(secondLine, 0, secondLine.length(), bounds2);
        }

        // For a single line bounds2 stays an empty Rect of width 0, so the first line alone
        // decides the width.
        float maxTextWidth = Math.max(bounds.width(), bounds2.width());

        // Each step re-measures both lines, so the loop ends with the largest whole-pixel size at
        // which both fit.
        while (maxTextWidth > 0.60f * bitmap.getWidth()) {
            textSize--;
            p.setTextSize(textSize);
            p.getTextBounds(firstLine, 0, firstLine.length(), bounds);
            if (needsLineBreak) {
                p.getTextBounds(secondLine, 0, secondLine.length(), bounds2);
            }

            maxTextWidth = Math.max(bounds.width(), bounds2.width());
        }

        // Horizontal centring: a 400 px wide bitmap and a 200 px wide line give x = 100.
        xMiddleF = (bitmap.getWidth() - bounds.width()) / 2;

        if (!needsLineBreak) {
            xMiddleS = 0;
            ys = 0;
            // The baseline sits half the text height below the vertical centre, which centres the
            // glyphs: a height of 100 and a text height of 20 put the baseline at 60, so the text
            // spans roughly 40 to 60.
            yf = (bitmap.getHeight() + bounds.height()) / 2;
        } else {
            xMiddleS = (bitmap.getWidth() - bounds2.width()) / 2;
            // Two lines move apart by half a line height plus 2 px each way: height 100 and line
            // height 20 give baselines at 48 and 72.
            yf = (bitmap.getHeight() + bounds.height()) / 2 - bounds.height() / 2 - 2;
            ys = (bitmap.getHeight() + bounds.height()) / 2 + bounds.height() / 2 + 2;
        }

        // BitmapFactory returns an immutable bitmap, and a Canvas needs a mutable one, so the
        // caption is drawn into a converted copy.
        Bitmap tapToSignBitmap = Bitmaps.convertToMutable(bitmap, bestConfig);
        Canvas canvas = new Canvas(tapToSignBitmap);
        canvas.drawText(firstLine, xMiddleF, yf, p);
        if (needsLineBreak) {
            canvas.drawText(secondLine, xMiddleS, ys, p);
        }

        // A copy is kept as the static bitmap, and both working bitmaps are then handed to
        // Bitmaps.dumpBitmap.
        mRectRequiredBitmap = Bitmaps.copyBitmapWithCheck(tapToSignBitmap, 0, 0, tapToSignBitmap.getWidth(), tapToSignBitmap.getHeight(), bestConfig);

        Bitmaps.dumpBitmap(tapToSignBitmap);
        Bitmaps.dumpBitmap(bitmap);

        /* unsigned and unselected sign field bitmap */
        Bitmap unselectedBitmap = BitmapFactory.decodeResource(resources, com.evberel.signature_sdk.R.drawable.sigfield_unsigned_unselected);
        Bitmap unselectedTapToSignBitmap = Bitmaps.convertToMutable(unselectedBitmap, bestConfig);
        canvas = new Canvas(unselectedTapToSignBitmap);
        canvas.drawText(firstLine, xMiddleF, yf, p);
        if (needsLineBreak) {
            canvas.drawText(secondLine, xMiddleS, ys, p);
        }

        mRectBitmap = Bitmaps.copyBitmapWithCheck(unselectedTapToSignBitmap, 0, 0, unselectedTapToSignBitmap.getWidth(), unselectedTapToSignBitmap.getHeight(), bestConfig);

        Bitmaps.dumpBitmap(unselectedTapToSignBitmap);
        Bitmaps.dumpBitmap(unselectedBitmap);


        /* inactive signature field bitmap */
        Bitmap bitmap_inactive = BitmapFactory.decodeResource(resources, com.evberel.signature_sdk.R.drawable.sigfield_unsigned_unselected_inactive);
        Bitmap tapToSignBitmap_inactive = Bitmaps.convertToMutable(bitmap_inactive, bestConfig);
        canvas = new Canvas(tapToSignBitmap_inactive);
        canvas.drawText(firstLine, xMiddleF, yf, p);
        if (needsLineBreak) {
            canvas.drawText(secondLine, xMiddleS, ys, p);
        }

        mInactiveRectBitmap = Bitmaps.copyBitmapWithCheck(tapToSignBitmap_inactive, 0, 0, tapToSignBitmap_inactive.getWidth(), tapToSignBitmap_inactive.getHeight(), bestConfig);

        Bitmaps.dumpBitmap(tapToSignBitmap_inactive);
        Bitmaps.dumpBitmap(bitmap_inactive);

        /* selected rectangle bitmap */
        Bitmap selectedBitmap = BitmapFactory.decodeResource(resources, com.evberel.signature_sdk.R.drawable.sigfield_unsigned_selected);
        Bitmap selectedTapToSignBitmap = Bitmaps.convertToMutable(selectedBitmap, bestConfig);
        canvas = new Canvas(selectedTapToSignBitmap);
        canvas.drawText(firstLine, xMiddleF, yf, p);
        if (needsLineBreak) {
            canvas.drawText(secondLine, xMiddleS, ys, p);
        }

        mRectSelectedBitmap = Bitmaps.copyBitmapWithCheck(selectedTapToSignBitmap, 0, 0, selectedTapToSignBitmap.getWidth(), selectedTapToSignBitmap.getHeight(), bestConfig);

        Bitmaps.dumpBitmap(selectedTapToSignBitmap);
        Bitmaps.dumpBitmap(selectedBitmap);

        /**
         * CheckBox & RadioButton & ComboBox
         */
        mCheckBoxBitmap = BitmapFactory.decodeResource(resources, com.evberel.signature_sdk.R.drawable.btn_check_on);
        mRadioButtonBitmap = BitmapFactory.decodeResource(resources, com.evberel.signature_sdk.R.drawable.btn_radio_on);
        mComboBoxDrawable = (NinePatchDrawable) resources.getDrawable(com.evberel.signature_sdk.R.drawable.btn_dropdown_normal);

        /* get the confirm reading drawables */
        Bitmap confirmReadingBitmap = BitmapFactory.decodeResource(resources, com.evberel.signature_sdk.R.drawable.confirm_reading_bounds);
        mConfirmReadingBorder = (NinePatchDrawable) resources.getDrawable(com.evberel.signature_sdk.R.drawable.confirm_reading_bounds);
        mConfirmReadingBorderRequired = (NinePatchDrawable) resources.getDrawable(com.evberel.signature_sdk.R.drawable.confirm_reading_bounds_required);

        // Four separate mutable copies, because eraseColor changes a bitmap in place and each
        // state needs its own fill.
        mConfirmReadingDone = confirmReadingBitmap.copy(bestConfig, true);
        mConfirmReadingProgress = confirmReadingBitmap.copy(bestConfig, true);
        mConfirmReadingUndone = confirmReadingBitmap.copy(bestConfig, true);
        mConfirmReadingDisabled = confirmReadingBitmap.copy(bestConfig, true);

        mConfirmReadingDone.eraseColor(resources.getColor(com.evberel.signature_sdk.R.color.reading_task_done_filling));
        mConfirmReadingProgress.eraseColor(resources.getColor(com.evberel.signature_sdk.R.color.reading_task_inprogress_filling));
        mConfirmReadingUndone.eraseColor(resources.getColor(com.evberel.signature_sdk.R.color.reading_task_undone_filling));
        mConfirmReadingDisabled.eraseColor(resources.getColor(com.evberel.signature_sdk.R.color.reading_task_disabled_filling));

        // The fragment manager from the activity is the default for dialogs; setFragmentManager
        // can replace it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        fragmentManager = this.actionBarActivity.getSupportFragmentManager();
    }

    /**
     * Binds the text annotation toolbar views from the host activity and applies showTextAnnosBar,
     * a View visibility constant. When it is VISIBLE the editor opens at once. The size spinner is
     * preselected by the position of "11" in font_sizesValuesArray.
     */
    public void initializeEditTextAnnotationGuiElements(int showTextAnnosBar) {
        textAnnotationBar = ((Activity) this.context).findViewById(R.id.TextAnnotationBar);
        textAnnotationInput = (EditText) ((Activity) this.context).findViewById(R.id.textinput);

        inputMethodManager = (InputMethodManager) ((Activity) this.context)
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        fontNameSpinner = (Spinner) ((Activity) this.context).findViewById(R.id.spinnerFont);
        fontSizeSpinner = (Spinner) ((Activity) this.context).findViewById(R.id.spinnerFontSize);
        List<String> fontSizes = Arrays.asList(resources
                .getStringArray(R.array.font_sizesValuesArray));
        fontSizeSpinner.setSelection(fontSizes.indexOf(Integer.valueOf(defaultFontSize).toString()));
        fontColorSpinner = (Spinner) ((Activity) this.context).findViewById(R.id.spinnerFontColor);
        italicButton = (Button) ((Activity) this.context).findViewById(R.id.italicButton);
        boldButton = (Button) ((Activity) this.context).findViewById(R.id.boldButton);

        textAnnotationBar.setVisibility(showTextAnnosBar);
        if (showTextAnnosBar == View.VISIBLE) {
            openTextAnnotation();
        }
    }

    /**
     * Sets the FragmentManager to handle Fragments.
     *
     * @param fm - the FragmentManager.
     */
    public void setFragmentManager(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    /**
     * Returns a pointer to the bitmap reference vector.
     *
     * @return Pointer to the bitmap reference vector.
     */
    public Vector<BitmapReference> getBitmapRefVector() {
        return mBitmapRefVector;
    }

    /**
     * Sets the pointer to the bitmap reference vector.
     *
     * @param bitmapRefVector - the new bitmap reference vector.
     */
    public void setBitmapRefVector(Vector<BitmapReference> bitmapRefVector) {
        // init is true when a different vector object arrives. A new vector, or a missing adapter,
        // gets a fresh adapter; the same vector only has the existing adapter refresh its views. A
        // null or empty vector leaves the adapter and the background type untouched.
        boolean init;

        init = mBitmapRefVector != bitmapRefVector;
        mBitmapRefVector = bitmapRefVector;

        if (mBitmapRefVector != null) {
            if (mBitmapRefVector.size() > 0) {
                mBackgroundImageType = BackgroundImageType.Document;
            }

            if (!mBitmapRefVector.isEmpty()) {
                if (init || pagerAdapter == null) {
                    setAdapter(new TouchImageViewPagerAdapter(mBitmapRefVector, this.context));
                } else {
                    pagerAdapter.updateViewsFromBitmapRefVector(mBitmapRefVector);
                }
            }
        }
    }

    /**
     * Overload that also caches the typed adapter, then redraws the current and neighbouring pages
     * through invalidate.
     */
    public void setAdapter(TouchImageViewPagerAdapter adapter) {
        super.setAdapter(adapter);
        pagerAdapter = adapter;
        this.invalidate();
    }

    /**
     * Get the drawable used for required signature fields
     *
     * @return the sign rect drawable
     */
    public NinePatchDrawable getSignRectBitmap() {
        return mRectRequired9Patch;
    }

    /**
     * Set the drawable used for required signature fields
     *
     * @param signRectRequiredBitmap sign rect drawable
     */
    public void setSignRectBitmap(NinePatchDrawable signRectRequiredBitmap) {
        mRectRequired9Patch = signRectRequiredBitmap;
    }

    /**
     * Get the drawable used for unselected signature fields
     *
     * @return the rect drawable
     */
    public NinePatchDrawable getRectBitmap() {
        return mRect9Patch;
    }

    /**
     * Set the drawable used for unselected signature fields
     *
     * @param rect rect drawable
     */
    public void setRectBitmap(NinePatchDrawable rect) {
        mRect9Patch = rect;
    }

    /**
     * True only for a real annotation (not the sentinel) on the visible page that is flagged
     * selected. mPage is one-based and getCurrentItem zero-based, so mPage 3 matches item 2.
     */
    public boolean isAktTextAnnotationSelected() {
        return ((mTextAnnotations.size() > 0) && (mAktTextAnno != null)
                && (mAktTextAnno != emptyTextAnno)
                && (mAktTextAnno.mPage == (this.getCurrentItem() + 1)) && mAktTextAnno.mSelected);
    }

    /**
     * Returns the create-new-current-rectangle flag
     *
     * @return the flag value
     */
    public boolean isCreateNewAktRect() {
        return createNewAktRect;
    }

    /**
     * Sets the create-new-current-rectangle flag
     *
     * @param createNewAktRect the flag value
     */
    public void setCreateNewAktRect(boolean createNewAktRect) {
        this.createNewAktRect = createNewAktRect;
    }

    // Always allows editing
    public boolean isDocumentForbidden2BChanged() {
        return false;
    }

    /**
     * When the document may not be changed, hides the annotation editor, shows the already-signed
     * dialog and returns false; otherwise it returns true only when at least one page is loaded.
     */
    final boolean checkDocumentAllowsEditing() {
        if (isDocumentForbidden2BChanged()) {
            hideEditTextAnnotation();
            GenericSimpleDialog dialog = GenericSimpleDialog.newInstance(GenericSimpleDialog.DialogType.PDFALREADYSIGNED);
            dialog.show(fragmentManager.beginTransaction(), "GeneralError");
            return false;
        }
        if (mBitmapRefVector.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * open edittext for editing text annotation
     */
    public void openTextAnnotation() {
        // Returns early for a locked document; the catch below lets hosts other than DocumentImage
        // proceed.
        try
        {
            if(((DocumentImage)this.context).isDocumentLocked())
            {
                return;
            }
        }
        catch(Exception e)
        {
            //if this context cant be cast to DocumentImage we handle it as the document is writeable
        }


        if (checkDocumentAllowsEditing()) {
            // The action bar is hidden on both branches below; hideEditTextAnnotation shows it
            // again.
            this.actionBarActivity.getSupportActionBar().hide();

            this.invalidate();
            if (isAktTextAnnotationSelected()) {
                // Only a valid annotation gets a backup() snapshot, and only its text is loaded
                // into the input; an invalid one starts empty with no backup.
                if (mAktTextAnno.mValid) {
                    mBackupTextAnno = mAktTextAnno.backup();
                } else {
                    mBackupTextAnno = null;
                }

                if (mAktTextAnno.mValid) {
                    textAnnotationInput.setText(mAktTextAnno.mText);
                } else {
                    textAnnotationInput.setText(null);
                }

                textAnnotationInput.setTextColor(mAktTextAnno.mPaint.getColor());
                textAnnotationInput.setTypeface(mAktTextAnno.mPaint.getTypeface());

                // Puts the cursor after the last character.
                textAnnotationInput.setSelection(textAnnotationInput.getText().length());

                // The bold and italic buttons show their state through their own typeface; italic
                // also records it in the TypefaceIsItalic tag.
                if ((textAnnotationInput.getTypeface() != null)
                        && (textAnnotationInput.getTypeface().isBold())) {
                    boldButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
                } else {
                    boldButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
                }

                if ((textAnnotationInput.getTypeface() != null)
                        && (textAnnotationInput.getTypeface().isItalic())) {
                    italicButton.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
                    italicButton.setTag(R.id.TypefaceIsItalic, true);
                } else {
                    italicButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
                    italicButton.setTag(R.id.TypefaceIsItalic, false);
                }

                /**
                 * Select current selected font in the spinner
                 */
                List<String> fontNames = Arrays.asList(resources
                        .getStringArray(R.array.font_namesValuesArray));
                // indexOf gives -1 when the annotation's typeface string is not among the spinner
                // values.
                int position = fontNames.indexOf(mAktTextAnno.mTypefaceString);
                fontNameSpinner.setSelection(position);

                /**
                 * Select current selected font size in the spinner
                 */
                int fontSizeInt = 0;
                if (getCurView() != null) {
                    // The stored size is in document pixels, so it is converted to points with the
                    // page's DPI, or with the default resolution string when no page view exists,
                    // and rounded to match a spinner entry.
                    fontSizeInt = Math.round(Calculate.Pixel2Points(Math.round(mAktTextAnno.mDocTextSize), getCurView().mDPI));
                } else {
                    float dpiDef = Float.parseFloat(getResources().getString(
                            R.string.pref_default_gfx_resolution));
                    fontSizeInt = Math.round(Calculate.Pixel2Points(Math.round(mAktTextAnno.mDocTextSize), dpiDef));
                }

                List<String> fontSizes = Arrays.asList(resources
                        .getStringArray(R.array.font_sizesValuesArray));
                int positionFontSize = fontSizes.indexOf(Integer.toString(fontSizeInt));
                fontSizeSpinner.setSelection(positionFontSize);

                /**
                 * Select current selected font color in the spinner
                 */
                String color = "#" + Integer.toHexString(mAktTextAnno.mPaint.getColor());
                List<String> fontColors = Arrays.asList(resources
                        .getStringArray(R.array.font_colorValuesArray));
                int positionFontColor = fontColors.indexOf(color);
                fontColorSpinner.setSelection(positionFontColor);

                // A selected annotation opens the bar with the input and keyboard; otherwise the
                // input is cleared and only the bar is shown.
                showTextAnnotationBar(true);
            } else {
                textAnnotationInput.setText(null);
                textAnnotationInput.setSelection(0);
                textAnnotationInput.setSelected(false);

                showTextAnnotationBar(false);
            }
        }
    }

    /**
     * Does nothing unless the bar is visible; then it hides bar and input, dismisses the soft
     * keyboard, clears the text and restores the action bar.
     */
    public void hideEditTextAnnotation() {
        if (textAnnotationBar != null) {
            if (textAnnotationBar.getVisibility() == View.VISIBLE) {
                textAnnotationBar.setVisibility(View.GONE);
                textAnnotationInput.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(textAnnotationInput.getWindowToken(), 0);
                textAnnotationInput.setText(null);
                this.actionBarActivity.getSupportActionBar().show();
            }
        }
    }

    /**
     * Shows the inline input without padding or background, focuses it with the cursor at the end,
     * and forces the soft keyboard open.
     */
    final void showEditTextInput() {
        textAnnotationInput.setVisibility(View.VISIBLE);
        textAnnotationInput.requestFocus();
        textAnnotationInput.setSelection(textAnnotationInput.getText().length());
        textAnnotationInput.setPadding(0, 0, 0, 0);
        textAnnotationInput.setBackgroundDrawable(null);
        inputMethodManager.showSoftInput(textAnnotationInput,
                InputMethodManager.SHOW_FORCED);
    }

    /**
     * Sets the current page's zoom mode to FullKeep before the bar appears, then raises the bar
     * above the pages.
     */
    private void showTextAnnotationBar(boolean withInput) {
        if (getCurView() != null) {
            getCurView().mAktZoomMode = ZoomMode.FullKeep;
        }

        textAnnotationBar.setVisibility(View.VISIBLE);

        if (withInput) {
            showEditTextInput();
        }

        textAnnotationBar.bringToFront();
    }

    /**
     * Get the text of the text annotation rectangle
     */
    public TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            if (textAnnotationBar.getVisibility() == View.VISIBLE) {
                if (getCurView() != null) {
                    if (getCurView().mBitmap != null) {
                        // Proceeds when no annotation is selected or the text differs from the
                        // stored one, provided the new text passes check4AllowedText or the
                        // annotation is already valid. So a valid annotation still takes
                        // disallowed text, but then becomes invalid.
                        if ((!isAktTextAnnotationSelected() || !s.toString().equals(mAktTextAnno.mText)) && (TextAnnotation.check4AllowedText(s.toString(), context) || (mAktTextAnno.mValid))) {
                            Matrix docmatrix = new Matrix();
                            if (getCurView() != null) {
                                getCurView().matrix.invert(docmatrix);
                            }

                            if (isAktTextAnnotationSelected()) {
                                mAktTextAnno.mText = s.toString();
                                if (TextAnnotation.check4AllowedText(mAktTextAnno.mText, context)) {
                                    mAktTextAnno.mValid = true;
                                } else {
                                    mAktTextAnno.mValid = false;
                                }

                                // Rebuilds the annotation's text rectangles from the new text
                                // before the redraw.
                                mAktTextAnno.generateAllTextRects();

                                invalidate();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public final void afterTextChanged(Editable s) {

        }
    };

    /**
     * Walks all annotations. While the bar is hidden it removes any that is invalid and
     * unselected, on any page. On the given zero-based page it maps document to screen and stores
     * the result as the old screen rect when both matrices are given, maps screen to document when
     * only docmatrix is given, and does nothing when docmatrix is null.
     */
    public void updateTextAnnotations(Matrix docmatrix, Matrix screen, int page) {
        Iterator<TextAnnotation> it = mTextAnnotations.iterator();

        while (it.hasNext()) {
            TextAnnotation aktTextAnno = it.next();

            if (!aktTextAnno.mValid && (textAnnotationBar.getVisibility() != View.VISIBLE) && !aktTextAnno.mSelected) {
                it.remove();
            } else if (aktTextAnno.mPage == (page + 1)) {
                if (docmatrix != null) {
                    if (screen != null) {
                        aktTextAnno.mDocmatrix = docmatrix;
                        aktTextAnno.MapDoc2Screen(screen);
                        aktTextAnno.SaveScreen2OldScreen();
                    } else {
                        aktTextAnno.MapScreen2Doc(docmatrix);
                    }
                }
            }
        }
    }

    /**
     * Shows and focuses the form editor only for a current text box field on the visible page
     * (one-based page compared with the zero-based item); otherwise it hides it.
     */
    public void updateFormFillingEditTextVisibility() {
        if (formFillingEditText != null) {
            if ((aktPdfFormField != null)
                    && (aktPdfFormField.getType() == PdfFormFieldType.textBox)
                    && (aktPdfFormField.getPositionPage() == (getCurrentItem() + 1))) {
                formFillingEditText.setVisibility(View.VISIBLE);
                formFillingEditText.requestFocus();
            } else {
                formFillingEditText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Priority order: a visible annotation bar means TextAnnotation, then a current form field
     * means FormField, then a locked DocumentImage host means DocumentLock. Needs
     * textAnnotationBar to be bound.
     */
    final InputMode getInputMode() {
        if (textAnnotationBar.getVisibility() == View.VISIBLE) {
            return InputMode.TextAnnotation;
        }
        if (aktPdfFormField != null) {
            return InputMode.FormField;
        }
        try {
            if(((DocumentImage) this.context).isDocumentLocked())
            {
                return InputMode.DocumentLock;
            }
        }
        catch(Exception e)
        {
            //if this context cant be cast to DocumentImage we handle it as the document is writeable
        }

        return InputMode.None;
    }

    public ArrayList<SignatureRectangle> getSignatureRectangles() {
        return mRects;
    }

    /**
     * Adopts the list and recomputes the current rectangle. Entries with an empty document rect
     * are deselected; among selected ones the last wins and earlier ones are deselected. With A
     * and B both selected, A ends unselected and B current.
     */
    public void setSignatureRectangles(ArrayList<SignatureRectangle> signRects) {
        mRects = signRects;
        mAktRect = emptyRect;
        for (SignatureRectangle curSignRect : mRects) {
            if (curSignRect.getDocRect().isEmpty()) {
                curSignRect.mSelected = false;
            } else if (curSignRect.mSelected) {
                mAktRect.mSelected = false;
                mAktRect = curSignRect;
            }
        }
        this.invalidate();
    }

    public SignatureRectangle getAktRect() {
        return mAktRect;
    }

    public SignatureRectangle getEmptyRect() {
        return emptyRect;
    }

    /**
     * Moves the selection flag from the old current rectangle to the new one; passing the current
     * one changes nothing. No redraw is triggered here.
     */
    public void setAktRect(SignatureRectangle signRect) {
        if (signRect != mAktRect) {
            mAktRect.mSelected = false;
            signRect.mSelected = true;
            mAktRect = signRect;
        }
    }

    /**
     * Clears the flag and falls back to the sentinel, then redraws.
     */
    public void unsetAktRect() {
        mAktRect.mSelected = false;
        mAktRect = emptyRect;

        this.invalidate();
    }

    /**
     * Removes only the current rectangle, and only when it is a real one in the list; afterwards
     * nothing is current.
     */
    public void removeAktRect() {
        if (mRects.contains(mAktRect) && (mAktRect != emptyRect)) {
            mRects.remove(mAktRect);
            mAktRect = emptyRect;

            this.invalidate();
        }
    }

    /**
     * Strips padding and background so the editor can sit over the field's area on the page.
     */
    public void setFormFillingEditText(EditText formFillingEditTextView) {
        this.formFillingEditText = formFillingEditTextView;
        this.formFillingEditText.setPadding(0, 0, 0, 0);
        this.formFillingEditText.setBackgroundDrawable(null);
    }

    /**
     * Switches to the rectangle with the given id and selects it if it is enabled
     *
     * @param id of the rectangle
     */
    public void switchToRectWithId(String id) {
        // Takes the first rectangle with a matching id; a disabled match or no match leaves the
        // selection as it is.
        SignatureRectangle found = null;
        for (SignatureRectangle rect : mRects) {
            if (rect.mId.equals(id)) {
                found = rect;
                break;
            }
        }
        if (found != null) {
            if (found.mIsEnabled) {
                setAktRect(found);
            }
        }
    }

    /**
     * Makes all signature rectangles enabled or disabled
     *
     * @param isEnabled - true if they are enabled, if not false
     */
    public void setAllRectsIsEnableState(boolean isEnabled) {
        for (SignatureRectangle curRect : mRects) {
            curRect.mIsEnabled = isEnabled;
        }
    }

    /**
     * For each rectangle on the visible page with a non-empty screen rect, first copies the screen
     * rect into the old screen rect. Negative coordinates only do this refresh, so nothing is
     * found and the selection is cleared. Hits count only in InputMode.None and on enabled
     * rectangles; when several contain the point, the last in list order ends up current.
     */
    public void FindAktRect(float x, float y) {
        InputMode curInputMode = getInputMode();
        Iterator<SignatureRectangle> rectiter = mRects.iterator();
        SignatureRectangle curRect = null;
        boolean rectFound = false;
        rectSearchStarted = true;

        while (rectiter.hasNext()) {
            curRect = rectiter.next();

            if (!curRect.getScreenRect().isEmpty() && (curRect.getPage() == (this.getCurrentItem() + 1))) {
                curRect.getOldScreenRect().set(curRect.getScreenRect());

                if ((x < 0) || (y < 0)) {
                    continue;
                }

                if (curInputMode == InputMode.None) {
                    if (curRect.getScreenRect().contains(x, y) && curRect.mIsEnabled) {
                        setAktRect(curRect);
                        rectFound = true;
                    }
                }
            }
        }

        if (!rectFound) {
            unsetAktRect();
        }
    }

    /**
     * Form fields carry a zero-based page index, so the comparison is with getCurrentItem
     * directly.
     */
    public void SaveScreen2OldScreen4AllPdfFormFields() {
        Iterator<PdfFormsGroup> groupIter = mPdfFormsGroups.iterator();
        Iterator<PdfFormField> formIter;
        PdfFormsGroup curGroup;
        PdfFormField curField;

        while (groupIter.hasNext()) {
            curGroup = groupIter.next();
            formIter = curGroup.getFormFields().iterator();
            while (formIter.hasNext()) {
                curField = formIter.next();
                if (!curField.getScreenRect().isEmpty() && (curField.getPositionPageIndex() == this.getCurrentItem())) {
                    curField.SaveScreen2OldScreen();
                }
            }
        }
    }

    /**
     * Picks the form field at a tap, skipping finished groups. A direct hit on an enabled,
     * non-readonly field selects it. Fields no taller than minRectHeight also get an enlarged hit
     * area, and among enlarged-area hits the one whose real edge lies closest to the tap is
     * chosen, but only when no direct hit occurred. No field is chosen in TextAnnotation mode.
     */
    public void FindAktPdfFormField(float x, float y) {
        Iterator<PdfFormsGroup> groupIter = mPdfFormsGroups.iterator();
        Iterator<PdfFormField> formIter;
        PdfFormsGroup curGroup;
        PdfFormField curField;
        PdfFormField nearestField = null;
        // Starts far above any on-screen distance, so the first enlarged-area candidate always
        // replaces it.
        float curMinDistance = 1e9f, curDistance;
        float[] dists = new float[4];
        boolean fieldFound = false;
        InputMode curInputMode = getInputMode();
        pdfFormSearchStarted = true;
        mPdfFormFieldClicked = false;

        RectF curRect = new RectF();
        Matrix docmatrix = new Matrix();
        float upscaleFactor;
        PointF point = new PointF(x, y);
        PointF topLeft, topRight, bottomLeft, bottomRight;

        // Groups are searched in list order, and finished groups are skipped.
        while (groupIter.hasNext()) {
            curGroup = groupIter.next();
            if (curGroup.isFinished()) {
                continue;
            }

            if ((x < 0) || (y < 0)) {
                continue;
            }

            // While a field is active, only fields of that field's group can be picked. With no
            // active field, every group that is not finished is searched.
            if ((aktPdfFormField == null) || (aktPdfFormField.getFormsGroup() == curGroup)) {
                formIter = curGroup.getFormFields().iterator();
                while (formIter.hasNext()) {
                    curField = formIter.next();
                    if (curField.getScreenRect().isEmpty() || (curField.getPositionPageIndex() != this.getCurrentItem())) {
                        continue;
                    }

                    curRect.set(curField.getScreenRect());

                    if (curInputMode != InputMode.TextAnnotation) {
                        // Later direct hits replace earlier ones, so overlapping fields resolve to
                        // the last one in list order.
                        if (curRect.contains(x, y) && curGroup.isEnabled() && !curField.isReadonly()) {
                            fieldFound = true;
                            setAktPdfFormField(curField);
                            mPdfFormFieldClicked = true;
                        } else if ((curRect.height() <= minRectHeight) && !fieldFound && !curField.isReadonly()) {
                            upscaleFactor = (minRectHeight / curRect.height());
                            docmatrix.setScale(upscaleFactor, upscaleFactor, curRect.centerX(), curRect.centerY());
                            docmatrix.mapRect(curRect);
                            docmatrix.reset();
                            if (curRect.contains(x, y) && curGroup.isEnabled()) {
                                RectF screenRect = curField.getScreenRect();

                                topLeft = new PointF(screenRect.left, screenRect.top);
                                topRight = new PointF(screenRect.right, screenRect.top);
                                bottomLeft = new PointF(screenRect.left, screenRect.bottom);
                                bottomRight = new PointF(screenRect.right, screenRect.bottom);
                                // Distances are measured to the four edges of the real, unscaled
                                // screen rect; after sorting, dists[0] holds the nearest edge.
                                dists[0] = Calculate.LineToPointDistance2D(topLeft, topRight, point, true);
                                dists[1] = Calculate.LineToPointDistance2D(topLeft, bottomLeft, point, true);
                                dists[2] = Calculate.LineToPointDistance2D(bottomLeft, bottomRight, point, true);
                                dists[3] = Calculate.LineToPointDistance2D(bottomRight, topRight, point, true);
                                Arrays.sort(dists);

                                if (dists[0] < curMinDistance) {
                                    curMinDistance = dists[0];
                                    nearestField = curField;
                                }
                            }
                        }
                    }
                }
            }
        }

        // The nearest enlarged-area candidate is used only when no field was hit directly.
        if (!fieldFound && (nearestField != null)) {
            setAktPdfFormField(nearestField);
            mPdfFormFieldClicked = true;
        }
        this.invalidate();
    }

    /**
     * Adopts the groups and recomputes the current field: fields with an empty document rect are
     * deselected, and among selected ones the last wins.
     */
    public void setPdfFormsGroups(ArrayList<PdfFormsGroup> formsGroups) {
        mPdfFormsGroups = formsGroups;
        aktPdfFormField = null;
        Iterator<PdfFormsGroup> groupIter = mPdfFormsGroups.iterator();
        Iterator<PdfFormField> formIter;
        PdfFormsGroup curGroup;
        PdfFormField curField;
        while (groupIter.hasNext()) {
            curGroup = groupIter.next();
            formIter = curGroup.getFormFields().iterator();
            while (formIter.hasNext()) {
                curField = formIter.next();
                if (curField.getDocRect().isEmpty()) {
                    curField.setSelected(false);
                } else if (curField.isSelected()) {
                    if (aktPdfFormField != null) {
                        aktPdfFormField.setSelected(false);
                    }
                    aktPdfFormField = curField;
                }
            }
        }
        this.invalidate();
    }

    /**
     * Moves the selection flag to the new field and hides the form editor;
     * updateFormFillingEditTextVisibility decides whether it appears again.
     */
    public void setAktPdfFormField(PdfFormField aktField) {
        if (aktField != aktPdfFormField) {
            if (aktPdfFormField != null) {
                aktPdfFormField.setSelected(false);
            }
            aktField.setSelected(true);
            aktPdfFormField = aktField;
            if (formFillingEditText != null) {
                formFillingEditText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also hides the form editor when no field was current.
     */
    public void unsetAktPdfFormField() {
        if (aktPdfFormField != null) {
            aktPdfFormField.setSelected(false);
            aktPdfFormField = null;
        }
        if (formFillingEditText != null) {
            formFillingEditText.setVisibility(View.GONE);
        }
    }

    public PdfFormField getAktPdfFormField() {
        return aktPdfFormField;
    }

    /**
     * Finds the text annotation at a tap on the visible page, refreshing old screen rects first.
     * Annotations no taller than minRectHeight are tested with a hit area enlarged around their
     * centre. Hits are ignored in FormField mode and on disabled annotations, and the last match
     * wins. The selection is cleared only for a non-negative tap that hit nothing while the bar is
     * hidden, so it survives while the editor is open.
     */
    public void FindAktTextAnnotation(float x, float y) {
        InputMode curInputMode = getInputMode();
        Iterator<TextAnnotation> anniter = mTextAnnotations.iterator();
        TextAnnotation curAnno = null;
        boolean annoFound = false;
        textAnnotationSearchStarted = true;

        RectF curRect = new RectF();
        Matrix docmatrix = new Matrix();
        float upscaleFactor;

        while (anniter.hasNext()) {
            curAnno = anniter.next();

            if (!curAnno.mScreenRect.isEmpty() && (curAnno.mPage == (this.getCurrentItem() + 1))) {
                curAnno.SaveScreen2OldScreen();

                if ((x < 0) || (y < 0)) {
                    continue;
                }

                if (curInputMode != InputMode.FormField) {
                    curRect.set(curAnno.mScreenRect);
                    if (curRect.height() <= minRectHeight) {
                        upscaleFactor = (minRectHeight / curRect.height());
                        docmatrix.setScale(upscaleFactor, upscaleFactor, curRect.centerX(), curRect.centerY());
                        docmatrix.mapRect(curRect);
                        docmatrix.reset();
                    }

                    if (curRect.contains(x, y) && curAnno.mIsEnabled) {
                        setAktTextAnnotation(curAnno);
                        annoFound = true;
                    }
                }
            }
        }

        if ((x > -1) && (y > -1) && !annoFound && (textAnnotationBar.getVisibility() != View.VISIBLE)) {
            unsetAktTextAnnotation();
        }

        this.invalidate();
    }

    /**
     * Adopts the list, drops the backup and recomputes the current annotation, the last selected
     * one with a non-empty document rect winning.
     */
    public void setTextAnnotations(ArrayList<TextAnnotation> textAnnos) {
        mTextAnnotations = textAnnos;
        mAktTextAnno = emptyTextAnno;
        mBackupTextAnno = null;
        for (TextAnnotation curTextAnno : mTextAnnotations) {
            if (curTextAnno.mDocRect.isEmpty()) {
                curTextAnno.mSelected = false;
            } else if (curTextAnno.mSelected) {
                mAktTextAnno.mSelected = false;
                mAktTextAnno = curTextAnno;
            }
        }
        this.invalidate();
    }

    /**
     * Switching clears the inline input and the backup; the input is hidden on every call, even
     * when the annotation is already current.
     */
    public void setAktTextAnnotation(TextAnnotation aktAnno) {
        if (aktAnno != mAktTextAnno) {
            mAktTextAnno.mSelected = false;
            textAnnotationInput.setText(null);
            textAnnotationInput.setSelection(0);
            textAnnotationInput.setSelected(false);
            aktAnno.mSelected = true;
            mAktTextAnno = aktAnno;
            mBackupTextAnno = null;
        }

        if (textAnnotationInput != null) {
            textAnnotationInput.setVisibility(View.GONE);
        }
    }

    /**
     * Back to the sentinel with no backup; the inline input is hidden either way.
     */
    public void unsetAktTextAnnotation() {
        if (mAktTextAnno != null) {
            if (mAktTextAnno != emptyTextAnno) {
                mAktTextAnno.mSelected = false;
                mAktTextAnno = emptyTextAnno;
                mBackupTextAnno = null;
            }
        }

        if (textAnnotationInput != null) {
            textAnnotationInput.setVisibility(View.GONE);
        }
    }

    /**
     * Removes only a real current annotation from the list; clearBackup false keeps
     * mBackupTextAnno for later use.
     */
    public void removeAktTextAnnotation(boolean clearBackup) {
        if (mTextAnnotations.contains(mAktTextAnno) && (mAktTextAnno != emptyTextAnno)) {
            mTextAnnotations.remove(mAktTextAnno);
            mAktTextAnno = emptyTextAnno;

            if (clearBackup) {
                mBackupTextAnno = null;
            }

            textAnnotationInput.setText(null);
            textAnnotationInput.setSelection(0);
            textAnnotationInput.setSelected(false);
            this.invalidate();
        }
    }

    /**
     * Sets the listener for the onFocus event for the readingRects
     */
    private ConfirmReadingTaskFocusListener readingFocusListener;
    public void setOnConfirmReadingFocusListener(ConfirmReadingTaskFocusListener listener){
        this.readingFocusListener = listener;
    }

    /**
     * Switches to the reading rectangle with the given id and selects it if it is enabled
     *
     * @param id of the rectangle
     */
    public void switchToReadingRectWithId(String id) {
        // Takes the first rectangle with a matching id; a disabled or missing one leaves the
        // selection unchanged.
        if (mReadingRects == null) {
            return;
        }
        ReadingTaskRectangle found = null;
        for (ReadingTaskRectangle rect : mReadingRects) {
            if (rect.mId.equals(id)) {
                found = rect;
                break;
            }
        }
        if (found != null) {
            if (found.mIsEnabled) {
                setAktReadingTask(found);
            }
        }
    }

    /**
     * Makes all reading rectangles enabled or disabled
     *
     * @param isEnabled - true if they are enabled, if not false
     */
    public void setAllReadingRectsRectsIsEnableState(boolean isEnabled) {
        if(mReadingRects != null) {
            for (ReadingTaskRectangle curRect : mReadingRects) {
                curRect.mIsEnabled = isEnabled;
            }
        }
    }

    /**
     * Takes each reading rectangle's enabled state from its task, or uses the given state if there is no task
     *
     * @param isEnabled - state for rectangles without a task
     */
    public void setAllReadingRectsTaskCorrespondingState(WorkstepTasks workstepTasks, boolean isEnabled) {
        if(workstepTasks != null && mReadingRects != null) {
            for (ReadingTaskRectangle curRect : mReadingRects) {
                Task task = workstepTasks.getTaskById(curRect.mId);
                if(task != null){
                    curRect.mIsEnabled = task.mIsEnabled;
                } else {
                    curRect.mIsEnabled = isEnabled;
                }
            }
        }
    }

    /**
     * Same hit test as FindAktRect for reading tasks, with refresh of old screen rects,
     * InputMode.None only and the last match winning. A null list skips the search and leaves the
     * selection unchanged.
     */
    public void FindAktReadingTask(float x, float y) {
        InputMode curInputMode = getInputMode();
        readingTaskSearchStarted = true;
        boolean rectFound = false;

        if(mReadingRects != null) {
            for (ReadingTaskRectangle curRect : mReadingRects) {

                if (!curRect.getScreenRect().isEmpty() && (curRect.getPage() == (this.getCurrentItem() + 1))) {
                    curRect.getOldScreenRect().set(curRect.getScreenRect());

                    if ((x < 0) || (y < 0)) {
                        continue;
                    }

                    if (curInputMode == InputMode.None) {
                        if (curRect.getScreenRect().contains(x, y) && curRect.mIsEnabled) {
                            setAktReadingTask(curRect);
                            rectFound = true;
                        }
                    }
                }
            }

            if (!rectFound) {
                unsetAktReadingTask();
            }
        }
    }

    /**
     * Accepts null, in which case only the sentinel is restored and no redraw happens; otherwise
     * the last selected rectangle with a non-empty document rect becomes current.
     */
    public void setReadingTaskRectangles(ArrayList<ReadingTaskRectangle> readRects) {
        mReadingRects = readRects;
        mAktReadingRect = emptyReadingRect;

        if(mReadingRects != null) {
            for (ReadingTaskRectangle curRect : mReadingRects) {
                if (curRect.getDocRect().isEmpty()) {
                    curRect.setSelected(false);
                } else if (curRect.isSelected()) {
                    mAktReadingRect.setSelected(false);
                    mAktReadingRect = curRect;
                }
            }
            this.invalidate();
        }
    }

    /**
     * The listener is told about the new rectangle after the selection flags are moved, then the
     * pages redraw.
     */
    public void setAktReadingTask(ReadingTaskRectangle aktRect) {
        if (aktRect != mAktReadingRect) {
            mAktReadingRect.setSelected(false);
            aktRect.setSelected(true);
            mAktReadingRect = aktRect;
            if(readingFocusListener != null) {
                readingFocusListener.onConfirmReadingTaskGotFocus(mAktReadingRect);
            }

            this.invalidate();
        }
    }

    /**
     * The rectangle is replaced by the sentinel before the listener hears that it lost focus, so
     * the callback already sees no current reading task.
     */
    public void unsetAktReadingTask() {
        if (mAktReadingRect != null) {
            if (mAktReadingRect != emptyReadingRect) {
                mAktReadingRect.setSelected(false);
                ReadingTaskRectangle curRect = mAktReadingRect;
                mAktReadingRect = emptyReadingRect;
                if(readingFocusListener != null){
                    readingFocusListener.onConfirmReadingTaskLostFocus(curRect);
                }

                this.invalidate();
            }
        }
    }

    public ReadingTaskRectangle getAktReadingTask()
    {
        return mAktReadingRect;
    }

    /**
     * Returns the index of the currently shown bitmap, or -1 if no adapter is set.
     *
     * @return Returns the index of the current bitmap or -1 if not available yet.
     */
    public int getAktBitmapIndex() {
        if (curView != null) {
            return curView.mBitmapIndex;
        }

        if (pagerAdapter != null) {
            return this.getCurrentItem();
        }

        return -1;
    }

    /**
     * Set the index of the current image view.
     *
     * @param index - Index to set.
     */
    public void setAktBitmapIndex(int index) {
        if (getCurView() != null) {
            if ((index >= 0) && (index < pagerAdapter.getCount())) {
                this.setCurrentItem(index, false);
            }

            if (index == 0) {
                curView = pagerAdapter.getItem(index);
            }
        }
    }

    /**
     * Lets the current page scroll to the rectangle, then redraws current and neighbouring pages.
     */
    public void navigateToRect(RectF rect) {
        if (getCurView() != null) {
            getCurView().navigateToRect(rect);
        }
        this.invalidate();
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canScrollHorizontallyFroyo(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    /**
     * Passes the current page's bitmap to Bitmaps.dumpBitmap, stores what it returns and removes
     * the image from the view.
     */
    public void dumpBitmap() {
        if (curView != null) {
            curView.mBitmap = Bitmaps.dumpBitmap(curView.mBitmap);
            curView.setImageBitmap(null);
        }
    }

    public void setBitmap(Bitmap bm) {
        if (getCurView() != null) {
            getCurView().setBitmap(bm);
        }
    }

    public void setImage(Bitmap bm, ZoomMode mode) {
        if (getCurView() != null) {
            getCurView().setImage(bm, mode);
        }
    }

    /**
     * Sets the image on a page by adapter position, which may differ from the current page.
     */
    public void setImageForItem(Bitmap bm, ZoomMode mode, int item) {
        if (pagerAdapter != null) {
            TouchImageView curItem = pagerAdapter.getItem(item);
            if (curItem != null) {
                curItem.setImage(bm, mode);
            }
        }
    }

    /**
     * Sets the given bitmap to the current TouchImageView
     *
     * @param bm - the bitmap to set
     */
    public void setImageBitmap(Bitmap bm) {
        if (getCurView() != null) {
            getCurView().setImageBitmap(bm);
        }
    }

    /**
     * Returns the current page's live matrix, so changes to it move that page; without a page a
     * fresh identity matrix is returned.
     */
    public Matrix getCurMatrix() {
        if (getCurView() != null) {
            return getCurView().matrix;
        }

        return new Matrix();
    }

    public void setMatrix(Matrix m) {
        if (getCurView() != null) {
            getCurView().matrix = m;
        }
    }

    /**
     * Fills an empty cache from the adapter at the current index; returns null while no adapter is
     * set.
     */
    public TouchImageView getCurView() {
        if (curView == null) {
            if (pagerAdapter != null) {
                curView = pagerAdapter.getItem(getAktBitmapIndex());
            }
        }
        return curView;
    }

    /**
     * Clamps the index into range: with 5 pages, 7 gives page 4 and -2 gives page 0.
     */
    public TouchImageView getTouchImageViewAt(int index) {
        if (pagerAdapter != null) {
            if (index < 0) {
                index = 0;
            }
            if (index >= pagerAdapter.getCount()) {
                index = pagerAdapter.getCount() - 1;
            }
            return pagerAdapter.getItem(index);
        }

        return null;
    }

    /**
     * Sets the current TouchImageView
     *
     * @param view - the TouchImageView
     */
    public void setCurView(TouchImageView view) {
        curView = view;
    }

    /**
     * Kept so the document touch listener set on the pager can be reached later.
     */
    public View.OnTouchListener mDocumentImageTouchListener;

    /**
     * Activates the touch listener on the ViewPager and keeps a reference to it
     *
     * @param l - the TouchListener
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        super.setOnTouchListener(l);
        mDocumentImageTouchListener = l;
    }

    /**
     * Forwarded to the current page so the page view matches the pager.
     */
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);

        if (getCurView() != null) {
            getCurView().setClickable(clickable);
        }
    }

    /**
     * Ignores the argument and always keeps one page on each side alive, which matches the
     * neighbour redraw in invalidate.
     */
    @Override
    public void setOffscreenPageLimit(int limit) {
        super.setOffscreenPageLimit(1);
    }

    /**
     * Redraws the current page and, where they exist, the previous and next pages, since overlays
     * such as selection flags can change on any of them, then the pager itself.
     */
    @Override
    public void invalidate() {
        if (getCurView() != null) {
            getCurView().invalidate();
        }

        if ((getAktBitmapIndex() - 1) >= 0) {
            TouchImageView prev = getTouchImageViewAt(getAktBitmapIndex() - 1);
            if (prev != null) {
                prev.invalidate();
            }
        }

        if (pagerAdapter != null) {
            if ((getAktBitmapIndex() + 1) < pagerAdapter.getCount()) {
                TouchImageView after = getTouchImageViewAt(getAktBitmapIndex() + 1);
                if (after != null) {
                    after.invalidate();
                }
            }
        }

        super.invalidate();
    }

}
