/*
 * Carries a width and a height as ints, width first, through a Parcel or Java serialization.
 * CREATOR hands the two ints it reads straight to the two-argument constructor, in the order
 * writeToParcel wrote them.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A width and a height in whole units (points or pixels), passed as a Parcelable or through Java
 * serialization.
 */
public class Dimension implements Parcelable, Serializable {
	private static final long serialVersionUID = 4917062853925741683L;
	public static final Parcelable.Creator<Dimension> CREATOR = new Parcelable.Creator<Dimension>() {
		public Dimension createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first readInt becomes the width, as
			// writeToParcel wrote it first.
			return new Dimension(in.readInt(), in.readInt());
		}

		public Dimension[] newArray(int size) {
			return new Dimension[size];
		}
	};

	private int width;
	private int height;

	/**
	 * Leaves both sizes at 0.
	 */
	public Dimension() {
	}

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
