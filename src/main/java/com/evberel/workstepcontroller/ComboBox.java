/*
 * Models a PDF combo box form field built from a list of items and, when editable, a free-text
 * custom value. Like the other form fields it keeps stored, on-screen and initial copies.
 * initOnScreenValue and persistOnScreenValue copy the custom value and its flag between the stored
 * and on-screen copies and forward the same call to each item, while hasChanged compares stored
 * against initial and gates toXmlElement. FromXmlElement matches the XML value against item values
 * to tell a listed choice from a custom one. The box is also carried through Android Parcels and
 * Java serialization.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class ComboBox extends PdfFormField
{
	public static final String XmlRootNode = "comboBox";
	public static final String XmlName = "comboBox";
	public static final String XmlNameIsEditable = "isEditable";
	public static final String XmlNameValue = "value";
	public static final String XmlNameItems = "items";

	private static final long serialVersionUID = 5195102116045481420L;
	/**
	 * Most methods below iterate this list directly, without a null check.
	 */
	private ArrayList<ListBoxItem> mItems;
	private boolean mIsEditable;
	/**
	 * Custom text typed into an editable box, with on-screen and initial copies alongside it; the
	 * three flags below say whether the custom text, rather than an item, is the current choice.
	 */
	private String mCustomValue;
	private String mCustomValueOnScreen;
	private String mCustomValueInitial;
	private boolean mCustomValueSelected;
	private boolean mCustomValueSelectedOnScreen;
	private boolean mCustomValueSelectedInitial;

	public ComboBox()
	{
		initDrawObjects();
		setType(PdfFormFieldType.comboBox);
	}

	public boolean isEditable()
	{
		return mIsEditable;
	}

	public void setEditable(boolean isEditable)
	{
		mIsEditable = isEditable;
	}

	public String getCustomValue()
	{
		return mCustomValue;
	}

	public void setCustomValue(String customValue)
	{
		mCustomValue = customValue;
	}

	public String getCustomValueOnScreen()
	{
		return mCustomValueOnScreen;
	}

	public void setCustomValueOnScreen(String customValueOnScreen)
	{
		mCustomValueOnScreen = customValueOnScreen;
	}

	public boolean isCustomValueSelected()
	{
		return mCustomValueSelected;
	}

	public void setCustomValueSelected(boolean customValueSelected)
	{
		mCustomValueSelected = customValueSelected;
	}

	public boolean isCustomValueSelectedOnScreen()
	{
		return mCustomValueSelectedOnScreen;
	}

	public void setCustomValueSelectedOnScreen(boolean customValueSelectedOnScreen)
	{
		mCustomValueSelectedOnScreen = customValueSelectedOnScreen;
	}

	public ArrayList<ListBoxItem> getItems()
	{
		return mItems;
	}

	public void setItems(ArrayList<ListBoxItem> items)
	{
		this.mItems = items;
	}

	@Override
	public void initOnScreenValue()
	{
		mCustomValueSelectedOnScreen = mCustomValueSelected;
		mCustomValueOnScreen = mCustomValue;
		for (ListBoxItem item : mItems)
			item.initOnScreenValue();
	}

	@Override
	public void persistOnScreenValue()
	{
		mCustomValueSelected = mCustomValueSelectedOnScreen;
		mCustomValue = mCustomValueOnScreen;
		for (ListBoxItem item : mItems)
			item.persistOnScreenValue();
	}

	@Override
	public boolean isDone()
	{
		boolean result = false;
		// The custom text wins only for an editable box with a selected, non-empty custom value;
		// otherwise any selected item makes the box done. Example: an editable box with custom
		// selected but text '' falls through to the items, and with no item selected the result is
		// false.
		if (mIsEditable == true && mCustomValueSelected == true && mCustomValue != null && mCustomValue.length() > 0)
		{
			result = true;
		}
		else
		{
			for (int i = 0; i < mItems.size(); i++)
			{
				if (mItems.get(i).isSelected() == true)
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public String[] getItemTitles()
	{
		String[] result = new String[mItems.size()];
		for (int i = 0; i < mItems.size(); i++)
		{
			// Titles are the items' screen values, in list order.
			result[i] = mItems.get(i).getScreenValue();
		}
		return result;
	}

	public static ComboBox FromXmlElement(Element comboBoxElement) throws IllegalArgumentException, UnsupportedWorkstepinformationException,
			InvalidWorkstepinformationException
	{
		ComboBox parsedComboBox = new ComboBox();
		if (!comboBoxElement.getName().equals(ComboBox.XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing comboBoxElement: Wrong Root Element found: " + comboBoxElement.getName());
		}
		if (comboBoxElement.getChildren().isEmpty())
		{
			throw new IllegalArgumentException("Parsing comboBoxElement: No child nodes");
		}
		// Parsed before the try, so exceptions from the base parameters are not rewrapped.
		parsedComboBox.SetDefaultInputElementParametersFromXmlElement(comboBoxElement);
		try
		{
			parsedComboBox.setEditable(comboBoxElement.getChildTextTrim(ComboBox.XmlNameIsEditable).equalsIgnoreCase("1"));
			boolean valueFound = false;
			String combo_selectedValue = comboBoxElement.getChildTextTrim(ComboBox.XmlNameValue);
			// A missing items child makes getChild return null and throws here, which the generic
			// catch turns into InvalidWorkstepinformationException.
			List<Element> items = comboBoxElement.getChild(ComboBox.XmlNameItems).getChildren("item");
			if (items != null)
			{
				ArrayList<ListBoxItem> parsedItems = new ArrayList<ListBoxItem>();
				for (int i = 0; i < items.size(); i++)
				{
					parsedItems.add(ListBoxItem.FromXmlElement(items.get(i)));
					// Matching is against each item's value, and the loop keeps going after a
					// match so every item is still parsed.
					if (parsedItems.get(i).getValue().equals(combo_selectedValue) == true)
					{
						valueFound = true;
					}
				}
				// a value that matches no item is treated as a custom value of an editable combo box
				if (parsedComboBox.isEditable() == true && valueFound == false && combo_selectedValue != null && combo_selectedValue.length() > 0)
				{
					// Example: an editable box with value 'Other' and items valued 'A' and 'B'
					// finds no match, so 'Other' becomes the selected custom value and is also
					// stored as the initial copy, leaving hasChanged false.
					parsedComboBox.setCustomValue(combo_selectedValue);
					parsedComboBox.mCustomValueInitial = parsedComboBox.mCustomValue;
					parsedComboBox.setCustomValueSelected(true);
					parsedComboBox.mCustomValueSelectedInitial = parsedComboBox.mCustomValueSelected;
				}
				parsedComboBox.setItems(parsedItems);
			}
		}
		catch (IllegalArgumentException e)
		{
			// An IllegalArgumentException, such as one raised while parsing an item, becomes
			// UnsupportedWorkstepinformationException; any other failure, like calling a method on
			// a missing child's null text, becomes InvalidWorkstepinformationException.
			e.printStackTrace();
			e.getLocalizedMessage();
			throw new UnsupportedWorkstepinformationException("Parsing comboBoxElement: incorrect.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			e.getLocalizedMessage();
			throw new InvalidWorkstepinformationException("Parsing comboBoxElement: incorrect.");
		}
		return parsedComboBox;
	}

	@Override
	public Element toXmlElement()
	{
		Element result = null;
		if (hasChanged())
		{
			result = new Element(XmlRootNode);
			result.setAttribute(new Attribute("id", getId()));
			Element valueChildElement = new Element(XmlNameValue);
			// Same precedence as isDone: the custom text first, else the key of the first selected
			// item; with no item selected the value element is written empty.
			if (mIsEditable == true && mCustomValueSelected == true && mCustomValue != null && mCustomValue.length() > 0)
			{
				valueChildElement.setText(mCustomValue);
			}
			else
			{
				for (ListBoxItem item : mItems)
				{
					if (item.isSelected() == true)
					{
						valueChildElement.setText(item.getKey());
						break;
					}
				}
			}
			result.addContent(valueChildElement);
		}
		return result;
	}

	public String getSpinnerTitle()
	{
		String result = "";
		// Reads only on-screen state, so it reflects pending edits. With no item selected on
		// screen the title is the empty string, and a selected custom value gives null if no
		// custom text was set.
		if (mIsEditable == false || mCustomValueSelectedOnScreen == false)
		{
			for (int i = 0; i < mItems.size(); i++)
			{
				ListBoxItem item = mItems.get(i);
				if (item.isSelectedOnScreen() == true)
				{
					result = item.getScreenValue();
					break;
				}
			}
		}
		else
		{
			result = mCustomValueOnScreen;
		}
		return result;
	}

	public static final Parcelable.Creator<ComboBox> CREATOR = new Parcelable.Creator<ComboBox>()
	{
		@Override
		public ComboBox createFromParcel(Parcel in)
		{
			return new ComboBox(in);
		}

		@Override
		public ComboBox[] newArray(int size)
		{
			return new ComboBox[size];
		}
	};

	public ComboBox(Parcel in)
	{
		super();
		readFromParcel(in);

		mCustomValue = in.readString();
		mCustomValueOnScreen = in.readString();
		mCustomValueInitial = in.readString();
		boolean[] bArray = new boolean[4];
		in.readBooleanArray(bArray);
		mIsEditable = bArray[0];
		mCustomValueSelected = bArray[1];
		mCustomValueSelectedOnScreen = bArray[2];
		mCustomValueSelectedInitial = bArray[3];

		// Read order mirrors writeToParcel: three strings, four flags, then the items. The
		// converter returns null for an empty array, hence the fallback to an empty list.
		Parcelable[] items = in.readParcelableArray(ListBoxItem.class.getClassLoader());
		mItems = ListBoxItem.convertParcelableArrayList2ListBoxItemArrayList(new ArrayList<Parcelable>(Arrays.asList(items)));
		if( mItems == null )
			mItems = new ArrayList<ListBoxItem>();
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeString(mCustomValue);
		out.writeString(mCustomValueOnScreen);
		out.writeString(mCustomValueInitial);
		out.writeBooleanArray(new boolean[] {mIsEditable, mCustomValueSelected, mCustomValueSelectedOnScreen, mCustomValueSelectedInitial});

		// Sized from mItems so toArray fills this array rather than allocating a new one.
		Parcelable[] items = new Parcelable[mItems.size()];
		out.writeParcelableArray(mItems.toArray(items), flags);
	}

	public static ArrayList<ComboBox> convertParcelableArrayList2ComboBoxArrayList(ArrayList<Parcelable> comboBoxes)
	{
		ArrayList<ComboBox> result = null;
		if (comboBoxes != null && comboBoxes.size() > 0)
		{
			result = new ArrayList<ComboBox>();
			for (Parcelable parcelable : comboBoxes)
			{
				result.add((ComboBox) parcelable);
			}
		}
		return result;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();

		writeDrawState(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		readDrawState(in);
	}

	@Override
	public boolean hasChangedOnScreen()
	{
		boolean result = false;
		// Only the custom-selected flag is compared here, not the custom text, so retyped text
		// with an unchanged flag is judged by the items alone.
		if (mIsEditable && (mCustomValueSelected != mCustomValueSelectedOnScreen))
		{
			result = true;
		}
		else
		{
			for (ListBoxItem item : mItems)
			{
				if (item.isSelectedOnScreen() != item.isSelected())
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Like hasChangedOnScreen, compared against the initial values instead of the on-screen ones;
	 * for a selected custom value the custom text is compared too.
	 */
	@Override
	public boolean hasChanged()
	{
		// Example: a box parsed with custom 'Other' selected and later persisted as 'Misc', still
		// selected, has matching flags but different texts, so the result is true without checking
		// the items.
		boolean result = false;
		if (mIsEditable && (mCustomValueSelected != mCustomValueSelectedInitial || (mCustomValueSelected
				&& (mCustomValue == null ? mCustomValueInitial != null : !mCustomValue.equals(mCustomValueInitial)))))
		{
			result = true;
		}
		else
		{
			for (ListBoxItem item : mItems)
			{
				if (item.isSelectedInitial() != item.isSelected())
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

}
