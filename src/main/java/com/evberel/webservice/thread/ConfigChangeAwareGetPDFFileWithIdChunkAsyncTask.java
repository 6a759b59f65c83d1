/*
 * Fetches a workstep's PDF from the web service either as document information or as one chunk of
 * file content. In information mode it may first add typewriter annotations from the request data,
 * then asks for flattened or content document information depending on the export mode, and
 * records document ID, source file name and total size. Chunk mode reads one chunk by file ID,
 * start index and length, and decodes its Base64 content to bytes. The success code depends on
 * whether the request is for sending, each caught exception becomes a WebServiceResult code, and
 * the task-ID-stamped result goes to handleGetPDFFileWithIdChunkAsyncTaskResult when a listener is
 * set.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;

import com.evberel.enums.BaseResult;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.kobjects.base64.Base64;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType> {

	/**
	 * Carries web service, workstep ID, file ID, start index, length, transaction XML,
	 * send-or-save call, export mode and optional annotation request data.
	 */
	public GetPDFFileWithIdChunk_v2_Parameters mGetPDFFileWithIdChunkParameters = null;
	public GetFileWithIdChunk_v2_ReturnType mGetFileWithIdChunkResult;
	
	public ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(
			GetPDFFileWithIdChunk_v2_Parameters getPDFFileWithIdChunkParameters,
			ConfigChangeAwareAsyncTaskListener listener) {
		super(listener);
		
		mGetPDFFileWithIdChunkParameters = getPDFFileWithIdChunkParameters;
	}

	/**
	 * Copies references only, including mTaskID, so a clone shares parameters and result with this
	 * task and its result keeps the same ID.
	 */
	public ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask clone() {
		
		ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask result;

		result = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(
				mGetPDFFileWithIdChunkParameters, mListener);

		cloneBaseMembers(result);
		result.mGetPDFFileWithIdChunkParameters = mGetPDFFileWithIdChunkParameters;
		result.mTaskID = mTaskID;
		result.mGetFileWithIdChunkResult = mGetFileWithIdChunkResult;

		return result;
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
	protected GetFileWithIdChunk_v2_ReturnType doInBackground(
			Void... params) {

		// sanity check
		if (mListener == null || mGetPDFFileWithIdChunkParameters == null)
		{
			// Missing listener or parameters: no request is made, the result holds
			// WebService_Unknown_Error, and the task ID is still added below.
			mGetFileWithIdChunkResult = new GetFileWithIdChunk_v2_ReturnType(
					WebServiceResult.WebService_Unknown_Error);
		}
		else
		{
			mGetFileWithIdChunkResult = new GetFileWithIdChunk_v2_ReturnType();
	
			WebServiceResult webServiceResult;
			try {
				// Send requests report FileWithIdChunk_v1Ready2Send on success so the listener can
				// tell them apart; any other call value reports FileWithIdChunk_v2.
				if(mGetPDFFileWithIdChunkParameters.getSendOrSave() == WebServiceCall.GetFileWithIdChunk_v2_4Send)
					webServiceResult = WebServiceResult.FileWithIdChunk_v1Ready2Send;
				else
					webServiceResult = WebServiceResult.FileWithIdChunk_v2;
				
				if (mGetPDFFileWithIdChunkParameters.isDocumentContentInformationNeeded()) {
					// Annotations are sent only when request data exists, and in the same
					// background pass before the document information request.
					if (mGetPDFFileWithIdChunkParameters
							.getWorkstepWebserviceRequestData() != null) {
						// add text annotations if any
						WorkstepWebserviceRequestData reqData = mGetPDFFileWithIdChunkParameters
								.getWorkstepWebserviceRequestData();
						
						// The annotation outcome is kept on its own field of the result; it never
						// changes webServiceResult, so the information request still runs
						// afterwards.
						WorkstepControllerResult result = AsyncMethods
								.addTypewriterAnnotations_v2(
										reqData.mTextAnnotations,
										mGetPDFFileWithIdChunkParameters.getWorkstepId(),
										mGetPDFFileWithIdChunkParameters.getWebService(),
										reqData.mTransactionInformationXMLString);
								
						if( result != null ){ // Ausfuellen nur wenn auch ein Ergebnis vorhanden ist...
							mGetFileWithIdChunkResult.setTypeWriterWorkstepControllerResult(result);
						}
					}
					
					WorkstepControllerResult work;
					// Both flattened and flattenedAfterOriginal request flattened document
					// information; any other mode, or null, requests the document content
					// information.
					if (mGetPDFFileWithIdChunkParameters.getSendOrExportFileMode() == SendOrExportFileMode.flattened
							|| mGetPDFFileWithIdChunkParameters
									.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal) {
						// Keyed by workstep ID rather than file ID, unlike the chunk request
						// below.
						work = WorkstepControllerResult.FromXmlString(
								mGetPDFFileWithIdChunkParameters.getWebService().GetFlattenedDocumentInformation_v2(
										mGetPDFFileWithIdChunkParameters.getWorkstepId(),  mGetPDFFileWithIdChunkParameters.getTransactionInformationXMLString()));
						
					} else {
						work = WorkstepControllerResult.FromXmlString(
								mGetPDFFileWithIdChunkParameters.getWebService().GetDocumentContentInformation_v2(
										mGetPDFFileWithIdChunkParameters.getWorkstepId(),  mGetPDFFileWithIdChunkParameters.getTransactionInformationXMLString()));
						
					}
					// Only an ok reply is read; otherwise just the error code is set and the
					// returned fields stay unset.
					if (work.mBaseResult == BaseResult.ok) {
						Element fileInformation = work.mOkInfo
								.getChild("FileInformation");
						String documentId = fileInformation
								.getChildTextTrim("DocumentId");
						String sourceFileName = fileInformation
								.getChildTextTrim("SourceFileName");
						// Total size as long, so a 3,000,000,000-byte document fits where an int
						// would overflow.
						long fileSize = Long
								.parseLong(fileInformation
										.getChildTextTrim("FileSize"));
						mGetFileWithIdChunkResult.setDocumentId(documentId);
						mGetFileWithIdChunkResult
								.setSourceFileName(sourceFileName);
						mGetFileWithIdChunkResult.setFileSize(fileSize);
					} else {
						webServiceResult = WebServiceResult.FileWithIdChunk_v2_Error;
					}
				} else {
					// Chunk mode uses the file ID and asks for getLength() bytes from
					// getStartIdx().
					WorkstepControllerResult work = WorkstepControllerResult.FromXmlString(mGetPDFFileWithIdChunkParameters.getWebService().GetFileWithIdChunk_v2(
									mGetPDFFileWithIdChunkParameters.getFileId(),
									mGetPDFFileWithIdChunkParameters.getStartIdx(),
									mGetPDFFileWithIdChunkParameters.getLength(),
									mGetPDFFileWithIdChunkParameters.getTransactionInformationXMLString()));

					if (work.mBaseResult == BaseResult.ok) {
						Element fileChunkContainer = work.mOkInfo
								.getChild("FileChunkContainer");
						String documentId = fileChunkContainer
								.getChildTextTrim("DocumentId");
						String sourceFileName = fileChunkContainer
								.getChildTextTrim("SourceFileName");
						// Offset is long and length int, so a 65,536-byte chunk can begin at
						// offset 3,000,000,000.
						long chunkStartIndex = Long
								.parseLong(fileChunkContainer
										.getChildTextTrim("ChunkStartIndex"));
						int chunkLength = Integer
								.parseInt(fileChunkContainer
										.getChildTextTrim("ChunkLength"));
						final String sBase64SourceFileContent = fileChunkContainer
								.getChildTextTrim("SourceFileContent");
						// Decodes the Base64 chunk text from the reply into the raw bytes stored
						// on the result.
						byte[] baSourceFileContent = Base64
								.decode(sBase64SourceFileContent);
						mGetFileWithIdChunkResult.setDocumentId(documentId);
						mGetFileWithIdChunkResult
								.setSourceFileName(sourceFileName);
						mGetFileWithIdChunkResult
								.setChunkStartIndex(chunkStartIndex);
						mGetFileWithIdChunkResult.setChunkLength(chunkLength);
						mGetFileWithIdChunkResult
								.setSourceFileContent(baSourceFileContent);
					} else {
						webServiceResult = WebServiceResult.FileWithIdChunk_v2_Error;
					}
				}
				
			}	catch (OutOfMemoryException e) {
				// Handlers map OutOfMemoryException to OutOfMemoryError, IOException to
				// Network_Generic_Error, WebServiceWrongResultException to
				// WebService_Wrong_Result_Error, and JDOM, XML pull and SOAP fault errors to
				// WebService_Generic_Error, attaching the exception; values set before the throw,
				// such as the annotation result, remain.
				webServiceResult = WebServiceResult.OutOfMemoryError;
				mGetFileWithIdChunkResult.setException(e);
			} catch (IOException e) {
				webServiceResult = WebServiceResult.Network_Generic_Error;
				mGetFileWithIdChunkResult.setException(e);
				}
			catch (JDOMException e) {
					webServiceResult = WebServiceResult.WebService_Generic_Error;
					mGetFileWithIdChunkResult.setException(e);
				} 
			catch (WebServiceWrongResultException e) {
						webServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
						mGetFileWithIdChunkResult.setException(e);
					} 
			catch (XmlPullParserException e) {
						webServiceResult = WebServiceResult.WebService_Generic_Error;
						mGetFileWithIdChunkResult.setException(e);
					} 
			catch (WebServiceSoapFaultException e) {
							webServiceResult = WebServiceResult.WebService_Generic_Error;
							mGetFileWithIdChunkResult.setException(e);
						}
			// Set on every path past the sanity check, with the success code or the one chosen by
			// an error branch.
			mGetFileWithIdChunkResult.setResult(webServiceResult);
		}
		
		// Stamped here so both delivery paths carry this task's ID.
		mGetFileWithIdChunkResult.setTaskID(mTaskID);
		return mGetFileWithIdChunkResult;
	}

	@Override
	protected void onPostExecute(
			GenericWebServiceAsyncTaskReturnType result) {
		// Without a listener the result is not delivered.
		if (mListener == null) {
			new StringBuilder()
					.append("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostExecute() for task ")
					.append(mTaskID).append(" skipped -- no mActivity, Status: ")
					.append(getStatus());
		} else {
			mListener.handleGetPDFFileWithIdChunkAsyncTaskResult(result);
		}
	}

	@Override
	public void onPostFinished() {
		if (mListener == null) {
			new StringBuilder()
					.append("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostFinished() for task ")
					.append(mTaskID).append(" skipped -- no mActivity, Status: ")
					.append(getStatus());
		} else {
			// Delivers the stored field, so a completed task's result can be handed again to the
			// current listener.
			mListener.handleGetPDFFileWithIdChunkAsyncTaskResult(mGetFileWithIdChunkResult);
		}
	}

	@Override
	public WebService getWebService() {
		return mGetPDFFileWithIdChunkParameters.getWebService();
	}

}
