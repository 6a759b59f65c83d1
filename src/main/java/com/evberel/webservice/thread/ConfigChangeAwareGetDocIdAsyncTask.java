/*
 * Runs one background call that fetches a workstep's document images through
 * AsyncMethods.getWorkstepDocumentImages_v2. Callers fill mWorkstepId, mWebService,
 * mServerConvertpdf2jpgConfig and the transaction XML before start. The call's web-service result
 * and exception are copied into mResult, and its workstep controller result into
 * mWorkstepControllerResult. When a listener is set, onPostExecute, onCancelled and onPostFinished
 * each stamp the task ID on a result and hand it to handleGetDocIdTaskResult.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.concurrent.Executor;

import org.jdom2.Element;

public class ConfigChangeAwareGetDocIdAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType> {
	
	/**
	 * Transaction XML passed unchanged to the image request; it is read and written only through
	 * the getter and setter so cloneInto can copy it.
	 */
	private String transactionInformationXMLString = null; 
	public WebService mWebService;
	public GenericWebServiceAsyncTaskReturnType mResult;
	public WorkstepControllerResult mWorkstepControllerResult;
	public String mWorkstepId = null;
	public Element mServerConvertpdf2jpgConfig = null;
	protected  Context mContext;
	
	public ConfigChangeAwareGetDocIdAsyncTask(
			ConfigChangeAwareAsyncTaskListener listener,
			Context context) {
		super(listener);
		// generate random task ID
		mTaskID = DeviceUuidFactory.generateRandomUUIDString();
		mContext = context;
		// Created here so doInBackground, onCancelled and onPostFinished always have a non-null
		// object to fill or deliver.
		mResult = new GenericWebServiceAsyncTaskReturnType();
	}

	@Override
	public ConfigChangeAwareGetDocIdAsyncTask clone() {
		ConfigChangeAwareGetDocIdAsyncTask result = new ConfigChangeAwareGetDocIdAsyncTask(
				mListener,
				mContext);
		cloneBaseMembers(result);
		// cloneInto copies references, so the clone and this task share one mResult, WebService
		// and config Element, and a result written by either is seen by both.
		return cloneInto(result);
	}
	public ConfigChangeAwareGetDocIdAsyncTask cloneInto(
			ConfigChangeAwareGetDocIdAsyncTask result) {
		result.setTransactionInformationXMLString(this
				.getTransactionInformationXMLString());
		result.mWebService = mWebService;
		result.mResult = mResult;
		result.mWorkstepControllerResult = mWorkstepControllerResult;
		result.mWorkstepId = mWorkstepId;
		result.mSyncStateId =mSyncStateId;
		result.mServerConvertpdf2jpgConfig = mServerConvertpdf2jpgConfig;
		return result;
	}

	public String getTransactionInformationXMLString() {
		return transactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(
			String transactionInformationXMLString) {
		this.transactionInformationXMLString = transactionInformationXMLString;
	}

	protected void onPreExecute() {
		// any initialization can happen here
	}
	@SuppressLint("NewApi")
	@Override
	public void start(Executor exec) {
		// call execute based on the current API level
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(exec);
		} else {
			execute();
		}
	}
	
	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... params){
			// Cleared first so the field does not keep a previous run's value while the new
			// request is in progress.
			mWorkstepControllerResult = null;
			GenericWorkstepControllerReturnTypeClass result = AsyncMethods.getWorkstepDocumentImages_v2( 
					mWorkstepId,
					mWebService,
					mServerConvertpdf2jpgConfig, 
					transactionInformationXMLString);

			mWorkstepControllerResult = result.getWorkstepControllerResult();
			// Only the outcome and exception are copied here; the task ID is added later, when the
			// result is delivered.
			mResult.setResult(result.getWebServiceResult());
			mResult.setException(result.getException());
			
		return mResult;
	}
		
	@Override
	protected void onCancelled(GenericWebServiceAsyncTaskReturnType result) {
		
		if (mListener != null) {
			// The framework can pass null to onCancelled, so the shared mResult is delivered
			// instead.
			if (result == null) {
				result = mResult;
			}
			result.setTaskID(mTaskID);
			mListener.handleGetDocIdTaskResult(result);
		}
	}

	@Override
	protected void onPostExecute( GenericWebServiceAsyncTaskReturnType result) {
		
		if (mListener != null) {
			result.setTaskID( mTaskID );
			mListener.handleGetDocIdTaskResult( result );
		}
	}

	@Override
	public void onPostFinished() {
		if (mListener != null) {
			// Uses the stored mResult rather than a parameter, so a finished task's outcome can be
			// delivered again to the current listener.
			mResult.setTaskID( mTaskID );
			mListener.handleGetDocIdTaskResult( mResult );
		}
	}
	
	@Override
	public WebService getWebService() {
		return mWebService;
	}

}
