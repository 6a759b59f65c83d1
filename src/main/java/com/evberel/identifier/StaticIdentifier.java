/*
 * Gathers the app's fixed identifiers as public static final constants: string keys for saved
 * state and bundle entries, intent extras, progress-dialog arguments and URL parameters, plus int
 * request codes and dialog ids. The class declares no methods and holds no changing state. Every
 * String and int field here is a compile-time constant, so Java copies its value into each class
 * that reads it, and a changed value takes effect there only after those classes are recompiled.
 */
package com.evberel.identifier;

public class StaticIdentifier {
	// Intent local data
	public static final String LASTCONFIG_PREFS = "Preferences";
	public static final String LASTCONFIG_LASTBackgroundCALL = "mLastCall";
	public static final String LASTCONFIG_INFOGUIDE = "InfoGuide";
	public static final String LASTCONFIG_WEBSERVICE = "WebService";
	public static final String LASTCONFIG_TEMPFILE = "TempFile";
	public static final String LASTCONFIG_TEMPATTACHMENTID = "TempAttachmentId";
    public static final String LASTCONFIG_PAGE = "Seite";
	public static final String LASTCONFIG_initialZoomMode = "zoom";
	public static final String LASTCONFIG_SIGDATAFOLDER = "Publicsigdatafolder";
	public static final String LASTCONFIG_SIGRECT = "SigRect";
	public static final String LASTCONFIG_TEXTANNOTATION = "TextAnnotation";
	public static final String LASTCONFIG_REJECTTEXT = "mRejectText";
	public static final String LASTCONFIG_DOCID = "DocId";
	public static final String LASTCONFIG_BACKGROUNDTASK = "backgroundTask";
    public static final String LASTCONFIG_BACKGROUND_IMAGE_TYPE = "backgroundImageType";
    public static final String LASTCONFIG_BACKGROUNDTASKS_QUEUED = "asyncTasksQueued";
    public static final String LASTCONFIG_BACKGROUNDTASKS_RUNNING = "asyncTasksRunning";
	public static final String LASTCONFIG_CUSTOM_QUERY_PARAMS = "CustomQueryParams";
	/**
	 * Three related keys: this one for the header property itself and, below, separate keys for
	 * its keys and its values; each is a distinct entry, so writing one does not update the
	 * others.
	 */
	public static final String LASTCONFIG_REQ_HEADERPROP = "ReqHeaderProperty";
    public static final String LASTCONFIG_REQ_HEADERPROPKEYS = "ReqHeaderPropertyKeys";
    public static final String LASTCONFIG_REQ_HEADERPROPVALUES = "ReqHeaderPropertyValues";
    public static final String LASTCONFIG_REQ_HEADERPROP_AuthSetFromMe = "AuthSetFromMe";
	public static final String LASTCONFIG_WORKSTEPID = "WorkstepId";
	public static final String LASTCONFIG_WORKSTEPDOC_DOCUMENT = "LastWorkstepDocument";
	public static final String LASTCONFIG_WORKSTEP_SYNCSTATE_LIST = "WorkstepSyncStateList";
    /**
     * Constant name and stored text use different spelling and casing; only the text matters at
     * run time.
     */
    public static final String LASTCONFIG_OpenedFolderPosition = "last_opened_folder";
    public static final String LASTCONFIG_FOLDER_CATEGORY_LIST = "FolderCategoryList";
    public static final String LASTCONFIG_FOLDER_LIST = "FolderList";
	public static final String LASTCONFIG_WORKSTEPDOC_LIST = "WorkstepDocList";
	public static final String LASTCONFIG_WORKSTEPDOC_INDEX = "WorkstepDocIndex";
	public static final String LASTCONFIG_EXPORTFILENAME = "exportFileName";
    public static final String LASTCONFIG_ACTIVE_PDFFORM_FIELD = "activeFormField";
    public static final String LASTCONFIG_AttachmentMode = "attachmentMode";
    public static final String LASTCONFIG_AttachmentType = "attachmentType";
    public static final String LASTCONFIG_DOCUMENTS_TO_UPLOAD = "documentToUpload";
    public static final String LASTCONFIG_DOCUMENTS_TO_UPLOAD_ID_RELATIONS = "documentToUploadIdRelations";
    public static final String LASTCONFIG_TemplatesList = "templatesList";
    public static final String LASTCONFIG_WorkstepSpecific = "isWorkstepSpecific";
    public static final String LASTCONFIG_AutostepActive = "autostep_active";
    public static final String LASTCONFIG_CONFIRM_READING = "ConfirmReadingTask";

    public static final String LASTCONFIG_Finish_After_Intent_Processed = "finish_after_intent_processed"; //does the app should not return to the main-page after an uri was processed

    public static final String LASTCONFIG_WasAppUpdate = "was_app_update"; //is the app an update

    public static final String LASTCONFIG_Workstep_Lock_State = "workstep_lock_state"; //Workstep-Lock State
    public static final String LASTCONFIG_Workstep_Lock_Time = "workstep_lock_time"; //Workstep-Lock Time
    public static final String LASTCONFIG_Workstep_Lock_EndTime = "workstep_lock_end_time"; //Workstep-Lock End Time
    public static final String LASTCONFIG_AverageThumbnailWidth = "average_thumbnail_width"; //The Average Thumbnail Widths
    public static final String LASTCONFIG_ThumbnailListView_Visibility = "thumbnaillist_visibility"; //Visibility of the Thumbnail List View
    public static final String LASTCONFIG_ShowInAppBillingOnce = "show_in_app_billing_once"; //Show In-App-Billing once
    public static final String LASTCONFIG_UseInAppBilling = "use_in_app_billing"; //Use In-App-Billing

    public static final String LASTCONFIG_EditTextAnnotationGuiVisibility = "mIsEditTextAnnotationGuiVisible";

    public static final String LASTCONFIG_ProductUsageReport = "mProductUsageReport ";
				
	public static final String LASTCONFIG_BITMAPREFS = "BitMapRefVector";
	public static final String LASTCONFIG_SessionId = "sessionId"; //key to store the session id in the Bundle to keep the State of a fileupload	
	public static final String LASTCONFIG_Action2CallAfterSync = "Action2CallAfterSync"; //will be called if a workstep has been synced from the background-service and a user interacts with the android notification
	public static final String LASTCONFIG_Action2CallAfterSyncParams = "Action2CallAfterSyncParams"; //params for the "after" action
	public static final String LASTCONFIG_Offline = "offline"; //in the offline mode, we just move a valid client-action document to the background service but do not process them in any other way
    public static final String LASTCONFIG_Create_New_adhoc_signrect = "create_new_adhoc_signrect"; //Create a new SIgning Rectangle on a empty or new document (loaded from a webserver or intent)

	public static final String BUNDLE_KEY_FORGOT_PATTERN = "forgotPattern";
	public static final String BUNDLE_KEY_TEMPLATE_TO_REMOVE = "templateToRemove";
    public static final String BUNDLE_KEY_CLICKED_TASK_ID = "clickedTaskId";
    public static final String BUNDLE_KEY_ASYNC_TASK_ID = "asyncTaskId";
	/**
	 * Unlike the other bundle keys its text is upper case with underscores; lookups must use the
	 * same case.
	 */
	public static final String BUNDLE_KEY_LAST_OPENED_DOCUMENT_ID_BEFORE_APP_CLOSED = "LAST_OPENED_DOCUMENT_ID_BEFORE_APP_CLOSED";

	// Prefix of adhoc IDs
	public static final String ADHOC_ID_PREFIX = "adhoc_";
					
	// Other data
	public static final String HELP_DOCUMENT = "quickstart_guide_form.pdf";
	public static final String DEMO_DOCUMENT = "demo_contract_form.pdf";
	
	// Request codes
	public static final int REQUESTCODEFILEEXLORER = 0;
	public static final int REQUESTCODECAPTURE = 1;
	public static final int REQUESTCODE_TAKE_PICTURE = 2;
	public static final int REQUESTCODE_TAKE_PICTURE_WORKSTEP = 3;
	public static final int REQUESTCODE_LICENSE_ACTIVATION = 4;
	public static final int REQUESTCODE_IMAGE_FROM_GALLERY = 5;
	public static final int REQUESTCODE_GET_ANY_FILE = 6;
	public static final int REQUESTCODE_CREATE_PATTERN = 8;
	public static final int REQUESTCODE_ENTER_PATTERN = 9;
	
	// Intent extra data
	public static final String	INTENT_EXTRA_KEY_RETURN_AFTER_INTENT_PROCESSED = "RETURN_AFTER_INTENT_PROCESSED"; //does the app should not return to the main-page after an uri was processed
					
	// dialog ids
	public static final int DIALOG_INFOGUIDE = 12;
    public static final int DIALOG_UPLOAD_DOCUMENT = 8;
	public static final int DIALOG_WORKSTEPREJECTMESSAGEINPUT = 23;
	public static final int DIALOG_WORKSTEPSERVERDATAMISSING = 28;
	public static final int DIALOG_REMOVEWORKSTEP = 54;
	public static final int DIALOG_PROGRESS_DIALOG = 55;
	public static final int DIALOG_MIDAIR_COLLISION = 52;
	public static final int DIALOG_ReadPasswordRequiredError	= 43;
	public static final int DIALOG_FORMFILLING_LISTBOX = 59;
	public static final int DIALOG_FORMFILLING_COMBOBOX = 60;
	public static final int DIALOG_UNDOCONFIRM = 63;
	public static final int DIALOG_ENTER_FILENAME_FOR_EXPORT_OR_SEND = 64;
	public static final int DIALOG_FINISHCONFIRM = 65;
	public static final int DIALOG_ENABLE_GPS = 67;
	public static final int DIALOG_ServerAuthenticationRequiredError = 68;
	public static final int DIALOG_ServerAuthenticationRequiredError_Template = 69;
	public static final int DIALOG_REMOVETEMPLATE = 71;
	public static final int DIALOG_ENTER_TEMPLATE_NAME = 72;
	public static final int DIALOG_TEMPLATEDOWNLOAD_ERROR = 73;
	public static final int DIALOG_ENTER_WORKSTEP_NAME = 74;
	public static final int DIALOG_LICENSE_ACTIVATION = 75;
	public static final int DIALOG_CONFIRM_DELETE_RECENTLIST = 76;
	public static final int DIALOG_MOVE_TO_FOLDER = 78;
	public static final int DIALOG_NAME_FOLDER = 79;
    public static final int DIALOG_MULTISELECTION = 80;
    public static final int DIALOG_SET_CATEGORY = 81;
    public static final int DIALOG_RENAME_CATEGORY = 82;
    public static final int DIALOG_ATTACHMENT_TYPE = 83;
    public static final int DIALOG_ATTACHMENT_MODE = 84;
    /**
     * Writing final static instead of static final changes nothing in Java, since modifier order
     * has no effect.
     */
    public final static int DIALOG_ATTACHMENT_MODE_APPEND_TASK = 85;
    public final static int DIALOG_FOLDER_SUCCESSFULLY_ADDED = 87;
    public final static int DIALOG_CREATE_PATTERN = 88;
    public final static int DIALOG_INAPP_PURCHASES = 89;
	
	// progress dialog keys
	public static final String PROGRESS_DIALOG_TITLE = "progress_dialog_title";
	public static final String PROGRESS_DIALOG_MESSAGE = "progress_dialog_message";
	public static final String PROGRESS_DIALOG_STYLE = "progress_dialog_style";
	public static final String PROGRESS_DIALOG_MAX = "progress_dialog_max";
	public static final String PROGRESS_DIALOG_CANCELABLE = "progress_dialog_cancelable";
	
	// bundle key flags
	public static final String BUNDLE_KEY_FOLDER = "folder";	
	public static final String BUNDLE_KEY_FILENAME2SAVESEND = "filename2SaveSend";
	public static final String BUNDLE_KEY_INTEGRATE_FOLDER = "integrateFolder";	
	public static final String BUNDLE_KEY_Save4Mode = "save4Mode";
	public static final String BUNDLE_KEY_WORKSTEP_DOCUMENT = "processingWorkstepDocument";	
	public static final String BUNDLE_KEY_WORKSTEPID_ARRAY = "workstepIdArray";	//key to store a link between WSDocuments and workstepIds in an associative array
	
	// activation preferences keys and name
	public static final String ACTIVATION_PREFS_NAME = "ActivationPreference";

    public static final String CLIENTACTION_CLIENTNAME = "SIGNificant AndroidApp";
					    
	/**
	 * Same text as the standard HTTP Authorization header; HTTP treats header names
	 * case-insensitively, but a Java map keyed by this string does not.
	 */
	public static final String AUTHORIZATION = "Authorization";
	
	/**
	 * One shared tag lets all log lines written with it be filtered by a single value.
	 */
	public static final String DEBUG_TAG = "Significant";

    /**
     * A bare folder name with no path separator, so it is relative and has to be joined onto a
     * parent directory.
     */
    public static final String mAttachemntsFolder = "attachments";

	/**
	 * Host names are case-insensitive under the URI standard while String.equals is not, so the
	 * casing of this value matters for any exact comparison.
	 */
	public static final String INTENT_FILTER_HOST = "launch.vendor.example";
	
	//base url and commands
	public static final String URL_KEY_URL_PRE	= "urlPre";
	public static final String URL_KEY_SERVER	= "server";
	public static final String URL_KEY_PATH		= "path";
	public static final String URL_KEY_PROTOCOL	= "protocol";
    public static final String URL_KEY_PORT		= "port";
	public static final String URL_KEY_FOLDER	= "FolderName";
	public static final String URL_KEY_WORKSTEPID = "WorkstepId";
	public static final String URL_KEY_TEMPLATE_NAME = "templateName";
	public static final String URL_KEY_ACTIVATION_EMAIL = "ActivationEmail";
	public static final String URL_KEY_DELETE_FOLDER = "RemoveFolderAfterFinish";
	/**
	 * These two keys follow different casing, licenseResult against licenseactivation; copy each
	 * exactly as written.
	 */
	public static final String URL_KEY_LICENSE_RESULT 	 = "licenseResult";
	public static final String URL_KEY_LICENSE_ACTIVATION = "licenseactivation";
}
