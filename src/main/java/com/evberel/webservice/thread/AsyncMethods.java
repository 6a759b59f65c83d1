/*
 * Static helpers that each send one request through a WebService object, parse the XML reply with
 * WorkstepControllerResult.FromXmlString, and turn the outcome into a WebServiceResult code. Most
 * of them catch the checked exceptions they meet and hand back a wrapper object holding the parsed
 * result, the code and the exception, so callers check codes rather than catch. The class keeps no
 * mutable state, only two constants. Some calls must come in order:
 * uploadDocumentForAdhocWorkstepCreation stores the server's document id on the PDFDocument, and
 * createAdhocWorkstep and createWorkstepAdobe read that id. Signing and finishing first post any
 * typewriter annotations through addTypewriterAnnotations_v2.
 */
package com.evberel.webservice.thread;

import android.content.Context;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.CheckString;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.HashBinding;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.TypewriterAnnotations;
import com.evberel.ui.Thumbnail;
import com.evberel.webservice.FileContainer;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.DocumentHashInformation;
import com.evberel.workstepcontroller.DocumentId;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepId;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.EncryptionException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.kobjects.base64.Base64;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static members and constants. UPLOADCHUNKSIZE works out to 1024 * 1024 / 4 = 262144
 * bytes, but no method in this class reads it.
 */
public class AsyncMethods {

	/*
	 * global defaults used by several values/tasks referenced in this file
	 */
	public static final int UPLOADCHUNKSIZE       = 1024 * 1024 / 4;
	public static final int DEFAULTCACHEPAGENUMBER = 2;
	
	/**
	 * Downloads one page image for a BitmapReference, writes it to disk and makes its thumbnail.
	 * Nothing is fetched when the reference is already cached or the workstep id is null, and that
	 * case still returns PagePNGBytes. A parse failure of the FileContainer or a failed file write
	 * returns early with PagePNGBytes and no exception attached. Other failures are caught below
	 * and mapped to error codes.
	 */
	public static GenericWebServiceAsyncTaskReturnType RetrieveSinglePagePNG(ImageDownloadParameters imageDownloadParameters, Context ctx){
		Exception ex = null;
		WebServiceResult webServiceResult = null;
		
		try {
			int currentPageNumber	 = imageDownloadParameters.getPagenumber();
			BitmapReference bmpRef	 = imageDownloadParameters.getBitmapReference();
			String currentWorkstepId = imageDownloadParameters.getWorkstepId();
			PDFDocument activeDocument 	 = imageDownloadParameters.getPDFDocument();
			WebService ws 			 = imageDownloadParameters.getWebService();
			String usedGfxFormat 	 = imageDownloadParameters.getUsedGfxFormat();
			String transactioninfoXML = imageDownloadParameters.getTransactioninfoXMLString();
			// only download the page if it is not cached on disk yet
			if ((!bmpRef.isCached2Disk()) && (currentWorkstepId != null)){
				
				// The file is requested by the bitmap reference's own document id;
				// currentWorkstepId is used only in the local file name.
				String fileContainerXML = ws.GetFileWithId_v2(bmpRef.getDocId(), transactioninfoXML);
				WorkstepControllerResult workstepresult = WorkstepControllerResult.FromXmlString(fileContainerXML);
				// Only an OK reply leads to a file write; any other reply leaves the reference
				// uncached and falls through to the PagePNGBytes result.
				if ((workstepresult != null) && (workstepresult.mBaseResult == BaseResult.ok)){
					FileContainer fileContainer = null;
					try {
						// The container is read from the FileContainer child of the OK info. An
						// IllegalArgumentException from that parse ends the method at once with
						// the plain PagePNGBytes result.
						fileContainer = FileContainer.FromXmlElement(workstepresult.mOkInfo.getChild("FileContainer"));
					}
					catch (IllegalArgumentException e) {
						e.printStackTrace();
						return new GenericWebServiceAsyncTaskReturnType(WebServiceResult.PagePNGBytes);
					}
					
					// With getFileNameOnly returning "contract", page 3, workstep "ws1" and format
					// "png", this builds "contract_3_WorkstepId_ws1.png", which is then passed
					// through replaceInvalidFilenameString. The name is only used when no external
					// path is set.
					String fileNameWithWorkstep = activeDocument.getFileNameOnly() + "_" + currentPageNumber + "_WorkstepId_" + currentWorkstepId + "." + usedGfxFormat;
					if (fileContainer != null) {
						fileNameWithWorkstep = new CheckString().replaceInvalidFilenameString(fileNameWithWorkstep);
						//check is a path for a file was defined
						boolean externalFile = false;
						// A non-empty path already stored on the reference sends the bytes there;
						// a null or empty path falls back to the app's private files directory.
						if (bmpRef.getPath2File() != null && bmpRef.getPath2File().length() > 0){
							externalFile = true;
						}
						FileOutputStream fos = null;
						try {
							//create a file either in the assigned folder or internally if file was not defined
							if (externalFile) {
								// FileOutputStream on a path replaces any existing file there with
								// the downloaded bytes.
								fos = new FileOutputStream(bmpRef.getPath2File());
								fos.write(fileContainer.getSourceFileContent());
								fos.close();
							}
							else {
								// MODE_PRIVATE creates the file under the app's files directory
								// and replaces an earlier file of the same name, so a page
								// downloaded again for the same workstep overwrites the old copy.
								fos = ctx.openFileOutput(fileNameWithWorkstep, Context.MODE_PRIVATE);
								fos.write(fileContainer.getSourceFileContent());
								fos.close();
							}
						}
						catch (Exception e) {
							// The stream is closed on failure as well; an error while closing is
							// ignored because the method is already returning.
							if (fos != null) {
								try { fos.close(); } catch (IOException closeException) { }
							}
							return new GenericWebServiceAsyncTaskReturnType(WebServiceResult.PagePNGBytes);
						}
	
						//create the thumbnail
						if (!externalFile) {
							//assign filepath if file was to be internally created
							bmpRef.setPath2File(ctx.getFilesDir() + File.separator + fileNameWithWorkstep);
						}
						// The cached flag is set only after the write succeeded and, for internal
						// files, after the path was stored, so a later call skips the download and
						// the thumbnail is built from the file just written.
						bmpRef.setCached2Disk(true);
						Thumbnail.createAndSaveThumbnail(bmpRef);
					}
				}
				else
					new StringBuilder("ConfigChangeAwareAsyncTask, RetrieveBitmapAndCache2Disk, GetFileWithId_v1 returned ").append(workstepresult.mBaseResult);
			}
			// Reached both after a fresh download and when the download was skipped, so
			// PagePNGBytes alone does not say whether a request was sent.
			webServiceResult = WebServiceResult.PagePNGBytes;
		} catch (OutOfMemoryException e) {
			ex = e;
			webServiceResult = WebServiceResult.OutOfMemoryError;
		} catch (WebServiceWrongResultException e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
		} catch (IOException e) {
			ex = e;
			e.printStackTrace();
			// An IOException whose message check4AuthError recognises becomes
			// ServerAuthentication_Error; any other one becomes Network_Generic_Error.
			webServiceResult = WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error : WebServiceResult.Network_Generic_Error;
		} catch (Exception e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Generic_Error;
		}
		GenericWebServiceAsyncTaskReturnType taskReturnType = new GenericWebServiceAsyncTaskReturnType(webServiceResult);
		taskReturnType.setException(ex);
		return taskReturnType;
	}

	/**
	 * Completes a workstep: the text annotations of the first request entry are posted, then the
	 * finish request is sent and its parsed reply becomes the returned result. Exceptions outside
	 * the caught types are not caught here and reach the caller.
	 */
	public static GenericWorkstepControllerReturnTypeClass finishWorkstep_v2(ArrayList<WorkstepWebserviceRequestData> webserviceRequestDatas, String currentWorkstepId, WebService ws, String transactioninfoXML){
		Exception ex = null;
		WebServiceResult webServiceResult = null;
		WorkstepControllerResult workstepResult = null;

		try {
			// Requires at least one entry; get(0) on an empty list throws
			// IndexOutOfBoundsException.
			ArrayList<TextAnnotation> textAnnotatoinContents = webserviceRequestDatas.get(0).mTextAnnotations;
			// Runs before the finish request, so the annotations are sent while the workstep is
			// still open. With an empty annotation list no request is made and the result stays
			// null.
			workstepResult = addTypewriterAnnotations_v2(textAnnotatoinContents, currentWorkstepId, ws, transactioninfoXML);
			String xmlString = ws.FinishWorkstep_v2(currentWorkstepId, transactioninfoXML);
			// The finish reply replaces whatever the annotation call returned, so the returned
			// result is always the finish reply when no exception occurred.
			workstepResult = WorkstepControllerResult.FromXmlString(xmlString);
			webServiceResult = WebServiceResult.FinishedWorkstep_v1;
		}catch (OutOfMemoryException e) {
			ex = e;
			webServiceResult = WebServiceResult.OutOfMemoryError;
		} catch (WebServiceWrongResultException e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
		} catch (IOException e) {
			ex = e;
			// After an IOException no parsed reply is returned, even if the annotation call had
			// already produced one.
			workstepResult = null;
			e.printStackTrace();
			webServiceResult = WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error : WebServiceResult.FinishedWorkstep_v1;
		} catch (XmlPullParserException e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Generic_Error;
		} catch (WebServiceSoapFaultException e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Generic_Error;
		} catch (JDOMException e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Generic_Error;
		}

		
		return new GenericWorkstepControllerReturnTypeClass(workstepResult, webServiceResult, ex);
	}
	
	/**
	 * Fetches the workstep information and returns it with code WorkstepInformation_v1. Each catch
	 * block builds the return object from the mapped code and the exception, then also sets the
	 * exception on it.
	 */
	public static GenericWorkstepControllerReturnTypeClass getWorkstepInformation_v2(String currentWorkstepId, WebService ws, String transactioninfoXML){
		Exception ex = null;
		GenericWorkstepControllerReturnTypeClass returnValueWorkstepController = null;

		try {
			// A failure in either the request or the XML parse lands in the catch blocks below;
			// nothing is returned half-filled.
			String xmlString = ws.GetWorkstepInformation_v2(currentWorkstepId, transactioninfoXML);
			WorkstepControllerResult workstepResult = WorkstepControllerResult.FromXmlString(xmlString);
			returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(workstepResult);
			returnValueWorkstepController.setWebServiceResult(WebServiceResult.WorkstepInformation_v1);
		} catch (OutOfMemoryException e) {
			ex = e;
			returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.OutOfMemoryError, e);
			returnValueWorkstepController.setException(ex);
		} catch (WebServiceWrongResultException e) {
			ex = e;
			e.printStackTrace();
			returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.WebService_Wrong_Result_Error, e);
			returnValueWorkstepController.setException(ex);
		} catch (IOException e) {
			ex = e;
			e.printStackTrace();
			// check4AuthError looks only at the exception message to tell an authentication
			// failure from other network errors.
			if (WebService.check4AuthError(e.getMessage())) {
				returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.ServerAuthentication_Error, e);
			}
			else {
				returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.Network_Generic_Error, e);
			}
			returnValueWorkstepController.setException(ex);
		} catch (Exception e) {
			ex = e;
			e.printStackTrace();
			returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(WebServiceResult.WebService_Generic_Error, e);
			returnValueWorkstepController.setException(ex);
		}
		
		return returnValueWorkstepController;
	}

	/**
	 * Same flow as getWorkstepInformation_v2, but keyed by a document id and returning code
	 * OriginalWorkstepConfiguration_v1. On every caught failure the parsed result is null.
	 */
	public static GenericWorkstepControllerReturnTypeClass getOriginalWorkstepConfiguration_v1(WebService ws, String documentId, String transactioninfoXML) {
		Exception ex = null;
		GenericWorkstepControllerReturnTypeClass returnValueWorkstepController = null;

		try {
			String xmlString = ws.GetOriginalWorkstepConfiguration_v1(documentId, transactioninfoXML);
			WorkstepControllerResult workstepResult = WorkstepControllerResult.FromXmlString(xmlString);
			returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(workstepResult, WebServiceResult.OriginalWorkstepConfiguration_v1);
		} catch (OutOfMemoryException e) {
			ex = e;
			returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.OutOfMemoryError);
			returnValueWorkstepController.setException(ex);
		} catch (WebServiceWrongResultException e) {
			ex = e;
			e.printStackTrace();
			returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.WebService_Wrong_Result_Error);
			returnValueWorkstepController.setException(ex);
		} catch (IOException e) {
			ex = e;
			e.printStackTrace();
			if (WebService.check4AuthError(e.getMessage())) {
				returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.ServerAuthentication_Error);
			}
			else {
				returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.Network_Generic_Error);
			}
			returnValueWorkstepController.setException(ex);
		} catch (Exception e) {
			ex = e;
			e.printStackTrace();
			returnValueWorkstepController = new GenericWorkstepControllerReturnTypeClass(null, WebServiceResult.WebService_Generic_Error);
			returnValueWorkstepController.setException(ex);
		}

		return returnValueWorkstepController;
	}

	/**
	 * Requests the page images of a workstep, passing the caller's image configuration element
	 * through unchanged. The code starts as WorkstepDocumentImages_v1 and only a catch block
	 * changes it, so the result object is built once after the try with either the parsed reply or
	 * null.
	 */
	public static GenericWorkstepControllerReturnTypeClass getWorkstepDocumentImages_v2(String currentWorkstepId, WebService ws, Element pdf2ImageConfig, String transactioninfoXML){
		Exception ex = null;
		WebServiceResult webServiceResult = WebServiceResult.WorkstepDocumentImages_v1;
		GenericWorkstepControllerReturnTypeClass returnValueWorkstepControllerClass = null;
		WorkstepControllerResult result = null;

		try {
			String xmlString = ws.GetWorkstepDocumentImages_v2(currentWorkstepId, pdf2ImageConfig, transactioninfoXML);
			// If the parse throws, result stays null and the catch blocks only change the code.
			result = WorkstepControllerResult.FromXmlString(xmlString);
		}catch (OutOfMemoryException e) {
			ex = e;
			webServiceResult = WebServiceResult.OutOfMemoryError;
		} catch (WebServiceWrongResultException e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
		} catch (IOException e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error : WebServiceResult.Network_Generic_Error;
		} catch (Exception e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Generic_Error;
		}
		

		returnValueWorkstepControllerClass = new GenericWorkstepControllerReturnTypeClass(result, webServiceResult);
		returnValueWorkstepControllerClass.setException(ex);

		return returnValueWorkstepControllerClass;
	}
	
	/**
	 * Signs a workstep in four steps that must stay in this order: post the annotations, fetch the
	 * document hash, store it as the binding in the signature data, then serialise the signature
	 * configuration and send it. Setting the binding before ToXml is what puts the hash into the
	 * request.
	 */
	public static GenericWorkstepControllerReturnTypeClass signWorkstepDocument_v2(ArrayList<WorkstepWebserviceRequestData> webserviceRequestDatas, String workstepId, WebService webservice, String transactioninfoXML){
		Exception ex = null;
		WebServiceResult webServiceResult = null;
		WorkstepControllerResult result = null;

		// Taken outside the try, so an empty list throws straight out of this method instead of
		// becoming a result code.
		final WorkstepWebserviceRequestData workstepRequestData = webserviceRequestDatas.get(0);
		try {
			final ArrayList<TextAnnotation> textAnnotatoinContents = workstepRequestData.mTextAnnotations;
			result = addTypewriterAnnotations_v2(textAnnotatoinContents, workstepId, webservice, transactioninfoXML);
			// May be null when the hash reply has no OK info; that null is then stored as the
			// binding.
			final HashBinding hashBinding = retrieveDocumentHashForDocumentBinding_v2(workstepId, webservice, transactioninfoXML);
			workstepRequestData.mSignatureConfig.mSignatureData.setBinding(hashBinding);
			String xmlString = webservice.SignWorkstepDocument_v2(workstepId, workstepRequestData.mSignatureConfig.ToXml(), transactioninfoXML);
			// The sign reply replaces the annotation result, as in finishWorkstep_v2.
			result = WorkstepControllerResult.FromXmlString(xmlString);
			webServiceResult = WebServiceResult.SignedWorkstepDocument_v1;
		} catch (OutOfMemoryException e) {
			ex = e;
			webServiceResult = WebServiceResult.OutOfMemoryError;
		} catch (WebServiceWrongResultException e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
		} catch (IOException e) {
			ex = e;
			result = null;
			e.printStackTrace();
			webServiceResult = (WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error : WebServiceResult.SignedWorkstepDocument_v1);
		} catch (EncryptionException e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Unknown_Error;
		} catch (Exception e) {
			ex = e;
			e.printStackTrace();
			webServiceResult = WebServiceResult.WebService_Unknown_Error;
		}
		return new GenericWorkstepControllerReturnTypeClass(result, webServiceResult, ex);
	}
	
	/**
	 * Sends one chunk of a document for an upload session: the raw bytes are Base64-encoded with
	 * the kobjects encoder and sent with the session id and offset, both passed through unchanged.
	 * The reply is not parsed; a call that returns without an exception counts as
	 * DocumentChunkUploaded.
	 */
	public static GenericWebServiceAsyncTaskReturnType uploadDocumentChunkForAdhocWorkstepCreation(WebService ws, String sessionId, long offset, byte[] rawBuffer, String transactioninfoXML){
		GenericWebServiceAsyncTaskReturnType taskReturnType = new GenericWebServiceAsyncTaskReturnType();
		try {
			ws.UploadDocumentChunk_v3(sessionId, offset, org.kobjects.base64.Base64.encode(rawBuffer), transactioninfoXML);
			taskReturnType.setResult(WebServiceResult.DocumentChunkUploaded);
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			taskReturnType.setResult(WebServiceResult.WebService_Wrong_Result_Error);
		} catch (IOException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			
			if (WebService.check4AuthError(e.getMessage())) {
				taskReturnType.setResult(WebServiceResult.ServerAuthentication_Error);
			}
			else {
				taskReturnType.setResult(WebServiceResult.Network_Generic_Error);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			taskReturnType.setResult(WebServiceResult.WebService_Generic_Error);
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			taskReturnType.setResult(WebServiceResult.WebService_Generic_Error);
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			taskReturnType.setResult(WebServiceResult.OutOfMemoryError);
		}
		return taskReturnType;
	}
	
	/**
	 * Uploads a whole document, then asks the server whether it needs a password to open it. The
	 * result is WebService_Wrong_Result_Error when the upload reply is null or has no OK info, or
	 * when the password reply has no OK info. Otherwise it is ReadPasswordRequiredError or
	 * DocumentUploaded.
	 */
	public static GenericWebServiceAsyncTaskReturnType uploadDocumentForAdhocWorkstepCreation(WebService ws, PDFDocument currentdocument, int totalPages, String transactioninfoXML){
		GenericWebServiceAsyncTaskReturnType taskReturnType = new GenericWebServiceAsyncTaskReturnType();
		
		try {
			// The full document is encoded in memory in one piece, unlike the chunked method
			// above.
			final String bs4encoded = Base64.encode(currentdocument.getBytes());
			final String returnString = ws.UploadDocument_v2(bs4encoded, currentdocument.getFileNameOnly(), totalPages, transactioninfoXML);
			if (returnString == null) {
				// The local bytes are dropped once the server has answered, on this branch and on
				// the two branches below.
				currentdocument.setBytes(null);
				taskReturnType.setResult(WebServiceResult.WebService_Wrong_Result_Error);
			}
			else {
				final WorkstepControllerResult workstepControllerResult = WorkstepControllerResult.FromXmlString(returnString);
				final Element okInfoElement = workstepControllerResult.mOkInfo;
				
				if (okInfoElement == null) {
					currentdocument.setBytes(null);
					taskReturnType.setResult(WebServiceResult.WebService_Wrong_Result_Error);
				}
				else {
					// The document id from the OK info is stored on the document; the password
					// check right after and the createAdhocWorkstep and createWorkstepAdobe calls
					// read it from there.
					currentdocument.setDocId(DocumentId.FromXmlElement(okInfoElement));
					currentdocument.setBytes(null);
					final String requiredPasswordReturnString = ws.IsPasswordRequired_v2(currentdocument.getDocId(), transactioninfoXML);
					final WorkstepControllerResult workstepControllerResultPasswordRequired = WorkstepControllerResult.FromXmlString(requiredPasswordReturnString);
					final Element passwordInfoElement = workstepControllerResultPasswordRequired.mOkInfo;
					if (passwordInfoElement == null) {
						taskReturnType.setResult(WebServiceResult.WebService_Wrong_Result_Error);
					}
					else {
						final String isPasswordRequiredString = passwordInfoElement.getChildTextTrim("IsPasswordRequired");
						// Only a missing local password together with the flag "1" asks for a
						// password. Examples: flag "1" with no password gives
						// ReadPasswordRequiredError; flag "1" with a password set, or flag "0",
						// gives DocumentUploaded.
						if (currentdocument.mDocumentPassword == null && isPasswordRequiredString.equalsIgnoreCase("1")) {
							taskReturnType.setResult(WebServiceResult.ReadPasswordRequiredError);
						}
						else {
							taskReturnType.setResult(WebServiceResult.DocumentUploaded);
						}
					}
				}
			}
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			taskReturnType.setResult(WebServiceResult.WebService_Wrong_Result_Error);
		} catch (IOException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			
			if (WebService.check4AuthError(e.getMessage())) {
				taskReturnType.setResult(WebServiceResult.ServerAuthentication_Error);
			}
			else {
				taskReturnType.setResult(WebServiceResult.Network_Generic_Error);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			taskReturnType.setResult(WebServiceResult.WebService_Generic_Error);
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			taskReturnType.setResult(WebServiceResult.WebService_Generic_Error);
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			taskReturnType.setResult(WebServiceResult.OutOfMemoryError);
		} catch (JDOMException e) {
			e.printStackTrace();
			taskReturnType.setException(e);
			taskReturnType.setResult(WebServiceResult.WebService_Generic_Error);
		}

		return taskReturnType;
	}

	/**
	 * Creates an ad hoc workstep for the document id already stored on currentdocument, so the
	 * upload method must have run first. The result starts as WebService_Generic_Error and each
	 * catch block replaces it with a fresh object holding its own code and the exception.
	 */
	public static CreateWorkstepResult createAdhocWorkstep(WebService ws, PDFDocument currentdocument, Element elementWorkstepConfiguration, String transactioninfoXML){
		CreateWorkstepResult adhocWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
		ErrorInfo errorInfo = null;
		try {
			final String createWorkstepResultString = ws.CreateAdhocWorkstep_v2(currentdocument.getDocId(), elementWorkstepConfiguration, transactioninfoXML);
			final WorkstepControllerResult workstepControllerResult = WorkstepControllerResult.FromXmlString(createWorkstepResultString);
			Element okInfoElement = null;
			// On an OK reply the workstep id is read from the OK info; any other base result keeps
			// the error info instead.
			if (workstepControllerResult.mBaseResult == BaseResult.ok) {
				okInfoElement = workstepControllerResult.mOkInfo;
				adhocWorkstepCreateResult.setWorkstepId(WorkstepId.FromXmlElement(okInfoElement));
			}
			else {
				errorInfo = workstepControllerResult.mErrorInfo;
			}
			adhocWorkstepCreateResult.setWorkstepControllerResult(workstepControllerResult);
			// With neither OK info nor error info the reply counts as malformed, and a fresh
			// result object replaces the old one, dropping any workstep id set above.
			if (okInfoElement == null && errorInfo == null) {
				adhocWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
				adhocWorkstepCreateResult.setWorkstepControllerResult(workstepControllerResult);
			}
			else {
				// Reached for an OK reply and also for a reply that carries ErrorInfo, so
				// AdhocWorkstepCreated alone does not mean success; the attached
				// WorkstepControllerResult holds the base result that tells them apart.
				adhocWorkstepCreateResult.setWebServiceResult(WebServiceResult.AdhocWorkstepCreated);
			}
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			adhocWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
			adhocWorkstepCreateResult.setException(e);
		} catch (IOException e) {
			e.printStackTrace();
			if (WebService.check4AuthError(e.getMessage())) {
				adhocWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error);
			}
			else {
				adhocWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.Network_Generic_Error);
			}
			adhocWorkstepCreateResult.setException(e);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			adhocWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			adhocWorkstepCreateResult.setException(e);
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			adhocWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			adhocWorkstepCreateResult.setException(e);
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			adhocWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.OutOfMemoryError);
			adhocWorkstepCreateResult.setException(e);
		} catch (JDOMException e) {
			e.printStackTrace();
			adhocWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			adhocWorkstepCreateResult.setException(e);
		}
		return adhocWorkstepCreateResult;
	}
	
	/**
	 * Same flow as createAdhocWorkstep but sends CreateWorkstepAdobe_v1 and reports
	 * WorkstepAdobeCreated. As there, that code is also set when the reply carries only error
	 * info, and the attached WorkstepControllerResult holds the base result.
	 */
	public static CreateWorkstepResult createWorkstepAdobe(WebService ws, PDFDocument currentdocument, Element elementWorkstepConfiguration, String transactioninfoXML){
		CreateWorkstepResult adobeWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
		ErrorInfo errorInfo = null;
		try {
			final String createWorkstepResultString = ws.CreateWorkstepAdobe_v1(currentdocument.getDocId(), elementWorkstepConfiguration, transactioninfoXML);
			final WorkstepControllerResult workstepControllerResult = WorkstepControllerResult.FromXmlString(createWorkstepResultString);
			Element okInfoElement = null;
			if (workstepControllerResult.mBaseResult == BaseResult.ok) {
				okInfoElement = workstepControllerResult.mOkInfo;
				adobeWorkstepCreateResult.setWorkstepId(WorkstepId.FromXmlElement(okInfoElement));
			}
			else {
				errorInfo = workstepControllerResult.mErrorInfo;
			}
			adobeWorkstepCreateResult.setWorkstepControllerResult(workstepControllerResult);
			if (okInfoElement == null && errorInfo == null) {
				adobeWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
				adobeWorkstepCreateResult.setWorkstepControllerResult(workstepControllerResult);
			}
			else {
				adobeWorkstepCreateResult.setWebServiceResult(WebServiceResult.WorkstepAdobeCreated);
			}
		} catch (WebServiceWrongResultException e) {
			e.printStackTrace();
			adobeWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Wrong_Result_Error);
			adobeWorkstepCreateResult.setException(e);
		} catch (IOException e) {
			e.printStackTrace();
			if (WebService.check4AuthError(e.getMessage())) {
				adobeWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.ServerAuthentication_Error);
			}
			else {
				adobeWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.Network_Generic_Error);
			}
			adobeWorkstepCreateResult.setException(e);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			adobeWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			adobeWorkstepCreateResult.setException(e);
		} catch (WebServiceSoapFaultException e) {
			e.printStackTrace();
			adobeWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			adobeWorkstepCreateResult.setException(e);
		} catch (OutOfMemoryException e) {
			e.printStackTrace();
			adobeWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.OutOfMemoryError);
			adobeWorkstepCreateResult.setException(e);
		} catch (JDOMException e) {
			e.printStackTrace();
			adobeWorkstepCreateResult = new CreateWorkstepResult(WebServiceResult.WebService_Generic_Error);
			adobeWorkstepCreateResult.setException(e);
		}
		return adobeWorkstepCreateResult;
	}

	/**
	 * Fetches the document hash for a workstep and turns it into a HashBinding. Exceptions are not
	 * caught here but passed to the caller, and a reply without OK info returns null.
	 */
	public static HashBinding retrieveDocumentHashForDocumentBinding_v2(final String workstepId, final WebService ws, final String transactioninfoXML)
			throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, JDOMException {
		final String xmlString = ws.RetrieveDocumentHashForDocumentBinding_v2(workstepId, transactioninfoXML);
		final WorkstepControllerResult result = WorkstepControllerResult.FromXmlString(xmlString);
		final Element okInfo = result.mOkInfo;
		if(okInfo != null) {
			final DocumentHashInformation docHashInfo = DocumentHashInformation.FromXmlElement(okInfo);
			return docHashInfo.toHashBinding();
		}
		return null;
	}
	
	/**
	 * Sends all given text annotations in one request, converted into a single element by
	 * TypewriterAnnotations. An empty list sends nothing and returns null, and exceptions pass to
	 * the caller, as in the hash method above.
	 */
	public static WorkstepControllerResult addTypewriterAnnotations_v2(final ArrayList<TextAnnotation> textAnnotations, 
			final String workstepId, final WebService webservice, final String transactioninfoXML)
			throws WebServiceWrongResultException, IOException,
			XmlPullParserException, WebServiceSoapFaultException,
			OutOfMemoryException, JDOMException {
		WorkstepControllerResult result = null;
		if(textAnnotations.size() > 0) {
			final Element annotationsElement = TypewriterAnnotations.multipleTextAnnotationsToJdomElement(textAnnotations);
			final String xmlString = webservice.AddTypewriterAnnotations_v2(workstepId, annotationsElement, transactioninfoXML);
			result = WorkstepControllerResult.FromXmlString(xmlString);
		}
		return result;
	}
}
