/*
 * Abstract base for one form field placed on a PDF page. It holds layout values parsed from XML
 * (page, position, size, flags, order) and keeps three coordinate sets in step: document pixels,
 * current screen, and a saved "old screen" snapshot, plus a Paint whose text size follows the
 * zoom. initDocRect derives document coordinates from the stored point values, MapDoc2Screen and
 * MapScreen2Doc convert between document and screen with a matrix, and SaveScreen2OldScreen
 * followed by MapOldScreen2Screen applies a transform relative to a snapshot. Parcel and stream
 * methods write and read the state in one fixed order that both sides must share.
 */
package com.evberel.workstepcontroller;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.Calculate;
import com.evberel.helper.Rects;
import com.evberel.ui.TouchImageView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

public abstract class PdfFormField implements Parcelable, Serializable {

	public static final String XmlNameId = "id";
	public static final String XmlNamePositionX = "positionX";
	public static final String XmlNamePositionY = "positionY";
	public static final String XmlNameHeight = "height";
	public static final String XmlNameWidth = "width";
	public static final String XmlNamePositionPage = "positionPage";
	public static final String XmlNameIsReadonly = "isReadonly";
	public static final String XmlNameisRequired = "isRequired";
	public static final String XmlNameCustomOrder = "customOrder";

	/**
	 * Fixed so that streams written by one build stay readable by another while the serialized
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -1693665958808148161L;

	private String mId;
	private float mPositionX;
	private float mPositionY;
	private float mHeight;
	private float mWidth;
	private int mPositionPage;
	private boolean mIsReadonly;
	private boolean mIsRequired;
	private int mCustomOrder;

	private PdfFormFieldType mType;
	private PdfFormsGroup mFormsGroup;
	/**
	 * Each of these holds a single x,y pair; the mapping methods overwrite its two elements in
	 * place, so an array handed to a setter is then changed by later mapping calls.
	 */
	private float[] mScreenPos = new float[2];
	private float[] mOldScreenPos = new float[2];
	private float[] mDocPos = new float[2];
	/**
	 * Screen text size at the moment of the last snapshot; MapOldScreen2Screen scales from it
	 * rather than from the current paint size.
	 */
	private float mOldScreenTextSize;
	private float mDocTextSize;

	// temporary objects for drawing
	private transient Paint paint;
	/**
	 * Transient, so default Java serialization skips these; they are rebuilt by initDrawObjects
	 * and written explicitly by writeDrawState.
	 */
	private transient RectF screenRect;
	private transient RectF oldScreenRect;
	private transient RectF docRect;
	private transient Matrix docMatrix;
	/**
	 * Not written to the Parcel, so a field rebuilt from a Parcel starts unselected.
	 */
	private boolean mIsSelected = false;

	public abstract boolean hasChanged();

	public abstract Element toXmlElement();

	public abstract void initOnScreenValue();

	public abstract void persistOnScreenValue();

	public abstract boolean hasChangedOnScreen();

	public abstract boolean isDone();

	/**
	 * Only the drawing objects are created here; layout values stay at zero or null until setters
	 * or SetDefaultInputElementParametersFromXmlElement fill them.
	 */
	public PdfFormField() {

		initDrawObjects();

	}

	/**
	 * readFromParcel creates the drawing objects itself before it reads any values.
	 */
	public PdfFormField(Parcel inputObject) {
		readFromParcel(inputObject);
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public float getPositionX() {
		return mPositionX;
	}

	public void setPositionX(float positionX) {
		this.mPositionX = positionX;
	}

	public float getPositionY() {
		return mPositionY;
	}

	public void setPositionY(float positionY) {
		this.mPositionY = positionY;
	}

	public float getHeight() {
		return mHeight;
	}

	public void setHeight(float height) {
		this.mHeight = height;
	}

	public float getWidth() {
		return mWidth;
	}

	public void setWidth(float width) {
		this.mWidth = width;
	}

	public int getPositionPage() {
		return mPositionPage;
	}

	/**
	 * Stored page numbers start at one, so page 1 gives index 0.
	 */
	public int getPositionPageIndex() {
		return mPositionPage - 1;
	}

	public void setPositionPage(int positionPage) {
		this.mPositionPage = positionPage;
	}

	public boolean isReadonly() {
		return mIsReadonly;
	}

	public void setReadonly(boolean isReadonly) {
		this.mIsReadonly = isReadonly;
	}

	public boolean isRequired() {
		return mIsRequired;
	}

	public void setRequired(boolean isRequired) {
		this.mIsRequired = isRequired;
	}

	public int getCustomOrder() {
		return mCustomOrder;
	}

	public void setCustomOrder(int customOrder) {
		this.mCustomOrder = customOrder;
	}

	/**
	 * Returns the live array, so a caller's writes move the field's screen point.
	 */
	public float[] getScreenPos() {
		return mScreenPos;
	}

	public void setScreenPos(float[] screenPos) {
		this.mScreenPos = screenPos;
	}

	public float[] getOldScreenPos() {
		return mOldScreenPos;
	}

	public void setOldScreenPos(float[] screenPos) {
		this.mOldScreenPos = screenPos;
	}

	public float[] getDocPos() {
		return mDocPos;
	}

	public void setDocPos(float[] docPos) {
		this.mDocPos = docPos;
	}

	public RectF getDocRect() {
		return docRect;
	}

	public void setDocRect(RectF docRect) {
		this.docRect = docRect;
	}

	public float getDocTextSize() {
		return mDocTextSize;
	}

	public void setDocTextSize(float docTextSize) {
		this.mDocTextSize = docTextSize;
	}

	public float getOldScreenTextSize() {
		return mOldScreenTextSize;
	}

	public void setOldScreenTextSize(float screenTextSize) {
		this.mOldScreenTextSize = screenTextSize;
	}

	public PdfFormFieldType getType() {
		return mType;
	}

	protected void setType(PdfFormFieldType inputElementType) {
		this.mType = inputElementType;
	}

	public void setFormsGroup(PdfFormsGroup mFormsGroup) {
		this.mFormsGroup = mFormsGroup;
	}

	public PdfFormsGroup getFormsGroup() {
		return mFormsGroup;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public RectF getScreenRect() {
		return screenRect;
	}

	public void setScreenRect(RectF screenRect) {
		this.screenRect = screenRect;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setSelected(boolean isSelected) {
		mIsSelected = isSelected;
	}

	public Matrix getDocmatrix() {
		return docMatrix;
	}

	public void setDocmatrix(Matrix docMatrix) {
		this.docMatrix = docMatrix;
	}

	/**
	 * Called by the no-argument constructor, readDrawState and readFromParcel, and replaces any
	 * existing objects. New drawing starts black, in the default typeface, with anti-aliasing and
	 * subpixel text, and the new Matrix is the identity.
	 */
	final void initDrawObjects() {

		this.paint = new Paint(0);
		this.paint.setDither(true);
		this.paint.setAntiAlias(true);
		this.paint.setFilterBitmap(true);
		this.paint.setSubpixelText(true);
		this.paint.setTypeface(Typeface.DEFAULT);
		this.paint.setColor(Color.BLACK);

		this.screenRect = new RectF();
		this.oldScreenRect = new RectF();
		this.docRect = new RectF();
		this.docMatrix = new Matrix();
	}

	/**
	 * Needs at least one child element. The id comes from an attribute; every other value comes
	 * from the trimmed text of a named child. A flag is true only when its text is "1", ignoring
	 * case, so "true" gives false. A missing child or unparsable number is reported as
	 * IllegalArgumentException, and any values set before the failure remain on the field.
	 */
	protected void SetDefaultInputElementParametersFromXmlElement(Element xmlPdfFormFieldNode) throws IllegalArgumentException {

		if (xmlPdfFormFieldNode.getChildren().isEmpty()) {
			throw new IllegalArgumentException("Parsing inputElement: No child nodes");
		}

		try {
			setId(xmlPdfFormFieldNode.getAttributeValue(XmlNameId));
			setPositionPage(Integer.valueOf(xmlPdfFormFieldNode.getChildTextTrim(XmlNamePositionPage)));
			setPositionX(Float.valueOf(xmlPdfFormFieldNode.getChildTextTrim(XmlNamePositionX)));
			setPositionY(Float.valueOf(xmlPdfFormFieldNode.getChildTextTrim(XmlNamePositionY)));
			setHeight(Float.valueOf(xmlPdfFormFieldNode.getChildTextTrim(XmlNameHeight)));
			setWidth(Float.valueOf(xmlPdfFormFieldNode.getChildTextTrim(XmlNameWidth)));
			setReadonly(xmlPdfFormFieldNode.getChildTextTrim(XmlNameIsReadonly).equalsIgnoreCase("1"));
			setRequired(xmlPdfFormFieldNode.getChildTextTrim(XmlNameisRequired).equalsIgnoreCase("1"));
			setCustomOrder(Integer.valueOf(xmlPdfFormFieldNode.getChildTextTrim(XmlNameCustomOrder)));

		} catch (Exception e) {
			e.getLocalizedMessage();
			throw new IllegalArgumentException("Parsing InputElement: incorrect.");
		}

	}

	/**
	 * Writes paint style, color and text size, then the nine matrix values as one object, then the
	 * three rectangles. readDrawState must read them back in exactly this order.
	 */
	final void writeDrawState(final ObjectOutputStream stream) throws IOException {
		stream.writeInt(paint.getTypeface().getStyle());
		stream.writeInt(paint.getColor());
		stream.writeFloat(paint.getTextSize());
		{
			final float[] v = new float[9];
			docMatrix.getValues(v);
			stream.writeObject(v);
		}
		Rects.writeRectF(stream, screenRect);
		Rects.writeRectF(stream, oldScreenRect);
		Rects.writeRectF(stream, docRect);
	}

	/**
	 * Only the typeface style is restored, applied to the default family; the color is read before
	 * the text size to match the write order.
	 */
	final void readDrawState(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
		initDrawObjects();
		final int style = stream.readInt();
		paint.setColor(stream.readInt());
		final Typeface tf = Typeface.create(Typeface.DEFAULT, style);
		paint.setTextSize(stream.readFloat());
		paint.setTypeface(tf);
		docMatrix = new Matrix();
		final float[] v = (float[]) stream.readObject();
		docMatrix.setValues(v);
		screenRect = Rects.readRectF(stream);
		oldScreenRect = Rects.readRectF(stream);
		docRect = Rects.readRectF(stream);
	}

	/**
	 * Each read must mirror writeToParcel step by step, since a Parcel has no field names. The two
	 * flags travel as a two-element boolean array.
	 */
	public void readFromParcel(Parcel in) {
		initDrawObjects();

		mId = in.readString();
		mPositionX = in.readFloat();
		mPositionY = in.readFloat();
		mHeight = in.readFloat();
		mWidth = in.readFloat();
		mPositionPage = in.readInt();

		boolean[] bArray = new boolean[2];
		in.readBooleanArray(bArray);
		mIsReadonly = bArray[0];
		mIsRequired = bArray[1];

		mCustomOrder = in.readInt();

		int style = in.readInt();
		this.paint.setColor(in.readInt());
		final Typeface tf = Typeface.create(Typeface.DEFAULT, style);
		this.paint.setTextSize(in.readFloat());
		this.paint.setTypeface(tf);

		// These read into the existing arrays, so each array's length must match the length that
		// was written.
		in.readFloatArray(mScreenPos);
		in.readFloatArray(mOldScreenPos);
		in.readFloatArray(mDocPos);

		final float[] v = new float[9];
		docMatrix = new Matrix();
		in.readFloatArray(v);
		docMatrix.setValues(v);

		// RectF is itself Parcelable, so the rectangles are read back with RectF's class loader.
		screenRect = in.readParcelable(RectF.class.getClassLoader());
		oldScreenRect = in.readParcelable(RectF.class.getClassLoader());
		docRect = in.readParcelable(RectF.class.getClassLoader());

		mDocTextSize = in.readFloat();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeFloat(mPositionX);
		dest.writeFloat(mPositionY);
		dest.writeFloat(mHeight);
		dest.writeFloat(mWidth);
		dest.writeInt(mPositionPage);

		boolean[] bArray = new boolean[2];
		bArray[0] = mIsReadonly;
		bArray[1] = mIsRequired;
		dest.writeBooleanArray(bArray);

		dest.writeInt(mCustomOrder);

		dest.writeInt(this.paint.getTypeface().getStyle());
		dest.writeInt(this.paint.getColor());
		dest.writeFloat(this.paint.getTextSize());

		dest.writeFloatArray(mScreenPos);
		dest.writeFloatArray(mOldScreenPos);
		dest.writeFloatArray(mDocPos);

		final float[] v = new float[9];
		docMatrix.getValues(v);
		dest.writeFloatArray(v);

		dest.writeParcelable(screenRect, flags);
		dest.writeParcelable(oldScreenRect, flags);
		dest.writeParcelable(docRect, flags);

		dest.writeFloat(mDocTextSize);
	}

	/**
	 * Gives null, not an empty list, for null or empty input; each element is cast, so an element
	 * that is not a PdfFormField throws ClassCastException.
	 */
	public static ArrayList<PdfFormField> convertParcelableArrayList2PdfFormFieldArrayList(ArrayList<Parcelable> inputObjects) {

		ArrayList<PdfFormField> result = null;

		if (inputObjects != null && inputObjects.size() > 0) {
			result = new ArrayList<PdfFormField>();
			for (Parcelable parcelable : inputObjects) {
				result.add((PdfFormField) parcelable);
			}
		}

		return result;
	}

	/**
	 * The stored Y is measured from the page bottom and is flipped to a top-down axis. Example:
	 * page height 842, positionY 100, height 20 gives a bottom edge of 742 and a top edge of 722,
	 * and both are converted with Points2Pixel before docRect is set. Text size is 80% of the
	 * field height, so height 20 gives 16 points converted to pixels; with zoom 2 the screen size
	 * is twice that.
	 */
	public void initDocRect(float docHeightInPoints, final float documentUnitsPerInch, float zoom) {

		float PositionX = mPositionX;
		float PositionX2 = mPositionX + mWidth;
		float PositionY = docHeightInPoints - mPositionY;
		float PositionY2 = PositionY - mHeight;

		float px = Calculate.Points2Pixel(PositionX, documentUnitsPerInch);
		float py = Calculate.Points2Pixel(PositionY2, documentUnitsPerInch);
		float pw = Calculate.Points2Pixel(PositionX2, documentUnitsPerInch);
		float ph = Calculate.Points2Pixel(PositionY, documentUnitsPerInch);

		this.mDocPos[0] = px;
		this.mDocPos[1] = py;

		this.docRect.set(px, py, pw, ph);

		// set text size
		this.mDocTextSize = Calculate.Points2Pixel((this.mHeight * 0.8f), documentUnitsPerInch);
		mOldScreenTextSize = mDocTextSize * zoom;
		this.paint.setTextSize(mOldScreenTextSize);
	}

	/**
	 * Maps the current screen rectangle and point into document space and scales the current paint
	 * text size by the matrix scale. The matrix is kept by reference, so the no-argument overload
	 * reuses it.
	 */
	public void MapScreen2Doc(Matrix zoomToDoc) {

		zoomToDoc.mapRect(this.docRect, this.screenRect);
		zoomToDoc.mapPoints(mDocPos, mScreenPos);
		mDocTextSize = this.paint.getTextSize() * TouchImageView.getScaleFromMatrix(zoomToDoc);
		this.docMatrix = zoomToDoc;
	}

	/**
	 * Uses the matrix from the last MapScreen2Doc call, or the identity set by initDrawObjects if
	 * there was none.
	 */
	public void MapScreen2Doc() {
		MapScreen2Doc(this.docMatrix);
	}

	/**
	 * Needs docRect and mDocPos to be filled first, for example by initDocRect; it overwrites the
	 * screen rectangle, point and paint text size.
	 */
	public void MapDoc2Screen(Matrix zoomFromDoc) {

		zoomFromDoc.mapRect(this.screenRect, this.docRect);
		zoomFromDoc.mapPoints(this.mScreenPos, this.mDocPos);
		this.paint.setTextSize(this.mDocTextSize * TouchImageView.getScaleFromMatrix(zoomFromDoc));
	}

	/**
	 * Starts from the snapshot, not from the current screen values, so calling it repeatedly
	 * during one gesture does not compound the transform. Example: a snapshot text size of 16 and
	 * a matrix scale of 1.5 give 24.
	 */
	public void MapOldScreen2Screen(Matrix matrix) {

		matrix.mapRect(this.screenRect, this.oldScreenRect);
		matrix.mapPoints(this.mScreenPos, this.mOldScreenPos);
		this.paint.setTextSize(this.mOldScreenTextSize * TouchImageView.getScaleFromMatrix(matrix));
	}

	/**
	 * 
	 * store current values of the positions and the textsize on screen as the reference for follow calculation.
	 */
	public void SaveScreen2OldScreen() {

		// Copies values rather than references, so later changes to the screen values leave the
		// snapshot unchanged.
		this.oldScreenRect.set(this.screenRect);
		this.mOldScreenPos[0] = this.mScreenPos[0];
		this.mOldScreenPos[1] = this.mScreenPos[1];
		this.mOldScreenTextSize = this.paint.getTextSize();
	}

}
