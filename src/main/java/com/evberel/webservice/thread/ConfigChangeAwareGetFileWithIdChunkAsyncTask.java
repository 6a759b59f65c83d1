/*
 * Fetches one file by ID from the web service in one of two modes chosen by the parameters object.
 * Information mode calls GetFileInformation_v2 and records document ID, source file name and total
 * size, while chunk mode calls GetFileWithIdChunk_v2 and records the chunk's start, length and
 * decoded bytes. Each reply is parsed into a WorkstepControllerResult and read from its OK info
 * element into mGetFileWithIdChunkResult. Caught exceptions become WebServiceResult codes with the
 * exception attached, and the result, stamped with the task ID, reaches the listener from
 * onPostExecute or later from onPostFinished.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.os.Build;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.kobjects.base64.Base64;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareGetFileWithIdChunkAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType> {
	
	/**
	 * Supplies the web service, file ID, start index, length, transaction XML and the
	 * information-or-chunk flag.
	 */
	public GetFileWithIdChunk_v2_Parameters mGetFileWithIdChunkParameters = null;
	public GetFileWithIdChunk_v2_ReturnType mGetFileWithIdChunkResult;
	
	public ConfigChangeAwareGetFileWithIdChunkAsyncTask(
			GetFileWithIdChunk_v2_Parameters getFileWithIdChunkParameters,
			ConfigChangeAwareAsyncTaskListener listener) {
		
		super(listener);
		
		mGetFileWithIdChunkParameters = getFileWithIdChunkParameters;
	}

	/**
	 * Copies references only, including mTaskID, so a clone shares the parameters and any result
	 * with this task and its delivered result carries the same ID.
	 */
	public ConfigChangeAwareGetFileWithIdChunkAsyncTask clone() {
		
		ConfigChangeAwareGetFileWithIdChunkAsyncTask result;

		result = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(
				mGetFileWithIdChunkParameters, mListener);

		cloneBaseMembers(result);
		result.mGetFileWithIdChunkParameters = mGetFileWithIdChunkParameters;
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
		if (mListener == null || mGetFileWithIdChunkParameters == null)
		{
			// Without a listener or parameters no request is made; the result carries only
			// WebService_Unknown_Error, and the task ID is still added below.
			mGetFileWithIdChunkResult = new GetFileWithIdChunk_v2_ReturnType(
					WebServiceResult.WebService_Unknown_Error);
		}
		else
		{
			mGetFileWithIdChunkResult = new GetFileWithIdChunk_v2_ReturnType();
	
			WebServiceResult webServiceResult;
			try {
				// Success code by default; replaced when the server reports a non-ok base result
				// or one of the handlers below runs.
				webServiceResult = WebServiceResult.FileWithIdChunk_v2;
				// Information mode returns the file's size and names but no content, so chunk
				// fields stay unset on that path.
				if (mGetFileWithIdChunkParameters.isDocumentContentInformationNeeded()) {
						
						WorkstepControllerResult work = WorkstepControllerResult.FromXmlString(
								mGetFileWithIdChunkParameters.getWebService()
								.GetFileInformation_v2(
										mGetFileWithIdChunkParameters.getFileId(), mGetFileWithIdChunkParameters.getTransactionInformationXMLString()));
					
					if (work.mBaseResult == BaseResult.ok) {
						Element fileInformation = work.mOkInfo
								.getChild("FileInformation");
						String documentId = fileInformation
								.getChildTextTrim("DocumentId");
						String sourceFileName = fileInformation
								.getChildTextTrim("SourceFileName");
						// Parsed as long so sizes above Integer.MAX_VALUE fit, for example
						// 3,000,000,000 bytes, which an int (max 2,147,483,647) cannot hold.
						long fileSize = Long
								.parseLong(fileInformation
										.getChildTextTrim("FileSize"));
						mGetFileWithIdChunkResult.setDocumentId(documentId);
						mGetFileWithIdChunkResult
								.setSourceFileName(sourceFileName);
						mGetFileWithIdChunkResult.setFileSize(fileSize);
					} else {
						// Non-ok reply: no fields are read from the reply, and only the error code
						// tells the listener.
						webServiceResult = WebServiceResult.FileWithIdChunk_v2_Error;
					}
				} else {
					// Chunk mode asks for getLength() bytes starting at getStartIdx() of the file.
					WorkstepControllerResult  work = WorkstepControllerResult.FromXmlString(
							mGetFileWithIdChunkParameters.getWebService()
							.GetFileWithIdChunk_v2(
									mGetFileWithIdChunkParameters.getFileId(),
									mGetFileWithIdChunkParameters.getStartIdx(),
									mGetFileWithIdChunkParameters.getLength(), mGetFileWithIdChunkParameters.getTransactionInformationXMLString()));

					if (work.mBaseResult == BaseResult.ok) {
						Element fileChunkContainer = work.mOkInfo
								.getChild("FileChunkContainer");
						String documentId = fileChunkContainer
								.getChildTextTrim("DocumentId");
						String sourceFileName = fileChunkContainer
								.getChildTextTrim("SourceFileName");
						// Start index is long but chunk length is int, so a chunk of 65,536 bytes
						// can start at offset 3,000,000,000.
						long chunkStartIndex = Long
								.parseLong(fileChunkContainer
										.getChildTextTrim("ChunkStartIndex"));
						int chunkLength = Integer
								.parseInt(fileChunkContainer
										.getChildTextTrim("ChunkLength"));
						final String sBase64SourceFileContent = fileChunkContainer
								.getChildTextTrim("SourceFileContent");
						// The server sends the chunk bytes as Base64 text; they are decoded here
						// and stored as a raw byte array, while ChunkLength is stored as reported.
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
				// WebService_Generic_Error; fields set before the throw stay on the result.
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
			// Reached on every path past the sanity check, carrying either the success code or the
			// code chosen by an error branch or handler.
			mGetFileWithIdChunkResult.setResult(webServiceResult);
		}
		
		// Stamped in the background step so both onPostExecute and a later onPostFinished deliver
		// a result carrying this task's ID.
		mGetFileWithIdChunkResult.setTaskID(mTaskID);
		return mGetFileWithIdChunkResult;
	}

	@Override
	protected void onPostExecute(
			GenericWebServiceAsyncTaskReturnType result) {
		// With no listener the result is not delivered.
		if (mListener == null) {
			new StringBuilder()
					.append("ConfigChangeAwareGetFileWithIdChunkAsyncTask, onPostExecute() for task ")
					.append(mTaskID).append(" skipped -- no mActivity, Status: ")
					.append(getStatus());
		} else {
			mListener.handleGetFileWithIdChunkAsyncTaskResult(result);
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
			// Sends the stored field rather than a parameter, so a finished task's result can be
			// delivered again to the current listener.
			mListener.handleGetFileWithIdChunkAsyncTaskResult(mGetFileWithIdChunkResult);
		}
	}
	

	
	@Override
	public WebService getWebService() {
		return mGetFileWithIdChunkParameters.getWebService();
	}
}
