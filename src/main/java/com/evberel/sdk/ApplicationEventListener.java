package com.evberel.sdk;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.ui.dialog.GenericSimpleDialog;

/**
 * Callbacks the host app implements and registers with SdkManager. When none is registered,
 * SdkManager answers false, or null for onStartOpenFileIntent.
 */
public interface ApplicationEventListener {
	
	/**
	 * Kinds of failure passed to onSDKError.
	 */
	public enum SDKError {
		ActivityNotFound,
		WorkstepListIsNull,
		WorkstepDocumentIsNull,
		FileWriteError,
		OutOfMemoryError
	}
	
	/**
	 * A service ended with a webservice error code
	 * @param wsResult     The webserviceresult
	 * @param wsCall       The call 
	 * @return             Return true to show the user a dialog
	 */
	public boolean onWebServiceResultError(WebServiceResult wsResult, WebServiceCall wsCall, Exception exception);
	
	/**
	 * The app should start the opening file intent
	 * @return             The file, that should be opened. Return an 
	 *                     empty string, to leave it to the sdk
	 */
	public String onStartOpenFileIntent();
	
	/**
	 * The SDK shows a dialog to the user
	 * @param dialogType   The dialog choose by the type
	 * @return             Return true, if the application will handle 
	 *                     this message
	 */
	public boolean onShowDialog(GenericSimpleDialog.DialogType dialogType);
	
	/**
	 * An SDK error occured
	 * @return             Return true, if the application will handle 
	 *                     this message
	 */
	public boolean onSDKError(SDKError error, Exception exception);
}
