/*
 * Holds one device id for a list row; setLicenceId and getdeviceId write and read the same field.
 */
package com.evberel.helper;

public class LicenseDeviceRowItem {

	private String deviceId;

	public LicenseDeviceRowItem() {
		// Empty constructor...
	}

	public LicenseDeviceRowItem(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getdeviceId() {
		return deviceId;
	}

	public void setLicenceId(String deviceId) {
		this.deviceId = deviceId;
	}

}
