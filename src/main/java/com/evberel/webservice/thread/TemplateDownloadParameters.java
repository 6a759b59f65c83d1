/*
 * Gathers the inputs for a template download: an image format XML element, the web service, the
 * template, chunked PDF request parameters, unsigned ad hoc sign field elements, the call to make,
 * and image download parameters. The PDF and image parameters are nested as whole objects rather
 * than copied field by field, so one instance carries the settings for both the file request and
 * the image request.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceCall;
import com.evberel.template.Template;
import com.evberel.webservice.WebService;

import java.util.ArrayList;

import org.jdom2.Element;

public class TemplateDownloadParameters {
	private Element imageFormat;
	private WebService webService;
	private Template template;
	/**
	 * Typed as the PDF subclass, so it also carries the workstep id, call choice and modes, not
	 * just the base chunk parameters.
	 */
	private GetPDFFileWithIdChunk_v2_Parameters getFileWithIdChunkParameters;
	/**
	 * The setter keeps the caller's list itself, and the getter returns that same list, so edits
	 * by either side show on both.
	 */
	private ArrayList<Element> unsignedAdhocSignFields;
	private WebServiceCall webServiceToCall;
	/**
	 * Shared by reference; if the same ImageDownloadParameters is given to several template
	 * downloads, they all see one object.
	 */
	private ImageDownloadParameters imageDownloadParameters;
	
	public ImageDownloadParameters getImageDownloadParameters() {
		return imageDownloadParameters;
	}
	public void setImageDownloadParameters(
			ImageDownloadParameters pImageDownloadParameters) {
		imageDownloadParameters = pImageDownloadParameters;
	}
	public WebService getWebService() {
		return webService;
	}
	public void setWebService(WebService pWebService) {
		webService = pWebService;
	}
	public void setTemplate(Template pTemplate) {
		template = pTemplate;
	}
	public Template getTemplate() {
		return template;
	}
	public void setGetFileWithIdChunkParameters(GetPDFFileWithIdChunk_v2_Parameters pGetFileWithIdChunkParameters) {
		getFileWithIdChunkParameters = pGetFileWithIdChunkParameters;
	}
	public GetPDFFileWithIdChunk_v2_Parameters getGetFileWithIdChunkParameters() {
		return getFileWithIdChunkParameters;
	}
	public Element getImageFormat() {
		return imageFormat;
	}
	public void setImageFormat(Element pImageFormat) {
		imageFormat = pImageFormat;
	}
	public void setUnsignedAdhocSignFields(ArrayList<Element> pUnsignedAdhocFields) {
		unsignedAdhocSignFields = pUnsignedAdhocFields;
	}
	public ArrayList<Element> getUnsignedAdhocSignFields() {
		return unsignedAdhocSignFields;
	}
	public WebServiceCall getWebServiceToCall() {
		return webServiceToCall;
	}
	public void setWebServiceToCall(WebServiceCall pWebServiceToCall) {
		webServiceToCall = pWebServiceToCall;
	}
	
	
}
