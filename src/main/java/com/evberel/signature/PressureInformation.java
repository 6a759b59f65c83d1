package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** Wrapper for pressure information. **/
public class PressureInformation implements Parcelable, Serializable {

	/**
	 * the serialVersionUID is needed for versioning when being serialized; be
	 * sure to increment the id if the class' instance fields have changed.
	 */
	private static final long serialVersionUID = -5604553591544272058L;
	/**
	 * The no-argument constructor leaves both flags false and both bounds 0.
	 */
	private boolean supported;
	private short minPressure;
	private short maxPressure;
	private boolean airmovesSupported;

	public PressureInformation() {
	}

	/**
	 * The read order must mirror writeToParcel: the flag array (supported, airmoves) first, then
	 * min and max.
	 */
	public PressureInformation(Parcel in) {
		boolean[] booleans = new boolean[2];
		in.readBooleanArray(booleans);
		supported = booleans[0];
		airmovesSupported = booleans[1];
		// The bounds are written as ints and narrowed back to short here.
		minPressure = (short) in.readInt();
		maxPressure = (short) in.readInt();
	}

	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel out, int flags) {
    boolean[] booleans = new boolean[2];
    booleans[0] = supported;
    booleans[1] = airmovesSupported;
    out.writeBooleanArray(booleans);
    out.writeInt(minPressure);
    out.writeInt(maxPressure);	  
	}

	public static final Parcelable.Creator<PressureInformation> CREATOR = new Creator<PressureInformation>() {
		public PressureInformation createFromParcel(Parcel in) {
			return new PressureInformation(in);
		}

		public PressureInformation[] newArray(int size) {
			return new PressureInformation[size];
		}
	};
	
	/** Gets or sets if pressure is supported. **/
	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	/** Gets or sets the minimal pressure. **/
	public short getMinPressure() {
		return minPressure;
	}

	/**
	 * Nothing enforces that minPressure is at most maxPressure.
	 */
	public void setMinPressure(short minPressure) {
		this.minPressure = minPressure;
	}

	/** Gets or sets the maximum pressure. **/
	public short getMaxPressure() {
		return maxPressure;
	}

	public void setMaxPressure(short maxPressure) {
		this.maxPressure = maxPressure;
	}

	/** Gets or sets if airmove packets are supported. **/
	public boolean isAirmovesSupported() {
		return airmovesSupported;
	}

	public void setAirmovesSupported(boolean airmovesSupported) {
		this.airmovesSupported = airmovesSupported;
	}
}
