package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Parcels carry the ordinal, while Java serialization of an enum carries its name. Reordering
 * therefore breaks parcel values, and renaming breaks serialized ones.
 */
public enum SyncState implements Parcelable, Serializable{
	
	/**
	 * The object was synced with its server counter part successfully.
	 */
	synced,
	/**
	 * The object has changed locally and needs to be synced with its server counter part.
	 */
	unsynced,
	/**
	 * An error occurs if an object has changed locally, but the sync between the objects current and the servers version failed.
	 * Or a new object has to be created at the server failed.
	 */
	error,
	/**
	 * The document of this workstep is currently downloading (for application types other then <see cref="AppType.SIGNificant4Android"/>.
	 */
	downloading,
	/**
	 * A sync process for this workstep is in progress.
	 */
	syncing;
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<SyncState> CREATOR = new Parcelable.Creator<SyncState>() {
	    public SyncState createFromParcel(Parcel in) {
	      // Only 0 to 4 are valid: synced is 0 and syncing is 4.
	      return SyncState.values()[in.readInt()];
	    }
	
	    public SyncState[] newArray(int size) {
	      return new SyncState[size];
	    }
	};
}
