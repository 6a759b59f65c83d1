package com.evberel.workstepcontroller;

import exceptions.WebServiceWrongResultException;

import org.jdom2.Element;

/**
 * Reads the document id the server gives for an uploaded document (StartDocumentUpload_v2,
 * UploadDocument_v2) from the okInfo of a workstepControllerResult:
 * <pre>
 * &lt;okInfo&gt;&lt;DocumentId&gt;the id&lt;/DocumentId&gt;&lt;/okInfo&gt;
 * </pre>
 */
public class DocumentId {

	public static final String XmlName = "DocumentId";

	/**
	 * @return the trimmed id
	 * @throws WebServiceWrongResultException if okInfo holds no non-empty DocumentId element
	 */
	public static String FromXmlElement(Element okInfo) throws WebServiceWrongResultException {
		String id = okInfo.getChildTextTrim(XmlName);
		if (id == null || id.length() == 0)
			throw new WebServiceWrongResultException("Parsing okInfo: no " + XmlName + " found.");
		return id;
	}
}
