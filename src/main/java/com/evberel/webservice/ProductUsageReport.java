/*
 * Describes one product usage report as a six-property ksoap2 object: hypothesis ID, product ID,
 * user ID, version, creation timestamp and a test flag. getProperty, setProperty and
 * getPropertyInfo share one index order, 0 to 5. getPropertyInfo places every property in the same
 * namespace, which decodeString rebuilds from the byte table on each call. A separate creation
 * date, kept in milliseconds, sits outside the serialized properties and is only formatted as a
 * date string.
 */
package com.evberel.webservice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class ProductUsageReport implements KvmSerializable
{
	public String mProductHypothesisId;
	public int mProductId;
	public String mProductUserId;
	public String mProductVersion;
	public Date mReportCreationTimeStamp;
	public boolean mTest;
	
	public ProductUsageReport() {}
	
	public ProductUsageReport( String mProductHypothesisId,
			int mProductId,
			String mProductUserId,
			String mProductVersion,
			Date mReportCreationTimeStamp,
			boolean mTest
	){
		this.mProductHypothesisId = mProductHypothesisId;
		this.mProductId = mProductId;
		this.mProductUserId = mProductUserId;
		this.mProductVersion = mProductVersion;
		this.mReportCreationTimeStamp = mReportCreationTimeStamp;
		this.mTest = mTest;
	}
	
	@Override
	public Object getProperty(int index) {
		Object result = null;

		switch (index) {
		case 0:
			result = mProductHypothesisId;
			break;
			
		case 1:
			// The int here, and the boolean at index 5, are autoboxed.
			result = mProductId;
			break;
			
		case 2:
			result = mProductUserId;
			break;
			
		case 3:
			result = mProductVersion;
			break;
			
		case 4:
			result = mReportCreationTimeStamp;
			break;
			
		case 5:
			result = mTest;
			break;
		}

		return result;
	}

	@Override
	public int getPropertyCount() {
		return 6;
	}

	@Override
	public void setProperty( int index, Object value ) {
		switch (index) {
		case 0:
			mProductHypothesisId = value.toString();
			break;
			
		case 1:
			// The text form is parsed, so either a string or an Integer works; non-numeric text
			// throws NumberFormatException.
			mProductId = Integer.parseInt(value.toString());
			break;
			
		case 2:
			mProductUserId = value.toString();
			break;
			
		case 3:
			mProductVersion = value.toString();
			break;
			
		case 4:
			// Unlike the other fields, the timestamp is cast rather than parsed, so the value must
			// already be a Date.
			mReportCreationTimeStamp = (Date) value;
			break;
			
		case 5:
			// Only "true", in any letter case, gives true.
			mTest = Boolean.parseBoolean(value.toString());
			break;
		}
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
		switch( index ){
		case 0:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ProductHypothesisId";
			// The namespace is rebuilt on every call from the same three table bytes, so all six
			// properties share it. intern() makes the equal results a single instance.
			info.namespace = decodeString(encodedStrings[22], encodedStrings[40], encodedStrings[40]).intern();
			break;
			
		case 1:
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "ProductId";
			info.namespace = decodeString(encodedStrings[22], encodedStrings[40], encodedStrings[40]).intern();
			break;
			
		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ProductUserId";
			info.namespace = decodeString(encodedStrings[22], encodedStrings[40], encodedStrings[40]).intern();
			break;
			
		case 3:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ProductVersion";
			info.namespace = decodeString(encodedStrings[22], encodedStrings[40], encodedStrings[40]).intern();
			break;
			
		case 4:
			// The type is taken from the stored timestamp's runtime class, so the timestamp must
			// be set before index 4 is described.
			info.type = mReportCreationTimeStamp.getClass();
			info.name = "ReportCreationTimeStamp";
			info.namespace = decodeString(encodedStrings[22], encodedStrings[40], encodedStrings[40]).intern();
			break;
			
		case 5:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "Test";
			info.namespace = decodeString(encodedStrings[22], encodedStrings[40], encodedStrings[40]).intern();
			break;
		}
	}
	
	/**
	 * Milliseconds since the epoch, and not one of the six properties. It stays 0 until set, which
	 * formats as 1970-01-01 when the default zone is UTC.
	 */
	private long creationDate;
	public void setProductCrationDate(long date){
		this.creationDate = date;
	}
	
	public String getProductCreationDate(){
		// A new formatter is made on each call, using US locale and the default time zone. For
		// example, 86400000 gives 1970-01-02 when that zone is UTC.
		return (new SimpleDateFormat("yyyy-MM-dd",Locale.US)).format(new Date(creationDate));
	}
		
	private static final byte[] encodedStrings = {
		(byte) 0x55, (byte) 0x4a, (byte) 0x83, (byte) 0x32, (byte) 0xf5, (byte) 0x01, (byte) 0x05, (byte) 0x37, (byte) 0x0c, (byte) 0x01, (byte) 0xbd, (byte) 0x11, (byte) 0xfc, (byte) 0x04, (byte) 0xf9, (byte) 0x0d, (byte) 0xef, (byte) 0x46, (byte) 0xcb, (byte) 0x04, (byte) 0xee, (byte) 0x14, (byte) 0xff, (byte) 0xf5, (byte) 0x02, (byte) 0xfb, (byte) 0x03, (byte) 0x12, (byte) 0xff, (byte) 0xf0, (byte) 0x47, (byte) 0xc0, (byte) 0xfe, (byte) 0x0c, (byte) 0x39, (byte) 0xfe, (byte) 0x03, (byte) 0x01, (byte) 0xfd, (byte) 0x06, (byte) 0x00, (byte) 0xfa, (byte) 0x09, (byte) 0xb8, (byte) 0x00, (byte) 0x00, (byte) 0x0e, (byte) 0xff, (byte) 0x42, (byte) 0xdf, (byte) 0xdf, (byte) 0x04, (byte) 0x0c, (byte) 0xf0, (byte) 0x13, (byte) 0xf0, (byte) 0x20, (byte) 0xe3, (byte) 0x13, (byte) 0xfb, (byte) 0x03, (byte) 0x38, (byte) 0xec, (byte) 0xd8, (byte) 0x04, (byte) 0x05, (byte) 0xf8, (byte) 0xfb, (byte) 0x22, (byte) 0xef, (byte) 0xf4, (byte) 0xfd, (byte) 0x0e, (byte) 0x07, (byte) 0xff
	};

	// Rebuilds an obfuscated string from encodedStrings.
	private static String decodeString(int firstAdjustment, int widthAdjustment, int lengthAdjustment) {

		// The output length is twice lengthAdjustment plus 72, and the first output byte is 104
		// minus four times widthAdjustment. Each later byte is the previous value minus the next
		// table byte plus one. Table reads start at index firstAdjustment + 5, so length − 1
		// entries are consumed.
		int length = lengthAdjustment * 2 + 72;
		byte[] decodedBytes = new byte[length];
		int readPos = firstAdjustment + 4;
		int current = 104 - widthAdjustment * 4;
		for (int i = 0; ; i++) {
			readPos++;
			// The cast keeps only the low eight bits, so the running value may leave the byte
			// range and wrap.
			decodedBytes[i] = (byte) current;
			if (i == length - 1) {
				// This high-byte constructor gives each char the byte's unsigned value with a zero
				// high byte.
				return new String(decodedBytes, 0);
			}
			current = current - encodedStrings[readPos] + 1;
		}
	}
}
