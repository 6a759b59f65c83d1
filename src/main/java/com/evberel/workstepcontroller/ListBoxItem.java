/*
 * Holds one list box option: a key, an optional display value and three selection flags.
 * FromXmlElement fills the key, the value and the committed flag from attributes, and keeps a copy
 * of that flag as the initial one. initOnScreenValue and persistOnScreenValue move the flag
 * between the committed and on-screen states, and toXmlElement writes only the key. The same
 * fields travel through Android parcels in a fixed order.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

public class ListBoxItem implements Parcelable, Serializable
{
	public static final String XmlRootNode = "item";
	public static final String XmlName = "item";
	public static final String XmlNameKey = "key";
	public static final String XmlNameValue = "value";
	public static final String XmlNameIsSelected = "isSelected";
	public static final String XmlNameSelectedItemId = "selectedItemId";

	private String mKey;
	private String mValue;
	/**
	 * Committed selection, which ListBox writes back when it differs from the initial one.
	 */
	private boolean mIsSelected;
	/**
	 * Selection being edited on screen. It stays false after parsing until initOnScreenValue
	 * copies the committed flag into it.
	 */
	private boolean mIsSelectedOnScreen;
	/**
	 * Selection as parsed, set only by FromXmlElement and the parcel constructor, and compared
	 * with the committed flag by ListBox.hasChanged.
	 */
	private boolean mIsSelectedInitial;
	

	private static final long serialVersionUID = 2967711407143417672L;

	public ListBoxItem()
	{
	}

	public boolean isSelected()
	{
		return mIsSelected;
	}

	public void setSelected(boolean isSelected)
	{
		mIsSelected = isSelected;
	}
	
	public boolean isSelectedOnScreen()
	{
		return mIsSelectedOnScreen;
	}
	
	public boolean isSelectedInitial()
	{
		return mIsSelectedInitial;
	}
	
	public void setSelectedOnScreen(boolean isSelected)
	{
		mIsSelectedOnScreen = isSelected;
	}
	
	public String getKey()
	{
		return mKey;
	}

	public void setKey(String key)
	{
		mKey = key;
	}


	public String getValue()
	{
		return mValue;
	}

	/**
	 * Text shown to the user: the value, or the key when no value attribute was present.
	 */
	public String getScreenValue()
	{
		if( mValue != null )
			return mValue;
		else
			return mKey;
	}
	
	public void setValue(String value)
	{
		mValue = value;
	}
	
	public void initOnScreenValue()
	{
		mIsSelectedOnScreen = mIsSelected;
	}
	
	public void persistOnScreenValue()
	{
		mIsSelected = mIsSelectedOnScreen;
	}



	/**
	 * Key and value may be null when their attributes are missing. A missing isSelected attribute
	 * makes the comparison throw, and that is reported as an IllegalArgumentException. Only "1",
	 * in any case, marks the item as selected.
	 */
	public static ListBoxItem FromXmlElement(Element listBoxItemElement) throws IllegalArgumentException
	{
		ListBoxItem item=new ListBoxItem();
		
		if( listBoxItemElement.getName().equals(XmlRootNode) == false )
			throw new IllegalArgumentException("Parsing listBoxItemElement: Wrong Root Element found: "+listBoxItemElement.getName());
		
		try
		{
			item.setKey(listBoxItemElement.getAttributeValue(XmlNameKey));
			item.setValue(listBoxItemElement.getAttributeValue(XmlNameValue));
			
			item.setSelected(listBoxItemElement.getAttributeValue(XmlNameIsSelected).equalsIgnoreCase("1"));
			item.mIsSelectedInitial = item.mIsSelected;
			
		}
		catch(Exception ex)
		{
			ex.getLocalizedMessage();
			throw new IllegalArgumentException("Parsing listBoxItemElement: incorrect.");
		}
		
		return item;
	}
	
	/**
	 * Emits a selectedItemId element that carries only the key, whatever the item's selection.
	 */
	public Element toXmlElement()
	{
		Element listBoxItemIdElement = new Element(ListBoxItem.XmlNameSelectedItemId);
		listBoxItemIdElement.setText(mKey);
			
		return listBoxItemIdElement;
	}

	/********************************
	 * Begin of Parcelable definition
	 ********************************/

	public ListBoxItem(Parcel source)
	{
		// Reads the key, the value and the three flags in the order writeToParcel writes them. The
		// flag array must have the written length of three.
		mKey = source.readString();
		mValue = source.readString();
		
		boolean temp[] = new boolean[3];
		source.readBooleanArray(temp);
		mIsSelected = temp[0];
		mIsSelectedOnScreen = temp[1];
		mIsSelectedInitial = temp[2];
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mKey);
		dest.writeString(mValue);
		boolean temp[] = { mIsSelected, mIsSelectedOnScreen, mIsSelectedInitial };
		dest.writeBooleanArray(temp);
	}

	/**
	 * The Parcelable creator that provides instances of the ListBoxItem class to Android
	 */
	public static final Parcelable.Creator<ListBoxItem> CREATOR = new Parcelable.Creator<ListBoxItem>()
	{
		@Override
		public ListBoxItem createFromParcel(Parcel source)
		{
			return new ListBoxItem(source);
		}

		@Override
		public ListBoxItem[] newArray(int size)
		{
			return new ListBoxItem[size];
		}
	};
	
	/**
	 * Converts an ArrayList containing elements of type Parcelable to an ArrayList of type ListBoxItem
	 * @param listboxItems the Parcelable elements to convert
	 * @return ArrayList of the type ListBoxItem, or null if the input is null or empty
	 */
	public static ArrayList<ListBoxItem> convertParcelableArrayList2ListBoxItemArrayList(ArrayList<Parcelable> listboxItems)
	{
		ArrayList<ListBoxItem> tempResult = null;
		if (listboxItems != null && listboxItems.size() > 0)
		{
			tempResult = new ArrayList<ListBoxItem>();
			for (Parcelable element : listboxItems)
			{
				// Each element must be a ListBoxItem, or the cast throws ClassCastException.
				tempResult.add((ListBoxItem) element);
			}
		}
		return tempResult;
	}

	/********************************
	 * End of Parcelable definition
	 ********************************/

}
