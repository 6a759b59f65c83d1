/*
 * Builds the XML request body for a license-details lookup. It creates a
 * GetLicenseDetailsForUser_v1 root holding one email child, then turns it into a string with
 * XmlHandling.elementToString.
 */
package com.evberel.webservice;

import com.evberel.helper.XmlHandling;

import org.jdom2.Element;

public class GetLicenseDetailsForUserConfiguration
{
	// Keys for XML
	public static final String XmlRootNode = "GetLicenseDetailsForUser_v1";
	public static final String XmlNameEmail = "email";

	private String email;

	public GetLicenseDetailsForUserConfiguration(String email)
	{
		this.email = email;
	}

	public String toXMLString()
	{
		Element rootElement = new Element(XmlRootNode);

		Element emailElement = new Element(XmlNameEmail);
		emailElement.setText(email);
		rootElement.addContent(emailElement);

		return XmlHandling.elementToString(rootElement);
	}
}
