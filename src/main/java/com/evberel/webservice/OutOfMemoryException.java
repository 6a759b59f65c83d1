package com.evberel.webservice;

/**
 * Thrown in place of an OutOfMemoryError that occurred during a web service call or while parsing
 * its answer, so that callers can report it as a result.
 */
public class OutOfMemoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public OutOfMemoryException(String message) {
		super(message);
	}
}
