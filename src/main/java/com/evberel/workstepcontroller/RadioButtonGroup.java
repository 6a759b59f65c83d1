/*
 * Holds the RadioButtons that share one group name and answers whether the group has a selection.
 * isDone reads the persisted checked flags, while uncheckAll clears only the on-screen flags. A
 * selection made on screen therefore counts toward completion only after the buttons' on-screen
 * values are persisted. The group travels by Parcel together with its buttons.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class RadioButtonGroup implements Parcelable, Serializable {
    private static final long serialVersionUID = 9031578092281234471L;
    private String mGroupName;
    /**
     * Live list returned by getRadioButtons; PdfFormsGroup sorts, clears and refills it in place.
     */
    private ArrayList<RadioButton> mRadioButtons;

    public RadioButtonGroup(String groupName) {
        mGroupName = groupName;
        mRadioButtons = new ArrayList<RadioButton>();
    }

    public String getGroupName() {
        return mGroupName;
    }

    /**
     * True as soon as one button's persisted flag is set; an empty group is never done.
     */
    public boolean isDone() {
        for (RadioButton curRadioButton : mRadioButtons) {
            if (curRadioButton.isChecked())
                return true;
        }
        return false;
    }

    public ArrayList<RadioButton> getRadioButtons() {
        return mRadioButtons;
    }

    public void addRadioButton(RadioButton radioButton) {
        mRadioButtons.add(radioButton);
    }

    /**
     * Clears on-screen flags only; persisted values change when each button's persistOnScreenValue
     * runs.
     */
    public void uncheckAll() {
        for (RadioButton curRadioButton : mRadioButtons) {
            curRadioButton.setCheckedOnScreen(false);
        }
    }

    public RadioButtonGroup(Parcel in) {
        mGroupName = in.readString();

        Parcelable[] pInFormFields = in.readParcelableArray(RadioButton.class.getClassLoader());
        mRadioButtons = RadioButton.convertParcelableArrayList2RadioButtonArrayList((new ArrayList<Parcelable>(Arrays.asList(pInFormFields))));

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGroupName);

        Parcelable[] formFieldsArray = new Parcelable[mRadioButtons.size()];
        dest.writeParcelableArray(mRadioButtons.toArray(formFieldsArray), flags);
    }

    /**
     * Returns null for null or empty input; every entry must be a RadioButtonGroup or the cast
     * throws.
     */
    public static ArrayList<RadioButtonGroup> convertParcelableArrayList2RadioButtonGroupArrayList(ArrayList<Parcelable> parcelables) {
        ArrayList<RadioButtonGroup> rObjects = null;
        if (parcelables != null && parcelables.size() > 0) {
            rObjects = new ArrayList<RadioButtonGroup>();
            for (Parcelable curParcelable : parcelables) {
                rObjects.add((RadioButtonGroup) curParcelable);
            }
        }

        return rObjects;
    }

    public static final Parcelable.Creator<RadioButtonGroup> CREATOR = new Parcelable.Creator() {
        public RadioButtonGroup createFromParcel(Parcel in) {
            return new RadioButtonGroup(in);
        }

        public RadioButtonGroup[] newArray(int size) {
            return new RadioButtonGroup[size];
        }
    };

}
