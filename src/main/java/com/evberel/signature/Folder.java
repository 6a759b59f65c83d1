package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Business object that represents a folder.
 */
public class Folder implements Parcelable, Serializable {
	/**
	 * Keep this value while the serialized fields stay compatible; a different value makes
	 * previously serialized folders fail to deserialize.
	 */
	private static final long serialVersionUID = 6538278714830438135L;

	/** A constant for the default folder name **/
	public static final String defListName = "Inbox";

	private String mName;

	/**
	 * Created when the class loads. If no application context exists yet, getDefaultCategory
	 * returns null and this folder has no category.
	 */
	public static final Folder inboxFolder = new Folder(defListName, false);

	private boolean mDeletedAfterFinish;
	private FolderCategory mCategory;

	public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator<Folder>() {

		public Folder createFromParcel(Parcel in) {
			return new Folder(in);
		}

		public Folder[] newArray(int size) {
			return new Folder[size];
		}
	};

	/**
	 * Constructs a folder with the specified name. The folder won't be deleted.
	 * 
	 * @param name
	 *            The folder's name.
	 */
	public Folder(String name) {
		this(name, false, FolderCategory.getDefaultCategory());
	}

	/**
	 * Constructs a folder with the specified parameters. The default category
	 * is assigned to this folder.
	 * 
	 * @param name
	 *            The folder's name.
	 * @param deletion
	 *            true if the folder should be deleted, else false.
	 */
	public Folder(String name, boolean deletion) {
		this(name, deletion, FolderCategory.getDefaultCategory());
	}

	/**
	 * Constructs a folder with the specified name and category. The folder
	 * won't be deleted.
	 * 
	 * @param name
	 *            The folder's name.
	 * @param category
	 *            The folder's category.
	 */
	public Folder(String name, FolderCategory category) {
		this(name, false, category);
	}

	/**
	 * Constructs a folder with the specified parameters.
	 * 
	 * @param name
	 *            The folder's name.
	 * @param deletion
	 *            true if the folder should be deleted, else false.
	 * @param category
	 *            The folder's category.
	 */
	public Folder(String name, boolean deletion, FolderCategory category) {
		// category may be null when the default category is unavailable.
		this.mName = name;
		this.mDeletedAfterFinish = deletion;
		this.setCategory(category);
	}

	public Folder(Parcel in) {
		this.mName = in.readString();

		// The flag travels as a one-element boolean array. writeToParcel must write the same shape
		// in the same order: name, flag array, category.
		boolean[] boolarray = new boolean[1];
		in.readBooleanArray(boolarray);
		this.mDeletedAfterFinish = boolarray[0];

		try {
			this.mCategory = in.readParcelable(FolderCategory.class
					.getClassLoader());
		} catch (Exception e) {
			// take default folder category, if no category could be read
			this.mCategory = FolderCategory.getDefaultCategory();
		}
	}

	/**
	 * Getter for the name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return this.mName;
	}

	/**
	 * Setter for the name.
	 * 
	 * @param name
	 *            To set the name.
	 */
	public void setName(String name) {
		this.mName = name;
	}

	/**
	 * Getter for the attribute deletionAfterFinish.
	 * 
	 * @return true if the folder should be deleted, else false.
	 */
	public boolean isDeletedAfterFinish() {
		return this.mDeletedAfterFinish;
	}

	/**
	 * Setter for the attribute deletionAfterFinish.
	 * 
	 * @param deletedAfterFinish
	 *            true if the folder should be deleted, else false.
	 */
	public void setDeletedAfterFinish(boolean deletedAfterFinish) {
		this.mDeletedAfterFinish = deletedAfterFinish;
	}

	/**
	 * Getter for the attribute category.
	 * 
	 * @return The folder's category.
	 */
	public FolderCategory getCategory() {
		return this.mCategory;
	}

	/**
	 * Setter for the attribute category.
	 * 
	 * @param categoryToSet
	 *            The folder's category to set.
	 */
	public void setCategory(FolderCategory categoryToSet) {
		this.mCategory = categoryToSet;
	}

	/**
	 * Folders match by name only; the deletion flag and category are ignored. This overloads
	 * rather than overrides equals(Object), so ArrayList.contains or indexOf still compare by
	 * identity. A null name never matches, not even itself.
	 */
	public boolean equals(Folder f) {

		if (mName != null && f != null) {
			return mName.equals(f.mName);
		} else {
			return false;
		}
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match Folder(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);

		boolean[] boolarray = new boolean[1];
		boolarray[0] = mDeletedAfterFinish;
		dest.writeBooleanArray(boolarray);

		dest.writeParcelable(mCategory, flags);
	}
}
