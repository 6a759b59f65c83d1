/*
 * Relays events between the SDK and the host application. The SDK calls this object's listener
 * methods, and each one forwards to the DocumentEventListener or ApplicationEventListener the
 * application registered through the setters. A callback with no registered listener returns
 * false, or null for onStartOpenFileIntent, which tells the SDK the application did not handle it.
 * The one shared instance is created lazily by sharedInstance, and listeners stay on it until
 * replaced.
 */
package com.evberel.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;

public class SdkManager implements ApplicationEventListener, DocumentEventListener {

	/** The version string of the sdk. */
	public static final String sSDK_Version             = "2.4.18 r1571";
	
    
	// singleton reference
	private static SdkManager instance = null;
	
	private DocumentEventListener  documentEventListener  = null;
	private ApplicationEventListener applicationEventListener = null;
	
	/**
	 * Private so that instances come only from sharedInstance.
	 */
	private SdkManager() {}

	/**
	 * Creates the instance on the first call and returns that same object afterwards; listeners
	 * are held on it, so they must be registered on this shared instance.
	 */
	public static SdkManager sharedInstance() {
		if (null == instance) {
			instance = new SdkManager();
		}
	    return instance;
	}
	
	/**
	 * The manager is rejected as its own listener because it implements the same interface;
	 * registering it would make every forwarding call invoke itself again without end. Passing
	 * null removes the current listener.
	 */
	public void setDocumentEventListener(DocumentEventListener listener) {
		if (listener != this)
			documentEventListener = listener;
	}
	
	/**
	 * Same self-check as setDocumentEventListener; null removes the application listener.
	 */
	public void setApplicationEventListener(ApplicationEventListener listener) {
		if (listener != this)
			applicationEventListener = listener;
	}
	
	/**
	 * Starts DocumentImage with an explicit intent and no extra flags, so the caller is expected
	 * to be an Activity context.
	 */
	public static void startSIGNificantActivity(Context caller) {
		// create an intent to launch the DocumentImage activity
		Intent intent = new Intent(caller, DocumentImage.class);
		caller.startActivity(intent);
	}
	
	//--------------------------------------------------------------------------------
	// Implementation of the ApplicationEventListener
	//--------------------------------------------------------------------------------
	
	@Override
	public boolean onSDKError(ApplicationEventListener.SDKError error, Exception exception) {
		if (applicationEventListener != null)
			return applicationEventListener.onSDKError(error, exception);
		
		// Without a registered listener the SDK is told the application did not take over the
		// error.
		return false;
	}
	
	@Override
	public boolean onWebServiceResultError(WebServiceResult result, WebServiceCall wsCall, Exception exception) {
		if (applicationEventListener != null)
			return applicationEventListener.onWebServiceResultError(result, wsCall, exception);
		
		return false;
	}

	@Override
	public String onStartOpenFileIntent() {
		if (applicationEventListener != null)
			return applicationEventListener.onStartOpenFileIntent();
		
		// Null here is distinct from the empty string the interface asks the application to return
		// to leave the choice to the SDK, so callers must handle both values.
		return null;
	}
	
	@Override
	public boolean onShowDialog(GenericSimpleDialog.DialogType dialogType) {
		if (applicationEventListener != null)
			return applicationEventListener.onShowDialog(dialogType);
		
		return false;
	}
	
	//--------------------------------------------------------------------------------
	// Implementation of the DocumentEventListener
	//--------------------------------------------------------------------------------
	
	@Override
	public boolean onDocumentInitiallyLoadedToScreen(String absoluteFilePathInWork) {
		// Every document callback below follows this pattern: forward to the registered listener
		// when there is one, otherwise report false.
		if (documentEventListener != null)
			return documentEventListener.onDocumentInitiallyLoadedToScreen(absoluteFilePathInWork);
		
		return false;
	}

	@Override
	public boolean onFinishDocument(String absoluteFilePathInWork) {
		if (documentEventListener != null)
			return documentEventListener.onFinishDocument(absoluteFilePathInWork);
		
		return false;
	}

	@Override
	public boolean onRejectDocument(String absoluteFilePathInWork) {
		if (documentEventListener != null)
			return documentEventListener.onRejectDocument(absoluteFilePathInWork);
		
		return false;
	}
	
	@Override
	public boolean onSendDocument(Intent intent) {
		if (documentEventListener != null)
			return documentEventListener.onSendDocument(intent);
		
		return false;
	}
	
	@Override
	public boolean onSaveDocument() {
		if (documentEventListener != null)
			return documentEventListener.onSaveDocument();
		
		return false;
	}
	
	@Override
	public boolean onCloseDocument() {
		if (documentEventListener != null)
			return documentEventListener.onCloseDocument();
		
		return false;
	}
	
	@Override
	public boolean onOpenDocumentWith(Intent intent) {
		if (documentEventListener != null)
			return documentEventListener.onOpenDocumentWith(intent);
		
		return false;
	}
	
	@Override
	public boolean onViewDocumentIn(Intent intent) {
		if (documentEventListener != null)
			return documentEventListener.onViewDocumentIn(intent);
		
		return false;
	}

	@Override
	public boolean onSyncCanceled(String absoluteFilePathInWork) {
		if (documentEventListener != null)
			return documentEventListener.onSyncCanceled(absoluteFilePathInWork);
		
		return false;
	}

	@Override
	public boolean onWorkstepDocumentSynced(String serverId, String absoluteFilePathInWork) {
		// Both the server id and the work-directory path are passed through unchanged.
		if (documentEventListener != null)
			return documentEventListener.onWorkstepDocumentSynced(serverId, absoluteFilePathInWork);
		
		return false;
	}
	
	@Override
	public boolean onWorkstepDocumentCreated(String docFilePath) {
		if (documentEventListener != null)
			return documentEventListener.onWorkstepDocumentCreated(docFilePath);
		
		return false;
	}
	
	@Override
	public boolean onWorkstepDocumentCompleteleyDownloaded(String serverId) {
		if (documentEventListener != null)
			return documentEventListener.onWorkstepDocumentCompleteleyDownloaded(serverId);
		
		return false;
	}

	@Override
	public boolean onWorkstepDocumentSaved2Disk(String absoluteFilePath, File file) {
		if (documentEventListener != null)
			return documentEventListener.onWorkstepDocumentSaved2Disk(absoluteFilePath, file);
		
		return false;
	}

	@Override
	public boolean onTemplateCompletelyDownloaded(String serverId,String tmpFolderTemplate) {
		if (documentEventListener != null)
			return documentEventListener.onTemplateCompletelyDownloaded(serverId,tmpFolderTemplate);
		
		return false;
	}

	@Override
	public boolean onCaptureSignature(String absoluteFilePathInWork, String workstepListId) {
		if (documentEventListener != null)
			return documentEventListener.onCaptureSignature(absoluteFilePathInWork, workstepListId);
		
		return false;
	}

	@Override
	public boolean onCaptureSignatureResult(String absoluteFilePathInWork, String workstepListId,int webserviceCallReturnValue) {
		// The web service return value is handed to the listener unchanged.
		if (documentEventListener != null)
			return documentEventListener.onCaptureSignatureResult(absoluteFilePathInWork, workstepListId,webserviceCallReturnValue);
		
		return false;
	}

	@Override
	public boolean onSyncStateChange(Bundle bundle) {
		// Forwards the same Bundle reference without reading any of its status entries.
		if (documentEventListener != null)
			return documentEventListener.onSyncStateChange(bundle);
		
		return false;
	}
}
