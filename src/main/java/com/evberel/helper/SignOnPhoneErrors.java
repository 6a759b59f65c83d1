package com.evberel.helper;

/**
 * Error codes used by SignOnPhone
 *
 */
public class SignOnPhoneErrors {
    // The token has already been processed and is no longer available.
    public static final String ERROR_TASK_ALREADY_PROCESSED = "ERR0005";
    //The token did not reference any valid task
    public static final String ERROR_NO_TASK_FOUND = "ERR0002";
    // The token has an invalid length.
    public static final String ERROR_TOKEN_INVALID_LENGTH = "ERR0003";
    // The referenced task does not have the type required by the client.
    public static final String ERROR_TOKEN_WRONG_TASK_TYPE = "ERR0006";
    // The referenced task has no description.
    public static final String ERROR_TOKEN_TASK_HAS_NO_DESCRIPTION = "ERR0004";
    // The referenced task has been modified.
    public static final String ERROR_TOKEN_WAS_MODIFIED = "ERR0007";
        
	// if SignOnPhone service has no token stored 
	public static final String ERROR_TOKEN_DOES_NOT_EXIST_ANYMORE = "Token does not exist anymore";
	// a bad password was used
	public static final String ERROR_BAD_PASSWORD_EXCEPTION = "BadPasswordException";

}
