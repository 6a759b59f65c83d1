/*
 * Holds the inputs for a chunked PDF file request tied to a workstep. It adds five fields to those
 * inherited from GetFileWithIdChunk_v2_Parameters: a workstep id, the web service call to make,
 * the send-or-export mode, the save mode and a request data object. Each setter stores its
 * argument as given and nothing is checked, so any field the caller never sets reads back as null.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

public class GetPDFFileWithIdChunk_v2_Parameters extends GetFileWithIdChunk_v2_Parameters {
	private String workstepId;
	/**
	 * Typed as a WebServiceCall, so it names which call to make rather than holding a boolean
	 * send/save flag.
	 */
	private WebServiceCall sendOrSave;
	private SendOrExportFileMode sendOrExportFileMode;
	private DocumentContentNeeded4 save4Mode;
	/**
	 * Stored and returned by reference, so changes made through the returned object are seen by
	 * every holder of these parameters.
	 */
	private WorkstepWebserviceRequestData workstepWebserviceRequestData;
	
	
	public String getWorkstepId() {
		return workstepId;
	}
	public void setWorkstepId(String pWorkstepId) {
		workstepId = pWorkstepId;
	}
	public WorkstepWebserviceRequestData getWorkstepWebserviceRequestData() {
		return workstepWebserviceRequestData;
	}
	public void setWorkstepWebserviceRequestData(
			WorkstepWebserviceRequestData pWorkstepWebserviceRequestData) {
		workstepWebserviceRequestData = pWorkstepWebserviceRequestData;
	}
	public WebServiceCall getSendOrSave() {
		return sendOrSave;
	}
	public void setSendOrSave(WebServiceCall pSendOrSave) {
		sendOrSave = pSendOrSave;
	}
	public SendOrExportFileMode getSendOrExportFileMode() {
		return sendOrExportFileMode;
	}
	public void setSendOrExportFileMode(SendOrExportFileMode pSendOrExportFileMode) {
		sendOrExportFileMode = pSendOrExportFileMode;
	}
	public DocumentContentNeeded4 getSave4Mode() {
		return save4Mode;
	}
	public void setSave4Mode(DocumentContentNeeded4 pSave4Mode) {
		save4Mode = pSave4Mode;
	}

}
