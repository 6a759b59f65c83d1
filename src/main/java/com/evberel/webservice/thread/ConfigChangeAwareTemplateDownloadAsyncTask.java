/*
 * Runs one web service call on a background thread, picked by the parameters'
 * getWebServiceToCall(), and gathers the outcome code, any exception and the parsed data into one
 * TemplateDownloadReturnType, which onPostExecute hands to the listener. The workstep information
 * branch rewrites the downloaded XML and saves it to the template directory. The original
 * configuration branch reads that saved workstep information file back to strip completed
 * signatures, so the information download must have run first. The parameters must be set before
 * start. clone copies the parameters, the last call and the result so that a new instance
 * continues with the same state.
 */
package com.evberel.webservice.thread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evberel.enums.BaseResult;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.XmlHandling;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.kobjects.base64.Base64;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareTemplateDownloadAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, TemplateDownloadReturnType>
{
	/**
	 * Must be set before start; if it or the listener is null, doInBackground returns
	 * WebService_Unknown_Error at once.
	 */
	public TemplateDownloadParameters mTemplateDownloadParameters = null;
    /**
     * Filled by doInBackground, and onPostExecute passes this field, not its argument, to the
     * listener.
     */
    public TemplateDownloadReturnType mTemplateDownloadResult = null;
    private Context context;

	/**
	 * The context is needed by RetrievePagePNG and to resolve the template directory when reading
	 * or writing the XML files.
	 */
	public ConfigChangeAwareTemplateDownloadAsyncTask(ConfigChangeAwareAsyncTaskListener listener, Context context) 
	{
		super(listener);
		this.context = context;
	}
	
	@Override
	public ConfigChangeAwareTemplateDownloadAsyncTask clone() 
	{
		// The clone is given the same parameter and result objects by reference, so changes
		// through either task show up in both.
		ConfigChangeAwareTemplateDownloadAsyncTask newClone = new ConfigChangeAwareTemplateDownloadAsyncTask(mListener, this.context);
		cloneBaseMembers(newClone);
		
		newClone.mLastWebServiceCall = mLastWebServiceCall;
		newClone.mTaskID = mTaskID;
		newClone.mTemplateDownloadParameters = mTemplateDownloadParameters;
		newClone.mTemplateDownloadResult = mTemplateDownloadResult;
		newClone.webServiceResult = webServiceResult;

		return newClone;
	}

    /**
     * The outcome code of the branch that ran, copied into the result just before doInBackground
     * returns.
     */
    private WebServiceResult webServiceResult;

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
	}

	@Override
	@SuppressLint("NewApi")
    public void start(Executor executor) 
	{
		// executeOnExecutor exists only from Honeycomb on; older versions fall back to execute()
		// and ignore the given executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			executeOnExecutor(executor);
		}
		else
		{
			execute();
		}
	}
	
	@Override
	protected TemplateDownloadReturnType doInBackground(Void... unused) 
	{
	    WorkstepControllerResult workstepControllerResult = null;
		StringBuilder sb = new StringBuilder();
		sb.append("ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, id= ");
		sb.append(mTaskID);
		sb.append(", webservicecall= ");
		sb.append(mLastWebServiceCall);

		// Without parameters nothing can be called, and without a listener no one would receive
		// the result.
		if (mTemplateDownloadParameters == null || mListener == null)
		{
			mTemplateDownloadResult = new TemplateDownloadReturnType(WebServiceResult.WebService_Unknown_Error);
			mTemplateDownloadResult.setTaskID(mTaskID);
			return mTemplateDownloadResult;
		}
		
		mTemplateDownloadResult = new TemplateDownloadReturnType();
		mTemplateDownloadResult.setTaskID(mTaskID);
		
		// Recorded so that clone and the log text know which call this task made.
		mLastWebServiceCall = mTemplateDownloadParameters.getWebServiceToCall();
		
		switch (mLastWebServiceCall) 
		{
			
			case RetrievePagePNG:
				GenericWebServiceAsyncTaskReturnType result = AsyncMethods.RetrieveSinglePagePNG(mTemplateDownloadParameters.getImageDownloadParameters(), context);
				webServiceResult = result.getResult();
				mTemplateDownloadResult.setException(result.getException());
				break;
				
			case GetFileWithIdChunk_v2:

			    // Created before the try so the result still has a chunk container if the call
			    // throws.
			    mTemplateDownloadResult.setGetFileWithIdChunkResult(new GetFileWithIdChunk_v2_ReturnType());
				
				try
				{
					// Assumed success; it is overwritten below if the controller reports an error
					// or an exception is caught.
					webServiceResult = WebServiceResult.FileWithIdChunk_v2;

					// Two modes: a metadata request that gets document id, file name and size, or
					// a request for one chunk of the file's bytes.
					if(mTemplateDownloadParameters.getGetFileWithIdChunkParameters().isDocumentContentInformationNeeded())
					{
						// The metadata request uses the top-level web service and the template's
						// original workstep id, while the chunk request uses the web service
						// stored in the chunk parameters.
						String workstepControllerResultString = mTemplateDownloadParameters.getWebService().GetDocumentContentInformation_v2(mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(), null);
						workstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);
						mTemplateDownloadResult.setWorkstepControllerResult(workstepControllerResult);

						if(workstepControllerResult.mBaseResult != BaseResult.ok)
						{
							webServiceResult = WebServiceResult.FileWithIdChunk_v2_Error;
						}
						else
						{
							Element okInfo = workstepControllerResult.mOkInfo;
							Element currentFileInformation = okInfo.getChild("FileInformation");

							String documentId = currentFileInformation.getChildTextTrim("DocumentId");
							String sourceFileName = currentFileInformation.getChildTextTrim("SourceFileName");
							long fileSize = Long.parseLong(currentFileInformation.getChildTextTrim("FileSize"));

							mTemplateDownloadResult.getGetFileWithIdChunkResult().setDocumentId(documentId);
							mTemplateDownloadResult.getGetFileWithIdChunkResult().setSourceFileName(sourceFileName);
							mTemplateDownloadResult.getGetFileWithIdChunkResult().setFileSize(fileSize);
						}
					}
					else
					{
						// Asks for getLength() bytes of the file starting at byte offset
						// getStartIdx().
						String workstepControllerResultString = mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getWebService().GetFileWithIdChunk_v2
								(
										mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getFileId(),
										mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getStartIdx(),
										mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getLength(),
										null
								);

						workstepControllerResult = WorkstepControllerResult.FromXmlString(workstepControllerResultString);

						mTemplateDownloadResult.setWorkstepControllerResult(workstepControllerResult);

						if (workstepControllerResult.mBaseResult != BaseResult.ok)
						{
							webServiceResult = WebServiceResult.FileWithIdChunk_v2_Error;
						}
						else
						{
							Element okInfo = workstepControllerResult.mOkInfo;
							Element fileChunkContainer = okInfo.getChild("FileChunkContainer");

							String documentId = fileChunkContainer.getChildTextTrim("DocumentId");
							String sourceFileName = fileChunkContainer.getChildTextTrim("SourceFileName");
							long chunkStartIndex = Long.parseLong(fileChunkContainer.getChildTextTrim("ChunkStartIndex"));
							int chunkLength = Integer.parseInt(fileChunkContainer.getChildTextTrim("ChunkLength"));
							String sourceFileContent = fileChunkContainer.getChildTextTrim("SourceFileContent");

							mTemplateDownloadResult.getGetFileWithIdChunkResult().setDocumentId(documentId);
							mTemplateDownloadResult.getGetFileWithIdChunkResult().setSourceFileName(sourceFileName);
							mTemplateDownloadResult.getGetFileWithIdChunkResult().setChunkStartIndex(chunkStartIndex);
							mTemplateDownloadResult.getGetFileWithIdChunkResult().setChunkLength(chunkLength);
							// The chunk arrives as Base64 text and is stored as decoded bytes.
							mTemplateDownloadResult.getGetFileWithIdChunkResult().setSourceFileContent(Base64.decode(sourceFileContent));
						}
					}
				}
				catch(OutOfMemoryException oome)
				{
					webServiceResult = WebServiceResult.OutOfMemoryError;
					mTemplateDownloadResult.setException(oome);
				}
				catch (IOException ioe)
				{
					webServiceResult = WebServiceResult.Network_Generic_Error;
					mTemplateDownloadResult.setException(ioe);
				}
				catch (JDOMException jde)
				{
					webServiceResult = WebServiceResult.WebService_Generic_Error;
					mTemplateDownloadResult.setException(jde);
				}
				catch (WebServiceWrongResultException wswre)
				{
					webServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
					mTemplateDownloadResult.setException(wswre);
				}
				catch (XmlPullParserException xppe)
				{
					webServiceResult = WebServiceResult.WebService_Generic_Error;
					mTemplateDownloadResult.setException(xppe);
				}
				catch (WebServiceSoapFaultException wssfe)
				{
					webServiceResult = WebServiceResult.WebService_Generic_Error;
					mTemplateDownloadResult.setException(wssfe);
				}
				break;

			case GetWorkstepInformation_v2:
				// The outcome code and exception come from AsyncMethods; the steps below only run
				// when the controller returned ok info.
				GenericWorkstepControllerReturnTypeClass returnTypeClass = AsyncMethods.getWorkstepInformation_v2(mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(), mTemplateDownloadParameters.getWebService(), null);
				workstepControllerResult = returnTypeClass.getWorkstepControllerResult();
				mTemplateDownloadResult.setWorkstepControllerResult(workstepControllerResult);
				webServiceResult = returnTypeClass.getWebServiceResult();
				mTemplateDownloadResult.setException(returnTypeClass.getException());

				if(workstepControllerResult != null && workstepControllerResult.mOkInfo != null)
				{
					Element workstepInformationElement = workstepControllerResult.mOkInfo.getChild("WorkStepInformation");
					if(workstepInformationElement != null)
					{
						// The XML is rewritten before saving, so the saved file is the modified
						// copy, not the server's text.
						workstepInformationElement = prepareWorkstepConfiguration(workstepInformationElement);
						String workstepInformationXML = XmlHandling.elementToString(workstepInformationElement);
						// A failed write downgrades an otherwise successful call to
						// WebService_Unknown_Error.
						if(saveWorkstepInformation(workstepInformationXML) == false)
						{
							webServiceResult = WebServiceResult.WebService_Unknown_Error;
						}
					}
					else
					{
						// Ok info without a WorkStepInformation child counts as a failure too.
						webServiceResult = WebServiceResult.WebService_Unknown_Error;
					}
				}
				break;

			case GetWorkstepDocumentImages_v2:
				// Image download needs no post-processing; the controller result is passed through
				// as it came.
				returnTypeClass = AsyncMethods.getWorkstepDocumentImages_v2(mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(), mTemplateDownloadParameters.getWebService(), mTemplateDownloadParameters.getImageFormat(), null);
				mTemplateDownloadResult.setWorkstepControllerResult(returnTypeClass.getWorkstepControllerResult());
				webServiceResult = returnTypeClass.getWebServiceResult();
				mTemplateDownloadResult.setException(returnTypeClass.getException());
				break;
			
			case GetOriginalWorkstepConfiguration_v1:
				returnTypeClass = AsyncMethods.getOriginalWorkstepConfiguration_v1(mTemplateDownloadParameters.getWebService(), mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(), null);
				workstepControllerResult = returnTypeClass.getWorkstepControllerResult();
				mTemplateDownloadResult.setWorkstepControllerResult(workstepControllerResult);
				webServiceResult = returnTypeClass.getWebServiceResult();
				mTemplateDownloadResult.setException(returnTypeClass.getException());

				if(workstepControllerResult != null && workstepControllerResult.mOkInfo != null)
				{
					Element workstepConfigurationElement = workstepControllerResult.mOkInfo.getChild(XmlRootNodeWorkstepConfiguration);
					if(workstepConfigurationElement != null)
					{
						// Needs the workstep information file saved by the
						// GetWorkstepInformation_v2 branch; if that cannot be read or parsed, this
						// returns null and the save below reports failure.
						workstepConfigurationElement = updateOriginalWorkstepConfiguration(workstepConfigurationElement);
						String workstepConfigurationXML = XmlHandling.elementToString(workstepConfigurationElement);
						if(saveOriginalWorkstepConfiguration(workstepConfigurationXML) == false)
						{
							webServiceResult = WebServiceResult.WebService_Unknown_Error;
						}
					}
					else
					{
						webServiceResult = WebServiceResult.WebService_Unknown_Error;
					}
				}
				break;
		}

		mTemplateDownloadResult.setResult(webServiceResult);
		
		return mTemplateDownloadResult;
	}

	/**
	 * Edits the downloaded workstep information in place before it is saved. It moves each
	 * unsigned ad hoc sign field from the parameters under signatureTemplate, creating that
	 * element if it is missing. Because detach takes each field out of its former parent, the same
	 * list cannot be moved twice. It then sets the first UndoLastAction element in the document to
	 * "0". Finally it sets expirationDateTimeInUtc to the largest date the format allows, so the
	 * saved copy does not expire.
	 */
	private Element prepareWorkstepConfiguration(Element workstepInformationElement)
	{
		ArrayList<Element> unsignedAdhocSignFields = mTemplateDownloadParameters.getUnsignedAdhocSignFields();
		if(unsignedAdhocSignFields != null)
		{
			Element signatureTemplate = workstepInformationElement.getChild("signatureTemplate");
			if (signatureTemplate == null)
			{
				signatureTemplate = new Element("signatureTemplate");
				workstepInformationElement.addContent(signatureTemplate);
			}

			for (Element sig : unsignedAdhocSignFields)
			{
				signatureTemplate.addContent(sig.detach());
			}
		}

		// The XPath runs on the whole owning document, so an UndoLastAction anywhere in it is
		// found, not only one under this element.
		XPathExpression<Object> expression = XPathFactory.instance().compile("//" + CurrentPossibleActionTypes.UndoLastAction.toString());
		Object currentPossibleActionUndoLastAction = expression.evaluateFirst(workstepInformationElement.getDocument());
		// evaluateFirst can return a non-element node, so its text is only set when the match is
		// an Element.
		if(currentPossibleActionUndoLastAction != null && currentPossibleActionUndoLastAction.getClass() == Element.class)
		{
			((Element)currentPossibleActionUndoLastAction).setText("0");
		}

		Element expirationDateTimeInUtc = workstepInformationElement.getChild("expirationDateTimeInUtc");
		if(expirationDateTimeInUtc != null)
		{
			expirationDateTimeInUtc.setText("9999-12-31T23:59:59.9999999Z");
		}

		return workstepInformationElement;
	}

	/**
	 * Strips signatures that are already completed from the downloaded original configuration. It
	 * reads and parses the saved workstep information, and any failure to read or parse it gives
	 * null. It then collects the completed signatures whose id does not start with "adhoc_". Every
	 * sig element under signatureTemplate, and every Task under Policy/WorkstepTasks, whose id
	 * matches one of those signatures is removed. For example, with s1 completed, adhoc_2
	 * completed and s3 open, only the sig and Task with id s1 are removed.
	 */
	private Element updateOriginalWorkstepConfiguration(Element workstepConfigurationElement)
	{
		// read the workstep information
		Element workstepInformationElement;
		try
		{
			// Same path that saveWorkstepInformation writes to.
			String workstepInformationFile = mTemplateDownloadParameters.getTemplate().getTemplateDirectory(context) + File.separator + WORKSTEP_INFORMATION_FILENAME;

			FileInputStream workstepInformationStream = new FileInputStream(workstepInformationFile);
			try
			{
				workstepInformationElement = XmlHandling.LoadXmlConfigFromFile(workstepInformationStream);
			}
			finally
			{
				// Closed in finally so the stream is released even if parsing throws.
				workstepInformationStream.close();
			}
		}
		catch (Exception e)
		{
			Log.e("Significant", "ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: Error reading file: " + e.toString());
			return null;
		}

		WorkStepInformation wsInfo = null;
		try
		{
			wsInfo = WorkStepInformation.FromXmlElement(workstepInformationElement);
		}
		catch (UnsupportedWorkstepinformationException e)
		{
			Log.e("Significant", "ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: Error parsing workstep info: " + e.toString());
			return null;
		}
		catch (InvalidWorkstepinformationException e)
		{
			Log.e("Significant", "ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: Error parsing workstep info: " + e.toString());
			return null;
		}

		if (wsInfo == null)
		{
			Log.e("Significant", "ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: wsInfo = null");
			return null;
		}

		// find all completed signatures that are not adhoc signatures
		ArrayList<Sig> completeSigs = new ArrayList<Sig>();
		for (Sig sig : wsInfo.mSignaturesInfo.mSignatures)
		{
			// Ad hoc signatures are kept even when completed; only template signatures are
			// removed.
			if (sig.mIsCompleted && sig.mId.startsWith("adhoc_") == false)
			{
				completeSigs.add(sig);
			}
		}

		// remove the completed sigs from the workstep configuration
		XPathFactory xpfac = XPathFactory.instance();
		XPathExpression<Object> compiledSigs = xpfac.compile("//workstepConfiguration/signatureTemplate/sig");
		// The expression was compiled without a filter, so the list is cast to elements; the path
		// matches only sig elements.
		List<Element> origConfigSigs = (List<Element>) (List) compiledSigs.evaluate(workstepConfigurationElement.getDocument());
		// Matching and removal are done in two passes: matches are gathered first and removed
		// after the scan.
		List<Element> sigsToRemove = new ArrayList<Element>();
		Element templateElementToRemoveSigFrom = null;
		for (Element sig : origConfigSigs)
		{
			Attribute sigIdAttribute = sig.getAttribute("id");
			for (Sig completedSigToRemove : completeSigs)
			{
				if (completedSigToRemove.mId.equals(sigIdAttribute.getValue()))
				{
					// Only the parent of the last match is kept, and every removal below uses it,
					// so all matched sigs must share one signatureTemplate parent.
					templateElementToRemoveSigFrom = sig.getParentElement(); 
					sigsToRemove.add(sig);
					break;
				}
			}
		}

		for (Element sigToRemove : sigsToRemove)
		{
			templateElementToRemoveSigFrom.removeContent(sigToRemove);
		}

		// remove all tasks of completed signatures from the workstep configuration
		compiledSigs = xpfac.compile("//workstepConfiguration/Policy/WorkstepTasks/Task");
		origConfigSigs = (List<Element>) (List) compiledSigs.evaluate(workstepConfigurationElement.getDocument());
		sigsToRemove = new ArrayList<Element>();
		Element tasksElementToRemoveTaskFrom = null;
		for (Element sig : origConfigSigs)
		{
			Attribute sigIdAttribute = sig.getAttribute("id");
			for (Sig completedSigToRemove : completeSigs)
			{
				if (completedSigToRemove.mId.equals(sigIdAttribute.getValue()))
				{
					tasksElementToRemoveTaskFrom = sig.getParentElement();
					sigsToRemove.add(sig);
					break;
				}
			}
		}

		for (Element taskToRemove : sigsToRemove)
		{
			tasksElementToRemoveTaskFrom.removeContent(taskToRemove);
		}

		return workstepConfigurationElement;
	}

	/**
	 * Runs on the UI thread; if no listener is attached, the result is not delivered anywhere.
	 */
	@Override
	protected void onPostExecute(TemplateDownloadReturnType result) 
	{
		super.onPostExecute(result);
		
		StringBuilder sb = new StringBuilder();
		sb.append("ConfigChangeAwareTemplateDownloadAsyncTask, onPostExecute, id= ");
		sb.append(mTaskID);
		sb.append(", webserviceresult= ");
		sb.append(result.getResult());
		
		if(mListener != null)
		{
			mListener.handleTemplateDownloadAsyncTaskResult(mTemplateDownloadResult);
		}
	}
	
	@Override
	public void onPostFinished() 
	{
	}

    /**
     * File names inside the template directory; the information file is written by one branch and
     * read by the configuration branch.
     */
    public static final String WORKSTEP_INFORMATION_FILENAME = "workstepInformation.xml";
    public static final String WORKSTEP_CONFIGURATION_FILENAME = "originalWorkstepConfiguration.xml";
    /**
     * Name of the child of the ok info that holds the original workstep configuration.
     */
    public static final String XmlRootNodeWorkstepConfiguration = "workstepConfiguration";

	/**
	 * Picks the web service by which parameter set is present: chunk parameters first, then image
	 * parameters, then the top-level one.
	 */
	@Override
	public WebService getWebService() 
	{
		if(mTemplateDownloadParameters.getGetFileWithIdChunkParameters() != null)
		{
			return mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getWebService();
		}
		else if(mTemplateDownloadParameters.getImageDownloadParameters() != null)
		{
			return mTemplateDownloadParameters.getImageDownloadParameters().getWebService();
		}
		else
		{
			return mTemplateDownloadParameters.getWebService();
		}
	}

	/**
	 * Overwrites the file rather than appending. A null string, or any exception while writing,
	 * gives false, and the exception is only printed.
	 */
	private boolean saveWorkstepInformation(String workstepInformationXML)
	{
		boolean success = false;
		if(workstepInformationXML != null)
		{
			File workstepInfoFile = new File(mTemplateDownloadParameters.getTemplate().getTemplateDirectory(this.context) + File.separator + WORKSTEP_INFORMATION_FILENAME);
			try
			{
				FileWriter filewriter = new FileWriter(workstepInfoFile, false);
				try
				{
					filewriter.write(workstepInformationXML);
				}
				finally
				{
					filewriter.close();
				}
				success = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Same overwrite-and-report rule as saveWorkstepInformation, writing the original
	 * configuration file.
	 */
	private boolean saveOriginalWorkstepConfiguration(String originalWorkstepConfigurationXML)
	{
		boolean success = false;
		if(originalWorkstepConfigurationXML != null)
		{
			File workstepInfoFile = new File(mTemplateDownloadParameters.getTemplate().getTemplateDirectory(this.context) + File.separator + WORKSTEP_CONFIGURATION_FILENAME);
			try
			{
				FileWriter filewriter = new FileWriter(workstepInfoFile, false);
				try
				{
					filewriter.write(originalWorkstepConfigurationXML);
				}
				finally
				{
					filewriter.close();
				}
				success =true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return success;
	}
}
