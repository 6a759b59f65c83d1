/*
 * Extends the generic task result with what a chunked file download returns. Both modes give a
 * document id and a source file name. A metadata request adds the file size, while a chunk request
 * adds the chunk's start index, length and decoded bytes. The download task fills only the fields
 * of the mode it ran, so the others keep their defaults.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class GetFileWithIdChunk_v2_ReturnType extends GenericWebServiceAsyncTaskReturnType
{
	/**
	 * A second controller result kept apart from the base outcome; this class only stores and
	 * returns it.
	 */
	private WorkstepControllerResult typeWriterWorkstepControllerResult = null;

    private String documentId;
    private long chunkStartIndex;
    /**
     * Raw bytes, already decoded from the response's Base64 text by the download task.
     */
    private byte[] sourceFileContent;
	private String sourceFileName;
	private int chunkLength;
	/**
	 * -1 means no size was reported; it changes only when a metadata request succeeds.
	 */
	private long fileSize = -1;
    
    public GetFileWithIdChunk_v2_ReturnType(WebServiceResult result) 
    {
        super(result);
    }

	public GetFileWithIdChunk_v2_ReturnType()
	{
		super();
	}

	public String getDocumentId() 
	{
		return documentId;
	}

	public void setDocumentId(String documentId) 
	{
		this.documentId = documentId;
	}

	public String getSourceFileName() {
		return sourceFileName;
	}

	public void setSourceFileName(String sourceFileName) {
		this.sourceFileName = sourceFileName;
	}

	public long getChunkStartIndex() 
	{
		return chunkStartIndex;
	}

	public void setChunkStartIndex(long chunkStartIndex)
	{
		this.chunkStartIndex = chunkStartIndex;
	}

	public byte[] getSourceFileContent() 
	{
		return sourceFileContent;
	}

	public void setSourceFileContent(byte[] sourceFileContent) 
	{
		this.sourceFileContent = sourceFileContent;
	}

	public int getChunkLength() 
	{
		return chunkLength;
	}

	public void setChunkLength(int chunkLength)
	{
		this.chunkLength = chunkLength;
	}

	public WorkstepControllerResult getTypeWriterWorkstepControllerResult() 
	{
		return typeWriterWorkstepControllerResult;
	}

	public void setTypeWriterWorkstepControllerResult(
			WorkstepControllerResult typeWriterWorkstepControllerResult) 
	{
		this.typeWriterWorkstepControllerResult = typeWriterWorkstepControllerResult;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
