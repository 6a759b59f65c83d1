/*
 * Lists three attachment sources and lets them cross process boundaries inside a Parcel as one
 * int, their ordinal.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum AttachType  implements Parcelable {
	
	CAMERA,
	GALLERY,
	FILE;
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<AttachType> CREATOR = new Parcelable.Creator<AttachType>() {
	    public AttachType createFromParcel(Parcel in) {
	      // An int outside 0 to 2 throws ArrayIndexOutOfBoundsException, and reordering constants
	      // changes what stored ordinals mean.
	      return AttachType.values()[in.readInt()];
	    }
	
	    public AttachType[] newArray(int size) {
	      return new AttachType[size];
	    }
	};
}
