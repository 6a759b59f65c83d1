/*
 * Models a PDF check box form field that keeps three copies of its state: the stored value, the
 * value shown on screen and the value first parsed from XML. initOnScreenValue copies the stored
 * value to the screen copy and persistOnScreenValue copies it back, so edits on screen stay
 * pending until they are persisted. hasChanged compares the stored value against the parsed one
 * and gates toXmlElement, which emits nothing for an unchanged box. The field also travels through
 * Android Parcels and Java serialization, with the base class state handled first in each.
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

public class CheckBox extends PdfFormField
{
	public static final String XmlRootNode = "checkBox";

	public static final String XmlName = "checkBox";
	public static final String XmlNameId = "id";
	public static final String XmlNameIsChecked = "isChecked";

	private static final long serialVersionUID = -2214971454183489733L;
	private boolean mIsChecked;
	private boolean mIsCheckedOnScreen;
	private boolean mIsCheckedInitial;

	public CheckBox()
	{
		initDrawObjects();
		setType(PdfFormFieldType.checkBox);
	}

	public boolean isChecked()
	{
		return mIsChecked;
	}

	public void setChecked(boolean isChecked)
	{
		mIsChecked = isChecked;
	}

	public boolean isCheckedOnScreen()
	{
		return mIsCheckedOnScreen;
	}

	public boolean isCheckedInitial()
	{
		return mIsCheckedInitial;
	}

	public void setCheckedOnScreen(boolean isCheckedOnScreen)
	{
		mIsCheckedOnScreen = isCheckedOnScreen;
	}

	@Override
	public void initOnScreenValue()
	{
		mIsCheckedOnScreen = mIsChecked;
	}

	@Override
	public void persistOnScreenValue()
	{
		mIsChecked = mIsCheckedOnScreen;
	}

	@Override
	public boolean isDone()
	{
		// A check box counts as done whether or not it is checked, which fits FromXmlElement
		// marking it not required.
		return true;
	}

	@Override
	public boolean hasChangedOnScreen()
	{
		boolean result = false;
		if (mIsChecked != mIsCheckedOnScreen)
			result = true;
		return result;
	}

	@Override
	public boolean hasChanged()
	{
		boolean result = false;
		if (mIsChecked != mIsCheckedInitial)
			result = true;
		return result;
	}

	public static CheckBox FromXmlElement(Element checkBoxElement) throws IllegalArgumentException
	{
		CheckBox parsedCheckBox = new CheckBox();
		if (!checkBoxElement.getName().equals(CheckBox.XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing checkBoxElement: Wrong Root Element found: " + checkBoxElement.getName());
		}
		if (checkBoxElement.getChildren().isEmpty())
		{
			throw new IllegalArgumentException("Parsing checkBoxElement: No child nodes");
		}
		// Base parameters are read outside the try, so their exceptions reach the caller without
		// being rewrapped.
		parsedCheckBox.SetDefaultInputElementParametersFromXmlElement(checkBoxElement);
		try
		{
			parsedCheckBox.setRequired(false);
			// Only the text '1' means checked, so '0' or 'true' both parse as unchecked; a missing
			// isChecked child gives null, the call throws, and the catch turns that into
			// IllegalArgumentException.
			parsedCheckBox.setChecked(checkBoxElement.getChildTextTrim(CheckBox.XmlNameIsChecked).equalsIgnoreCase("1"));
			// This snapshot is what lets hasChanged report false for a box that was never touched
			// after parsing.
			parsedCheckBox.mIsCheckedInitial = parsedCheckBox.mIsChecked;
		}
		catch (Exception e)
		{
			e.getLocalizedMessage();
			throw new IllegalArgumentException("Parsing checkBoxElement: incorrect.");
		}
		return parsedCheckBox;
	}

	@Override
	public Element toXmlElement()
	{
		Element result = null;
		// Unchanged boxes yield null, so callers must expect no element.
		if (hasChanged())
		{
			result = new Element(XmlRootNode);
			result.setAttribute(new Attribute(XmlNameId, getId()));

			Element isCheckedChildElement = new Element(XmlNameIsChecked);
			isCheckedChildElement.setText(mIsChecked ? "1" : "0");
			result.addContent(isCheckedChildElement);
		}
		return result;
	}

	public static final Parcelable.Creator<CheckBox> CREATOR = new Parcelable.Creator<CheckBox>()
	{
		@Override
		public CheckBox createFromParcel(Parcel in)
		{
			return new CheckBox(in);
		}

		@Override
		public CheckBox[] newArray(int size)
		{
			return new CheckBox[size];
		}
	};

	public CheckBox(Parcel in)
	{
		super();
		readFromParcel(in);
		// Read order must mirror writeToParcel: base fields first, then the checked, on-screen and
		// initial flags.
		boolean[] bArray = new boolean[3];

		in.readBooleanArray(bArray);
		mIsChecked = bArray[0];
		mIsCheckedOnScreen = bArray[1];
		mIsCheckedInitial = bArray[2];
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeBooleanArray(new boolean[] {mIsChecked, mIsCheckedOnScreen, mIsCheckedInitial});
	}

	public static ArrayList<CheckBox> convertParcelableArrayList2CheckBoxArrayList(ArrayList<Parcelable> checkboxes)
	{
		// Returns null, not an empty list, for a null or empty input; each entry is cast, so a
		// non-CheckBox entry throws ClassCastException.
		ArrayList<CheckBox> result = null;
		if (checkboxes != null && checkboxes.size() > 0)
		{
			result = new ArrayList<CheckBox>();
			for (Parcelable parcelable : checkboxes)
			{
				result.add((CheckBox) parcelable);
			}
		}
		return result;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();

		// Written after the default fields, and readObject reads it back in the same order.
		writeDrawState(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		readDrawState(in);
	}
}
