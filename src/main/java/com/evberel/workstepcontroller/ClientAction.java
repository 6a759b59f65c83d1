/*
 * Parses a ClientAction XML element into public fields: the client name and three flags come from
 * attributes, and the URL to open comes from the element's trimmed text.
 */
package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

public class ClientAction implements Serializable
{
	public static final String XmlRootNode = "ClientAction";
	public static final String XmlName = "ClientAction";
	public static final String XmlNameClientName = "clientName";
	public static final String XmlNameCloseApp = "closeApp";
	public static final String XmlNameRemoveDocumentFromRecentDocumentList = "RemoveDocumentFromRecentDocumentList";
	public static final String XmlNameCallClientActionOnlyAfterSuccessfulSync = "CallClientActionOnlyAfterSuccessfulSync";

	private static final long serialVersionUID = 1143008337539576682L;
	public String mClientName;

	public String mURL2Open;

	public boolean mCloseApp;
	public boolean mRemoveDocumentFromRecentDocumentList;
	public boolean mCallClientActionOnlyAfterSuccessfulSync;

	public static ClientAction FromXmlElement(Element clientActionElement) throws IllegalArgumentException
	{
		ClientAction parsedClientAction = new ClientAction();
		// The root-name check runs before the try, so its message still names the wrong element.
		if (!clientActionElement.getName().equals(ClientAction.XmlRootNode))
		{
			throw new IllegalArgumentException("Parsing clientActionElement: Wrong Root Element found: " + clientActionElement.getName());
		}
		try
		{

			parsedClientAction.mClientName = clientActionElement.getAttributeValue(XmlNameClientName);
			// A flag is true only when its attribute reads '1'. getAttributeValue returns null for
			// a missing attribute, so if any of the three flags is absent the call throws and the
			// catch reports the element as incorrect, while a missing clientName just stays null.
			parsedClientAction.mCloseApp = clientActionElement.getAttributeValue(XmlNameCloseApp).equalsIgnoreCase("1");
			parsedClientAction.mURL2Open = clientActionElement.getTextTrim();
			parsedClientAction.mRemoveDocumentFromRecentDocumentList = clientActionElement
					.getAttributeValue(XmlNameRemoveDocumentFromRecentDocumentList).equalsIgnoreCase("1");
			parsedClientAction.mCallClientActionOnlyAfterSuccessfulSync = clientActionElement
					.getAttributeValue(XmlNameCallClientActionOnlyAfterSuccessfulSync).equalsIgnoreCase("1");
		}
		catch (Exception e)
		{
			e.getLocalizedMessage();
			throw new IllegalArgumentException("Parsing ClientAction: incorrect.");
		}
		return parsedClientAction;
	}
}
