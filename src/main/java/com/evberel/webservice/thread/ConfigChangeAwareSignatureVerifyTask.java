/*
 * Asks the web service in the background to verify a user by a signature, optionally scoped to one
 * profile, and reports a SignatureVerifyResult or an ErrorResult to the listener. Which service
 * method is called depends only on whether a profile name was supplied; the four-argument
 * constructor sets it to null, which selects the user-only check. Every failure branch both builds
 * an ErrorResult with a fixed key and logs the exception under the class's simple name. The result
 * is stored in a field and returned, so onPostExecute and onPostFinished deliver the same object.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.SignatureVerifyResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareSignatureVerifyTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {
	/**
	 * Tag for the Log.e calls, taken from the class itself so it matches the class name.
	 */
	private static final String logTag = ConfigChangeAwareSignatureVerifyTask.class.getSimpleName();
	private WebService webService;
	private AbstractWebServiceResult result;

	private String userName;
	/**
	 * Null selects the user-only verification; any non-null value, even an empty string, selects
	 * the profile check.
	 */
	private String profileName;
	private String signature;

	public ConfigChangeAwareSignatureVerifyTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String userName, String profileName, String signature) {
		super(listener);
		this.webService = webService;
		
		this.userName = userName;
		this.profileName = profileName;
		this.signature = signature;
	}

	/**
	 * Same as the five-argument form with profileName fixed to null.
	 */
	public ConfigChangeAwareSignatureVerifyTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, String userName, String signature) {
		super(listener);
		this.webService = webService;
		
		this.userName = userName;
		this.profileName = null;
		this.signature = signature;
	}

	
	@Override
	public WebService getWebService() {
		return this.webService;
	}

	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor) {
		// executeOnExecutor exists from API 11 on; older devices use execute(), which ignores the
		// executor argument.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.executeOnExecutor(executor);
		} else {
			this.execute();
		}
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {
		try {
			SoapObject soapResult;

			/**
			 * If profile name given then call the respective web service method
			 */
			if (profileName != null) {
				// dynamic-to-dynamic
				soapResult = webService.verifyUserProfileBySignatureDynamicToDynamic_v1(userName, profileName, signature);
			}
			else {
				// dynamic-to-dynamic
				soapResult = webService.verifyUserBySignatureDynamicToDynamic_v1(userName, signature);
			}

			// Both service methods return a SoapObject, so one result type wraps whichever branch
			// ran.
			result = new SignatureVerifyResult(soapResult);
		} catch (OutOfMemoryException e) {
			// The OutOfMemoryException caught here is the web service package's own type, reported
			// under the key OutOfMemoryError.
			result = new ErrorResult("OutOfMemoryError", "");
			Log.e(logTag, "OutOfMemoryError", e);
		} catch (MalformedURLException e) {
			result = new ErrorResult("MalformedURLError", "");
			Log.e(logTag, "MalformedURLException", e);
		} catch (UnknownHostException e) {
			result = new ErrorResult("Network_Generic_Error", "");
			Log.e(logTag, "Unable to resolve host!", e);
		} catch (IOException e) {
			// problems calling webservice (404: not found; 401: authentication problems)
			if (e.getMessage() == null) {
				result = new ErrorResult("Network_Generic_Error", "");
				Log.e(logTag, "Network_Generic_Error", e);
			} else if (e.getMessage().contains("401")) {
				// 401 is tested before 404, so a message carrying both codes, e.g. "401 after
				// 404", is treated as a bad password.
				result = new ErrorResult("BadPasswordException", "");
				Log.e(logTag, "BadPasswordException", e);
			} else if (e.getMessage().contains("404")) {
				// The listener receives a 404 under the same key as a malformed URL.
				result = new ErrorResult("MalformedURLError", "");
				Log.e(logTag, "Bad Url2!", e);
			} else {
				result = new ErrorResult("Network_Generic_Error", "");
				Log.e(logTag, "Network_Generic_Error", e);
			}
		} catch (WebServiceWrongResultException e) {
			// This handler and the next two give the same key and log message, so only the logged
			// exception shows which failure occurred.
			result = new ErrorResult("WebService_Generic_Error", "");
			Log.e(logTag, "WebService_Generic_Error", e);
		} catch (XmlPullParserException e) {
			result = new ErrorResult("WebService_Generic_Error", "");
			Log.e(logTag, "WebService_Generic_Error", e);
		} catch (WebServiceSoapFaultException e) {
			result = new ErrorResult("WebService_Generic_Error", "");
			Log.e(logTag, "WebService_Generic_Error", e);
		} catch (Exception e) { // catch others
			result = new ErrorResult("WebService_Generic_Error", "");
			Log.e(logTag, "Other error", e);
		}

		return result;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (mListener == null) {
			// no listener attached, the result is not delivered
		} else {
			mListener.handleSignatureVerifyResult(result);
		}
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			// no listener attached, the result is not delivered
		} else {
			// Passes the stored field, which is null if doInBackground has not run yet.
			mListener.handleSignatureVerifyResult(result);
		}
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}
}
