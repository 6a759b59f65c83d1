/*
 * Carries one document's ID, source file name and raw file bytes, filled either by ksoap2 through
 * the indexed property methods or from a JDOM element by FromXmlElement. getProperty, both
 * getPropertyInfo variants and setProperty use index 0 for the ID, 1 for the file name and 2 for
 * the bytes. The bytes are declared with ksoap2's Base64 byte-array type. toString turns the bytes
 * back into text as UTF-8.
 */
package com.evberel.webservice;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;

public class FileContainer implements KvmSerializable
{
	public static final String XmlName = "FileContainer";
	public static final String XmlNameDocumentId = "DocumentId";
	public static final String XmlNameSourceFileName = "SourceFileName";
	/**
	 * These are the child element names FromXmlElement reads, and the root element must match
	 * XmlRootNode, which equals XmlName.
	 */
	public static final String XmlNameSourcceFileContent = "SourceFileContent";
	public static final String XmlRootNode = XmlName;

	private String documentId;
	private String sourceFileName;
	private byte[] sourceFileContent;

	public FileContainer()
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

	public String getSourceFileName()
	{
		return sourceFileName;
	}

	public void setSourceFileName(String sourceFileName)
	{
		this.sourceFileName = sourceFileName;
	}

	public byte[] getSourceFileContent()
	{
		return sourceFileContent;
	}

	public void setSourceFileContent(byte[] sourceFileContent)
	{
		this.sourceFileContent = sourceFileContent;

	}

	@Override
	public Object getProperty(int index)
	{
		switch (index)
		{
		case 0:
			return documentId;
		case 1:
			return sourceFileName;
		case 2:
			// The field's own array is returned. ksoap2 marshals it through the Base64 byte-array
			// type declared for index 2.
			return sourceFileContent;
		}

		return null;
	}

	@Override
	public int getPropertyCount()
	{
		return 3;
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable propertyMetaInfos,
			PropertyInfo propertyInfo)
	{
		switch (index)
		{
		case 0:
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name = "DocumentId";
			break;
		case 1:
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name = "SourceFileName";
			break;
		case 2:
			propertyInfo.type = MarshalBase64.BYTE_ARRAY_CLASS;
			propertyInfo.name = "SourceFileContent";
			break;
		}
	}

	/**
	 * Gives the same mapping as the override above but without the metadata table. It is an
	 * overload outside the KvmSerializable contract, so it runs only when called by name.
	 */
	public void getPropertyInfo(int index, PropertyInfo propertyInfo)
	{
		switch (index)
		{
		case 0:
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name = "DocumentId";
			break;
		case 1:
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name = "SourceFileName";
			break;
		case 2:
			propertyInfo.type = MarshalBase64.BYTE_ARRAY_CLASS;
			propertyInfo.name = "SourceFileContent";
			break;
		}
	}

	@Override
	public void setProperty(int index, Object value)
	{
		switch (index)
		{
		case 0:
			this.documentId = value.toString();
			break;
		case 1:
			this.sourceFileName = value.toString();
			break;
		case 2:
			// The value must already be a byte array; any other type throws ClassCastException
			// here.
			this.sourceFileContent = (byte[]) value;
			break;
		}

	}

	/**
	 * Extracts FileContainer from the specified Element.
	 * 
	 */
	public static FileContainer FromXmlElement(Element responseElement) throws IllegalArgumentException
	{
		// Fields are assigned directly rather than through the setters. A missing ID or name child
		// leaves that field null, since getChildTextTrim returns null in that case.
		FileContainer fileContainer = new FileContainer();

		// verify root element name
		if (!responseElement.getName().equals(FileContainer.XmlRootNode))
			throw new IllegalArgumentException("Parsing FileContainerElement: Wrong Root Element found: "
					+ responseElement.getName());

		// parse FileContainer
		try
		{
			// get documentId
			fileContainer.documentId = responseElement.getChildTextTrim(FileContainer.XmlNameDocumentId);

			// get source file name
			fileContainer.sourceFileName = responseElement.getChildTextTrim(FileContainer.XmlNameSourceFileName);

			// get source file content
			fileContainer.sourceFileContent = Base64.decode(responseElement
					.getChildTextTrim(FileContainer.XmlNameSourcceFileContent));

		}
		catch (Exception e)
		{
			e.getLocalizedMessage();
			// Any exception from the reads or the Base64 decode is replaced by this single
			// IllegalArgumentException, and the original is not attached as its cause.
			throw new IllegalArgumentException("Parsing FileContainerElement: incorrect.");
		}

		return fileContainer;
	}

	@Override
	public String toString()
	{
		String result = null;
		try
		{
			// The bytes are read as UTF-8. If that charset were unavailable, the trace would be
			// printed and null returned.
			result = new String(this.getSourceFileContent(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return result;
	}
}
