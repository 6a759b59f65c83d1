/*
 * Cancels a task on the server by its id with the SOAP cancelTask_V1 call, run on a background
 * thread. The outcome goes to the listener's handleCancelTaskAsyncTaskResult. A successful
 * response becomes a CancelTaskResult. Failures become an ErrorResult with one of the same fixed
 * keys the other tasks use, but nothing is logged here. The result is stored in a field so that
 * onPostFinished can deliver it after onPostExecute has already run.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;

import com.evberel.ui.SignOnPhoneActivity;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.CancelTaskResult;
import com.evberel.webservice.result.ErrorResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareCancelTaskResultAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {

	private AbstractWebServiceResult result;
	private WebService webService;
	private String taskId;

	public ConfigChangeAwareCancelTaskResultAsyncTask(
			ConfigChangeAwareAsyncTaskListener listener, WebService webService,
			String taskId) {
		super(listener);
		this.webService = webService;
		this.taskId = taskId;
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
		// Uses the caller's executor only where executeOnExecutor exists, from Honeycomb on; older
		// versions use execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(executor);
		} else {
			execute();
		}
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {
		// The narrower catches must stay ahead of IOException and Exception. Otherwise their
		// exceptions would be classed as plain network or generic errors, or the code would not
		// compile.
		try {
			SoapObject response;
			SignOnPhoneActivity.getServerVersion();
			// only the V1 call exists for cancelling a task
			response = webService.cancelTask_V1(taskId);
			result = new CancelTaskResult(response);
		} catch (OutOfMemoryException e) {
			result = new ErrorResult("OutOfMemoryError", "");
		} catch (MalformedURLException e) {
			result = new ErrorResult("MalformedURLError", "");
		} catch (UnknownHostException e) {
			result = new ErrorResult("Network_Generic_Error", "");
		} catch (IOException e) {
			String message = e.getMessage();
			// For example, an IOException whose message contains "401" becomes
			// BadPasswordException and one containing "404" becomes MalformedURLError. A null
			// message falls through to Network_Generic_Error.
			if (message != null && message.contains("401")) {
				// bad username and/or password
				result = new ErrorResult("BadPasswordException", "");

			} else if (message != null && message.contains("404")) {
				result = new ErrorResult("MalformedURLError", "");
			} else {
				result = new ErrorResult("Network_Generic_Error", "");
			}
		} catch (WebServiceWrongResultException | XmlPullParserException
				| WebServiceSoapFaultException e) {
			// Wrong-result, XML parse and SOAP fault errors share one branch and one key. A
			// multi-catch like this is legal only because none of the three types is a subclass of
			// another.
			result = new ErrorResult("WebService_Generic_Error", "");
		} catch (Exception e) {
			// Any remaining Exception also becomes WebService_Generic_Error, so doInBackground
			// returns a result instead of failing.
			result = new ErrorResult("WebService_Generic_Error", "");
		}
		return result;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (mListener == null) {
			// no listener attached, the result is not delivered
		} else {
			mListener.handleCancelTaskAsyncTaskResult(result);
		}
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			// no listener attached, the result is not delivered
		} else {
			mListener.handleCancelTaskAsyncTaskResult(result);
		}
	}
}
