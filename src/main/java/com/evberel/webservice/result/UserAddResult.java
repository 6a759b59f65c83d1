/*
 * Reads a user-add SOAP response: it stores the request ID and the BaseResult, and for any outcome
 * other than ok it also builds an ErrorResult from errorInfo.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;

import org.ksoap2.serialization.SoapObject;

public class UserAddResult extends AbstractWebServiceResult {

	private BaseResult baseResult;
	
	private ErrorResult errorInfo;
	
	public UserAddResult(SoapObject resultInfo) {
		SoapObject userAddResult = (SoapObject) resultInfo.getProperty("User_Add_v1Result");
		
		mRequestId = userAddResult.getPrimitivePropertySafelyAsString("requestID");
		
		baseResult = BaseResult.valueOf(userAddResult.getPrimitivePropertySafelyAsString("baseResult"));
		
		// check if result was ok
		if(baseResult != BaseResult.ok) {
			SoapObject errorInfoObject = (SoapObject)userAddResult.getProperty("errorInfo"); 
			errorInfo = new ErrorResult(errorInfoObject);
		}
	}

	/**
	 * Null when getBaseResult() is ok.
	 */
	public ErrorResult getErrorInfo() {
		return errorInfo;
	}

	public BaseResult getBaseResult() {
		return baseResult;
	}
}
