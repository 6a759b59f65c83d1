/*
 * Hosts the signing SDK's document screen as an activity and listens to its document and
 * application events through the SdkManager singleton. onCreate registers this activity as both
 * listeners before the base screen initialises, and it resets the finish flag so each new instance
 * can close once. Nearly all callbacks do nothing and return false. The ones that act are the
 * workstep sync callback, which drops the synced document and closes the activity, and the two
 * error callbacks, which only log. A close-app dialog id is intercepted so the activity returns
 * RESULT_OK to its caller and finishes instead of showing a dialog.
 */
package cz.caltelix.portablecheckin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.sdk.DocumentEventListener;
import com.evberel.sdk.SdkManager;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;

public class SIGNificant extends DocumentImage
       implements DocumentEventListener, ApplicationEventListener
{
	/**
	 * Log tag used by the error callbacks below.
	 */
	final String TAG = SIGNificant.class.getSimpleName();
	
	/**
	 * Dialog id handled in onCreateDialog; -1 routes to the close-and-return path rather than to a
	 * real dialog.
	 */
	protected static final int DIALOG_SDK_DEMO_CLOSE_APP = -1;
	
	//--------------------------------------------------------------------------------------------    	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // register this activity for SDK callbacks
        //------------------------------------------------------
        SdkManager.sharedInstance().setApplicationEventListener(this);
        // Both listeners are set before super.onCreate, so they are already in place while the
        // base screen runs its own setup.
        SdkManager.sharedInstance().setDocumentEventListener(this);

        // Reset on each creation so onWorkstepDocumentSynced can close this instance once.
        finish = false;
        super.onCreate(savedInstanceState);
    }
    
    protected final static int DIALOG_SDK_SINC_DIALOG = 65;	
	//--------------------------------------------------------------------------------------------    	
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_SDK_DEMO_CLOSE_APP:
			// finish app
			Intent data = new Intent();

			// An empty Intent is returned with RESULT_OK, so the caller learns only that the
			// screen closed normally and receives no extras.
			setResult(RESULT_OK, data);

			finish();
			break;
			
        default: dialog = super.onCreateDialog(id, bundle);	 
		}		
		// Null for the close-app id, since the activity finishes instead of showing anything;
		// other ids get whatever the base class built.
		return dialog;
	}	

	//============================================================================================
	//=== DocumentEventListener implementation ===================================================
	//============================================================================================	
	//--------------------------------------------------------------------------------------------	
	@Override
	public boolean onSaveDocument() {
		
		return false;
	}

	//--------------------------------------------------------------------------------------------	
	@Override
	public boolean onCloseDocument() {
		
		return false;
	}

	//--------------------------------------------------------------------------------------------	
	@Override
	public boolean onOpenDocumentWith(Intent intent) {
		
		return false;
	}

	//--------------------------------------------------------------------------------------------	
	@Override
	public boolean onSendDocument(Intent intent) {
		
		return false;
	}

	//--------------------------------------------------------------------------------------------	
	@Override
	public boolean onSyncCanceled(String filename) {
		
		return false;
	}

	//--------------------------------------------------------------------------------------------	
	@Override
	public boolean onViewDocumentIn(Intent intent) {
		
		return false;
	}
	
	//--------------------------------------------------------------------------------------------	
	@Override
	public boolean onRejectDocument(String filename) {
		
		return false;
	}		
	
	//--------------------------------------------------------------------------------------------	
	@Override
	public boolean onFinishDocument(String filename) {			
		
		return false;
	}	
	
	//--------------------------------------------------------------------------------------------	
	@Override
	public boolean onCaptureSignature(String signatureRequestId, String referenceId) {			
		
		return false;
	}	
	
	//--------------------------------------------------------------------------------------------	
	@Override
	public boolean onCaptureSignatureResult(String signatureResultId, String referenceId,
											int transmissionStatus) {
		
		return false;
	}	
	
	//--------------------------------------------------------------------------------------------    	
	@Override 
	public boolean onShowDialog(GenericSimpleDialog.DialogType dialogType){
		
			return false;
	}

	//--------------------------------------------------------------------------------------------    	
	@Override
	public boolean onDocumentInitiallyLoadedToScreen(String documentId) {
		
		return false;
	}
	
	//--------------------------------------------------------------------------------------------    	
	@Override
	public boolean onWorkstepDocumentCreated(String filename) {
		
		return false;
	}

	//--------------------------------------------------------------------------------------------    	
	@Override
	public boolean onWorkstepDocumentSaved2Disk(String filename, File file) {
		
		return false;
	}

	//--------------------------------------------------------------------------------------------    	
	@Override
	public boolean onWorkstepDocumentCompleteleyDownloaded(String workstepId) {
		
		return false;
	}	

	//--------------------------------------------------------------------------------------------    	
	@Override
	public boolean onWorkstepDocumentSynced(String serverId, String absoluteFilePathInWork) {

		// remove document from list
		removeWorkstepDocumentFromListAndFile(serverId, false);
		
		        // The synced document is removed from the list first, passing false. The flag then
		        // lets only the first sync callback call finish(), so a repeated callback, for
		        // example for a second document, does not call finish() again on the same
		        // instance.
		        if (finish == false) {
		        	finish = true;
		        	finish();
		        }
		
		return false;
	}
	//--------------------------------------------------------------------------------------------    	
	@Override
	public boolean onTemplateCompletelyDownloaded(String templateId, String templatePath) {
		
		return false;
	}	
	
	//--------------------------------------------------------------------------------------------    	
	@Override
	public boolean onSyncStateChange(Bundle bundle) {
		
		return false;
	}

	@Override
	public void updateNavigationDrawer(NavigationDrawerModes navigationDrawerMode) {
		super.updateNavigationDrawer(navigationDrawerMode);
	}

	//============================================================================================
	//=== ApplicationEventListener implementation ================================================
	//============================================================================================		
	//--------------------------------------------------------------------------------------------    	
	@Override
	public boolean onWebServiceResultError(WebServiceResult webServiceResult,
			WebServiceCall webServiceCall, Exception ex) {
		// Each argument may be null and is logged on its own line only when present, so one
		// failure produces between zero and three error entries.
		if (webServiceResult != null)
		  Log.e(TAG, webServiceResult.toString());
		if (webServiceCall != null)
		 Log.e(TAG, webServiceCall.toString());
		if (ex != null)
		 Log.e(TAG, ex.toString());
		return false;
	}
	
	//--------------------------------------------------------------------------------------------    	
	@Override
	public boolean onSDKError(ApplicationEventListener.SDKError sdkError, Exception ex) {
		// Only a fixed message is logged; the error kind and the exception are not recorded.
		Log.e(TAG, "Significant SDK error");
		return false;
	}

	//--------------------------------------------------------------------------------------------	
	@Override
	public String onStartOpenFileIntent() {
		
		return null;
	}
	
	private static boolean syncWorkstepDocument;
	/**
	 * Cleared in onCreate and set in onWorkstepDocumentSynced so that the sync path calls finish()
	 * at most once per instance.
	 */
	boolean finish;
	
}
