/*
 * Carries an error id and message as an Android Parcelable, a Java Serializable and a ksoap2
 * KvmSerializable. Each mechanism uses the same order, id first and message second: the Parcel
 * write and read, and property indexes 0 and 1 for SOAP.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class ErrorInfo implements Parcelable, Serializable, KvmSerializable
{
	private static final long serialVersionUID = 7246848892612105903L;

	public String ErrorID;

	public String ErrorMessage;

	public ErrorInfo()
	{

	}

	public String getError()
	{
		return ErrorID;
	}

	public void setError(String error)
	{
		ErrorID = error;
	}

	public String getErrorMessage()
	{
		return ErrorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		ErrorMessage = errorMessage;
	}

	public static final Parcelable.Creator<ErrorInfo> CREATOR = new Parcelable.Creator<ErrorInfo>()
	{
		@Override
		public ErrorInfo createFromParcel(Parcel in)
		{
			return new ErrorInfo(in);
		}

		@Override
		public ErrorInfo[] newArray(int size)
		{
			return new ErrorInfo[size];
		}
	};

	public ErrorInfo(Parcel in)
	{
		ErrorID = in.readString();
		ErrorMessage = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(ErrorID);
		out.writeString(ErrorMessage);
	}

	@Override
	public Object getProperty(int index)
	{
		switch (index)
		{
		case 0:
			return ErrorID;
		case 1:
			return ErrorMessage;
		}
		// Indexes outside 0 to 1 return null, matching getPropertyCount of 2.
		return null;
	}

	@Override
	public int getPropertyCount()
	{
		return 2;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info)
	{
		switch (index)
		{
		case 0:
			// Index 0 maps to the SOAP name 'error' and index 1 to 'errorMsg'; any other index
			// leaves info untouched.
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "error";
			break;
		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "errorMsg";
			break;
		default:
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value)
	{
		switch (index)
		{
		case 0:
			// toString is called on the value, so it must be non-null; indexes other than 0 and 1
			// are ignored.
			ErrorID = value.toString();
			break;
		case 1:
			ErrorMessage = value.toString();
			break;
		default:
			break;
		}
	}
}
