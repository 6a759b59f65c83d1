package com.evberel.webservice.result;

/**
 * Base of the results that the biometric and sign-on-phone web service tasks hand to their
 * listeners.
 */
public abstract class AbstractWebServiceResult {

	/** The request id the server returned, where the call has one. */
	protected String mRequestId;

	public String getRequestId() {
		return mRequestId;
	}
}
