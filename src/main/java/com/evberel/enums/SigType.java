/*
 * Plain signature-type names, with catch-all any, NONE and UNKNOWN values.
 */
package com.evberel.enums;

public enum SigType {

	biometricsignature,
	biometricsignature_and_localcertificate,
	localcertificate,
	any,
	
	NONE,
	UNKNOWN
}
