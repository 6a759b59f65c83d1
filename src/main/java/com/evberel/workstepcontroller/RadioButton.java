/*
 * Represents one option of a radio button group and tracks three checked states: persisted, shown
 * on screen, and parsed from XML. initOnScreenValue and persistOnScreenValue copy between the
 * persisted and on-screen states, and hasChangedOnScreen compares those two. hasChanged compares
 * persisted with parsed, which decides whether toXmlElement emits anything. PdfFormsGroup does the
 * grouping by mGroupName and judges completion per group. The state travels by XML, by Parcel, and
 * by Java serialization with the superclass draw state appended.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class RadioButton extends PdfFormField {
    private static final long serialVersionUID = 1142483174049508155L;
    public static final String XmlRootNode = "radioButton";
    public static final String XmlNameSelectedItemId = "selectedItemId";
    public static final String XmlName = "radioButton";
    public static final String XmlNameValue = "value";
    public static final String XmlNameIsChecked = "isChecked";
    public static final String XmlNameIsSelectUnison = "isSelectUnison";
    public static final String XmlNameIsToggleToOff = "isToggleToOff";
    public static final String XmlNameGroupName = "groupName";
    public static final String XmlNameRadioButtonGroup = "radioButtonGroup";
    /**
     * Persisted checked state; it reaches XML output only when it differs from mIsCheckedInitial.
     */
    private boolean mIsChecked;
    /**
     * Working value edited through setCheckedOnScreen and uncheckAll; copied into mIsChecked only
     * by persistOnScreenValue.
     */
    private boolean mIsCheckedOnScreen;
    /**
     * Checked state as parsed from XML; the baseline for hasChanged.
     */
    private boolean mIsCheckedInitial;

    private boolean mIsSelectUnison;

    private boolean mIsToggleToOff;

    /**
     * Shared by all buttons of one group; PdfFormsGroup uses it as the key when collecting groups,
     * and toXmlElement writes it as the group id.
     */
    private String mGroupName;

    private String mValue;

    /**
     * The radioButton type makes PdfFormsGroup.calculateFinishPercentage cast this field to
     * RadioButton and use its group's state.
     */
    public RadioButton() {
        initDrawObjects();
        setType(PdfFormFieldType.radioButton);
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public void setChecked(boolean checked) {
        mIsChecked = checked;
    }

    public boolean isCheckedOnScreen() {
        return mIsCheckedOnScreen;
    }

    public void setCheckedOnScreen(boolean checked) {
        mIsCheckedOnScreen = checked;
    }

    public boolean isSelectUnison() {
        return mIsSelectUnison;
    }

    public void setSelectUnison(boolean selectUnison) {
        mIsSelectUnison = selectUnison;
    }

    public boolean isToggleToOff() {
        return mIsToggleToOff;
    }

    public void setToggleToOff(boolean toggleToOff) {
        mIsToggleToOff = toggleToOff;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public void setGroupName(String groupName) {
        mGroupName = groupName;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public void initOnScreenValue() {
        mIsCheckedOnScreen = mIsChecked;
    }

    @Override
    public void persistOnScreenValue() {
        mIsChecked = mIsCheckedOnScreen;
    }

    /**
     * Always true for a single button; group completion, which needs one checked member, comes
     * from RadioButtonGroup.isDone.
     */
    @Override
    public boolean isDone() {
        return true;
    }

    /**
     * Requires a radioButton element with at least one child. The isChecked, isSelectUnison and
     * isToggleToOff children must be present, because a missing one makes getChildTextTrim return
     * null and the resulting exception becomes IllegalArgumentException. The value and groupName
     * children may be absent and then stay null.
     */
    public static RadioButton FromXmlElement(Element radioButtonElement)
            throws IllegalArgumentException {
        RadioButton resultRadioButton = new RadioButton();

        if (radioButtonElement.getName().equals(RadioButton.XmlRootNode)) {
            if (radioButtonElement.getChildren().isEmpty())
                throw new IllegalArgumentException(
                        "Parsing radioButtonElement: No child nodes");
            else {
                // Shared field parameters are read outside the try, so their exceptions propagate
                // unchanged.
                resultRadioButton
                        .SetDefaultInputElementParametersFromXmlElement(radioButtonElement);
                try {
                    resultRadioButton.setChecked(radioButtonElement
                            .getChildTextTrim(RadioButton.XmlNameIsChecked)
                            .equalsIgnoreCase("1"));
                    // Initial equals checked here, so hasChanged stays false until the persisted
                    // value is altered; the on-screen value is set later through
                    // initOnScreenValue.
                    resultRadioButton.mIsCheckedInitial = resultRadioButton
                            .isChecked();

                    resultRadioButton.setValue(radioButtonElement
                            .getChildTextTrim(RadioButton.XmlNameValue));
                    resultRadioButton
                            .setSelectUnison(radioButtonElement
                                    .getChildTextTrim(
                                            RadioButton.XmlNameIsSelectUnison)
                                    .equalsIgnoreCase("1"));
                    resultRadioButton.setToggleToOff(radioButtonElement
                            .getChildTextTrim(RadioButton.XmlNameIsToggleToOff)
                            .equalsIgnoreCase("1"));
                    resultRadioButton.setGroupName(radioButtonElement
                            .getChildTextTrim(RadioButton.XmlNameGroupName));

                } catch (Exception e) {
                    e.getLocalizedMessage();
                    throw new IllegalArgumentException(
                            "Parsing radioButtonElement: incorrect.");
                }
            }
        } else
            throw new IllegalArgumentException(
                    "Parsing radioButtonElement: Wrong Root Element found: "
                            + radioButtonElement.getName());
        return resultRadioButton;
    }

    /**
     * Emits nothing unless this button is checked and its persisted state differs from the parsed
     * one. When it does, the
     * output names the group by its group name and this button's id as the selected item. A null
     * return is skipped by PdfFormsGroup.
     */
    @Override
    public Element toXmlElement() {
        Element rbgElement = null;
        // Example: a button parsed unchecked, then checked on screen and persisted, has hasChanged
        // and isChecked both true, so it yields a radioButtonGroup element carrying the group name
        // and this button's id as selectedItemId.
        if (hasChanged() && isChecked()) {
            rbgElement = new Element(RadioButton.XmlNameRadioButtonGroup);
            rbgElement.setAttribute(new Attribute("id",
                    getGroupName()));

            Element selectedItemIdElement = new Element(
                    RadioButton.XmlNameSelectedItemId);
            selectedItemIdElement.setText(getId());

            rbgElement.addContent(selectedItemIdElement);
        }

        return rbgElement;
    }

    /**
     * Superclass fields come first through readFromParcel, then the five flags, the value and the
     * group name, in the same order writeToParcel writes them.
     */
    public RadioButton(Parcel in) {
        super();
        readFromParcel(in);

        boolean[] bArr = new boolean[5];
        in.readBooleanArray(bArr);
        mIsChecked = bArr[0];
        mIsCheckedOnScreen = bArr[1];
        mIsCheckedInitial = bArr[2];
        mIsSelectUnison = bArr[3];
        mIsToggleToOff = bArr[4];

        mValue = in.readString();

        mGroupName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        boolean[] bArr = {mIsChecked, mIsCheckedOnScreen, mIsCheckedInitial, mIsSelectUnison, mIsToggleToOff};
        dest.writeBooleanArray(bArr);

        dest.writeString(mValue);

        dest.writeString(mGroupName);
    }

    /**
     * Returns null for null or empty input, not an empty list.
     */
    public static ArrayList<RadioButton> convertParcelableArrayList2RadioButtonArrayList(ArrayList<Parcelable> parcelables) {
        ArrayList<RadioButton> rObjects = null;
        if (parcelables != null && parcelables.size() > 0) {
            rObjects = new ArrayList<RadioButton>();
            for (Parcelable curParcelable : parcelables) {
                rObjects.add((RadioButton) curParcelable);
            }
        }
        return rObjects;
    }

    public static final Parcelable.Creator<RadioButton> CREATOR = new Parcelable.Creator() {
        public RadioButton createFromParcel(Parcel in) {
            return new RadioButton(in);
        }

        public RadioButton[] newArray(int size) {
            return new RadioButton[size];
        }
    };

    /**
     * Default fields first, then the draw state; readObject consumes them in the same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        writeDrawState(oos);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        readDrawState(ois);
    }

    @Override
    public boolean hasChangedOnScreen() {
        return (mIsChecked != mIsCheckedOnScreen);
    }

    @Override
    public boolean hasChanged() {
        return (mIsChecked != mIsCheckedInitial);
    }
}
