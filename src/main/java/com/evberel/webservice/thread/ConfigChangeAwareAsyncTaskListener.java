/*
 * Declares the callbacks through which the ConfigChangeAware tasks deliver their outcomes, one
 * method per kind of call, so that one listener object can serve every task type. Each task calls
 * only its own method. For example, the add-profile task calls handleAddProfileResult, the
 * bio-user add task calls handleAddBioUserResult, and the cancel task calls
 * handleCancelTaskAsyncTaskResult. Each of these is invoked from both onPostExecute and
 * onPostFinished.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.webservice.result.AbstractWebServiceResult;

/**
 * The interface for listeners of ConfigChangeAwareAsyncTasks
 * <p/>
 * These listeners are called from the ConfigChangeAwareAsyncTask.onPostExecute() and .onPostFinished() methods
 * <p/>
 */
public interface ConfigChangeAwareAsyncTaskListener {
	/**
	 * Called when a ConfigChangeAwareAsyncTask reports progress
	 */
	public void handleTaskProgress(String taskName, int progress);

	public void handleAsyncTaskResult(WebServiceResult result);

	public void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

	/**
	 * Receives either a CancelTaskResult or an ErrorResult whose key names the failure, such as
	 * Network_Generic_Error or BadPasswordException.
	 */
	public void handleCancelTaskAsyncTaskResult(
			AbstractWebServiceResult result);

	public void handleGetVersionAsyncTaskResult(
			AbstractWebServiceResult result);

	public void handleImageAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue);

	public void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType returnValue);

	public void handleGetFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue);

	public void handleDocumentUploadAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue);

	public void handleGetPDFFileWithIdChunkAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue);

	public void handleEnrollmentTaskResult(AbstractWebServiceResult result);

	public void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult result, boolean batchWorkstepProcessing, boolean batchProcessWithGestureProcessing);

	/**
	 * Receives either a UserAddResult or an ErrorResult. The value is null if the task's
	 * onPostFinished runs before its background work has stored a result.
	 */
	public void handleAddBioUserResult(AbstractWebServiceResult result);

	public void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult result);

	public void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result);

	public void handleSignatureVerifyResult(AbstractWebServiceResult result);

	public void handleCreateWorkstepAsyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

	public void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue);

	public void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult returnValue);

	public void handleLoadMappingLogoAsyncTaskResult(byte[] imageData);

	/**
	 * Can be called twice for a single add-profile run, once from onPostExecute and once from
	 * onPostFinished, with the same result object.
	 */
	public void handleAddProfileResult(AbstractWebServiceResult result);

	public void handleGetUserInformationResult(AbstractWebServiceResult result);

	public void handleGetProfileInformationResult(AbstractWebServiceResult result);
}
