/*
 * Immutable pair from a page image fetch: a WebServiceResult status plus the PNG bytes, the array
 * stored and returned as is.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;

public class RetrievePagePNGReturnTypeClass {

	private byte[] pagePNGbytes;
	private WebServiceResult result;
	
	public RetrievePagePNGReturnTypeClass(WebServiceResult pResult, byte[] pagePNGbytes) {
		this.result = pResult;
		this.pagePNGbytes = pagePNGbytes;
	}
	
	public WebServiceResult getResult() {
		return result;
	}
	public byte[] getPagePNGbytes() {
		return pagePNGbytes;
	}

}
