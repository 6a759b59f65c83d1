package com.evberel.workstepcontroller;

import exceptions.WebServiceWrongResultException;

import org.jdom2.Element;

/**
 * Reads the workstep id the server gives for a created workstep (CreateAdhocWorkstep_v2,
 * CreateWorkstepAdobe_v1) from the okInfo of a workstepControllerResult:
 * <pre>
 * &lt;okInfo&gt;&lt;WorkstepId&gt;the id&lt;/WorkstepId&gt;&lt;/okInfo&gt;
 * </pre>
 */
public class WorkstepId {

	public static final String XmlName = "WorkstepId";

	/**
	 * @return the trimmed id
	 * @throws WebServiceWrongResultException if okInfo holds no non-empty WorkstepId element
	 */
	public static String FromXmlElement(Element okInfo) throws WebServiceWrongResultException {
		String id = okInfo.getChildTextTrim(XmlName);
		if (id == null || id.length() == 0)
			throw new WebServiceWrongResultException("Parsing okInfo: no " + XmlName + " found.");
		return id;
	}
}
