/*
 * Bundles the state one image download job needs. That state is a web service, a PDF document with
 * a page number, a bitmap reference, a graphics format string, a workstep id, an XML config
 * element and a transaction info XML string. It is plain getter/setter state with nothing derived
 * or validated, and it is nested inside TemplateDownloadParameters so a template download can
 * carry it along.
 */
package com.evberel.webservice.thread;

import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.webservice.WebService;

import org.jdom2.Element;

public class ImageDownloadParameters {
	private WebService webService;
	private PDFDocument pdfDocument = null;
	/**
	 * A primitive int, so an unset page number reads as 0, not null; callers cannot tell "not set"
	 * from page 0.
	 */
	private int pagenumber;
	private BitmapReference bitmapReference;
	private String usedGfxFormat;
	private String workstepId = null;
	/**
	 * Kept as a parsed jdom2 Element rather than text, and stays null until a caller sets it.
	 */
	private Element serverConvertpdf2jpgConfig = null;
	/**
	 * Unlike workstepId and the config element, this string has no explicit initializer, but as a
	 * field it still starts null.
	 */
	private String transactioninfoXMLString;
	
	
	public BitmapReference getBitmapReference() {
		return bitmapReference;
	}
	public void setBitmapReference(BitmapReference pBitmapReference) {
		this.bitmapReference = pBitmapReference;
	}
	public WebService getWebService() {
		return webService;
	}
	public void setWebService(WebService pWebService) {
		webService = pWebService;
	}
	public PDFDocument getPDFDocument() {
		return pdfDocument;
	}
	public void setPDFDocument(PDFDocument pPdfDocument) {
		pdfDocument = pPdfDocument;
	}
	public int getPagenumber() {
		return pagenumber;
	}
	public void setPagenumber(int pPagenumber) {
		this.pagenumber = pPagenumber;
	}
	public String getUsedGfxFormat() {
		return usedGfxFormat;
	}
	public void setUsedGfxFormat(String pUsedGfxFormat) {
		this.usedGfxFormat = pUsedGfxFormat;
	}
	public String getWorkstepId() {
		return workstepId;
	}
	public void setWorkstepId(String pWorkstepId) {
		workstepId = pWorkstepId;
	}
	public Element getServerConvertpdf2jpgConfig() {
		return serverConvertpdf2jpgConfig;
	}
	public void setServerConvertpdf2jpgConfig(Element pServerConvertpdf2jpgConfig) {
		serverConvertpdf2jpgConfig = pServerConvertpdf2jpgConfig;
	}
	public String getTransactioninfoXMLString() {
		return transactioninfoXMLString;
	}
	public void setTransactioninfoXMLString(String pTransactioninfoXMLString) {
		transactioninfoXMLString = pTransactioninfoXMLString;
	}

	

}
