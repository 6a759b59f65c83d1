/*
 * Carries one form field as a key, a value and a read-only flag through Android Parcels, replacing
 * a null key or value with an empty string.
 */
package com.evberel.template;

import android.os.Parcel;
import android.os.Parcelable;

public class FormFieldDefinition implements Parcelable {

	public static final String MULTI_SELECT_LISTBOX_SEPARATOR = "\u00B0\u00B0\u00B0";

	private String key = " ".trim();
	private String value = " ".trim();
	private boolean readOnly = false;

	public FormFieldDefinition(Parcel in) {
		key = in.readString();
		value = in.readString();
		// The flag travels as a one-element boolean array, matching writeToParcel.
		readOnly = in.createBooleanArray()[0];
	}

	public FormFieldDefinition(String keyIn, String valueIn, boolean readOnlyIn) {
		// Delegating first sets the value and the flag, and the key is assigned afterwards. The
		// two-argument form leaves the key empty, and TemplateDefinition.addFormFieldValues
		// rejects such entries.
		this(valueIn, readOnlyIn);
		if (keyIn == null) key = " ".trim(); else key = keyIn;
	}

	public FormFieldDefinition(String valueIn, boolean readOnlyIn) {
		if (valueIn == null) value = " ".trim(); else value = valueIn;
		readOnly = readOnlyIn;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(value);
		dest.writeBooleanArray(new boolean[] { readOnly });
	}

	public static final Parcelable.Creator<FormFieldDefinition> CREATOR = new Parcelable.Creator<FormFieldDefinition>() {

		public FormFieldDefinition createFromParcel(Parcel in) {
			return new FormFieldDefinition(in);
		}

		public FormFieldDefinition[] newArray(int size) {
			return new FormFieldDefinition[size];
		}
	};
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}

	public boolean getReadOnly() {
		return readOnly;
	}
}
