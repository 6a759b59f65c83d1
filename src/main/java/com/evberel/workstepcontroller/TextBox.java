/*
 * Represents a PDF text form field holding three copies of its text: the value as parsed, the
 * value being edited on screen, and the current value. FromXmlElement fills the field and records
 * the parsed value as initial; initOnScreenValue and persistOnScreenValue copy between the current
 * and on-screen values, and toXmlElement writes the field back only when the current value differs
 * from the initial one. The field also travels as a Parcel and through Java serialization, each in
 * a fixed order, and multi-line boxes get a smaller fixed text size when placed on the document.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.Calculate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class TextBox extends PdfFormField {

    private static final long serialVersionUID = -2214971454183489733L;

    // XML
    public static final String XmlRootNode = "textBox"; //$NON-NLS-1$
    public static final String XmlName = "textBox"; //$NON-NLS-1$

    // these are the values that can be parsed from the xml node
    public static final String XmlNameMaxLength = "maxLength"; //$NON-NLS-1$
    public static final String XmlNameValue = "value"; //$NON-NLS-1$
    public static final String XmlNameIsFileSelect = "isFileSelect"; //$NON-NLS-1$
    public static final String XmlNameIsMultiLine = "isMultiLine"; //$NON-NLS-1$
    public static final String XmlNameIsPassword = "isPassword"; //$NON-NLS-1$

    /**
     * Used at 80% by initDocRect for multi-line boxes; it is static and mutable, so a change
     * affects every text box.
     */
    public static int mMultiLineDefaultTextSizeInPoints = 11;

    // members
    private boolean mIsMultiLine;
    private boolean mIsPassword;
    private boolean mIsFileSelect;
    /**
     * Current value, compared with mValueInitial by hasChanged and written out by toXmlElement.
     */
    private String mValue;
    /**
     * Edit buffer filled from mValue by initOnScreenValue and copied back by persistOnScreenValue.
     */
    private String mValueOnScreen;
    /**
     * Set only by FromXmlElement and the Parcel constructor.
     */
    private String mValueInitial;
    private int mMaxLength;

    // getters & setters

    public boolean isMultiLine() {
        return mIsMultiLine;
    }

    public void setMultiLine(boolean isMultiLine) {
        mIsMultiLine = isMultiLine;
    }

    public boolean isPassword() {
        return mIsPassword;
    }

    public void setIsPassword(boolean isPassword) {
        mIsPassword = isPassword;
    }

    public boolean isFileSelect() {
        return mIsFileSelect;
    }

    public void setFileSelect(boolean isFileSelect) {
        mIsFileSelect = isFileSelect;
    }

    public String getText() {
        return getValue();
    }

    public void setText(String text) {
        setValue(text);
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getValueOnScreen() {
        return mValueOnScreen;
    }

    public void setValueOnScreen(String value) {
        mValueOnScreen = value;
    }

    public String getValueInitial() {
        return mValueInitial;
    }

    public String getInitialValue() {
        return getValueInitial();
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public void setMaxLength(int maxLength) {
        mMaxLength = maxLength;
    }

    // framework methods

    public TextBox() {
        initDrawObjects();
        setType(PdfFormFieldType.textBox);
    }

    @Override
    public void initOnScreenValue() {
        mValueOnScreen = mValue;
    }

    @Override
    public boolean hasChangedOnScreen() {
        // Two nulls count as unchanged, while null against "" counts as changed.
        return mValue == null ? mValueOnScreen != null : !mValue.equals(mValueOnScreen);
    }

    @Override
    public void persistOnScreenValue() {
        mValue = mValueOnScreen;
    }

    @Override
    public boolean isDone() {
        // Only a non-empty value counts as done; a value of spaces still counts.
        if (mValue != null && mValue.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasChanged() {
        return mValue == null ? mValueInitial != null : !mValue.equals(mValueInitial);
    }

    /**
     * Returns a new TextBox parsed from the given XML element.
     *
     * @param element - the JDOM2 element containing all the values
     * @return a new instance of TextBox
     * @throws IllegalArgumentException if the element is not a text box or a value is missing
     **/
    public static TextBox FromXmlElement(Element element) throws IllegalArgumentException {

        TextBox textBox = new TextBox();

        if (!element.getName().equals(XmlRootNode))
            throw new IllegalArgumentException(
                    "Parsing textBoxElement: Wrong Root Element found: " + element.getName()); //$NON-NLS-1$

        // check if there is no child node
        if (element.getChildren().isEmpty())
            throw new IllegalArgumentException(
                    "Parsing textBoxElement: No child nodes"); //$NON-NLS-1$

        // The shared input-field parameters are read before the text-box children.
        textBox.SetDefaultInputElementParametersFromXmlElement(element);
        try {
            // getChildTextTrim returns null for a missing child; a missing isMultiLine or
            // isPassword then fails with NullPointerException and becomes
            // IllegalArgumentException, whereas a missing isFileSelect gives false and a missing
            // value leaves the text null.
            String isMultiLine = element.getChildTextTrim(XmlNameIsMultiLine);
            String isPassword = element.getChildTextTrim(XmlNameIsPassword);
            String isFileSelect = element.getChildTextTrim(XmlNameIsFileSelect);
            String value = element.getChildTextTrim(XmlNameValue);

            textBox.setMultiLine(isMultiLine.equalsIgnoreCase("1") ? true : false);
            textBox.setIsPassword(isPassword.equalsIgnoreCase("1") ? true : false);
            textBox.setFileSelect("1".equalsIgnoreCase(isFileSelect));
            textBox.setText(value);

        } catch (Exception e) {
            e.getLocalizedMessage();

            throw new IllegalArgumentException(
                    "Parsing textBoxElement: incorrect."); //$NON-NLS-1$
        }

        // Recording the parsed value as initial makes a freshly parsed box report hasChanged as
        // false.
        textBox.mValueInitial = textBox.mValue;

        return textBox;
    }

    @Override
    public Element toXmlElement() {
        // Returns null when the value equals the initial one, so callers must expect null; a
        // changed box carries only its id attribute and a value child.
        Element textBoxElement = null;

        if (hasChanged()) {
            textBoxElement = new Element(XmlRootNode);

            Attribute idAttr = new Attribute("id", getId());
            textBoxElement.setAttribute(idAttr);

            Element valueElement = new Element(XmlNameValue);
            valueElement.setText(mValue);
            textBoxElement.addContent(valueElement);
        }

        return textBoxElement;
    }

    /**
     * Reads in the same order writeToParcel writes: base fields, the three flags, value, on-screen
     * value, maximum length, initial value.
     */
    public TextBox(Parcel in) {
        // Reads the base fields first, matching super.writeToParcel in writeToParcel.
        readFromParcel(in);
        boolean[] tmpBtnValues = new boolean[3];
        // The array must have the same length as the one written in writeToParcel.
        in.readBooleanArray(tmpBtnValues);
        mIsMultiLine = tmpBtnValues[0];
        mIsPassword = tmpBtnValues[1];
        mIsFileSelect = tmpBtnValues[2];

        mValue = in.readString();
        mValueOnScreen = in.readString();
        mMaxLength = in.readInt();
        mValueInitial = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base fields go first so the Parcel constructor can read them with readFromParcel before
        // the text-box fields.
        super.writeToParcel(out, flags);
        boolean[] tmpBtnValues = new boolean[3];
        tmpBtnValues[0] = mIsMultiLine;
        tmpBtnValues[1] = mIsPassword;
        tmpBtnValues[2] = mIsFileSelect;
        out.writeBooleanArray(tmpBtnValues);

        out.writeString(mValue);
        out.writeString(mValueOnScreen);
        out.writeInt(mMaxLength);
        out.writeString(mValueInitial);
    }

    public static final Parcelable.Creator<TextBox> CREATOR = new Parcelable.Creator<TextBox>() {
        public TextBox createFromParcel(Parcel in) {
            return new TextBox(in);
        }

        public TextBox[] newArray(int size) {
            return new TextBox[size];
        }
    };

    /**
     * Returns null for a null or empty list rather than an empty one; each element is cast, so a
     * non-TextBox element throws ClassCastException.
     */
    public static ArrayList<TextBox> convertParcelableArrayList2TextBoxArrayList(ArrayList<Parcelable> parcelableArrayList) {
        if (parcelableArrayList != null && parcelableArrayList.size() > 0) {
            ArrayList<TextBox> textBoxArrayList = new ArrayList<TextBox>();
            for (Parcelable p : parcelableArrayList) {
                textBoxArrayList.add((TextBox) p);
            }

            return textBoxArrayList;
        } else {
            return null;
        }
    }

	/**
	 * The draw state is written after the default fields, and readObject reads it back in the same
	 * position.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
	        out.defaultWriteObject();
		writeDrawState(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, 
	    ClassNotFoundException {
	          in.defaultReadObject();
		readDrawState(in);
	}

    @Override
    public void initDocRect(float docHeightInPoints, float dpi, float oldScreenScale) {
        super.initDocRect(docHeightInPoints, dpi, oldScreenScale);

        if (mIsMultiLine) {
            // With the default 11 points the box uses 8.8 points, converted at the given dpi; the
            // old-screen size is that times oldScreenScale and is the size the paint uses.
            // Single-line boxes keep what the base initDocRect set.
            setDocTextSize(Calculate.Points2Pixel(TextBox.mMultiLineDefaultTextSizeInPoints * 0.8f, dpi)); // in points multiplied with DPI
            setOldScreenTextSize(getDocTextSize() * oldScreenScale);
            getPaint().setTextSize(getOldScreenTextSize());
        }
    }
}
