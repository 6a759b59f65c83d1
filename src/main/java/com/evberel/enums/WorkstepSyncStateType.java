package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Parcels carry the ordinal, while Java serialization of an enum carries its name. Reordering
 * breaks parcels, and renaming breaks serialized data.
 */
public enum WorkstepSyncStateType  implements Parcelable, Serializable{

	/**
	 * The workstep is related to a document.
	 */
	WorkstepDocument,
	/**
	 * The workstep is related to a workstep.
	 */
	WorkstepLink,
	 
	/**
	 * The workstep is related to an url.
	 */
	URL,
	
	/**
	 * The workstep is related to a template.
	 */
	Template;
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<WorkstepSyncStateType> CREATOR = new Parcelable.Creator<WorkstepSyncStateType>() {
	    public WorkstepSyncStateType createFromParcel(Parcel in) {
	      // Valid ordinals run from 0 (WorkstepDocument) to 3 (Template). Others throw
	      // ArrayIndexOutOfBoundsException.
	      return WorkstepSyncStateType.values()[in.readInt()];
	    }
	
	    public WorkstepSyncStateType[] newArray(int size) {
	      return new WorkstepSyncStateType[size];
	    }
	};
}
