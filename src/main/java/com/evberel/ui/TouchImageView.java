package com.evberel.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.Spinner;

import com.evberel.enums.InputMode;
import com.evberel.enums.ZoomMode;
import com.evberel.helper.Calculate;
import com.evberel.helper.Draw;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;

/**
 * One page of the document in the TouchImageViewPager: shows the page bitmap through a matrix
 * that follows the zoom mode, pans and zooms by touch, and draws the page's signature fields,
 * form fields, reading tasks and text annotations over it. A tap hit-tests them in the pager and
 * is then handed to the DocumentImage's touch listener.
 */
public class TouchImageView extends ImageView
{
	public Bitmap mBitmap;
	public int mBitmapIndex;
	public ZoomMode mAktZoomMode = ZoomMode.FullPage;
	public float mDPI;
	public Matrix matrix = new Matrix();

	private TouchImageViewPager parent;
	private BitmapReference bitmapReference;
	private boolean fitted = false;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context)
	{
		super(context);
		setScaleType(ScaleType.MATRIX);
		setBackgroundColor(getResources().getColor(R.color.touchimageview_background));
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
			{
				matrix.postTranslate(-dx, -dy);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				onTap(e);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				mAktZoomMode = ZoomMode.FullKeep;
				applyMatrix();
				return true;
			}
		});
	}

	/** The horizontal scale of a matrix, which is the page's zoom factor. */
	public static float getScaleFromMatrix(Matrix matrix)
	{
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public void setAktBitmapIndex(int index)
	{
		mBitmapIndex = index;
	}

	public void setParent(TouchImageViewPager pager)
	{
		parent = pager;
	}

	/** Shows the page image once it is on disk; until then the page stays empty. */
	public void setBitmapReference(BitmapReference reference)
	{
		bitmapReference = reference;
		if (reference == null)
			return;
		mDPI = reference.getDPI();
		if (reference.isCached2Disk() && reference.getPath2File() != null)
			setImage(BitmapFactory.decodeFile(reference.getPath2File()), mAktZoomMode);
	}

	/** A bitmap of another size is fitted anew; one of the same size keeps the zoom. */
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		if (bm == null || mBitmap == null || bm.getWidth() != mBitmap.getWidth())
			fitted = false;
		mBitmap = bm;
		super.setImageBitmap(bm);
		fitImage();
	}

	public void setBitmap(Bitmap bm)
	{
		mBitmap = bm;
		super.setImageBitmap(bm);
	}

	/** FullKeep keeps the zoom of the page shown before; the other modes fit the page anew. */
	public void setImage(Bitmap bm, ZoomMode mode)
	{
		if (mode != ZoomMode.FullKeep)
		{
			mAktZoomMode = mode;
			fitted = false;
		}
		setImageBitmap(bm);
	}

	/** Sets the matrix for the zoom mode once; after that the user's zoom stays until a mode is set. */
	private void fitImage()
	{
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0 || fitted)
			return;
		float scale = mAktZoomMode == ZoomMode.Fit2Width ? (float) getWidth() / mBitmap.getWidth()
				: Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate(Math.max(0, (getWidth() - scale * mBitmap.getWidth()) / 2),
				mAktZoomMode == ZoomMode.Fit2Width ? 0 : Math.max(0, (getHeight() - scale * mBitmap.getHeight()) / 2));
		fitted = true;
		applyMatrix();
	}

	/** Keeps the page on screen, then lets the fields be placed anew for the new matrix. */
	private void applyMatrix()
	{
		if (mBitmap != null)
		{
			RectF page = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			matrix.mapRect(page);
			float dx = page.width() <= getWidth() ? (getWidth() - page.width()) / 2 - page.left
					: Math.min(0, -page.left) + Math.max(0, getWidth() - page.right);
			float dy = page.height() <= getHeight() ? (getHeight() - page.height()) / 2 - page.top
					: Math.min(0, -page.top) + Math.max(0, getHeight() - page.bottom);
			matrix.postTranslate(dx, dy);
		}
		setImageMatrix(matrix);
		if (parent != null)
		{
			for (SignatureRectangle rect : parent.mRects)
				rect.getScreenRect().setEmpty();
			for (PdfFormsGroup group : parent.mPdfFormsGroups)
				for (PdfFormField field : group.getFormFields())
					field.getScreenRect().setEmpty();
			if (parent.mReadingRects != null)
				for (ReadingTaskRectangle rect : parent.mReadingRects)
					rect.getScreenRect().setEmpty();
			for (TextAnnotation annotation : parent.mTextAnnotations)
				annotation.mScreenRect.setEmpty();
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		fitted = false;
		fitImage();
	}

	/** Moves the page so that the rectangle, in document pixels, is in the middle of the view. */
	public void navigateToRect(RectF docRect)
	{
		if (docRect == null || mBitmap == null)
			return;
		RectF screen = new RectF();
		matrix.mapRect(screen, docRect);
		matrix.postTranslate(getWidth() / 2f - screen.centerX(), getHeight() / 2f - screen.centerY());
		applyMatrix();
	}

	public boolean canScrollHorizontallyFroyo(int direction)
	{
		if (mBitmap == null)
			return false;
		RectF page = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		matrix.mapRect(page);
		return direction < 0 ? page.left < -1 : page.right > getWidth() + 1;
	}

	/**
	 * Takes the text being typed into the selected annotation and places it in document
	 * coordinates; then deselects it and closes the bar if asked.
	 */
	public void saveTextAnnotation(boolean deselect, boolean closeBar)
	{
		if (parent == null)
			return;
		if (parent.isAktTextAnnotationSelected() && parent.textAnnotationInput != null)
		{
			TextAnnotation annotation = parent.mAktTextAnno;
			annotation.mText = parent.textAnnotationInput.getText().toString();
			annotation.mValid = TextAnnotation.check4AllowedText(annotation.mText, getContext());
			annotation.generateAllTextRects();
			Matrix docMatrix = new Matrix();
			matrix.invert(docMatrix);
			parent.updateTextAnnotations(docMatrix, null, mBitmapIndex);
		}
		if (deselect)
			parent.unsetAktTextAnnotation();
		if (closeBar)
			parent.hideEditTextAnnotation();
		invalidate();
	}

	private void onTap(MotionEvent e)
	{
		if (parent == null)
			return;
		parent.FindAktRect(e.getX(), e.getY());
		parent.FindAktPdfFormField(e.getX(), e.getY());
		parent.FindAktTextAnnotation(e.getX(), e.getY());
		parent.FindAktReadingTask(e.getX(), e.getY());
		if (parent.getInputMode() == InputMode.TextAnnotation && !parent.isAktTextAnnotationSelected() && mBitmap != null)
			addTextAnnotation(e.getX(), e.getY());
		if (parent.mDocumentImageTouchListener != null)
			parent.mDocumentImageTouchListener.onTouch(this, e);
		invalidate();
	}

	/**
	 * A tap while the text-annotation bar is open and no annotation is selected starts a new
	 * annotation there, in the bar's font, size and colour; it takes the text typed in the bar.
	 */
	private void addTextAnnotation(float x, float y)
	{
		TextAnnotation annotation = new TextAnnotation(getContext().getString(R.string.default_textannotation_text), getContext());
		annotation.mPage = mBitmapIndex + 1;
		annotation.mIsEnabled = true;
		annotation.mScreenPos[0] = x;
		annotation.mScreenPos[1] = y;
		annotation.mDocHeight = mBitmap.getHeight();
		annotation.setPointsFactor(Calculate.getPixel2PointsFactor(mDPI));
		parent.mTextAnnotations.add(annotation);
		parent.setAktTextAnnotation(annotation);
		styleTextAnnotation();
		parent.openTextAnnotation();
	}

	/** Gives the selected text annotation the font, size, colour and style chosen in the text-annotation bar. */
	void styleTextAnnotation()
	{
		if (parent == null || !parent.isAktTextAnnotationSelected())
			return;
		TextAnnotation annotation = parent.mAktTextAnno;
		int font = ((Spinner) ((Activity) getContext()).findViewById(R.id.spinnerFont)).getSelectedItemPosition();
		annotation.mTypefaceString = getResources().getStringArray(R.array.font_namesValuesArray)[font];
		annotation.mFontfamilyName = getResources().getStringArray(R.array.font_familynameValuesArray)[font];
		Typeface style = parent.textAnnotationInput.getTypeface();
		annotation.mPaint.setTypeface(Typeface.create(annotation.mFontfamilyName, style == null ? Typeface.NORMAL : style.getStyle()));
		annotation.mPaint.setTextSize(getScaleFromMatrix(matrix)
				* Calculate.Points2Pixel(Float.parseFloat(parent.fontSizeSpinner.getSelectedItem().toString()), mDPI));
		annotation.mPaint.setColor(Color.parseColor(parent.fontColorSpinner.getSelectedItem().toString()));
		annotation.mDocmatrix = new Matrix();
		matrix.invert(annotation.mDocmatrix);
		annotation.generateAllTextRects();
		parent.textAnnotationInput.setTypeface(annotation.mPaint.getTypeface());
		parent.textAnnotationInput.setTextColor(annotation.mPaint.getColor());
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (parent != null && mBitmap != null && parent.textAnnotationBar != null)
		{
			Draw.prepareBackgroundImage(canvas, bitmapReference, mBitmapIndex, matrix, parent.getInputMode(),
					parent.mPdfFormsGroups, parent.mTextAnnotations, parent.mRects, parent.mReadingRects,
					parent.getAktPdfFormField(), parent.formFillingEditText, parent.textAnnotationInput);
		}
	}
}
