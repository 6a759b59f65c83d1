package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.util.Log;

import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.EnrollmentResult;
import com.evberel.webservice.result.ErrorResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareEnrollmentTask extends ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> {
	
	private static final String logTag = ConfigChangeAwareEnrollmentTask.class.getSimpleName();
	
	/**
	 * Selects which WebService enrollment call doInBackground makes.
	 */
	public static enum EnrollSignatureVersion {
		/** Uses enrollSignatureV1 */
		V1, 
		/** Uses enrollSignatureV2 */
		V2, 
		/** Uses enrollSignatureV3 */
		V3
	};
	
	private String userName;
	private String password;
	private String documentId;
	private String signatureName;
	private boolean enrollFlag;
	private String[] extraValues;
	private EnrollSignatureVersion signatureVersion;
	private AbstractWebServiceResult result;
	private WebService webService;
	
	
	/**
	 * Enrollment correspondend to enrollSignatureV1.
	 * In case of success, the result will be an EnrollmentResult instance, otherwise an ErrorResult
	 * 
	 * @param listener The task's listener, which will be informed about the result in the end
	 * @param webService The WebService object to use
	 * @param userName The username for enrollment
	 * @param password The password for enrollment
	 * @param enrollFlag The enroll flag
	 * @param extraValues The extra values
	 * 
	 * @see WebService#enrollSignatureV1(String, String, boolean, String[])
	 */
	public ConfigChangeAwareEnrollmentTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, 
			String userName, String password, boolean enrollFlag, 
			String[] extraValues) {
		super(listener);
		this.webService = webService;
		this.userName = userName;
		this.password = password;
		this.enrollFlag = enrollFlag;
		this.extraValues = extraValues;
		// Only this constructor sets userName and password, which V1 needs.
		this.signatureVersion = EnrollSignatureVersion.V1;
	}
	
	/**
	 * Enrollment correspondend to enrollSignatureV2.
	 * In case of success, the result will be an EnrollmentResult instance, otherwise an ErrorResult
	 * 
	 * @param listener The task's listener, which will be informed about the result in the end
	 * @param webService The WebService
	 * @param documentId The documentId
	 * @param enrollFlag The enroll flag
	 * @param extraValues The extra values
	 * @see WebService#enrollSignatureV2(String, boolean, String[])
	 */
	public ConfigChangeAwareEnrollmentTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, 
			String documentId, boolean enrollFlag , String[] extraValues) {
		super(listener);
		this.webService = webService;
		this.documentId = documentId;
		this.enrollFlag = enrollFlag;
		this.extraValues = extraValues;
		this.signatureVersion = EnrollSignatureVersion.V2;
	}
	
	/**
	 * Enrollment with documentId and workstepId, using the given signature version.
	 * In case of success, the result will be an EnrollmentResult instance, otherwise an ErrorResult
	 * 
	 * @param listener The task's listener, which will be informed about the result in the end
	 * @param webService The WebService
	 * @param documentId The documentId
	 * @param workstepId The workstepId
	 * @param enrollFlag The enroll flag
	 * @param extraValues The extra values
	 * @param signatureVersion The enrollment call to use
	 * @see WebService#enrollSignatureV3(String, String, boolean, String[])
	 */
	public ConfigChangeAwareEnrollmentTask(ConfigChangeAwareAsyncTaskListener listener, WebService webService, 
			String documentId, String workstepId, boolean enrollFlag , String[] extraValues,
			EnrollSignatureVersion signatureVersion) {
		super(listener);
		this.webService = webService;
		this.documentId = documentId;
		// The workstep ID is kept as signatureName and passed to enrollSignatureV3.
		this.signatureName = workstepId;
		this.enrollFlag = enrollFlag;
		this.extraValues = extraValues;
		// Caller-chosen version. V1 here would use userName and password, which this constructor
		// leaves null.
		this.signatureVersion = signatureVersion;
	}
	
	@Override
	public ConfigChangeAwareAsyncTask<Void, Void, AbstractWebServiceResult> clone() {
		return null;
	}

	@Override
	public WebService getWebService() {
		return this.webService;
	}

	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor) {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			this.executeOnExecutor(executor);
        else
			this.execute();
	}

	@Override
	protected AbstractWebServiceResult doInBackground(Void... params) {
		try {
			SoapObject value;
			// Any version other than V1 or V2, including null, falls through to enrollSignatureV3.
			if (signatureVersion == EnrollSignatureVersion.V1) {
				value = webService.enrollSignatureV1(userName, password, enrollFlag, extraValues);
			} else if (signatureVersion == EnrollSignatureVersion.V2) {
				value = webService.enrollSignatureV2(documentId, enrollFlag, extraValues);
			} else {
				value = webService.enrollSignatureV3(documentId, signatureName, enrollFlag, extraValues);
			}
			result = new EnrollmentResult(value);
		} catch (OutOfMemoryException e) {
			// Errors are reported as name strings with an empty second argument, e.g.
			// "OutOfMemoryError".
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
			// Plain substring test: any message containing "401" anywhere, even inside a longer
			// number such as "4010", counts as a bad password.
			if (message != null && message.contains("401")) {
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
			result = new ErrorResult("WebService_Generic_Error", "");
			Log.e(logTag, "Other error", e);
		}
		return result;
	}

	@Override
	protected void onPostExecute(AbstractWebServiceResult result) {
		if (mListener == null) {
			new StringBuilder("ConfigChangeAwareAsyncEnrollmentTask, onPostExecute() for task ").append(this.mTaskID)
					.append(" skipped -- no mListener, Status: ").append(this.getStatus());
		} else {
			this.mListener.handleEnrollmentTaskResult(result);
		}
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			new StringBuilder("ConfigChangeAwareAsyncEnrollmentTask, onPostFinished() for task ").append(this.mTaskID)
					.append(" skipped -- no mListener, Status: ").append(this.getStatus());
		} else {
			// Delivers the result field saved by doInBackground.
			this.mListener.handleEnrollmentTaskResult(result);
		}		
	}
}
