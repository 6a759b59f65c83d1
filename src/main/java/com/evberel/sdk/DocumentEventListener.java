package com.evberel.sdk;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * Document and sync callbacks the host app implements and registers through
 * SdkManager.setDocumentEventListener. Every method returns a boolean, and true tells the SDK the
 * app handles the event. SdkManager returns false for every event when no listener is registered,
 * so a listener returning false gives the SDK the same answer as having none. Path arguments named
 * "InWork" refer to the file in the work directory. onCaptureSignatureResult receives the web
 * service return value as a plain int, with no enum wrapping it.
 */
public interface DocumentEventListener {

	/**
	 * A new workstepdocument is available and can be viewed
	 * @param docFilePath  The absolute file path to the document
	 * @return             Return true, if the application will handle this message
	 */
	public boolean onWorkstepDocumentCreated(String docFilePath);
	
	/**
	 * A new workstepdocument is downloaded completely
	 * @param serverId              The servierId for the file
	 * @return                      Return true, if the application will handle this message
	 */
	public boolean onWorkstepDocumentCompleteleyDownloaded(String serverId);

	/**
	 * A new template is available and can be viewed
	 * @param templatePath  The absolute file path of the template
	 * @return             Return true, if the application will handle this message
	 */
	public boolean onTemplateCompletelyDownloaded(String serverId,String templatePath);

	/*
	 * The document was initially loaded into the viewer
	 */
	public boolean onDocumentInitiallyLoadedToScreen(String absoluteFilePathInWork);
	
	/**
	 * The workstepdocument is completly synched to webservice
	 * @param serverId              The servierId for the file
	 * @param absoluteFilePathInWork        The abolute file path in the work-directory
	 * @return                      Return true, if the application will handle this message
	 */
	public boolean onWorkstepDocumentSynced(String serverId, String absoluteFilePathInWork);

	/**
	 * The sync process was canceled (e.g by user)
	 * @param absoluteFilePathInWork        The abolute file path in the work-directory
	 * @return             Return true, if the application will handle this message
	 */
	public boolean onSyncCanceled(String absoluteFilePathInWork);

	/**
	 * Signal the user has pressed to save button - dependend by the viewprofile configuration
	 * @return             Return true, if the application will handle this message
	 */
	public boolean onSaveDocument();

	/**
	 * Signal the user has pressed to close button
	 * @return             Return true, if the application will handle this message
	 */
	public boolean onCloseDocument();

	/**
	 * Signaling the workstepdocument is saved successfully
	 * @param absoluteFilePath    The abolute file path
	 * @param file                The file object
	 * @return                    Return true, if the application will handle this message
	 */
	public boolean onWorkstepDocumentSaved2Disk(String absoluteFilePath, File file);
	
	/**
	 * Signaling a sync status change
	 * @param bundle             The bundle which contains information about the status
	 * @return                   Return true, if the application will handle this message
	 */
	public boolean onSyncStateChange(Bundle bundle);

	/**
	 * The app should start a sharing activity
	 * @param intentForWorkstepdocument     The intent for the workstepdocument
	 * @return                              Return true, if the application will handle this message
	 */
	public boolean onSendDocument(Intent intentForWorkstepdocument);
	
	/**
	 * The app should start viewer of its choice
	 * @param intentForWorkstepdocument     The intent for the workstepdocument
	 * @return                              Return true, if the application will handle this message
	 */
	public boolean onViewDocumentIn(Intent intentForWorkstepdocument);
	
	/**
	 * The app should start the open with dialog, with the set MIME TYPE
	 * @param intentForWorkstepdocument     The intent for the workstepdocument
	 * @return                              Return true, if the application will handle this message
	 */
	public boolean onOpenDocumentWith(Intent intentForWorkstepdocument);
	
	/**
	 * The user will signed the document and maybe there is a license error
	 * @param absoluteFilePathInWork        The abolute file path in the work-directory
	 * @return                              Return true, if the application will handle this message
	 */
	public boolean onFinishDocument(String absoluteFilePathInWork);
	
	/**
	 * The user will reject-signed the document and maybe there is a license error
	 * @param absoluteFilePathInWork        The abolute file path in the work-directory
	 * @return                              Return true, if the application will handle this message
	 */
	public boolean onRejectDocument(String absoluteFilePathInWork);
	
	/**
	 * 
	 * @param absoluteFilePathInWork        The abolute file path in the work-directory
	 * @return                              Return true, if the application will handle this message
	 */
	public boolean onCaptureSignature(String absoluteFilePathInWork, String workstepListId);

	/**
	 * 
	 * @param absoluteFilePathInWork        The abolute file path in the work-directory
	 * @return                              Return true, if the application will handle this message
	 */
	public boolean onCaptureSignatureResult(String absoluteFilePathInWork, String workstepListId,int webserviceCallReturnValue);

}
