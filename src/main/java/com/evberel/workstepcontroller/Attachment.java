/*
 * Holds one workstep attachment: the file name, document id and task id read from XML, plus
 * device-side state such as the file path, a thumbnail path derived from it, raw bytes and upload
 * counters. setPath2File recomputes the thumbnail path whenever it gets a non-null path, so the
 * two paths stay paired. Attachments parsed from XML start uncached with no path. restorePath
 * later rebuilds the path under the workstep's internal app folder and marks the attachment cached
 * only when both the file and its thumbnail exist.
 */
package com.evberel.workstepcontroller;

import com.evberel.helper.AbsoluteFile;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.Thumbnail;

import java.io.File;
import java.io.Serializable;

import org.jdom2.Element;

public class Attachment implements Serializable
{
	public static final String XmlRootNode = "attachment";
	public static final String XmlName = "attachment";
	public static final String XmlNameFilename = "filename";
	public static final String XmlNameDocID = "docID";
	public static final String XmlNameID = "id";

	private static final long serialVersionUID = 1811087546351560307L;

	//workstepinformation parameters
	private String mfilename;
	private String mDocID;
	private String mTaskId;

	//Device parameters
	private boolean mCached2Disk;
	private String mPath2File;
	private byte[] mBytes;

	private String mPath2Thumbnail;

	//Upload purposes
	private int mBytePosition = -1;
	private int mBytesProcessed = 0;

	public Attachment()
	{
	}

	/**
	 * Only the file itself is checked for existence here; the thumbnail path that setPath2File
	 * derives is not checked, unlike in restorePath.
	 */
	public Attachment(File f)
	{
		this.setPath2File(f.getAbsolutePath());
		mfilename = f.getName();
		if (f.exists() == true)
			mCached2Disk = true;
	}

	public static Attachment FromXmlElement(Element attachmentElemnt) throws IllegalArgumentException
	{
		Attachment parsedAttachment = new Attachment();
		if (!attachmentElemnt.getName().equals(Attachment.XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing attachmentElement: Wrong Root Element found: " + attachmentElemnt.getName());
		}
		try
		{
			// getChildTextTrim yields null for a missing child, so absent children leave these
			// fields null instead of failing the parse.
			parsedAttachment.mfilename = attachmentElemnt.getChildTextTrim(Attachment.XmlNameFilename);
			parsedAttachment.mDocID = attachmentElemnt.getChildTextTrim(Attachment.XmlNameDocID);
			parsedAttachment.mTaskId = attachmentElemnt.getChildTextTrim(Attachment.XmlNameID);
			parsedAttachment.mCached2Disk = false;
		}
		catch (Exception e)
		{
			e.getLocalizedMessage();
			throw new IllegalArgumentException("Parsing attachmentElement: incorrect.");
		}

		return parsedAttachment;
	}

	public String getFilename()
	{
		return mfilename;
	}

	public void setFilename(String mfilename)
	{
		this.mfilename = mfilename;
	}

	public String getDocID()
	{
		return mDocID;
	}

	public void setDocID(String mDocID)
	{
		this.mDocID = mDocID;
	}

	public boolean isCached2Disk()
	{
		return mCached2Disk;
	}

	public void setCached2Disk(boolean mCached2Disk)
	{
		this.mCached2Disk = mCached2Disk;
	}

	public String getPath2File()
	{
		return mPath2File;
	}

	public void setPath2File(String mPath2File)
	{
		this.mPath2File = mPath2File;
		this.setPath2Thumbnail();
	}

	public String getTaskId()
	{
		return mTaskId;
	}

	public void setTaskId(String taskID)
	{
		mTaskId = taskID;
	}

	public byte[] getBytes()
	{
		return mBytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.mBytes = bytes;
	}

	public int getBytePosition()
	{
		return mBytePosition;
	}

	public void setBytePosition(int bytePosition)
	{
		mBytePosition = bytePosition;
	}

	public int getBytesProcessed()
	{
		return mBytesProcessed;
	}

	public void setBytesProcessed(int bytesProcessed)
	{
		mBytesProcessed = bytesProcessed;
	}

	public String getPath2Thumbnail()
	{
		// Derived on first use; it stays null while no file path is set.
		if (mPath2Thumbnail == null)
			setPath2Thumbnail();

		return mPath2Thumbnail;
	}

	public void setPath2Thumbnail()
	{
		// The last four characters of the file path are dropped whatever they are, so
		// '/data/ws/contract.pdf' becomes '/data/ws/contract_thumbnail.jpg'; a path shorter than
		// four characters makes substring throw.
		if (mPath2File != null)
		{
			//Path2Thumbnail = Path2File "- .pdf" "_thumbnail.jpg"
			String path = mPath2File.substring(0, mPath2File.length() - ".pdf".length());
			setPath2Thumbnail(path + "_thumbnail" + ".jpg");
		}
	}

	public void setPath2Thumbnail(String path2Thumbnail)
	{
		mPath2Thumbnail = path2Thumbnail;
	}

	public Thumbnail getThumbnail()
	{
		return new Thumbnail(this);
	}

	public boolean restorePath(WorkstepDocument doc)
	{
		boolean result = false;
		//check if path exists internal
		if (mCached2Disk == true)
		{
			result = true;
		}
		else
		{
			// Without a document, or when none of the id and the two paths is known, nothing is
			// rebuilt and the result stays false.
			if (doc != null && (mDocID != null || mPath2File != null || mPath2Thumbnail != null))
			{
				// Rebuilding needs the document id and runs only when at least one path is
				// missing; with both paths already set, an uncached attachment stays uncached and
				// false is returned.
				if (mDocID != null && (mPath2File == null || mPath2Thumbnail == null))
				{
					//restore path
					File file = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(doc.getWorkstepId(),
							DocumentImage.getAppContext()), mfilename);
					// setPath2File also derives mPath2Thumbnail, which the existence check below
					// relies on.
					this.setPath2File(file.getAbsolutePath());
					file = new File(mPath2File);
					File fileThumbnail = new File(mPath2Thumbnail);
					if (file.exists() && fileThumbnail.exists())
						mCached2Disk = true;
					result = mCached2Disk;
				}

			}
		}
		return result;
	}

}
