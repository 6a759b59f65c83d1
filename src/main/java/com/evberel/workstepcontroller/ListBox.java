/*
 * Represents a list box form field whose items each carry three selection states: one read from
 * XML, one committed, and one on screen that the user edits. initOnScreenValue copies the
 * committed state to the screen state. setSelectedItem and the selection getters work on the
 * screen state, and persistOnScreenValue copies it back. toXmlElement reports the committed
 * selection, and only when it differs from the parsed one. Instances also travel through Android
 * parcels and Java serialization, each with a fixed field order.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.Calculate;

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

public class ListBox extends PdfFormField
{
	public static final String XmlRootNode="listBox";
	public static final String XmlName="listBox";
	public static final String XmlNameIsMultiSelect="isMultiSelect";
	public static final String XmlNameItems="items";
	public static final String XmlNameSelectedItems="selectedItems";
	
	/**
	 * While this is true, setSelectedItem does nothing and getSelectedItem returns null.
	 */
	private boolean mIsMultiSelect;
	private ArrayList<ListBoxItem> mItems;
	
	private static final long serialVersionUID = -4698369154464723646L;

	public ListBox()
	{
		initDrawObjects();
		setType(PdfFormFieldType.listBox);
	}

	public boolean isMultiSelect()
	{
		return mIsMultiSelect;
	}

	public void setMultiSelect(boolean isMultiSelect)
	{
		mIsMultiSelect = isMultiSelect;
	}

	public ArrayList<ListBoxItem> getItems()
	{
		return mItems;
	}

	public void setItems(ArrayList<ListBoxItem> items)
	{
		mItems = items;
	}
	
	@Override
    public void initOnScreenValue() 
	{
		for( ListBoxItem listBoxItem : mItems )
		{
			listBoxItem.initOnScreenValue();
		}
	}
	
	/**
	 * Commits every item's on-screen selection. hasChanged and toXmlElement see the user's edits
	 * only after this call.
	 */
	@Override
    public void persistOnScreenValue()
	{
		for( ListBoxItem listBoxItem : mItems )
		{
			listBoxItem.persistOnScreenValue();
		}
	}
	
	/**
	 * Done when at least one item is selected in the committed state, so an empty list is never
	 * done.
	 */
	@Override
	public boolean isDone()
	{
		boolean done=false;
		
		for(int i=0; i<mItems.size(); i++)
		{
			if( mItems.get(i).isSelected() == true )
			{
				done=true;
				break;
			}
		}
		
		return done;
	}
	
	public String[] getItemTitles()
	{
		String strArr[] = new String[mItems.size()];
		
		for(int i=0; i<mItems.size(); i++)
		{
			strArr[i]=mItems.get(i).getScreenValue();
		}
		
		return strArr;
	}
	
	
	
	/**
	 * Parses the shared field parameters, the multi-select flag and the items. Multi-select text
	 * of "1", in any case, turns the flag on, and any other text turns it off. An
	 * IllegalArgumentException inside the try, such as a malformed item, becomes
	 * UnsupportedWorkstepinformationException. Any other failure, such as a missing isMultiSelect
	 * or items child, becomes InvalidWorkstepinformationException.
	 */
	public static ListBox FromXmlElement(Element listBoxElement) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		ListBox listBox=new ListBox();
		
		if( listBoxElement.getName().equals(XmlRootNode) == false )
			throw new IllegalArgumentException("Parsing listBoxElement: Wrong Root Element found: "+listBoxElement.getName());
		
		if( listBoxElement.getChildren().isEmpty() == true )
			throw new IllegalArgumentException("Parsing listBoxElement: No child nodes");
		
		listBox.SetDefaultInputElementParametersFromXmlElement(listBoxElement);
		
		try
		{
			listBox.setMultiSelect(listBoxElement.getChildTextTrim(XmlNameIsMultiSelect).equalsIgnoreCase("1"));
			
			List<Element> items=listBoxElement.getChild(XmlNameItems).getChildren(ListBoxItem.XmlRootNode);
			if( items != null )
			{
				ArrayList<ListBoxItem> itemsList=new ArrayList<ListBoxItem>();
				for( int i=0; i<items.size(); i++)
				{
					itemsList.add(ListBoxItem.FromXmlElement(items.get(i)));
				}
				listBox.setItems(itemsList);
			}
			
		}
		catch(IllegalArgumentException ex)
		{
			ex.printStackTrace();
			ex.getLocalizedMessage();
			throw new UnsupportedWorkstepinformationException("Parsing listBoxElement: incorrect.");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			ex.getLocalizedMessage();
			throw new InvalidWorkstepinformationException("Parsing listBoxElement: incorrect.");
		}
		
		return listBox;
	}
	
	/**
	 * Returns null when no committed selection differs from the parsed one. Otherwise it writes
	 * the field id and a selectedItemId for each committed-selected item. For example, with items
	 * A (parsed as selected) and B, committing only B writes B's key, and clearing both writes an
	 * empty selectedItems element.
	 */
	@Override
	public Element toXmlElement()
	{
		Element listBoxElement = null;
		if( hasChanged() == true )
		{
			listBoxElement = new Element(ListBox.XmlRootNode);
			listBoxElement.setAttribute(new Attribute("id", this.getId()));
			Element selectedItemsElement = new Element(ListBox.XmlNameSelectedItems);
			
			for( ListBoxItem listBoxItem : mItems )
			{
				if( listBoxItem.isSelected() == true )
				{
					selectedItemsElement.addContent(listBoxItem.toXmlElement());
				}
			}
			
			listBoxElement.addContent(selectedItemsElement);
		}
		
		return listBoxElement;
	}
	
	/**
	 * Marks only the item at the index as selected on screen and clears the others. With items A,
	 * B and C and index 1, the flags become false, true, false. An index outside the list clears
	 * them all.
	 */
	public void setSelectedItem(int selectedItemIndex)
	{
		if( isMultiSelect() == false )
		{
			for(int i=0; i<mItems.size(); i++)
			{
				ListBoxItem item=mItems.get(i);
				item.setSelectedOnScreen(i == selectedItemIndex);
			}
		}
	}
	
	/**
	 * Reads the on-screen state and returns null when nothing is selected on screen.
	 */
	public ListBoxItem getSelectedItem()
	{
		// only return an item if multi select is not on
		int selectedItemIndex = getFirstSelectedItemIndex();
		ListBoxItem item = null;
		if( isMultiSelect() == false && selectedItemIndex >= 0 ) 
			item = mItems.get(selectedItemIndex);
		return item;
	}

	/**
	 * @param position index of the requested list box item
	 * @return the list box item at the given position
	 */
	public ListBoxItem getItem(int position)
	{
		return mItems.get(position);
	}
	
	public int getFirstSelectedItemIndex()
	{
		int itemIndex = -1;
		for(int i=0; i<mItems.size(); i++)
		{
			if( mItems.get(i).isSelectedOnScreen() == true )
			{
				itemIndex = i;
				break;
			}
		}
		
		return itemIndex;
	}
		
	/**
	 * Returns one on-screen selection flag per item, in item order, rather than a list of
	 * positions.
	 */
	public boolean[] getSelectedItemsIndices()
	{
		boolean selected[] = new boolean[mItems.size()];
		
		for(int i=0; i<mItems.size(); i++)
		{
			selected[i] = mItems.get(i).isSelectedOnScreen();
		}
		
		return selected;
	}
	
	/**
	 * Summarises the on-screen selection as the first selected item's screen value, appending ",
	 * ..." and stopping when a second selected item is found. With Red, Blue and Green selected
	 * the result is "Red, ...", and with none selected it is empty.
	 */
	public String getSpinnerTitle()
	{
		String title="";
		
		for(int i=0; i<mItems.size(); i++)
		{
			ListBoxItem item=mItems.get(i);
			if( item.isSelectedOnScreen() == true )
			{
				if( title.length() == 0 )
				{
					title=item.getScreenValue();
				}
				else
				{
					title=title+", ...";
					break;
				}
			}
		}
		
		return title;
	}

	/********************************
	 * Begin of Parcelable definition
	 ********************************/

	public ListBox(Parcel source)
	{
		// Reads in the order writeToParcel writes: inherited state, the multi-select flag, then
		// the items.
		readFromParcel(source);
		
		// The flag travels as a one-element boolean array, and the array read must have the length
		// that was written.
		boolean[] temp = new boolean[1];
		source.readBooleanArray(temp);
		mIsMultiSelect = temp[0];
		
		Parcelable[] items = source.readParcelableArray(ListBoxItem.class.getClassLoader());
		// An empty item list comes back as null and is replaced by an empty list.
		mItems = ListBoxItem.convertParcelableArrayList2ListBoxItemArrayList(new ArrayList<Parcelable>(Arrays.asList(items)));
		if( mItems == null )
			mItems = new ArrayList<ListBoxItem>();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		boolean[] toBeWritten = { mIsMultiSelect };
		dest.writeBooleanArray(toBeWritten);
		Parcelable[] temp = new Parcelable[mItems.size()];
		dest.writeParcelableArray(mItems.toArray(temp), flags);
	}

	/**
	 * The Parcelable creator that provides instances of the ListBox class to Android
	 */
	public static final Parcelable.Creator<ListBox> CREATOR = new Parcelable.Creator<ListBox>()
	{
		@Override
		public ListBox createFromParcel(Parcel source)
		{
			return new ListBox(source);
		}

		@Override
		public ListBox[] newArray(int size)
		{
			return new ListBox[size];
		}
	};

	/**
	 * Converts an ArrayList containing elements of type Parcelable to an ArrayList of type ListBox
	 * @param listboxes the Parcelable elements to convert
	 * @return ArrayList of the type ListBox, or null if the input is null or empty
	 */
	public static ArrayList<ListBox> convertParcelableArrayList2ListBoxArrayList(ArrayList<Parcelable> listboxes)
	{
		ArrayList<ListBox> tempResult = null;
		if (listboxes != null && listboxes.size() > 0)
		{
			tempResult = new ArrayList<ListBox>();
			for (Parcelable element : listboxes)
			{
				// Each element must be a ListBox, or the cast throws ClassCastException.
				tempResult.add((ListBox) element);
			}
		}
		return tempResult;
	}

	/********************************
	 * End of Parcelable definition
	 ********************************/
	
	private void writeObject(ObjectOutputStream out)
	throws IOException {
		// Writes the default fields first and the draw state after; readObject reads them back in
		// the same order.
		out.defaultWriteObject();
		writeDrawState(out);
	}

	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		readDrawState(in);
	}
	
	

	// ************* DRAWING RELATED CODE *************
	// ************************************************




	@Override
	public void initDocRect(float docHeightInPoints, float documentUnitsPerInch, float zoom) 
	{
		super.initDocRect(docHeightInPoints, documentUnitsPerInch, zoom);
		
		// Text is 80% of the multi-line text box default, converted from points at document scale,
		// then scaled again by zoom for the screen.
		setDocTextSize(Calculate.Points2Pixel(TextBox.mMultiLineDefaultTextSizeInPoints*0.8f, documentUnitsPerInch));
		setOldScreenTextSize(getDocTextSize()*zoom);
		getPaint().setTextSize(getOldScreenTextSize());
	}

	/**
	 * True when any item's on-screen selection differs from its committed one, meaning there are
	 * edits not yet persisted.
	 */
	@Override
	public boolean hasChangedOnScreen()
	{
		boolean hasChanged = false;
		for( ListBoxItem item : mItems )
		{
			if( item.isSelectedOnScreen() != item.isSelected() )
			{
				hasChanged = true;
				break;
			}
		}
		
		return hasChanged;
	}

	/**
	 * True when any item's committed selection differs from the one parsed from XML, which is the
	 * only case in which toXmlElement writes output.
	 */
	@Override
	public boolean hasChanged()
	{
		boolean hasChanged = false;
		for( ListBoxItem item : mItems )
		{
			if( item.isSelectedInitial() != item.isSelected() )
			{
				hasChanged = true;
				break;
			}
		}
		
		return hasChanged;
	}
	
	

}
