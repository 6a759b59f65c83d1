package com.evberel.enums;

/**
 * Enumeration with the web service calls.
 */
public enum WebServiceCall
{
  /**
   * Returns a document page as PNG. The returned DocumentPagePNG node will contain 
   * a base64-encoded content holding the image binary, the pageNumber of the 
   * rendered document page, the effectiveHeight and effectiveWidth of the 
   * rendered image in pixel, and a flag showing, wether the document is password-protected.
   * <param name="sessionKey">The signing session key, which identifies the workstep (and the password).</param>
   * <param name="pageNumber">The document's page number to render (GE 1).</param>
   */
	RetrievePagePNG,
  /// <summary>
  /// Get the information of the workstep.
  /// The information contains the subject, deadline, message, creator as well
  /// as the document name.
  /// </summary>
	GetWorkstepInformation_v2,
  /// <summary>
  /// Get the original signing configuration for the workstep.
  /// </summary>
	GetOriginalWorkstepConfiguration_v1,
  /// <summary>
  /// Get all images of the signing workstep document.
  /// </summary>
	GetWorkstepDocumentImages_v2,
  /// <summary>
  /// Receives the DocumentContent by Id.
  /// The returned DocumentContent node will contain a base64-encoded content, the filename and an exception cause if any occured.
  /// </summary>
  GetFileWithId_v2,
  /// <summary>
  /// Sign the workstep with the signature data and the sign parameters.
  /// </summary>
	SignWorkstepDocument_v2, 
  /// <summary>
  /// Finish the workstep.
  /// </summary>
	FinishWorkstep_v2, 
  /// <summary>
  /// Reject the workstep.
  /// </summary>
	RejectWorkstep_v2,
  /// <summary>
  /// Undo the last action (annotation, validate, report or sign).
  /// </summary>
	UndoLastAction_v2,
  /// <summary>
  /// Adds an attachment file to the document and returns a signature session id.
  /// </summary>
	AddAttachmentToWorkstepDocument_v2,
  	/// <summary>
  	/// Appends a document to the original document and returns a signature session id.
  	/// </summary>
    AppendDocumentToWorkstepDocument_v2,
  /// <summary>
  /// Add typewriter annotations to the document.
  /// </summary>
    AddTypewriterAnnotations_v2,
  /// <summary>
  /// Data structure for the return value of the get <see cref="GetDocumentContentVO>get DocumentContent"/>
  /// web service call.
  /// </summary>
	GetDocumentContent_v2,
  /// <summary>
  /// The filled DocumentContent will be sent, instead of the original document content.
  /// </summary>
    GetDocumentContent_v2_4Send,
  /// <summary>
  /// Add a report for the workstep.
  /// </summary>
	AddReport,
  /// <summary>
  /// A pack of all offline worksteps to sync.
  /// </summary>
	SyncOfflineWorksteps,
  /// <summary>
  /// Creates an ad hoc workstep.
  /// </summary>
	CreateAdhocWorkstep_v2,
  /// <summary>
  /// Creates an ad hoc workstep, but the document exists on the server and is not uploaded
  /// protected by a password.
  /// </summary>
    CreateAdhocWorkstepAfterUploadWithPassword,
  /// <summary>
  /// Creates an ad hoc workstep, but the document exists on the server and is not uploaded.
  /// </summary>
  CreateAdhocWorkstepAfterUpload,
  /// <summary>
  /// Creates an ad hoc workstep document from Adobe.
  /// </summary>
    CreateWorkstepAdobe_v1,
    /**
     * Each constant's only identity is its name. Calls with and without a version suffix are
     * separate constants, not aliases.
     */
    RetrieveDocument,
  /// <summary>
  /// Returns the hash of the document otherwise null if unsuccess.
  /// </summary>
	RetrieveDocumentHashForDocumentBinding_v2,
  /// <summary>
  /// data structure for upload document chunks
  /// </summary>
	UploadDocumentChunk_v3,
  /// <summary>
  /// A pack for uploading documents.
  /// </summary>
	UploadDocument_v2,
  /// <summary>
  /// A pack for uploading documents.
  /// </summary>
	StartDocumentUpload_v2,
	/**
	 * GetFileWithIdChunk_v2 and its _4Send variant are distinct constants, so a match on one never
	 * covers the other.
	 */
	GetFileWithIdChunk_v2,
  GetFileWithIdChunk_v2_4Send,
	IsPasswordRequired_v2,
	SetPassword_v2,
  GetFileInformation_v2,
  GetDocumentContentInformation_v2,
  // <summary>
  /// Confirms into the active workstep that it has been read by the specified user 
  /// and has been confirmed with the given signature.
  /// If annotations are supplied they are added to the document.
  /// </summary>
  ConfirmReading_v2,
  /// <summary>
  /// Fills the form fields of document.
  /// </summary>
  FillFormsGroup_v2,
  /// <summary>
  /// Returns a flattened document as PDF.
  /// </summary>
  GetFlattenedDocumentContent_v2,
  /// <summary>
  /// Flattens the document and returns a PdfDocumentContentInformation object.
  /// </summary>
  GetFlattenedDocumentInformation_v2,
  RetrieveWorkstepModifications_v2,
  /// <summary>
  /// Creates a workstep from the give template.
  /// Returns the created workstep id.  
  /// </summary>
  GetTemplate,
  /// <summary>
  /// Creates a workstep from the PDF document mobile device storage.
  /// Returns the created workstep id.  
  /// </summary>
  LoadPdfAndCreateWorkstep,
  /// <summary>
  /// Enrolls a dynamic user.
  /// Returns the enrolled user id. Can be used on application startup (unversioned).
  /// </summary>
  EnrollDynamicProfile_v1,
  /// <summary>
  /// Enrolls a dynamic user.
  /// Returns the enrolled user id.For the current user.
  /// </summary>
  EnrollDynamicProfile_v2,
  /// <summary>
  /// Enrolls a dynamic user.
  /// Returns the enrolled user id.For the current user.
  /// </summary>
  EnrollDynamicProfile_v3,
  /// <summary>
  /// Sign.On Phone
  /// Update the activation stage of a license configuration.
  /// </summary>
  UpdateLicenseActiveState_v1,
  /// <summary>
  /// Sign.On Phone
  /// Gets the license details for the user.
  /// </summary>
  GetLicenseDetailsForUser_v1,
  /// <summary>
  /// Sign.On Phone
  /// Verify profile for user
  /// Check if the profile based on signature data is for the user or not.
  /// </summary>
  VerifyUserProfileBySignatureDynamicToDynamic_v1,
  /// <summary>
  /// Sign.On Phone
  /// Verify user
  /// Check if the profile based on signature data is for the user or not.
  /// </summary>
  VerifyUserBySignatureDynamicToDynamic_v1,
  /// <summary>
  /// Sign.On Phone
  /// Export the user.
  /// Returns the exported user result object.
  /// </summary>
  User_Add_v1, 
  /// <summary>
  /// Sign.On Phone
  /// Gets information about the user.
  /// </summary>
  User_GetInfo_v1, 
  /// <summary>
  /// Sign.On Phone
  /// Create a Profile.
  /// </summary>
  Profile_Add_v1,
  /// <summary>
  /// Sign.On Phone
  /// Get the profile information.
  /// </summary>
  Profile_GetInfo_v2, 
  /**
   * The next three end in an upper-case V, unlike the rest. valueOf and name comparisons must
   * match that case exactly.
   */
  GetVersion_v1,
  GetSignTask_V1,
  SetSignTaskResult_V1,
  CancelTask_V1
}
