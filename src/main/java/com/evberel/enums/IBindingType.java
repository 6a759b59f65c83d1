package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * enumeration describing the available binding types
 *
 */
public enum IBindingType implements Parcelable{

	/**
	 * Indicates the document binding type hash binding.
	 */
	HashBinding,
	/**
	 * Indicates the document binding type Sign On Phone Transaction Binding.
	 */
	SignOnPhoneTransactionBinding,
	/**
	 * Indicates the document binding type Sign On Phone Hash Binding.
	 */
	SignOnPhoneHashBinding,
	/**
	 * Indicates the document binding type 'none'; use no binding.
	 */
	NONE;
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Only the ordinal is written: HashBinding is 0 and NONE is 3. Reordering or inserting
	 * constants changes how existing parcels read back.
	 */
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<IBindingType> CREATOR = new Parcelable.Creator<IBindingType>() {
	    public IBindingType createFromParcel(Parcel in) {
	      // Values outside 0 to 3 throw ArrayIndexOutOfBoundsException.
	      return IBindingType.values()[in.readInt()];
	    }
	
	    public IBindingType[] newArray(int size) {
	      return new IBindingType[size];
	    }
	};
}
