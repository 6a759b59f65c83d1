package com.evberel.enums;

/**
 * enumeration containing the available application types.
 */
public enum AppType {
	
	/**
	 * The S4A application.
	 */
	SIGNificant4Android,
	/**
	 * The enrollment application.
	 */
	Enrollment,
	/**
	 * The SOP application.
	 */
	SignOnPhone,
	
	/**
	 * unknown, do not use.
	 */
	unknown
	
}
