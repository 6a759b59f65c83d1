/*
 * Describes z-axis support as a flag plus a minimum and maximum int value, and moves it through a
 * Parcel or Java serialization.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ZAxisInformation implements Parcelable, Serializable{
    private static final long serialVersionUID = -7750346953103211658L;
	public static final Parcelable.Creator<ZAxisInformation> CREATOR = new Parcelable.Creator<ZAxisInformation>() {
        public ZAxisInformation createFromParcel(Parcel in) {
            return new ZAxisInformation(in);
        }

        public ZAxisInformation[] newArray(int size) {
            return new ZAxisInformation[size];
        }
    };
    
    private boolean supported;
	private int minValue;
    private int maxValue;
    
    
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The single flag is written as a one-element array followed by min then max; the Parcel
		// constructor reads them in that order.
		dest.writeBooleanArray(new boolean[]{supported});
		dest.writeInt(minValue);
		dest.writeInt(maxValue);
	}
	
	public ZAxisInformation(Parcel in){
		// The array length must match the one element written by writeToParcel.
		boolean[] booleans = new boolean[1];
		in.readBooleanArray(booleans);
		supported = booleans[0];
		minValue =in.readInt();
		maxValue =in.readInt();
	}
	
	/**
	 * Leaves supported false and both bounds 0.
	 */
	public ZAxisInformation(){
		// default constructor
	}

	public boolean isSupported() {
		return supported;
	}

	public void setSupported(boolean supported) {
		this.supported = supported;
	}

	public int getMinValue() {
		return minValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	
}
