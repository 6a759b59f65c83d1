package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.ProductUsageReport;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.Date;
import java.util.concurrent.Executor;

import org.jdom2.Element;

/**
 * Asynchronous task for creating a workstep.
 */
public class ConfigChangeAwareCreateWorkstepAsyncTask extends ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType> {


	/**
	 * Sent with every web service call in doInBackground; may be null, since the constructor
	 * clears it.
	 */
	private String transactionInformationXMLString;
	protected Context mContext;
	public WebService mWebService;
	public GenericWebServiceAsyncTaskReturnType mResult;
	public String mWorkstepId;
	public WorkstepControllerResult mWorkstepControllerResult;
	public PDFDocument mPDFDocument;
	public Element mWorkstepConfig;
	
	public ProductUsageReport mProductUsageReport;
	public WebServiceCall mWebServiceToCall;

	
	/**
	 * Konstruktor
	 * 
	 * @param listener the listener
	 * @param context the context
	 */
	public ConfigChangeAwareCreateWorkstepAsyncTask(ConfigChangeAwareAsyncTaskListener listener, Context context){
		super(listener);

		// Set Random Task ID
		this.mTaskID = DeviceUuidFactory.generateRandomUUIDString();
		
		this.transactionInformationXMLString = null;

		this.mWorkstepId = null;
		this.mPDFDocument = null;
		this.mContext = context;
		// Created up front so doInBackground and onPostFinished can write to it without a null
		// check.
		this.mResult = new GenericWebServiceAsyncTaskReturnType();
	}
	
	/**
	 * Returns a clone of this AsyncTask.
	 * 
	 * @return the cloned AsyncTask
	 */
	@Override
	public ConfigChangeAwareCreateWorkstepAsyncTask clone() {
		// The constructor assigns a new random task ID, and this method does not copy mTaskID
		// itself.
		ConfigChangeAwareCreateWorkstepAsyncTask task = new ConfigChangeAwareCreateWorkstepAsyncTask(this.mListener, this.mContext);
		cloneBaseMembers(task);
		cloneInto(task);
		
		return task;
	}

	/**
	 * cloneInto method.
	 * Copies all member variables to the param target.
	 * 
	 * @param target the task to which the member variables shall be copied
	 * @return the param target with updated member variables
	 */
	public ConfigChangeAwareCreateWorkstepAsyncTask cloneInto(ConfigChangeAwareCreateWorkstepAsyncTask target) {
		target.setTransactionInformationXMLString(getTransactionInformationXMLString());
		target.mWebService = this.mWebService;
		// Copies the reference, so original and clone write into and deliver the same result
		// object.
		target.mResult = this.mResult;
		target.transactionInformationXMLString = this.transactionInformationXMLString;
		target.mWorkstepId = this.mWorkstepId;
		target.mWorkstepControllerResult = this.mWorkstepControllerResult;
		target.mPDFDocument = this.mPDFDocument;
		target.mWorkstepConfig = this.mWorkstepConfig;
		target.mProductUsageReport = this.mProductUsageReport;
		target.mSyncStateId = this.mSyncStateId;
		target.mWebServiceToCall = this.mWebServiceToCall;

		return target;
	}

	/**
	 * Returns the transactionInformationXMLString.
	 *
	 * @return the transactionInformationXMLString
	 */
	public String getTransactionInformationXMLString() {
		return transactionInformationXMLString;
	}

	/**
	 * Sets the transactionInformationXMLString
	 *
	 * @param transactionInformationXMLString the transactionInformationXMLString to set
	 */
	public void setTransactionInformationXMLString(
			String transactionInformationXMLString) {
		this.transactionInformationXMLString = transactionInformationXMLString;
	}

	@Override
	protected void onPreExecute() {
	}

	/**
	 * Starts this task.
	 *
	 * @param executor the executor
	 */
	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor) {
		// executeOnExecutor exists only from Honeycomb on; older devices fall back to execute()
		// and ignore the given executor.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.executeOnExecutor(executor);
		} else {
			this.execute();
		}
	}	
	
	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... args) {


		// mWebServiceToCall must be set before start; switching on a null enum throws
		// NullPointerException. Any other value does nothing and returns the untouched mResult.
		switch (mWebServiceToCall) {
			case CreateAdhocWorkstepAfterUploadWithPassword:
				// Cleared so a value from an earlier run cannot be mistaken for this run's
				// outcome.
				this.mWorkstepControllerResult = null;

				try {
					String sWorkstepControllerResult = this.mWebService.SetPassword_v2(this.mPDFDocument.getDocId(), this.mPDFDocument.mDocumentPassword, this.getTransactionInformationXMLString());
					WorkstepControllerResult passwordResult = WorkstepControllerResult.FromXmlString(sWorkstepControllerResult);
					// A failed password check leaves the switch with ReadPasswordRequiredError, so
					// no workstep is created and no usage report is sent.
					if (passwordResult.mBaseResult == BaseResult.failed) {
						this.mResult.setResult(WebServiceResult.ReadPasswordRequiredError);
						break; // es muss das Passwort explizit eingegeben werden
					}
				} catch (Exception e) {
					// Any exception here also ends the switch before workstep creation.
					e.printStackTrace();
					this.mResult.setResult(WebServiceResult.WebService_Generic_Error);
					this.mResult.setException(e);
					break;
				}

				// Password accepted, continue with creating the workstep
			case CreateAdhocWorkstepAfterUpload:
				// Reached directly, or by fall-through after the password was accepted.
				this.mWorkstepControllerResult = null;

				// mWorkstepDocument comes from the base class. Only an existing document whose ID
				// starts with "template_" goes through createWorkstepAdobe; everything else,
				// including no document, creates an ad hoc workstep.
				if (this.mWorkstepDocument != null && (this.mWorkstepDocument.getWorkstepId().startsWith("template_"))) {
					CreateWorkstepResult result = AsyncMethods.createWorkstepAdobe(this.mWebService, this.mPDFDocument, this.mWorkstepConfig, this.getTransactionInformationXMLString());
					this.mWorkstepControllerResult = result.getWorkstepControllerResult();
					mResult.setResult(result.getWebServiceResult());
					mResult.setException(result.getException());
					// Success needs all three: the WorkstepAdobeCreated code, a non-null
					// controller result and BaseResult.ok. On failure the server ID stays unset
					// and the error is only logged.
					if ((mResult.getResult() != WebServiceResult.WorkstepAdobeCreated) || (result.getWorkstepControllerResult() == null) || (result.getWorkstepControllerResult().mBaseResult != BaseResult.ok)) {
						Log.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createWorkstepAdobe.");
						if ((this.mWorkstepControllerResult != null) && (this.mWorkstepControllerResult.mErrorInfo != null)) {
							Log.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createWorkstepAdobe: " + this.mWorkstepControllerResult.mErrorInfo.ErrorMessage);
						}
					}
					else {
						this.mWorkstepDocument.setWorkstepIdOnServer(result.getWorkstepId());
					}
				}
				else {
					CreateWorkstepResult result = AsyncMethods.createAdhocWorkstep(this.mWebService, this.mPDFDocument, this.mWorkstepConfig, this.getTransactionInformationXMLString());
					this.mWorkstepControllerResult = result.getWorkstepControllerResult();
					mResult.setResult(result.getWebServiceResult());
					mResult.setException(result.getException());
					// Same three-part success test as the template branch, with
					// AdhocWorkstepCreated as the expected code.
					if ((mResult.getResult() != WebServiceResult.AdhocWorkstepCreated) || (result.getWorkstepControllerResult() == null) || (result.getWorkstepControllerResult().mBaseResult != BaseResult.ok)) {
						Log.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createAdhocWorkstep.");
						if ((this.mWorkstepControllerResult != null) && (this.mWorkstepControllerResult.mErrorInfo != null)) {
							Log.e("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, fehler bei createAdhocWorkstep: " + this.mWorkstepControllerResult.mErrorInfo.ErrorMessage);
						}
					}
					else {
						// Replaces any previous mWorkstepDocument with one for the new server ID,
						// starting at page 0.
						this.mWorkstepDocument = new WorkstepDocument(result.getWorkstepId());
						this.mWorkstepDocument.mPageIndex = 0;
						this.mWorkstepDocument.mURLpre = this.mWebService.getURLpre();
						this.mWorkstepDocument.mPDFDocument = this.mPDFDocument;
					}
				}
				

				/**
				 *  Product Usage Reports
				 */
				if (mProductUsageReport != null) {
					// Runs whether or not creation succeeded. The timestamp is taken just before
					// sending.
					mProductUsageReport.mReportCreationTimeStamp = new Date();
					ConfigChangeAwareAsyncTaskGeneral.addProductUsageReport(mProductUsageReport, this.mWebService);
				} else {
					Log.w("Significant", "ConfigChangeAwareCreateWorkstepAsyncTask, doInbackground, addreport failed, weil Report Objekt war null!");
				}
				
				break;
			default:
				break;
		}
		
		// The same object held in mResult, so onPostFinished later delivers identical data.
		return mResult;
	}


	/**
	 * Cancels this task.
	 * 
	 * @param result the result created until the cancel
	 */
	@Override
	protected void onCancelled(GenericWebServiceAsyncTaskReturnType result){

		if (mListener != null) {
			if (result == null) {
				result = mResult;
			}
			// Set the specific taskId from this task so the listener is able to identify
			// its corresponding task after a configuration change.
			result.setTaskID(this.mTaskID);
			mListener.handleCreateWorkstepAsyncTaskResult(result);
		}

	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result){

		if (mListener != null) {
			// Set the specific taskId from this task so the listener is able to identify
			// its corresponding task after a configuration change.
			result.setTaskID(this.mTaskID);
			mListener.handleCreateWorkstepAsyncTaskResult(result);
		}

	}
	

	@Override
	public void onPostFinished() {
		if (mListener != null) {
			// Set the specific taskId from this task so the listener is able to identify
			// its corresponding task after a configuration change.
			mResult.setTaskID(this.mTaskID);
			mListener.handleCreateWorkstepAsyncTaskResult(mResult);
		}		
	}

	
	@Override
	public WebService getWebService() {
		return this.mWebService;
	}
}
