/*
 * Carries timing capabilities: whether timing is supported, whether the sampling rate is fixed,
 * the rate in points per second, and whether time is supported during airmoves. It can be passed
 * through a Parcel or Java serialization.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TimeInformation implements Parcelable, Serializable{
    private static final long serialVersionUID = 3589822022179761090L;
	public static final Parcelable.Creator<TimeInformation> CREATOR = new Parcelable.Creator<TimeInformation>() {
        public TimeInformation createFromParcel(Parcel in) {
            return new TimeInformation(in);
        }

        public TimeInformation[] newArray(int size) {
            return new TimeInformation[size];
        }
    };
    
    private boolean supported;
	private boolean fixedSamplingRate;
    private short samplingRatePointsPerSecond;
    private boolean timeSupportDuringAirmoves;
    
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The three flags go in one array in the order supported, fixed rate, airmoves, and the
		// Parcel constructor reads them in that order.
		dest.writeBooleanArray(new boolean[]{supported, fixedSamplingRate, timeSupportDuringAirmoves});
		// The short is written as an int, since Parcel is used here with int values.
		dest.writeInt((int) samplingRatePointsPerSecond);
	}
	
	public TimeInformation(Parcel in){
		boolean[] booleans = new boolean[3];
		in.readBooleanArray(booleans);
		supported = booleans[0];
		fixedSamplingRate = booleans[1];
		timeSupportDuringAirmoves = booleans[2];
		// Narrowed back to short; since the value was written from a short, it round-trips
		// unchanged.
		samplingRatePointsPerSecond = (short)in.readInt();
	}
	
	/**
	 * Leaves every flag false and the rate 0.
	 */
	public TimeInformation(){
		// default constructor
	}

	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public boolean isFixedSamplingRate() {
		return fixedSamplingRate;
	}

	public void setFixedSamplingRate(boolean fixedSamplingRate) {
		this.fixedSamplingRate = fixedSamplingRate;
	}

	public short getSamplingRatePointsPerSecond() {
		return samplingRatePointsPerSecond;
	}

	public void setSamplingRatePointsPerSecond(short samplingRatePointsPerSecond) {
		this.samplingRatePointsPerSecond = samplingRatePointsPerSecond;
	}

	public boolean isTimeSupportDuringAirmoves() {
		return timeSupportDuringAirmoves;
	}

	public void setTimeSupportDuringAirmoves(boolean timeSupportDuringAirmoves) {
		this.timeSupportDuringAirmoves = timeSupportDuringAirmoves;
	}

	
}
