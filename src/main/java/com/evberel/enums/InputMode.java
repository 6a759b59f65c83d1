package com.evberel.enums;

/**
 * enumeration describing the input modes the SDK might have
 *
 */
public enum InputMode {
	
	/**
	 * The document is in an input mode for filling form fields.
	 */
	FormField,
	
	/**
	 * The document is in an input mode for creating and editing text annotations.
	 */
	TextAnnotation,
	
	/**
	 * The document is in an input mode for locking fields of the document.
	 */
	DocumentLock,
	
	/**
	 * The document is in an input mode that disables all input functions.
	 */
	None

}
