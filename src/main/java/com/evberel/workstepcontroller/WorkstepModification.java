/*
 * Reads the modification entries of a workstep from JDOM elements into plain holder objects.
 * FromXmlParentElement walks the children of a container element and hands each one to
 * FromXmlElement. FromXmlElement checks the element name and requires at least one attribute. It
 * then copies the Type, ClientId, UserId, TransactionId, ReferenceId and AppendingStartPage
 * attributes into the private fields. After parsing, the values are read and changed only through
 * the getters and setters.
 */
package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class WorkstepModification implements Serializable
{
	private static final long serialVersionUID = 3691522392293758498L;
    
	/**
	 * Both constants hold the same element name; FromXmlElement checks against XmlRootNode.
	 */
	public static final String XmlRootNode = "Modification";
	public static final String XmlName = "Modification";
    public static final String XmlNameType = "Type";
    public static final String XmlNameClientId = "ClientId";
    public static final String XmlNameUserId = "UserId";
    public static final String XmlNameTransactionId = "TransactionId";
    public static final String XmlNameReferenceId = "ReferenceId";
    public static final String XmlNameAppendingStartPage = "AppendingStartPage";

	private String mType;
	private String mClientId;
	private String mUserId;
	private String mTransactionId;
	private String mReferenceId;
	/**
	 * Stays null when the attribute is absent, and becomes -1 when it is present but does not
	 * parse as an int.
	 */
	private Integer	mAppendingStartPage;
	
	/**
	 * @return the type
	 */
	public String getType() {
		return mType;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.mType = type;
	}
	
	/**
	 * @return the clientId
	 */
	public String getClientId() {
		return mClientId;
	}

	/**
	 * @param clientId
	 *            the clientId to set
	 */
	public void setClientId(String clientId) {
		this.mClientId = clientId;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(String userId) {
		this.mUserId = userId;
	}
	
	/**
	 * @return the TransactionId
	 */
	public String getTransactionId() {
		return mTransactionId;
	}

	/**
	 * @param TransactionId
	 *            the TransactionId to set
	 */
	public void setTransactionId(String TransactionId) {
		this.mTransactionId = TransactionId;
	}

	/**
	 * @return the ReferenceId
	 */
	public String getReferenceId() {
		return mReferenceId;
	}

	/**
	 * @param ReferenceId
	 *            the ReferenceId to set
	 */
	public void setReferenceId(String ReferenceId) {
		this.mReferenceId = ReferenceId;
	}

	/**
	 * @return the appendingStartPage
	 */
	public Integer getAppendingStartPage() {
		return mAppendingStartPage;
	}

	/**
	 * @param appendingStartPage
	 *            the appendingStartPage to set
	 */
	public void setAppendingStartPage(Integer appendingStartPage) {
		this.mAppendingStartPage = appendingStartPage;
	}

	/**
	 * Returns null rather than an empty list when the element is null or has no children, so
	 * callers must check for null. The children keep their document order.
	 */
	public static ArrayList<WorkstepModification> FromXmlParentElement(Element ModificationsElement) throws IllegalArgumentException
	{
		ArrayList<WorkstepModification> rt = null;

		if (ModificationsElement != null)
		{
			List<?> ModificationChildren = ModificationsElement.getChildren();
			if (ModificationChildren != null && ModificationChildren.size() > 0)
			{
				rt = new ArrayList<WorkstepModification>();

				for (Object child : ModificationChildren)
				{
					// A single child not named Modification, or one without attributes, throws out
					// of the loop, so the whole list is lost instead of that child being skipped.
					rt.add(WorkstepModification.FromXmlElement((Element) child));
				}
			}
		}
		return rt;
	}
	
	
    public static WorkstepModification FromXmlElement(Element modificationElement) throws IllegalArgumentException
    {
    	WorkstepModification rt = new WorkstepModification();
                
        // test if we really have the correct root element
        if(!modificationElement.getName().equals(WorkstepModification.XmlRootNode))
            throw new IllegalArgumentException("Parsing modificationElement: Wrong Root Element found: " + 
            		                            modificationElement.getName());

        // test if we have any attributes
        if (modificationElement.getAttributes() == null || modificationElement.getAttributes().size() <= 0)
            throw new IllegalArgumentException("Parsing modificationElement: " + modificationElement.getName() + " has no attributes!");

        // Reached only for an element named Modification with at least one attribute, though the
        // attributes need not be the known ones. Each known attribute that is absent leaves its
        // field null.
        try
        {
        	rt.mType = modificationElement.getAttributeValue(WorkstepModification.XmlNameType);
        	rt.mClientId = modificationElement.getAttributeValue(WorkstepModification.XmlNameClientId);
        	rt.mUserId = modificationElement.getAttributeValue(WorkstepModification.XmlNameUserId);
        	rt.mTransactionId = modificationElement.getAttributeValue(WorkstepModification.XmlNameTransactionId);
        	rt.mReferenceId = modificationElement.getAttributeValue(WorkstepModification.XmlNameReferenceId);
                
        	// Testing with getAttribute first means a missing attribute leaves the field null
        	// instead of being sent through parseInt.
        	if (modificationElement.getAttribute(WorkstepModification.XmlNameAppendingStartPage) != null)
        	{
        		try
        		{
        			// parseInt takes an optional sign and decimal digits but no spaces. For
        			// example, "12" gives 12, while " 12", "1.5" or "3000000000" throw
        			// NumberFormatException and give -1.
        			rt.mAppendingStartPage = Integer.parseInt(modificationElement.getAttributeValue(WorkstepModification.XmlNameAppendingStartPage));
        		} catch (NumberFormatException nfe)
        		{
        			rt.mAppendingStartPage = -1;
        		} catch (Exception ex)
        		{
        			// Any other failure here also falls back to -1, so this attribute alone cannot
        			// make the modification fail to parse.
        			rt.mAppendingStartPage = -1;
        		}
        	}
                
        }
        catch (Exception ex)
        {
            ex.getLocalizedMessage();
            // Any other failure while reading attributes is reported with this fixed message, and
            // the cause is dropped.
            throw new IllegalArgumentException("Parsing WorkstepModification: incorrect.");
        }

        return rt;
    	
    }


}
