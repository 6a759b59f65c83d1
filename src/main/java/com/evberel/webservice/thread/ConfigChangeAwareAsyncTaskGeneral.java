/*
 * Runs one web-service operation for a signing workstep on an AsyncTask worker thread and hands
 * the resulting WebServiceResult to a listener that an activity attaches and detaches. Callers
 * fill the public fields and setters (workstep id, WebService, request-data list, transaction XML,
 * license XML), then execute the task with a single WebServiceCall. doInBackground switches on
 * that call, invokes the service, parses the XML replies into WorkstepControllerResult fields, and
 * maps caught exceptions to result codes, storing most of them in mException. A ProgressDialog is
 * created whenever a listener is set, shown in onPreExecute or at once if the task is already
 * running, and dismissed when the task finishes, is cancelled or loses its listener. clone copies
 * the settings into a fresh task, since an AsyncTask instance can be executed only once.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.evberel.enums.BaseResult;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.ProductUsageReport;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.JDOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that wraps an Async Task and lets it survive configuration changes
 * for the Android activity (like screen rotation). If a configuration change
 * happens during execution, the Task is able to update. This is done via a
 * listener that is set and unset by the Android activity.
 */
@SuppressLint("NewApi")
public class ConfigChangeAwareAsyncTaskGeneral extends AsyncTask<WebServiceCall, Integer, WebServiceResult> {
	/**
	 * Receives the result and gates the dialog in onPreExecute; while it is null, onPostExecute
	 * delivers nothing.
	 */
	protected ConfigChangeAwareAsyncTaskListener mListener = null;
	/**
	 * Used to build each ProgressDialog and to read the cancel-button label from resources.
	 */
	protected Context mContext;

	/**
	 * setListener runs here while the task is still PENDING, so it only creates the dialog
	 * (mShowProgressDialog still has its default true) and does not show it.
	 */
	public ConfigChangeAwareAsyncTaskGeneral(ConfigChangeAwareAsyncTaskListener listener, Context context) {
		// Must come before setListener, because createProgressDialog passes mContext to the
		// ProgressDialog constructor.
		mContext = context;
		setListener(listener);
	}
	/**
	 * Builds a new, not yet executed task with the same listener and context, then copies the
	 * state across through cloneInto; the dialog made by the new task's constructor is replaced by
	 * this task's dialog there.
	 */
	@Override
	public ConfigChangeAwareAsyncTaskGeneral clone()
	{
		ConfigChangeAwareAsyncTaskGeneral newTask = new ConfigChangeAwareAsyncTaskGeneral(mListener, mContext);
		return this.cloneInto(newTask);
	}	
	/**
	 * Copies by reference, so both tasks share the same request-data list, modification list,
	 * WebService and ProgressDialog object. Old results are copied too, but doInBackground clears
	 * mWebServiceResult and mException at the start of each run.
	 */
	public ConfigChangeAwareAsyncTaskGeneral cloneInto(ConfigChangeAwareAsyncTaskGeneral newTask)
	{
		newTask.setClientId(this.getClientId());
		newTask.setTransactionInformationXMLString(this.getTransactionInformationXMLString());
		newTask.setUserId(this.getUserId());
		newTask.setWorkstepModifications(this.getWorkstepModifications());
		// The copy takes over the existing dialog; the one its constructor created is dropped
		// without being shown.
		newTask.progressDialog = this.progressDialog;
		newTask.mProgressDialogMessage = this.mProgressDialogMessage;
		newTask.mProgressDialogTitle = this.mProgressDialogTitle;
		newTask.mSendOrExportFileMode = this.mSendOrExportFileMode;
		newTask.mSave4Mode = this.mSave4Mode;
		newTask.mShowProgressDialog = this.mShowProgressDialog;
		newTask.mWebService = this.mWebService;
		newTask.mWebservice2Call = this.mWebservice2Call;
		newTask.mWebServiceResult = this.mWebServiceResult;
		newTask.mWorkstepControllerResult = this.mWorkstepControllerResult;
		newTask.mWorkstepControllerResult2 = this.mWorkstepControllerResult2;
		newTask.mWorkstepControllerResultList = this.mWorkstepControllerResultList;
		newTask.mWorkstepId = this.mWorkstepId;
		newTask.mWorkstepWebserviceRequestDataArrayList = this.mWorkstepWebserviceRequestDataArrayList;
		newTask.mShowCancelButton = this.mShowCancelButton;
		
		return newTask;
	}
	
	/**
	 * Passed as the last argument to most service calls in doInBackground; UndoLastAction_v2 takes
	 * its transaction XML from the request data instead.
	 */
	private String transactionInformationXMLString = null;

	public String getTransactionInformationXMLString() {
		return transactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(
			String transactionInformationXMLString) {
		this.transactionInformationXMLString = transactionInformationXMLString;
	}
	
	/**
	 * Set through setLicenseConfiguration; sent by both license calls in doInBackground and parsed
	 * by getLicenseConfigurationEmail.
	 */
	private String licenseConfigurationXMLString = null;
	
	public void setLicenseConfiguration(String value){
		licenseConfigurationXMLString = value;
	}

	/**
	 * Parses the license configuration XML with a DOM parser and returns the text of the first
	 * Email element anywhere in the tree; setLicenseConfiguration must have been called first.
	 */
	public String getLicenseConfigurationEmail(){
		NodeList currentNodeList = null;
		 try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Refuse DTDs so that no external entities are resolved
			try {
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Parser does not know this feature; continue with entity expansion disabled
			}
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// getBytes converts the stored string with the platform default charset before the
			// parser reads it.
			Document doc = dBuilder.parse(new ByteArrayInputStream(licenseConfigurationXMLString.getBytes()));
			currentNodeList = doc.getElementsByTagName("Email");
						
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// item(0) is the first Email element in document order; for example,
		// <L><Email>a</Email><Email>b</Email></L> yields a.
		return currentNodeList.item(0).getTextContent();
	}

	public String getLicenseConfigurationXMLString() {
		return licenseConfigurationXMLString;
		
	}
	
	/**
	 * Kept for callers and copied by cloneInto.
	 */
	private ArrayList<WorkstepModification> workstepModifications;

	public ArrayList<WorkstepModification> getWorkstepModifications() {
		return workstepModifications;
	}

	public void setWorkstepModifications(
			ArrayList<WorkstepModification> workstepModifications) {
		this.workstepModifications = workstepModifications;
	}
	
	/**
	 * Kept for callers and copied by cloneInto, like userId below.
	 */
	private String clientId;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	private String userId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}	
	
	/**
	 * Owned by this task: replaced by createProgressDialog, dismissed and cleared by
	 * removeListener, and dismissed in onPostExecute and onCancelled.
	 */
	private ProgressDialog progressDialog = null;
	public String mProgressDialogTitle = null;
	public String mProgressDialogMessage = null;
	/**
	 * First argument of every workstep call in doInBackground.
	 */
	public String mWorkstepId = null;
	public WebService mWebService;
	public WorkstepDocument mWorkstepDocument;
	public DocumentContentNeeded4 mSave4Mode;
	/**
	 * In the GetDocumentContent cases, selects whether the original document, the flattened
	 * document or both are fetched.
	 */
	public SendOrExportFileMode mSendOrExportFileMode;
	/**
	 * Assigned from the execute argument in doInBackground. onPreExecute runs before that
	 * assignment, so the dialog style on first show depends on whatever value the caller or
	 * cloneInto left here.
	 */
	public WebServiceCall mWebservice2Call;
	public WorkstepControllerResult mWorkstepControllerResult;
	/**
	 * Filled only in the both and flattenedAfterOriginal modes, where it holds the flattened
	 * document reply.
	 */
	public WorkstepControllerResult mWorkstepControllerResult2;
	/**
	 * One-element list holding the annotation result from the GetDocumentContent cases, because
	 * mWorkstepControllerResult is then overwritten by the document reply.
	 */
	public ArrayList<WorkstepControllerResult> mWorkstepControllerResultList = null;
	/**
	 * Request payloads. The cases in doInBackground read only element 0, while the list size sets
	 * the progress maximum for offline sync.
	 */
	public ArrayList<WorkstepWebserviceRequestData> mWorkstepWebserviceRequestDataArrayList = null;
	public WebServiceResult mWebServiceResult;
	/**
	 * Adds a cancel button, but only on the horizontal offline-sync dialog.
	 */
	public boolean mShowCancelButton = false;
	/**
	 * Defaults to true. When false, no dialog is created or shown, although onCancelled and
	 * removeListener still dismiss an existing one.
	 */
	public boolean mShowProgressDialog = true;
	/**
	 * Holds the exception behind the last failure and is reset to null at the start of each run.
	 */
	public Exception mException;

	/**
	 * The dialog appears only when a listener is attached; a task started without one shows it
	 * later through setListener.
	 */
	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			showProgressDialog();
		}
	}

	/**
	 * Each outcome is either returned directly from a catch block or stored in mWebServiceResult
	 * and returned at the end. The authentication-error breaks also lead to that final return.
	 */
	@Override
	protected WebServiceResult doInBackground(final WebServiceCall... args) {
		// Only the first argument is used.
		mWebservice2Call = args[0];
		// Cleared so a result copied in by cloneInto does not leak into this run; any call value
		// not handled by the switch returns this null.
		mWebServiceResult = null;
		mException = null;
		// Shared error mapping for the service cases: OutOfMemoryException gives OutOfMemoryError,
		// and WebServiceWrongResultException gives WebService_Wrong_Result_Error. Parser and
		// SOAP-fault exceptions give WebService_Generic_Error. An IOException whose message
		// check4AuthError recognises sets ServerAuthentication_Error and breaks out of the switch.
		switch (mWebservice2Call) {
		case SignWorkstepDocument_v2:
		{
			// Signing and finishing are delegated to AsyncMethods, which bundles the parsed reply,
			// the result code and any exception in one return object.
			GenericWorkstepControllerReturnTypeClass returnTypeClass =
				AsyncMethods.signWorkstepDocument_v2( 
					mWorkstepWebserviceRequestDataArrayList,
					mWorkstepId,
					mWebService,
					transactionInformationXMLString);
			mWorkstepControllerResult = returnTypeClass.getWorkstepControllerResult();
			mWebServiceResult = returnTypeClass.getWebServiceResult();
			mException = returnTypeClass.getException();
			break;
		}
		case FinishWorkstep_v2:
		{
			GenericWorkstepControllerReturnTypeClass returnTypeClass =
				AsyncMethods.finishWorkstep_v2(
					mWorkstepWebserviceRequestDataArrayList,
					mWorkstepId,
					mWebService,
					transactionInformationXMLString);
			mWorkstepControllerResult = returnTypeClass.getWorkstepControllerResult();
			mWebServiceResult = returnTypeClass.getWebServiceResult();
			mException = returnTypeClass.getException();
			break;
		}
		case RejectWorkstep_v2:
		{
			mWorkstepControllerResult = null;
			try {
				// The reject reason comes from the first request-data entry.
				String workstepControllerResultString =
					mWebService.RejectWorkstep_v2(
						mWorkstepId,
						mWorkstepWebserviceRequestDataArrayList.get(0).mRejectReason,
						transactionInformationXMLString);
				// Parses the reply string into the result object the listener reads.
				mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
			} catch (OutOfMemoryException e1) {
				mException = e1;
				return WebServiceResult.OutOfMemoryError;
			} catch (WebServiceWrongResultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Wrong_Result_Error;
			} catch (IOException e) {
				e.printStackTrace();
				mException = e;
				if (WebService.check4AuthError(e.getMessage())) {
					mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
					mWorkstepControllerResult = null;
					// This break leaves the outer switch and skips the RejectedWorkstep_v1
					// assignment below, so the task returns ServerAuthentication_Error.
					break;
				} else {
					mWorkstepControllerResult = null;
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (WebServiceSoapFaultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (JDOMException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			}
			mWebServiceResult = WebServiceResult.RejectedWorkstep_v1;
			break;
	    }
		case FillFormsGroup_v2:
		{
			mWorkstepControllerResult = null;
			try {
				// Serialises the first entry's forms group to an XML string, which is sent as the
				// filled form data.
				String filledFormsGroupXmlString =
					XmlHandling.elementToString(
						mWorkstepWebserviceRequestDataArrayList.get(0).mFormsGroup.toXmlElement());
				String workstepControllerResultString =
					mWebService.FillFormsGroup_v2(
						mWorkstepId, 
						filledFormsGroupXmlString,
						transactionInformationXMLString);
				mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
			} catch (OutOfMemoryException e1) {
				mException = e1;
				return WebServiceResult.OutOfMemoryError;
			} catch (WebServiceWrongResultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Wrong_Result_Error;
			} catch (IOException e) {
				e.printStackTrace();
				mException = e;
				if (WebService.check4AuthError(e.getMessage())) {
					mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
					mWorkstepControllerResult = null;
					break;
				} else {
					mWorkstepControllerResult = null;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (WebServiceSoapFaultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (JDOMException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			}
			mWebServiceResult = WebServiceResult.FilledFormsGroup_v1;
			break;
		}
		case ConfirmReading_v2: {
			mWorkstepControllerResult = null;
			try {
				// The first entry's typewriter annotations are sent before the confirmation; their
				// result is then replaced by the confirm-reading reply.
				mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
						mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations,
						mWorkstepId, 
						mWebService,
						transactionInformationXMLString);
				// The confirmation targets the rectangle whose id is stored in the first request
				// entry.
				String confirmRectId = mWorkstepWebserviceRequestDataArrayList.get(0).mConfirmReadingRect.mId;
				String workstepControllerResultString = mWebService.ConfirmReading_v2(
															mWorkstepId, 
															confirmRectId,
															transactionInformationXMLString);
				mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
			} catch (OutOfMemoryException e1) {
				mException = e1;
				return WebServiceResult.OutOfMemoryError;
			} catch (WebServiceWrongResultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Wrong_Result_Error;
			} catch (IOException e) {
				e.printStackTrace();
				mException = e;
				if (WebService.check4AuthError(e.getMessage())) {
					mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
					mWorkstepControllerResult = null;
					break;
				} else {
					mWorkstepControllerResult = null;
					return WebServiceResult.Network_Generic_Error;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (WebServiceSoapFaultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (JDOMException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			}

			mWebServiceResult = WebServiceResult.ConfirmReadingResult_v1;
			break;

		}
		// Both call values share this code and differ only in the success result chosen at the
		// end.
		case GetDocumentContent_v2:
		case GetDocumentContent_v2_4Send:
		{
			mWorkstepControllerResult = null;
			try {
				mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
						mWorkstepWebserviceRequestDataArrayList.get(0).mTextAnnotations,
						mWorkstepId, 
						mWebService,
						transactionInformationXMLString);
				// Saves the annotation result in a one-element list before
				// mWorkstepControllerResult is reused for the document reply.
				if (mWorkstepControllerResult != null) {
					mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>(1);
					mWorkstepControllerResultList.add(mWorkstepControllerResult);
				}
					
				String workstepControllerResultString = "";
				// flattened fetches only the flattened document, and original fetches only the
				// original. both and flattenedAfterOriginal fetch the original into
				// mWorkstepControllerResult, then the flattened one into
				// mWorkstepControllerResult2. default leaves the annotation result in place.
				switch (mSendOrExportFileMode) {
				case flattened:
					workstepControllerResultString = mWebService.GetFlattenedDocumentContent_v2(mWorkstepId, transactionInformationXMLString);
					mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
					break;
				case original:
					workstepControllerResultString = mWebService.GetDocumentContent_v2(mWorkstepId, transactionInformationXMLString);
					mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
					break;
				case both:
					workstepControllerResultString = mWebService.GetDocumentContent_v2(mWorkstepId, transactionInformationXMLString);
					mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
					workstepControllerResultString = mWebService.GetFlattenedDocumentContent_v2(mWorkstepId, transactionInformationXMLString);
					mWorkstepControllerResult2 = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
					break;
				case flattenedAfterOriginal:
					workstepControllerResultString = mWebService.GetDocumentContent_v2(mWorkstepId, transactionInformationXMLString);
					mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
					workstepControllerResultString = mWebService.GetFlattenedDocumentContent_v2(mWorkstepId, transactionInformationXMLString);
					mWorkstepControllerResult2 = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
					break;
				default: break;
				}
			} catch (WebServiceWrongResultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Wrong_Result_Error;
			} catch (IOException e) {
				e.printStackTrace();
				if (WebService.check4AuthError(e.getMessage())) {
					mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
					mWorkstepControllerResult = null;
					break;
				} else {
					mWorkstepControllerResult = null;
					mException = e;
					return WebServiceResult.Network_Generic_Error;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (WebServiceSoapFaultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (OutOfMemoryException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.OutOfMemoryError;
			} catch (JDOMException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			}
			// Success requires a non-null first reply whose mBaseResult is ok;
			// mWorkstepControllerResult2 is not part of this check.
			if ((mWorkstepControllerResult != null) && (mWorkstepControllerResult.mBaseResult != BaseResult.ok)) {
				return WebServiceResult.DocumentContent_v1_Error;
			} else if (mWorkstepControllerResult == null) {
				return WebServiceResult.DocumentContent_v1_Error;
			} else {
				// The _4Send variant reports DocumentContent_v1Ready2Send instead of
				// DocumentContent_v1.
				if (mWebservice2Call == WebServiceCall.GetDocumentContent_v2_4Send) {
					mWebServiceResult = WebServiceResult.DocumentContent_v1Ready2Send;
				} else {
					mWebServiceResult = WebServiceResult.DocumentContent_v1;
				}
				break;
			}
		}
		// Sends the first entry's annotations, then uploads its attachment bytes, filename and id;
		// the upload reply replaces the annotation result.
		case AddAttachmentToWorkstepDocument_v2:
			mWorkstepControllerResult = null;
			try {
				WorkstepWebserviceRequestData requestData = mWorkstepWebserviceRequestDataArrayList.get(0);
				mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
						requestData.mTextAnnotations,
						mWorkstepId, 
						mWebService,
						transactionInformationXMLString);
				String workstepControllerResultString =
					mWebService.AddAttachmentToWorkstepDocument_v2(
						mWorkstepId,
						requestData.mAttachmentbytes,
						requestData.mAttachmentFilename,
						requestData.mAttachmentId,
						transactionInformationXMLString);
				mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
			} catch (OutOfMemoryException e1) {
				mException = e1;
				return WebServiceResult.OutOfMemoryError;
			} catch (WebServiceWrongResultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Wrong_Result_Error;
			} catch (IOException e) {
				mException = e;
				if (WebService.check4AuthError(e.getMessage())) {
					mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
					mWorkstepControllerResult = null;
					break;
				} else {
					mWorkstepControllerResult = null;
					return WebServiceResult.Network_Generic_Error;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (WebServiceSoapFaultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (JDOMException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			}

			mWebServiceResult = WebServiceResult.AttachmentToWorkstepDocument_v1Added;
			break;
		// Follows the same flow as the attachment case, but calls
		// AppendDocumentToWorkstepDocument_v2 and reports DocumentToWorkstepDocument_v1Appended.
		case AppendDocumentToWorkstepDocument_v2:
			mWorkstepControllerResult = null;
			try {
				WorkstepWebserviceRequestData requestData = mWorkstepWebserviceRequestDataArrayList.get(0);
				mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(
						requestData.mTextAnnotations,
						mWorkstepId, 
						mWebService, 
						transactionInformationXMLString);
				String workstepControllerResultString =
					mWebService.AppendDocumentToWorkstepDocument_v2(
						mWorkstepId,
						requestData.mAttachmentbytes,
						requestData.mAttachmentFilename,
						requestData.mAttachmentId,
						transactionInformationXMLString);
				mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
			} catch (OutOfMemoryException e1) {
				mException = e1;
				return WebServiceResult.OutOfMemoryError;
			} catch (WebServiceWrongResultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Wrong_Result_Error;
			} catch (IOException e) {
				mException = e;
				if (WebService.check4AuthError(e.getMessage())) {
					mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
					mWorkstepControllerResult = null;
					break;
				} else {
					mWorkstepControllerResult = null;
					return WebServiceResult.Network_Generic_Error;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (WebServiceSoapFaultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (JDOMException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			}

			mWebServiceResult = WebServiceResult.DocumentToWorkstepDocument_v1Appended;
			break;
		case UndoLastAction_v2:
			mWorkstepControllerResult = null;
			try {
				String resultString = "";
				// Undo takes the transaction XML from the first request entry, not from the task's
				// transactionInformationXMLString.
				resultString = mWebService.UndoLastAction_v2(mWorkstepId, mWorkstepWebserviceRequestDataArrayList.get(0).mTransactionInformationXMLString);
				mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(resultString);
			} catch (OutOfMemoryException e1) {
				mException = e1;
				return WebServiceResult.OutOfMemoryError;
			} catch (WebServiceWrongResultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Wrong_Result_Error;
			} catch (IOException e) {
				e.printStackTrace();
				mException = e;
				if (WebService.check4AuthError(e.getMessage())) {
					mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
					mWorkstepControllerResult = null;
					break;
				}
				else {
					mWorkstepControllerResult = null;
					return WebServiceResult.Network_Generic_Error;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (WebServiceSoapFaultException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			} catch (JDOMException e) {
				e.printStackTrace();
				mException = e;
				return WebServiceResult.WebService_Generic_Error;
			}
			mWebServiceResult = WebServiceResult.UndoneLastAction_v1;
			break;
		// Requires setLicenseConfiguration beforehand. A reply whose mBaseResult is ok maps to
		// LicenseConfigurationProcessed; any other base result maps to WebService_Generic_Error.
		case UpdateLicenseActiveState_v1:
			try {
				String resultString = mWebService.UpdateLicenseActiveState_v1(licenseConfigurationXMLString, transactionInformationXMLString);
				mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(resultString);
				if(mWorkstepControllerResult.mBaseResult == BaseResult.ok)
					mWebServiceResult = WebServiceResult.LicenseConfigurationProcessed;
				else
					mWebServiceResult = WebServiceResult.WebService_Generic_Error; 
			} catch (OutOfMemoryException e) {
				// In both license cases, a caught exception only records mException, so
				// mWebServiceResult keeps the null set at the start and the listener receives
				// null.
				e.printStackTrace();
				mException = e;
			} catch (IOException e) {
				e.printStackTrace();
				mException = e;
			} catch (JDOMException e) {
				e.printStackTrace();
				mException = e;
			} catch (WebServiceWrongResultException e) {
				e.printStackTrace();
				mException = e;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mException = e;
			} catch (WebServiceSoapFaultException e) {
				e.printStackTrace();
				mException = e;
			}
			break;
		case GetLicenseDetailsForUser_v1:
			try {
				// Same pattern as the license-state update, using the license-details call and
				// GetLicenseDetailsForUserProcessed.
				String resultString = mWebService.GetLincenseDetailsForUser(licenseConfigurationXMLString, transactionInformationXMLString);
				mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(resultString);
				if(mWorkstepControllerResult.mBaseResult == BaseResult.ok)
					mWebServiceResult = WebServiceResult.GetLicenseDetailsForUserProcessed;
				else
					mWebServiceResult = WebServiceResult.WebService_Generic_Error; 
			} catch (OutOfMemoryException e) {
				e.printStackTrace();
				mException = e;
			} catch (IOException e) {
				e.printStackTrace();
				mException = e;
			} catch (JDOMException e) {
				e.printStackTrace();
				mException = e;
			} catch (WebServiceWrongResultException e) {
				e.printStackTrace();
				mException = e;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				mException = e;
			} catch (WebServiceSoapFaultException e) {
				e.printStackTrace();
				mException = e;
			}
			break;
		}
		return mWebServiceResult;
	}

	/**
	 * Android calls this instead of onPostExecute after cancel, passing whatever doInBackground
	 * returned. The dialog is dismissed even when mShowProgressDialog is false, and the listener
	 * still receives the result.
	 */
	@Override
	protected void onCancelled(WebServiceResult result) {
		if (progressDialog != null)
			progressDialog.dismiss();
		if (mListener != null)
			mListener.handleAsyncTaskResult(result);
	}

	/**
	 * Runs on the UI thread; with no listener attached, for example between removeListener and
	 * setListener, nothing is dismissed or delivered.
	 */
	@Override
	protected void onPostExecute(WebServiceResult result) {
		if (mListener != null) {
			// The dialog is dismissed only when dialogs are enabled, while the listener is called
			// either way.
			if (mShowProgressDialog) {
				if (progressDialog != null)  
						progressDialog.dismiss();
			}
			mListener.handleAsyncTaskResult(result);
		}
	}

	/**
	 * Detaches the activity: the dialog is dismissed and dropped, and results go nowhere until
	 * setListener attaches a listener again.
	 */
	public void removeListener() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		mListener = null;
	}

	/**
	 * Always builds a new dialog. If the task is already RUNNING, for example when an activity
	 * reattaches mid-call, it shows the dialog at once, since onPreExecute will not run again.
	 */
	public void setListener(
			ConfigChangeAwareAsyncTaskListener listener) {
		mListener = listener;
		createProgressDialog();
		if (getStatus() == Status.RUNNING) {
			showProgressDialog();
		}
	}

	/**
	 * Uses a horizontal bar only for SyncOfflineWorksteps with more than one request entry; for
	 * example, three entries give a bar from 0 to 3 that onProgressUpdate advances. Every other
	 * case shows a non-cancelable spinner.
	 */
	private void showProgressDialog() {
		if (mShowProgressDialog) {
			// Recreates the dialog when none exists, for example after removeListener cleared it.
			if (progressDialog == null)
				createProgressDialog();
			progressDialog.setTitle(mProgressDialogTitle);
			if (mWebservice2Call != null && mWebservice2Call == WebServiceCall.SyncOfflineWorksteps) {
				if (mWorkstepWebserviceRequestDataArrayList != null && mWorkstepWebserviceRequestDataArrayList.size() > 1) {
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMax(
							mWorkstepWebserviceRequestDataArrayList.size());
					progressDialog.setProgress(0);
					if (mShowCancelButton) {
						progressDialog.setCancelable(true);
						// The neutral button dismisses the dialog and calls cancel(true), which
						// interrupts the worker thread and routes the outcome to onCancelled
						// instead of onPostExecute.
						progressDialog.setButton3(
								mContext.getResources().getText(R.string.cancelText),
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										cancel(true);
									}
								});
					} else
						progressDialog.setCancelable(false);
				} else {
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setCancelable(false);
				}
			} else {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
			}
			progressDialog.setMessage(mProgressDialogMessage);
			// Hides the progress number text of the dialog
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				progressDialog.setProgressNumberFormat(null);
			}
			progressDialog.show();
		}
	}

	/**
	 * Does nothing when dialogs are disabled. Otherwise it dismisses any previous dialog before
	 * replacing it, so the task holds one dialog at a time.
	 */
	private void createProgressDialog() {
		if (mShowProgressDialog) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(mContext);
		}
	}

	/**
	 * Sends a usage report through the given WebService and returns its boolean answer; each
	 * caught exception is printed and leaves the result false.
	 */
	public static boolean addProductUsageReport(
			ProductUsageReport dataForReport,
			WebService ws) {
		boolean result = false;
		try {
			result = ws.AddReport(dataForReport);
		} catch (WebServiceWrongResultException e) {
			// If it does not work, nothing happens!
			e.printStackTrace();} 
		catch (IOException e) {
			e.printStackTrace();} 
		catch (XmlPullParserException e) {
			e.printStackTrace();} 
		catch (WebServiceSoapFaultException e) {
			e.printStackTrace();} 
		catch (OutOfMemoryException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only values[0] is used, as the bar position; the update is ignored when no dialog exists.
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (progressDialog != null)
			progressDialog.setProgress(values[0]);
    }
	
	
}
