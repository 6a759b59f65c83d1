/*
 * Holds the inputs for one chunked file request: the file id, the byte start index and length, the
 * web service to call, and a flag. When the flag is set, the download task fetches only document
 * metadata (id, name and size) instead of a chunk. Fields are set one by one through setters, and
 * the transaction information string is only stored and returned here.
 */
package com.evberel.webservice.thread;

import com.evberel.webservice.WebService;

public class GetFileWithIdChunk_v2_Parameters
{
	private String fileId;
	/**
	 * Byte offset where the requested chunk begins; it is only read when the metadata flag is
	 * false.
	 */
	private long startIdx;
	private long length;
	private WebService webService = null;
	private String transactionInformationXMLString = null;
	private boolean documentContentInformationNeeded = false;
	
	public GetFileWithIdChunk_v2_Parameters()
	{
		
	}
	
	public String getFileId()
	{
		return fileId;
	}

	public void setFileId(String fileId)
	{
		this.fileId = fileId;
	}

	public long getStartIdx()
	{
		return startIdx;
	}

	public void setStartIdx(long startIdx)
	{
		this.startIdx = startIdx;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public WebService getWebService() 
	{
		return webService;
	}

	public void setWebService(WebService webService) 
	{
		this.webService = webService;
	}

	public String getTransactionInformationXMLString()
	{
		return transactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(
			String transactionInformationXMLString) 
	{
		this.transactionInformationXMLString = transactionInformationXMLString;
	}

	public boolean isDocumentContentInformationNeeded() 
	{
		return documentContentInformationNeeded;
	}

	/**
	 * The setter's name differs from the getter's, but it sets the same flag that
	 * isDocumentContentInformationNeeded reads.
	 */
	public void setNeedDocumentContentInformation(
			boolean fileInformationNeeded)
	{
		this.documentContentInformationNeeded = fileInformationNeeded;
	}
	
}
