/*
 * Runs the SOAP profile_Add_v1 call for one profile name, value and enabled flag off the UI
 * thread, then hands the outcome to the attached listener. doInBackground turns the response into
 * an AddProfileResult, or maps each failure to an ErrorResult with a fixed error key, stores it in
 * the result field and returns it. onPostExecute delivers the returned value to
 * handleAddProfileResult. onPostFinished delivers the stored field, so the result can be handed
 * again to whichever listener is attached at that moment.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.AddProfileResult;
import com.evberel.webservice.result.ErrorResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareAddProfileTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {
	private static final String logTag = ConfigChangeAwareAddProfileTask.class.getSimpleName();
	
	/**
	 * Written by doInBackground and read by onPostFinished; it stays null until the background
	 * call has finished.
	 */
	private AbstractWebServiceResult result;
	private WebService webService;
	private String profileName;
	private String profileValue;
	private boolean enabled;

	public ConfigChangeAwareAddProfileTask(
			ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String profileName,String profileValue,boolean enabled) {
		super(listener);
		this.webService = webService;
		this.profileName = profileName;
		this.profileValue = profileValue;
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
		// executeOnExecutor exists only from Honeycomb on, which is why the NewApi lint check is
		// suppressed; on older devices the task runs through plain execute() and the given
		// executor is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(executor);
		} else {
			execute();
		}
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {
		// The catch order matters: MalformedURLException and UnknownHostException are subclasses
		// of IOException and must come before it, so the IOException branch only sees the
		// remaining I/O failures.
		try {
			SoapObject response;
			response = webService.profile_Add_v1(profileName, profileValue, enabled);
			result = new AddProfileResult(response);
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
			// The HTTP status is found by a substring search of the message. For example, a
			// message containing "401" gives BadPasswordException and one containing "404" gives
			// MalformedURLError. A null message or any other text gives Network_Generic_Error.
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
			// Catches any other Exception, including runtime exceptions from the call or from
			// building AddProfileResult, so the listener still gets an ErrorResult instead of the
			// task failing.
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
			mListener.handleAddProfileResult(result);
		}
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			// no listener attached, the result is not delivered
		} else {
			mListener.handleAddProfileResult(result);
		}
	}
}
