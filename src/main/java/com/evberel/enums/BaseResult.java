package com.evberel.enums;

/**
 * The baseResult of a server answer, as the server writes it.
 */
public enum BaseResult {
	ok,
	failed
}
