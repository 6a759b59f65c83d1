/*
 * Carries two strings, name and then version, between components as a Parcel or as Java-serialized
 * state. writeToParcel writes them in that order and CREATOR reads them back in the same order
 * into a new instance, so changing one order without the other swaps the two values.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Name and version of the component that captured a signature, passed as a Parcelable or through
 * Java serialization.
 */
public class CapturingComponentInformation implements Parcelable, Serializable {
	/**
	 * Java serialization rejects a stream whose stored serialVersionUID differs, so saved objects
	 * stay readable only while this value is unchanged.
	 */
	private static final long serialVersionUID = 2093561843396264411L;
	public static final Parcelable.Creator<CapturingComponentInformation> CREATOR = new Parcelable.Creator<CapturingComponentInformation>() {
		public CapturingComponentInformation createFromParcel(Parcel in) {
			CapturingComponentInformation info = new CapturingComponentInformation();
			// Reads in writeToParcel's order: name first, then version.
			info.name = in.readString();
			info.version = in.readString();
			return info;
		}

		public CapturingComponentInformation[] newArray(int size) {
			return new CapturingComponentInformation[size];
		}
	};

	private String name;
	private String version;

	public CapturingComponentInformation() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(version);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
