/*
 * Result of a template download, extending GenericWebServiceAsyncTaskReturnType with two optional
 * parts: a workstep controller result and a chunked file request result. Both start null and are
 * filled only through setters. The constructors just pass the WebServiceResult, or nothing, to the
 * superclass.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class TemplateDownloadReturnType extends GenericWebServiceAsyncTaskReturnType {
	private WorkstepControllerResult workstepControllerResult = null;
	private GetFileWithIdChunk_v2_ReturnType getFileWithIdChunkResult = null;

	public TemplateDownloadReturnType(WebServiceResult pWebServiceResult) {
		super(pWebServiceResult);
	}
	
	public TemplateDownloadReturnType() {
		super();
	}
	
	public WorkstepControllerResult getWorkstepControllerResult() {
		return workstepControllerResult;
	}
	public void setWorkstepControllerResult(WorkstepControllerResult pWorkstepControllerResult) {
		workstepControllerResult = pWorkstepControllerResult;
	}
	public GetFileWithIdChunk_v2_ReturnType getGetFileWithIdChunkResult() {
		return getFileWithIdChunkResult;
	}
	public void setGetFileWithIdChunkResult(GetFileWithIdChunk_v2_ReturnType pGetFileWithIdChunkResult) {
		getFileWithIdChunkResult = pGetFileWithIdChunkResult;
	}
	
}
