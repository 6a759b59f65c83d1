/*
 * Enumerates fourteen follow-up step names and makes them Parcelable by writing each constant's
 * ordinal as a single int.
 */
package com.evberel.enums;

import android.os.Parcel;
import android.os.Parcelable;

public enum PostSyncAction implements Parcelable {

	GetDocumentContent_v1,
	GetDocumentContent_v1_4Send,
	CallFinishActionAfterFinish,
	CallFinishActionAfterReject,
	DoNothing,
	SendIssueReport,
	SendDocumentLink,
	GetDocumentContent_v1_4OpenWith,
	GetDocumentContent_v1_4ViewIn,
	SetAsTemplate,
	SignBioVerificationSignatureField,
	ShowWorkstepListDialog,
	ShowWorkstepSyncStateDialog,
	SyncNextUnsyncedWorkstep;
	
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
	    // The ordinal is the only data written, so inserting or reordering constants remaps values
	    // already parcelled.
	    dest.writeInt(ordinal());
	}
	
	public static final Parcelable.Creator<PostSyncAction> CREATOR = new Parcelable.Creator<PostSyncAction>() {
	    public PostSyncAction createFromParcel(Parcel in) {
	      // Reads back that int; a value outside 0 to 13 throws ArrayIndexOutOfBoundsException.
	      return PostSyncAction.values()[in.readInt()];
	    }
	
	    public PostSyncAction[] newArray(int size) {
	      return new PostSyncAction[size];
	    }
	};
}
