/*
 * Holds one workstep synchronisation entry: its type, document or URI, template name, sync state,
 * progress values and a random id made at construction. The progress setters forward to an
 * attached ProgressBar when one is set, so the bar follows the stored values. Only type, document,
 * URI, template name, sync state and id go into a Parcel, written and read in the same order.
 * Progress values and the bar are not parcelled.
 */
package com.evberel.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;

import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.WorkstepDocument;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkstepSyncState implements Parcelable, Serializable
{
	private static final long serialVersionUID = 258697270765336794L;

	private WorkstepSyncStateType mType;
	private WorkstepDocument mWorkstepDocument;
	private Uri mWorkstepUri;
	private String mTemplateName;
	private SyncState mSyncState;
	private ProgressBar mProgressBar;
	/**
	 * Random UUID string generated in each constructor, and replaced by the parcelled value when
	 * an entry is restored from a Parcel.
	 */
	private String mSyncStateId;
	private int mProgressMax;
	private int mProgress;

	public WorkstepSyncState(WorkstepSyncStateType pType)
	{
		this.mType = pType;
		this.mSyncStateId = DeviceUuidFactory.generateRandomUUIDString();
		this.mProgressMax = 100;
		this.mProgress = 0;
	}


	/**
	 * This constructor leaves the type null and both progress maximum and progress at 0.
	 */
	public WorkstepSyncState()
	{
		this.mSyncStateId = DeviceUuidFactory.generateRandomUUIDString();
	}

	public String getSyncStateId()
	{
		return this.mSyncStateId;
	}

	/**
	 * Uses the workstep name when it is non-blank, otherwise the workstep id. Without a document,
	 * it uses the last path segment of the URI, so the URI must be set.
	 */
	public String getTitle()
	{
		if (this.mWorkstepDocument != null)
		{
			return (this.mWorkstepDocument.mWorkstepName != null && this.mWorkstepDocument.mWorkstepName.trim()
					.length() != 0 ? this.mWorkstepDocument.mWorkstepName : this.mWorkstepDocument.getWorkstepId());
		}
		else
		{
			return this.mWorkstepUri.getLastPathSegment();
		}
	}

	public WorkstepDocument getWorkstepDocument()
	{
		return this.mWorkstepDocument;
	}


	public void setWorkstepDocument(WorkstepDocument pWorkstepDocument)
	{
		this.mWorkstepDocument = pWorkstepDocument;
	}


	public Uri getWorkstepUri()
	{
		return this.mWorkstepUri;
	}


	public void setWorkstepUri(Uri pWorkstepUri)
	{
		this.mWorkstepUri = pWorkstepUri;
	}


	public String getTemplateName()
	{
		return this.mTemplateName;
	}


	public void setTemplateName(String pTemplateName)
	{
		this.mTemplateName = pTemplateName;
	}


	public SyncState getSyncState()
	{
		return this.mSyncState;
	}


	public void setSyncState(SyncState pSyncState)
	{
		this.mSyncState = pSyncState;
	}


	public WorkstepSyncStateType getType()
	{
		return this.mType;
	}


	public void setType(WorkstepSyncStateType pType)
	{
		this.mType = pType;
	}


	public ProgressBar getProgressBar()
	{
		return this.mProgressBar;
	}


	public void setProgressBar(ProgressBar pProgressBar)
	{
		this.mProgressBar = pProgressBar;
	}


	public int getProgressMax()
	{
		return this.mProgressMax;
	}


	/**
	 * The maximum is stored even with no bar attached. setProgressBar does not push stored values
	 * to a bar attached later.
	 */
	public void setProgressMax(int pProgressMax)
	{
		this.mProgressMax = pProgressMax;

		if(this.mProgressBar != null)
			this.mProgressBar.setMax(this.mProgressMax);
	}


	public int getProgress()
	{
		return this.mProgress;
	}


	public void setProgress(int pProgress)
	{
		this.mProgress= pProgress;
		if(this.mProgressBar != null)
			this.mProgressBar.setProgress(this.mProgress);
	}

	/**
	 * Reads fields in the same order writeToParcel writes them. Progress values keep the int
	 * default 0 and mProgressBar stays null.
	 */
	public WorkstepSyncState(Parcel in)
	{
		this.mType = in.readParcelable(WorkstepSyncStateType.class.getClassLoader());
		this.mWorkstepDocument = in.readParcelable(WorkstepDocument.class.getClassLoader());
		this.mWorkstepUri = in.readParcelable(Uri.class.getClassLoader());
		this.mTemplateName = in.readString();
		this.mSyncState = in.readParcelable(SyncState.class.getClassLoader());
		this.mSyncStateId = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pOut, int flags)
	{
		pOut.writeParcelable(this.mType, flags);
		pOut.writeParcelable(this.mWorkstepDocument, flags);
		pOut.writeParcelable(this.mWorkstepUri, flags);
		pOut.writeString(this.mTemplateName);
		pOut.writeParcelable(this.mSyncState, flags);
		pOut.writeString(this.mSyncStateId);
	}

	public static final Parcelable.Creator<WorkstepSyncState> CREATOR = new Parcelable.Creator<WorkstepSyncState>()
	{
		@Override
		public WorkstepSyncState createFromParcel(Parcel in)
		{
			return new WorkstepSyncState(in);
		}

		@Override
		public WorkstepSyncState[] newArray(int size)
		{
			return new WorkstepSyncState[size];
		}
	};

	/**
	 * Returns null, not an empty list, for null or empty input. Each element is cast, so any
	 * element that is not a WorkstepSyncState throws ClassCastException.
	 */
	public static ArrayList<WorkstepSyncState> convertParcelableArrayList2WorkstepSyncStateArrayList(ArrayList<Parcelable> pParcelableList)
	{
		ArrayList<WorkstepSyncState> resultList = null;

		if (pParcelableList != null && pParcelableList.size() > 0)
		{
			resultList = new ArrayList<WorkstepSyncState>();
			for (Parcelable parcel:pParcelableList){
				resultList.add((WorkstepSyncState)parcel);
			}
		}

		return resultList;
	}
}
