/*
 * Adds one user through the SOAP user_Add_v1 call on a background thread and reports the outcome
 * to the attached listener through handleAddBioUserResult. The call's response becomes a
 * UserAddResult. Every caught failure becomes an ErrorResult with a fixed key, and each one is
 * also logged with its exception. The result is kept in a field as well as returned, because
 * onPostFinished reads the field rather than a parameter.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.ErrorResult;
import com.evberel.webservice.result.UserAddResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareBioUserAddTask extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	private static final String logTag = ConfigChangeAwareBioUserAddTask.class.getSimpleName();
	
	/**
	 * Null until doInBackground completes, so an earlier onPostFinished hands null to the
	 * listener.
	 */
	private AbstractWebServiceResult result;
	private WebService webService;
	private String userName;
	private String userPassword;
	private boolean enabled;

	public ConfigChangeAwareBioUserAddTask(
			ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String userName,String userPassword,boolean enabled) {
		super(listener);
		this.webService = webService;
		this.userName = userName;
		this.userPassword = userPassword;
		this.enabled = enabled;
	}

	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}

	@Override
	public WebService getWebService() {
		return webService;
	}

	@Override
	@SuppressLint("NewApi")
	public void start(Executor executor) {
		// Below Honeycomb executeOnExecutor is unavailable, so the task falls back to execute()
		// and does not use the executor passed in.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(executor);
		} else {
			execute();
		}
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {
		// The specific catches come before the broader ones: the URL and host exceptions before
		// IOException, and Exception last. Any later order would make the compiler reject the
		// narrower catch as already handled.
		try {
			SoapObject response;
			response = webService.user_Add_v1(userName, userPassword,enabled);
			result = new UserAddResult(response);
		} catch (OutOfMemoryException e) {
			result = new ErrorResult("OutOfMemoryError", "");
			Log.e(logTag, "OutOfMemoryError", e);
		} catch (MalformedURLException e) {
			result = new ErrorResult("MalformedURLError", "");
			Log.e(logTag, "MalformedURLException", e);
		} catch (UnknownHostException e) {
			result = new ErrorResult("Network_Generic_Error", "");
			Log.e(logTag, "Unable to resolve host!", e);
		} catch (IOException e) {
			String message = e.getMessage();
			// Classifies by the message text only. For example, "...status: 401" maps to
			// BadPasswordException and "...404..." maps to MalformedURLError. Anything else, or no
			// message, maps to Network_Generic_Error.
			if (message != null && message.contains("401")) {
				// bad username and/or password
				result = new ErrorResult("BadPasswordException", "");
				Log.e(logTag, "BadPasswordException", e);

			} else if (message != null && message.contains("404")) {
				result = new ErrorResult("MalformedURLError", "");
				Log.e(logTag, "Bad Url!", e);
			} else {
				result = new ErrorResult("Network_Generic_Error", "");
				Log.e(logTag, "Network_Generic_Error", e);
			}
		} catch (WebServiceWrongResultException e) {
			result = new ErrorResult("WebService_Generic_Error", "");
			Log.e(logTag, "WebService_Generic_Error", e);
		} catch (XmlPullParserException e) {
			result = new ErrorResult("WebService_Generic_Error", "");
			Log.e(logTag, "WebService_Generic_Error", e);
		} catch (WebServiceSoapFaultException e) {
			result = new ErrorResult("WebService_Generic_Error", "");
			Log.e(logTag, "WebService_Generic_Error", e);
		} catch (Exception e) {
			// The final catch turns every remaining Exception into WebService_Generic_Error,
			// logged as "Other error".
			result = new ErrorResult("WebService_Generic_Error", "");
			Log.e(logTag, "Other error", e);
		}
		// Returns either the parsed UserAddResult or an ErrorResult; the same object is also kept
		// in the field for onPostFinished.
		return result;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (mListener == null) {
			// no listener attached, the result is not delivered
		} else {
			mListener.handleAddBioUserResult(result);
		}
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			// no listener attached, the result is not delivered
		} else {
			mListener.handleAddBioUserResult(result);
		}
	}
}
