/*
 * Carries three strings, name, device id and device version, through a Parcel or Java
 * serialization. writeToParcel writes them in that order and CREATOR fills a new instance by
 * reading them in the same order; a field added to one side must be added at the same place on the
 * other.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Name, id and version of the capturing device, passed as a Parcelable or through Java
 * serialization.
 */
public class GeneralInfo implements Parcelable, Serializable {
	/**
	 * Java serialization rejects a stream whose stored serialVersionUID differs, so saved objects
	 * stay readable only while this value is unchanged.
	 */
	private static final long serialVersionUID = -3406218950870218361L;
	public static final Parcelable.Creator<GeneralInfo> CREATOR = new Parcelable.Creator<GeneralInfo>() {
		public GeneralInfo createFromParcel(Parcel in) {
			GeneralInfo info = new GeneralInfo();
			// Same order as writeToParcel: name, then deviceId, then deviceVersion.
			info.name = in.readString();
			info.deviceId = in.readString();
			info.deviceVersion = in.readString();
			return info;
		}

		public GeneralInfo[] newArray(int size) {
			return new GeneralInfo[size];
		}
	};

	private String name;
	private String deviceId;
	private String deviceVersion;

	public GeneralInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(deviceId);
		dest.writeString(deviceVersion);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public void setDeviceVersion(String deviceVersion) {
		this.deviceVersion = deviceVersion;
	}
}
