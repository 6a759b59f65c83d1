package com.evberel.webservice.thread;

import android.annotation.SuppressLint;

import com.evberel.enums.WebServiceResult;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.DocumentId;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Async task for uploading a document.
 *
 */
public class ConfigChangeAwareDocumentUploadAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType> {
	/**
	 * Both flags start as true and are only carried for callers; doInBackground never reads them.
	 */
	private boolean progressDialogEnabled, errorDialogEnabled;

	private GenericWebServiceAsyncTaskReturnType uploadResult;
	/**
	 * Byte position of this chunk in the document. 0 marks the first chunk and makes
	 * doInBackground start a new upload session first.
	 */
	private long offset;
	private String fileId;
	private byte[] chunkBytes;
	private WebService webService;
	private String documentName;
	/**
	 * Sent to StartDocumentUpload_v2 as a decimal string, e.g. 2048 becomes "2048".
	 */
	private int documentByteSize;
	private String transactionInformationXMLString;
	private int timetolive;
	
	/**
	 * Constructor.
	 *
	 * @param listener the listener
	 */
	public ConfigChangeAwareDocumentUploadAsyncTask(ConfigChangeAwareAsyncTaskListener listener) {
		super(listener);
		
		progressDialogEnabled = true;
		errorDialogEnabled = true;
	}
	
	/**
	 * Returns a clone of this AsyncTask.
	 * The clone keeps the taskID of this task.
	 * 
	 * @return the cloned AsyncTask
	 */
	@Override
	public ConfigChangeAwareDocumentUploadAsyncTask clone() {
		ConfigChangeAwareDocumentUploadAsyncTask task = new ConfigChangeAwareDocumentUploadAsyncTask(this.mListener);
		cloneBaseMembers(task);
		// Unlike a new instance, the clone shares this task's ID so the listener still recognizes
		// its results.
		task.mTaskID = this.mTaskID;
		task.uploadResult = this.uploadResult;
		task.offset = this.offset;
		task.fileId = this.fileId;
		// The chunk array is shared by reference, not copied.
		task.chunkBytes = this.chunkBytes;
		task.webService = this.webService;
		task.documentName = this.documentName;
		task.documentByteSize = this.documentByteSize;
		task.transactionInformationXMLString = this.transactionInformationXMLString;
		task.timetolive = this.timetolive;
		task.errorDialogEnabled = this.errorDialogEnabled;
		task.progressDialogEnabled = this.progressDialogEnabled;
		
		return task;
	}

	/**
	 * Sets the offset.
	 *
	 * @param offset the offset
	 */
	public void setOffset(long offset) {
		this.offset = offset;
	}
	
	/**
	 * Sets the fileId.
	 *
	 * @param fileId the fileId
	 */
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	
	/**
	 * Returns the fileId.
	 *
	 * @return the fileId
	 */
	public String getFileId() {
		return this.fileId;
	}
	
	/**
	 * Sets the chunk bytes.
	 *
	 * @param chunkBytes the chunk bytes
	 */
	public void setChunkBytes(byte[] chunkBytes) {
		this.chunkBytes = chunkBytes;
	}
	
	/**
	 * Returns the length of the chunk bytes.
	 *
	 * @return the length of the chunk bytes
	 */
	public int getChunkBytesLength() {
		// Gives 0 when no chunk has been set.
		return chunkBytes != null ? chunkBytes.length : 0;
	}
	
	/**
	 * Sets the webService.
	 *
	 * @param webService the webService
	 */
	public void setWebService(WebService webService) {
		this.webService = webService;
	}

	/**
	 * Returns the documentName.
	 *
	 * @return the documentName
	 */
	public String getDocumentName() {
		return documentName;
	}

	/**
	 * Sets the documentName
	 *
	 * @param documentName the name of the uploaded document
	 */
	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	/**
	 * Returns the byte size of the document.
	 *
	 * @return the byte size of the document
	 */
	public int getDocumentByteSize() {
		return documentByteSize;
	}

	/**
	 * Sets the byte size of the document.
	 *
	 * @param documentByteSize the byte size of the document
	 */
	public void setDocumentByteSize(int documentByteSize) {
		this.documentByteSize = documentByteSize;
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
	
	/**
	 * Returns the time to live of the document.
	 *
	 * @return the time to live
	 */
	public int getTimetolive() {
		return timetolive;
	}
	
	/**
	 * Sets the time to live of the document.
	 *
	 * @param timetolive the timetolive to set
	 */
	public void setTimetolive(int timetolive) {
		this.timetolive = timetolive;
	}

	/**
	 * Starts this task.
	 *
	 * @param executor the executor
	 */
	@SuppressLint("NewApi")
	@Override
	public void start(Executor executor) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			this.executeOnExecutor(executor);
		} else {
			this.execute();
		}
	}	
	
	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... args) {
		WebServiceResult upres = null;
		Exception e = null;
		
		// No mListener...
		if (mListener == null) {
			// Without a listener nothing is uploaded and the result is WebService_Unknown_Error.
			uploadResult = new GenericWebServiceAsyncTaskReturnType(WebServiceResult.WebService_Unknown_Error);
		// Execute the upload
		} else {
			// Only the first chunk opens a session. Later chunks rely on fileId having been set
			// through setFileId.
			if (offset == 0){
				try {
					// Start document upload
					String uploadResultString = webService.StartDocumentUpload_v2(documentName, String.valueOf(documentByteSize), timetolive, transactionInformationXMLString);
					// Listen, whether the upload was successful...
					WorkstepControllerResult upResult = WorkstepControllerResult.FromXmlString(uploadResultString);
					Element upOK = upResult.mOkInfo;
					ErrorInfo upError = upResult.mErrorInfo;

					// On success upres stays null, so the same run goes on to upload the first
					// chunk with the new fileId.
					if (upOK != null) {
						// Upload was successful - store fileID
						fileId = DocumentId.FromXmlElement(upOK);
						// Upload was not successful, but an error has occurred
					} else if (upError != null) {
						// The server answered with error info instead of an OK element.
						upres = WebServiceResult.WebService_Wrong_Result_Error;
						// Complete breakdown
					} else {
						upres = WebServiceResult.WebService_Generic_Error;
					} 
				} catch (OutOfMemoryException oome) {
					upres = WebServiceResult.OutOfMemoryError;
					e = oome;
				} catch (IOException ex) {
					ex.printStackTrace();
					// The exception message decides between an authentication error and a generic
					// network error.
					upres = WebService.check4AuthError(ex.getMessage()) ? WebServiceResult.ServerAuthentication_Error : WebServiceResult.Network_Generic_Error;
					e = ex;
				} catch (JDOMException je) {
					upres = WebServiceResult.WebService_Generic_Error;
					e = je;
				} catch (WebServiceWrongResultException we) {
					upres = WebServiceResult.WebService_Wrong_Result_Error;
					e = we;
				} catch (XmlPullParserException | WebServiceSoapFaultException xm){
					upres = WebServiceResult.WebService_Generic_Error;					
					e = xm;
				}
			}
			
			// Upload could not be started
			if (upres != null) {
				uploadResult = new GenericWebServiceAsyncTaskReturnType(upres);
				uploadResult.setException(e);
			// Upload seem to at least have started...
			} else {
				// For offset > 0 this is the only server call made, using the stored fileId.
				GenericWebServiceAsyncTaskReturnType genericResult =  AsyncMethods.uploadDocumentChunkForAdhocWorkstepCreation(
						this.webService, this.fileId, this.offset,
						this.chunkBytes, this.transactionInformationXMLString);
				// The helper's result is rewrapped in a new object before the task ID is set
				// below.
				uploadResult = new GenericWebServiceAsyncTaskReturnType(genericResult.getResult());
				uploadResult.setException(genericResult.getException());
			}
		}
		
		// Set the specific taskId from this task so the listener is able to identify
		// its corresponding task after a configuration change.
		uploadResult.setTaskID(this.mTaskID);
		
		return uploadResult;
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType uploadResult) {
		// Without a listener the result is dropped.
		if (mListener == null) {
			new StringBuilder("ConfigChangeAwareDocumentUploadAsyncTask, onPostExecute() for task ").append(this.mTaskID)
					.append(" skipped -- no mListener, Status: ").append(this.getStatus());
		} else {
			this.mListener.handleDocumentUploadAsyncTaskResult(uploadResult);
		}
	}
	
	@Override
	public void onPostFinished() {
		if (mListener == null) {
			new StringBuilder("ConfigChangeAwareDocumentUploadAsyncTask, onPostFinished() for task ").append(this.mTaskID)
					.append(" skipped -- no mListener, Status: ").append(this.getStatus());
		} else {
			// Delivers the field saved by doInBackground, not a parameter.
			this.mListener.handleDocumentUploadAsyncTaskResult(uploadResult);
		}		
	}
	
	@Override
	public WebService getWebService() {
		return this.webService;
	}


	/**
	 * @return the showErrorDialogInCaseOfError
	 */
	public boolean showErrorDialogInCaseOfError() {
		return errorDialogEnabled;
	}


	/**
	 * @param errorDialogEnabled the showErrorDialogInCaseOfError to set
	 */
	public void setShowErrorDialogInCaseOfError(boolean errorDialogEnabled) {
		this.errorDialogEnabled = errorDialogEnabled;
	}


	/**
	 * @return the progressDialogEnabled
	 */
	public boolean showProgressDialog() {
		return progressDialogEnabled;
	}


	/**
	 * @param progressDialogEnabled the progressDialogEnabled to set
	 */
	public void setShowProgressDialog(boolean progressDialogEnabled) {
		this.progressDialogEnabled = progressDialogEnabled;
	}
}
