package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * enumeration describing the available attach modes
 *
 */
public enum AttachMode implements Parcelable{

	/**
	 * The user will be asked to choose between camera and gallery.
	 * The image will be attached to the workstep.
	 */
	auto,
	/**
	 * The attached file/document is stored as in a separate file. This file can be 
	 * viewed from within the workstep the document came from.
	 */
	asFile;
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Only the ordinal is written, so the reading side must see the same constant order.
	 * Reordering or inserting constants changes what a stored value reads back as.
	 */
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<AttachMode> CREATOR = new Parcelable.Creator<AttachMode>() {
	    public AttachMode createFromParcel(Parcel in) {
	      // An int outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
	      return AttachMode.values()[in.readInt()];
	    }
	
	    public AttachMode[] newArray(int size) {
	      return new AttachMode[size];
	    }
	};
	
}
