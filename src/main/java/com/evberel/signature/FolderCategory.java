package com.evberel.signature;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;

import java.io.Serializable;

/**
 * Class that represents a folder category.
 */
public class FolderCategory implements Parcelable, Serializable {

	private int mColor;
	private String mLabel;

	/**
	 * A flag that indicates if the category was added by the user.
	 */
	private boolean mIsCustomCategory;

	/**
	 * Keep this value while the serialized fields stay compatible; a different value makes
	 * previously serialized categories fail to deserialize.
	 */
	private static final long serialVersionUID = -6112618218051765191L;

	public static final Parcelable.Creator<FolderCategory> CREATOR = new Parcelable.Creator<FolderCategory>() {

		public FolderCategory createFromParcel(Parcel in) {
			return new FolderCategory(in);
		}

		public FolderCategory[] newArray(int size) {
			return new FolderCategory[size];
		}
	};

	/**
	 * Constructor of a folder category object.
	 * 
	 * @param color
	 *            The folder category's color.
	 * @param label
	 *            The folder category's label.
	 */
	public FolderCategory(int color, String label) {
		this(color, label, false);
	}

	/**
	 * Constructor of a folder category object.
	 * 
	 * @param color
	 *            The folder category's color.
	 * @param label
	 *            The folder category's label.
	 * @param isCustomCategory
	 *            true if the category is custom defined.
	 */
	public FolderCategory(int color, String label, boolean isCustomCategory) {
		this.mColor = color;
		this.mLabel = label;
		this.mIsCustomCategory = isCustomCategory;
	}

	/**
	 * Reads color, label, then the flag as a one-element boolean array, in the same order
	 * writeToParcel writes them.
	 */
	public FolderCategory(Parcel in) {

		this.mColor = in.readInt();

		this.mLabel = in.readString();

		boolean[] boolarray = new boolean[1];
		in.readBooleanArray(boolarray);
		this.mIsCustomCategory = boolarray[0];
	}

	/**
	 * Getter for the color.
	 * 
	 * @return the folder category's color.
	 */
	public int getColor() {
		return mColor;
	}

	/**
	 * Setter for the color.
	 * 
	 * @param color
	 *            The color to set.
	 */
	public void setColor(int color) {
		this.mColor = color;
	}

	/**
	 * Getter for the label.
	 * 
	 * @return The folder category's label.
	 */
	public String getLabel() {
		return mLabel;
	}

	/**
	 * Setter for the label.
	 * 
	 * @param label
	 *            The label to set.
	 */
	public void setLabel(String label) {
		this.mLabel = label;
	}

	/**
	 * Checks if the category was added by the user.
	 * 
	 * @return True if the user added the category, else false.
	 */
	public boolean isCustomCategory() {
		return mIsCustomCategory;
	}

	/**
	 * Setter for the custom category attribute.
	 * 
	 * @param isCustomCategory
	 *            True if the category was added by the user.
	 */
	public void setCustomCategory(boolean isCustomCategory) {
		this.mIsCustomCategory = isCustomCategory;
	}

	/**
	 * Categories match by color only, so two categories with the same color but different labels
	 * count as equal. This overloads equals(Object), so collection lookups still use identity.
	 */
	public boolean equals(FolderCategory cat2) {

		if (this != null && cat2 != null) {
			// Returns true if the two categories have the same color.
			return this.mColor == cat2.mColor;
		} else {
			return false;
		}
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match FolderCategory(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(mColor);

		dest.writeString(mLabel);

		boolean[] boolarray = new boolean[1];
		boolarray[0] = mIsCustomCategory;
		dest.writeBooleanArray(boolarray);
	}

	/**
	 * Returns the default category, or null if no application context is
	 * available.
	 */
	static FolderCategory getDefaultCategory() {
		Context ctx = DocumentImage.getAppContext();
		if (ctx != null) {
			// Both resource arrays must be non-empty, or the last-element access throws
			// ArrayIndexOutOfBoundsException. Labels and colors pair by position.
			String[] defCategoryLabels = ctx.getResources().getStringArray(
					R.array.folder_categories_default);
			int[] defCategoryColors = ctx.getResources().getIntArray(
					R.array.folder_categories_default_colors);

			// take the last one as default category
			return new FolderCategory(defCategoryColors[defCategoryColors.length - 1],
					defCategoryLabels[defCategoryLabels.length - 1]);
		}
		return null;
	}
}
