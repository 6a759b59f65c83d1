/*
 * Holds one typed text annotation on a document page and keeps its position and size in three
 * spaces: current screen, a saved screen snapshot, and document coordinates. generateAllTextRects
 * measures the text with the paint to build the screen rect. It then calls MapScreen2Doc, which
 * converts the rect through the stored matrix, and SaveScreen2OldScreen, which takes a snapshot.
 * MapDoc2Screen and MapOldScreen2Screen later rebuild the screen values from either source. The
 * paint, matrix and rects are transient, so Parcel and Java serialization each write them by hand
 * in a fixed order that the matching reader must follow. toJDomElement exports the document-space
 * values, scaled by the points factor, as an XML element.
 */
package com.evberel.signature;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.Rects;
import com.evberel.signature_sdk.R;
import com.evberel.ui.TouchImageView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;

/**
 * Two independent persistence paths exist. A new field needs the same position in writeToParcel
 * and the Parcel constructor, and if it is transient it also needs a matching pair of writes and
 * reads in writeObject and readObject.
 */
public class TextAnnotation implements Parcelable, Serializable{
	
	/**
	 * Delegates to the Parcel constructor, which reads fields in exactly the order writeToParcel
	 * wrote them.
	 */
	public static final Parcelable.Creator<TextAnnotation> CREATOR = new Parcelable.Creator<TextAnnotation>() {
        public TextAnnotation createFromParcel(Parcel in) {
            return new TextAnnotation(in);
        }

        public TextAnnotation[] newArray(int size) {
            return new TextAnnotation[size];
        }
    };
    private static final long serialVersionUID = 3034373621033173401L;
	
    /**
     * Scratch integer rect reused by generateAllTextRects; being transient, it is recreated by
     * initState after deserialization.
     */
    private transient Rect textBounds;
	/**
	 * Current bounding box of the text in view coordinates, filled by generateAllTextRects,
	 * MapDoc2Screen or MapOldScreen2Screen.
	 */
	public transient RectF mScreenRect;
	/**
	 * Copy of mScreenRect taken by SaveScreen2OldScreen; MapOldScreen2Screen maps from it instead
	 * of from document values.
	 */
	public transient RectF mOldScreenRect;
	/**
	 * Bounding box in document coordinates produced by MapScreen2Doc; toJDomElement reads it for
	 * position and size.
	 */
	public transient RectF mDocRect;
	public String mId;
	public boolean mIsEnabled;
	public boolean mIsCompleted;
	public String mTypefaceString;
	public String mFontfamilyName;
	/**
	 * Each new instance gets the current time, including copies made through set; only backup, the
	 * Parcel constructor and deserialization carry over an older value.
	 */
	long mTimestampCreated = System.currentTimeMillis();
	
	
	public boolean mSelected = false;
	public boolean mValid    = false;
	/**
	 * Stays -1 until a page is assigned and is exported as is in pageNumber.
	 */
	public int mPage         = -1;
	/**
	 * Text anchor on screen as {x, baseline y}; generateAllTextRects places the rect's top and
	 * bottom relative to this y.
	 */
	public float[] mScreenPos = new float[2];
	float[] mOldScreenPos     = new float[2];
	/**
	 * The anchor after mapping into document coordinates.
	 */
	public float[] mDocPos    = new float[2];
	/**
	 * Page height in document units, used by toJDomElement to measure y from the bottom edge
	 * instead of the top.
	 */
	public int mDocHeight;
	/**
	 * Text size in document units, equal to the paint's screen size times the matrix scale at the
	 * last MapScreen2Doc.
	 */
	public float mDocTextSize;
	/**
	 * Paint text size captured at the last snapshot, the base for MapOldScreen2Screen.
	 */
	public float mOldScreenTextSize;

	public String mText;
	/**
	 * Holds color, size, typeface and alignment; transient, so the persistence methods write these
	 * attributes one by one.
	 */
	public transient Paint mPaint;
	/**
	 * Screen-to-document matrix; MapScreen2Doc(Matrix) stores the caller's object itself, so later
	 * changes to that matrix show up here.
	 */
	public transient Matrix mDocmatrix;
	/**
	 * Carried only by backup, Parcel and serialization; the copy constructor leaves it at 0.
	 */
	int mIndex;
	/**
	 * Multiplier applied to document coordinates and text size when exporting to XML.
	 */
	private float mPointsFactor;
	
	/**
	 * Element names used by toJDomElement.
	 */
	protected static final String XmlNameTypewriterAnnotation 	= "typewriterAnnotation";
	protected static final String XmlNamePageNumber 			= "pageNumber";
	protected static final String XmlNamePositionX 				= "positionX";
	protected static final String XmlNamePositionY 				= "positionY";
	protected static final String XmlNameWidth    				= "width";
	protected static final String XmlNameHeight    				= "height";
	protected static final String XmlNameTextAlign 				= "textAlign";
	protected static final String XmlNameText 					= "text";
	protected static final String XmlNameFontSettings			= "fontSettings";
	protected static final String XmlNameTextColor 				= "textColor";
	/**
	 * Child names for the alpha, red, green and blue components, used in that order with
	 * Color.alpha, red, green and blue.
	 */
	protected static final String[] XmlNameTextColors			= {"A", "R", "G", "B"};	
	protected static final String XmlNameFontName 				= "fontName";
	protected static final String XmlNameFontSize 				= "fontSize";
	protected static final String XmlNameFontStyleBold			= "fontStyleBold";
	protected static final String XmlNameFontStyleItalic		= "fontStyleItalic";

	
	/**
	 * Default constructor 
	 */
	public TextAnnotation(){
		initState();
	}

	/**
	 * Copy constructor 
	 * 
	 * @param in TextAnnotation
	 */
	public TextAnnotation(TextAnnotation in) {
		set(in);
	}
	
	/**
	 * Constructor with text 
	 * Also validates text
	 * 
	 * @param text      A text string.
	 * @param context   Context for string resources
	 */
	public TextAnnotation(String text, Context context) {
		initState();
		
		// validate text
		if (check4AllowedText(text, context)){
			// When the check fails mValid keeps its default false; the text is stored either way.
			mValid = true;
		}
		mText = text;
	}
	
	/**
	 * A paint with no flags, then dithering, antialiasing and bitmap filtering turned on and the
	 * default typeface.
	 */
	private void initPaint(){
		mPaint = new Paint(0);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setTypeface(Typeface.DEFAULT);
	}
	
	/**
	 * Creates fresh instances of every transient member so the object can be used after
	 * construction or deserialization.
	 */
	private void initState(){
		initPaint();
		textBounds = new Rect();
		mScreenRect = new RectF();
		mOldScreenRect = new RectF();
		mDocRect = new RectF();
		mDocmatrix = new Matrix();		
	}
	
	/**
	 * Sets a new Textannotation with the same values as <i>copyMe</i>
	 * 
	 * @param copyMe TextAnnotation to copy
	 */
	public void set(TextAnnotation copyMe){
		// initState runs first so every transient object exists; several are then replaced by
		// copies. Index, timestamp, id and selection are not copied here; backup adds the first
		// three.
		initState();
		mText 				= copyMe.mText;
		mIsEnabled     		= copyMe.mIsEnabled;
		mIsCompleted 		= copyMe.mIsCompleted;
		mTypefaceString     = copyMe.mTypefaceString;
		mFontfamilyName		= copyMe.mFontfamilyName;
		mPaint              = new Paint(copyMe.mPaint);
		// The typeface is assigned again from the source paint after the Paint copy.
		mPaint.setTypeface(copyMe.mPaint.getTypeface());
		
		mValid = copyMe.mValid;
		mPage  = copyMe.mPage;
		mDocTextSize      = copyMe.mDocTextSize;

		// copy field
		mScreenRect = new RectF(copyMe.mScreenRect);
		mDocRect    = new RectF(copyMe.mDocRect);

		mScreenPos[0] = copyMe.mScreenPos[0];
		mScreenPos[1] = copyMe.mScreenPos[1];
		// The snapshot comes from the screen values and paint size just copied, not from copyMe's
		// own old values.
		SaveScreen2OldScreen();
		
		mDocPos[0] = copyMe.mDocPos[0];
		mDocPos[1] = copyMe.mDocPos[1];

		mDocHeight = copyMe.mDocHeight;

		mDocmatrix = new Matrix(copyMe.mDocmatrix);
		
		mPointsFactor = copyMe.mPointsFactor;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the Parcel format, and the Parcel constructor must read in the same order;
		// any added, removed or moved write has to be mirrored there.
		dest.writeInt(mIndex);
		dest.writeLong(mTimestampCreated);
		dest.writeString(mId);
		// Four flags go in one array in the order selected, enabled, completed, valid; the reader
		// allocates exactly four.
		dest.writeBooleanArray(new boolean[]{mSelected, mIsEnabled, mIsCompleted, mValid});
		dest.writeString(mText);
		dest.writeString(mTypefaceString);
		dest.writeString(mFontfamilyName);
		// mPaint is transient and may be absent, so a default paint is made so that typeface,
		// color and size can be read below.
		if (mPaint == null) {
			initPaint();
		}
		// Only the typeface style is stored; the reader rebuilds the typeface from mFontfamilyName
		// and this style.
		dest.writeInt(mPaint.getTypeface().getStyle());
		dest.writeInt(mPaint.getColor());
		dest.writeFloat(mPaint.getTextSize());
		dest.writeInt(mPage);
		dest.writeFloat(mOldScreenTextSize);
		dest.writeFloat(mDocTextSize);
		dest.writeFloatArray(mScreenPos);
		dest.writeFloatArray(mOldScreenPos);
		dest.writeFloatArray(mDocPos);
		dest.writeInt(mDocHeight);
		// The matrix is flattened into its nine values and restored with setValues.
		float[] values = new float[9];
		mDocmatrix.getValues(values);
		dest.writeFloatArray(values);
		dest.writeParcelable(mScreenRect, flags);
		dest.writeParcelable(mOldScreenRect, flags);
		dest.writeParcelable(mDocRect, flags);
		dest.writeFloat(mPointsFactor);
	}
	
	public TextAnnotation(Parcel in) {
		// initState runs first so mPaint and the other transient objects exist before the reads
		// below set their values.
		initState();
		mIndex = in.readInt();
		mTimestampCreated = in.readLong();
		mId = in.readString();
		// Sized four to match the flag array written by writeToParcel.
		boolean[] booleans = new boolean[4];
		in.readBooleanArray(booleans);
		mSelected = booleans[0];
		mIsEnabled = booleans[1];
		mIsCompleted = booleans[2];
		mValid = booleans[3];
		mText = in.readString();
		mTypefaceString = in.readString();
		mFontfamilyName = in.readString();
		// The style is read before the color and size because that is the write order; the
		// typeface is then built from the family name read above.
		int typefaceStyle = in.readInt();
		mPaint.setColor(in.readInt());
		Typeface typeface = Typeface.create(mFontfamilyName, typefaceStyle);
		mPaint.setTextSize(in.readFloat());
		mPaint.setTypeface(typeface);
		mPage = in.readInt();
		mOldScreenTextSize = in.readFloat();
		mDocTextSize = in.readFloat();
		// Fills the existing two-element arrays, so the written arrays must also have two entries.
		in.readFloatArray(mScreenPos);
		in.readFloatArray(mOldScreenPos);
		in.readFloatArray(mDocPos);
		mDocHeight = in.readInt();
		mDocmatrix = new Matrix();
		float[] values = new float[9];
		in.readFloatArray(values);
		mDocmatrix.setValues(values);
		// Replaces the rects made by initState with the ones from the parcel.
		mScreenRect = in.readParcelable(RectF.class.getClassLoader());
		mOldScreenRect = in.readParcelable(RectF.class.getClassLoader());
		mDocRect = in.readParcelable(RectF.class.getClassLoader());
		mPointsFactor = in.readFloat();
	}
	
	/**
	 * Returns null rather than an empty list when the input is null or empty; each element is
	 * cast, so a non-TextAnnotation element throws ClassCastException.
	 */
	public static ArrayList<TextAnnotation> convertParcelableArrayArrayList2TextAnnotationArrayList(ArrayList<Parcelable> parcelableList){
		ArrayList<TextAnnotation> result = null;
		if(parcelableList != null && parcelableList.size() > 0){
			result = new ArrayList<TextAnnotation>();
			for(Parcelable parcelable : parcelableList){
				result.add((TextAnnotation)parcelable);
			}
		}
		return result;
	}
	
    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        // Default serialization covers the non-transient fields. After it come paint style, color,
        // size, the nine matrix values and the screen, old screen and document rects, which
        // readObject reads back in this order.
        oos.defaultWriteObject();
        oos.writeInt(mPaint.getTypeface().getStyle());
        oos.writeInt(mPaint.getColor());
        oos.writeFloat(mPaint.getTextSize());
        float[] values = new float[9];
        mDocmatrix.getValues(values);
        oos.writeObject(values);
        Rects.writeRectF(oos, mScreenRect);
        Rects.writeRectF(oos, mOldScreenRect);
        Rects.writeRectF(oos, mDocRect);
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        // defaultReadObject restores mFontfamilyName before Typeface.create uses it. initState
        // rebuilds the transient members, which default deserialization leaves null.
        ois.defaultReadObject();
        initState();
        int typefaceStyle = ois.readInt();
        mPaint.setColor(ois.readInt());
        Typeface typeface = Typeface.create(mFontfamilyName, typefaceStyle);
        mPaint.setTextSize(ois.readFloat());
        mPaint.setTypeface(typeface);
        mDocmatrix = new Matrix();
        float[] values = (float[]) ois.readObject();
        mDocmatrix.setValues(values);
        mScreenRect = Rects.readRectF(ois);
        mOldScreenRect = Rects.readRectF(ois);
        mDocRect = Rects.readRectF(ois);
    }
	
	/**
	 * Returns the text value of the TextAnnotation.
	 * 
	 * @return A string holding the text.
	 */
	public String getText(){
		return mText;
	}
	
	public float getPointsFactor() {
		return mPointsFactor;
	}

	public void setPointsFactor(float pointsFactor) {
		this.mPointsFactor = pointsFactor;
	}
    
    /**
     * Returns the text alignment of the paint as a string.
     * 
     * @return Text alignment in string format.
     */
    public String GetTextAlign(){
		// Maps the paint's alignment to a name, falling back to "Left" in the default branch.
		String textAlign;
		switch (mPaint.getTextAlign()) {
    		case LEFT:
    			textAlign = "Left";
    			break;
    		case CENTER:
    			textAlign = "Center";
    			break;
    		case RIGHT:
    			textAlign = "Right";
    			break;
    		default:
    			textAlign = "Left";
    			break;
		}
		return textAlign;
	}

	/**
	 * Maps all screen based rects, positions and text size to their document
	 * based equivalent using the matrix which is expected as first parameter.
	 * It also stores this matrix in the TextAnnotation as mDocmatrix, thats why
	 * there is another function with no matrix parameter.
	 * 
	 * @param matrix A matrix based on doc coordinates.
	 */
	public void MapScreen2Doc(Matrix matrix){
		// The screen rect and anchor are mapped into their document fields. Text size scales by
		// the matrix scale; for example, scale 2 with a paint size of 12 gives a document size of
		// 24.
		matrix.mapRect(mDocRect, mScreenRect);
		matrix.mapPoints(mDocPos, mScreenPos);
		mDocTextSize = TouchImageView.getScaleFromMatrix(matrix) * mPaint.getTextSize();
		mDocmatrix = matrix;
	}

	/**
	 * Maps all screen based rects, positions and text size to their document
	 * based equivalent using the internal stored Matrix (mDocMatrix).
	 */
	public void MapScreen2Doc() {
		// Uses the matrix from the last MapScreen2Doc(Matrix), Parcel or deserialization; after
		// plain construction it is a new, identity Matrix.
		MapScreen2Doc(mDocmatrix);
	}

	/**
	 * Maps all document rects, positions and text size into screen coordinates
	 * using the first parameter as mapping matrix.
	 * 
	 * @param screenMatrix A matrix based on screen coordinates.
	 */
	public void MapDoc2Screen(Matrix screenMatrix) {
		// Reverse direction of MapScreen2Doc: document rect and anchor go to screen fields, and
		// the paint size becomes scale times mDocTextSize.
		screenMatrix.mapRect(mScreenRect, mDocRect);
		screenMatrix.mapPoints(mScreenPos, mDocPos);
		mPaint.setTextSize(TouchImageView.getScaleFromMatrix(screenMatrix) * mDocTextSize);
	}
	
	/**
	 * Maps all old screen rects, positions and text size into current screen coordinates
	 * using the first parameter as mapping matrix.
	 * 
	 * @param screenMatrix A matrix based on screen coordinates.
	 */
	public void MapOldScreen2Screen(Matrix screenMatrix) {
		// Same as MapDoc2Screen, but it starts from the last snapshot instead of document values,
		// so the screen state is rebuilt relative to when SaveScreen2OldScreen ran.
		screenMatrix.mapRect(mScreenRect, mOldScreenRect);
		screenMatrix.mapPoints(mScreenPos, mOldScreenPos);
		mPaint.setTextSize(TouchImageView.getScaleFromMatrix(screenMatrix) * mOldScreenTextSize);
	}
	
	/**
	 * Saves current screen based values to temporary variables.
	 */
	public void SaveScreen2OldScreen(){
		// The paint must hold the screen size that belongs to mScreenRect at this point, because
		// both are captured together.
		mOldScreenRect.set(mScreenRect);
		mOldScreenPos[0] = mScreenPos[0];
		mOldScreenPos[1] = mScreenPos[1];
	    mOldScreenTextSize = mPaint.getTextSize();
	}
	
	/**
	 * Calculates the screen rect depending on text size and position of the 
	 * current text annotation.
	 */
	public void generateAllTextRects() {
		// mText must be non-null here. The advance width can exceed the glyph bounds, for example
		// with trailing spaces; with bounds width 14 and measured width 18, right becomes left
		// plus 18.
		int testWidth = (int)mPaint.measureText(mText);
		mPaint.getTextBounds(mText, 0, mText.length(), textBounds);
		if(textBounds.right - textBounds.left < testWidth){
			textBounds.right = textBounds.left + testWidth; 
		}
		
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		
		// The bounds are relative to a baseline origin, so they are shifted to the rounded anchor.
		// Top and bottom come from font ascent and descent, so every text at a given size gets the
		// same height. With anchor y 100, ascent -20 and descent 5, the result is top 80 and
		// bottom 105.
		textBounds.offset(Math.round(mScreenPos[0]), Math.round(mScreenPos[1]));
		mScreenRect.left = textBounds.left;
		mScreenRect.bottom = mScreenPos[1] + fontMetrics.descent;
		mScreenRect.top = mScreenPos[1] + fontMetrics.ascent;
		mScreenRect.right = textBounds.right;
		
		// The document mapping and the snapshot must follow the rect computation so that both see
		// the new rect.
		MapScreen2Doc();
		SaveScreen2OldScreen();
	}
	
	/**
	 * Creates a copy of this TextAnnotation, including index, creation
	 * timestamp and id.
	 * 
	 * @return A backup of a TextAnnotation-object
	 */
	public TextAnnotation backup(){
		// The copy constructor skips index, timestamp and id, so they are set here to make the
		// backup identical in those fields.
		TextAnnotation result = new TextAnnotation(this);
		result.mIndex     = mIndex;
		result.mTimestampCreated = mTimestampCreated;
		result.mId     = mId;
		return result;
	}
	
	/**
	 * Checks for good quality of the text annotation.
	 * 
	 * @param text     The input text.
	 * @param context  A context for string resources.
	 * @return Returns true if the text is not null, not empty and the 
	 *         string resource for the starttext does not match the text value.
	 */
	public static boolean check4AllowedText(String text, Context context){
		// False for null, for "", and for text equal to the default_textannotation_text resource;
		// true for anything else.
		return (
				text != null && !text.equals("") && 
				!text.equals(context.getString(R.string.default_textannotation_text))
				);
	}
	
    public Element toJDomElement() throws IllegalArgumentException,
            ParserConfigurationException, FactoryConfigurationError {
    	double positionX;
    	double positionY; 
    	double width;
    	double height;
    	
		Element typewriterAnnotation = new Element(XmlNameTypewriterAnnotation);
		Element pageNumber = new Element(XmlNamePageNumber);
		Element posX = new Element(XmlNamePositionX);
		Element posY = new Element(XmlNamePositionY);
		Element elementWidth = new Element(XmlNameWidth);
		Element elementHeight = new Element(XmlNameHeight);
		Element textAlign = new Element(XmlNameTextAlign);
		Element text = new Element(XmlNameText);
		Element fontSettings = new Element(XmlNameFontSettings);
		Element fontColor = new Element(XmlNameTextColor);
		Element fontColorALPHA = new Element(XmlNameTextColors[0]);
		Element fontColorRED = new Element(XmlNameTextColors[1]);
		Element fontColorGREEN = new Element(XmlNameTextColors[2]);
		Element fontColorBLUE = new Element(XmlNameTextColors[3]);
		Element fontName = new Element(XmlNameFontName);
		Element fontSize = new Element(XmlNameFontSize);
		Element fontStyleBold = new Element(XmlNameFontStyleBold);
		Element fontStyleItalic = new Element(XmlNameFontStyleItalic);

		pageNumber.setText(String.valueOf(mPage));
		
		// x scales directly; y is measured from the bottom of the page. With mDocHeight 1000, top
		// 100, bottom 130 and factor 0.5, positionY is 450 and height is 15.
		positionX = mDocRect.left * mPointsFactor;
    	positionY = (mDocHeight - mDocRect.top) * mPointsFactor;
    	// The right edge is scaled by 1.04 before the left is subtracted; with left 10, right 110
    	// and factor 0.5, width is 57.2 minus 5, which is 52.2.
    	width = (mDocRect.right * mPointsFactor) * 1.04 - positionX;
    	height = positionY - (mDocHeight - mDocRect.bottom) * mPointsFactor;
    	
    	// Absolute values keep width and height non-negative when the computed differences come
    	// out negative.
    	height = Math.abs(height);
    	width = Math.abs(width);
		int color = mPaint.getColor();
		boolean isBold = mPaint.getTypeface().isBold();
		boolean isItalic = mPaint.getTypeface().isItalic(); 
		
		posX.setText(String.valueOf(positionX));
		// Writes positionY minus height, which is (mDocHeight minus bottom) times the factor, the
		// lower edge; in the example above, 450 minus 15 gives 435.
		posY.setText(String.valueOf(positionY - height));
		elementWidth.setText(String.valueOf(width));
		elementHeight.setText(String.valueOf(height));
		// Always "Left", whatever alignment the paint holds.
		textAlign.setText("Left");
		text.setText(mText);
		fontColorALPHA.setText(String.valueOf(Color.alpha(color)));
		fontColorRED.setText(String.valueOf(Color.red(color)));
		fontColorGREEN.setText(String.valueOf(Color.green(color)));
		fontColorBLUE.setText(String.valueOf(Color.blue(color)));
		fontName.setText(mTypefaceString);
		// Document text size is scaled by the same factor as the coordinates.
		fontSize.setText(String.valueOf(mDocTextSize * mPointsFactor));
		fontStyleBold.setText(String.valueOf(isBold? 1 : 0));
		fontStyleItalic.setText(String.valueOf(isItalic? 1 : 0));

		// Children are appended in this order; fontSettings then nests the color with A, R, G, B,
		// followed by name, size, bold and italic, which are written as 1 or 0.
		typewriterAnnotation.addContent(pageNumber);
		typewriterAnnotation.addContent(posX);
		typewriterAnnotation.addContent(posY);
		typewriterAnnotation.addContent(elementWidth);
		typewriterAnnotation.addContent(elementHeight);
		typewriterAnnotation.addContent(textAlign);
		typewriterAnnotation.addContent(text);
		
		typewriterAnnotation.addContent(fontSettings);
		fontSettings.addContent(fontColor);
		fontColor.addContent(fontColorALPHA);
		fontColor.addContent(fontColorRED);
		fontColor.addContent(fontColorGREEN);
		fontColor.addContent(fontColorBLUE);
		
		fontSettings.addContent(fontName);
		fontSettings.addContent(fontSize);
		fontSettings.addContent(fontStyleBold);
		fontSettings.addContent(fontStyleItalic);
		
    	return typewriterAnnotation;
    }
	
    
    
    
}
