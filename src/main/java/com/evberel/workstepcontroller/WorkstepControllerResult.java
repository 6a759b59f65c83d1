/*
 * Turns a workstep controller response, given as XML text, into an object holding either the
 * payload of a successful call or an error identifier and message. FromXmlString parses the text
 * with JDOM's SAXBuilder and passes the document to FromXmlDoc. FromXmlDoc hands its root element
 * to FromXmlElement, which fills the public fields. Exceptions raised while parsing leave
 * FromXmlString as WebServiceWrongResultException, except memory exhaustion, which becomes
 * OutOfMemoryException.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.BaseResult;
import com.evberel.webservice.OutOfMemoryException;

import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class WorkstepControllerResult implements Serializable
{
	private static final long serialVersionUID = 8579640450525192734L;
	
	public static final String XmlRootNode = "workstepControllerResult";
	public static final String XmlNameBaseResult = "baseResult";
	public static final String XmlNameOkInfo = "okInfo";
	public static final String XmlNameErrorInfo = "errorInfo";
	public static final String XmlNameError = "error";
	public static final String XmlNameErrorMsg = "errorMsg";
	
	
	/**
	 * Outcome read from baseResult. When it is ok, only mOkInfo is assigned; otherwise only
	 * mErrorInfo is, and the other field stays null.
	 */
	public BaseResult mBaseResult;
	public Element mOkInfo;
	public ErrorInfo mErrorInfo;

    
	/**
	 * A null or malformed string also ends in WebServiceWrongResultException, because the
	 * StringReader and the build both run inside the try.
	 */
	public static WorkstepControllerResult FromXmlString(String xml) throws OutOfMemoryException, IOException, JDOMException, WebServiceWrongResultException
	{
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities from the received document
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		try
		{	
			return FromXmlDoc(builder.build(new StringReader(xml)));
		}		
        catch(OutOfMemoryError oome)
        {     
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to become
            // the checked OutOfMemoryException; the generic catch below would not see it.
            oome.printStackTrace();
            throw new OutOfMemoryException(oome.getLocalizedMessage());
        }
        catch (IllegalArgumentException iae)
        {
            iae.printStackTrace();
            // Content problems found by FromXmlElement arrive as IllegalArgumentException and are
            // rewrapped with their message kept.
            throw new WebServiceWrongResultException(iae.getLocalizedMessage());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
             // Anything else is rewrapped the same way, including JDOMException for malformed XML
             // or a rejected root.
             throw new WebServiceWrongResultException(ex.getLocalizedMessage());
        }
	}

	public static WorkstepControllerResult FromXmlDoc(Document doc) throws JDOMException 
	{
		Element root = doc.getRootElement();
		// A document without a usable root ends in a JDOMException, which FromXmlString rewraps.
		if ( root != null && root.isRootElement()) 
			return WorkstepControllerResult.FromXmlElement(root);
		else
			throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found");
	}
	
    public static WorkstepControllerResult FromXmlElement(Element rootElement) throws IllegalArgumentException
    {
    	WorkstepControllerResult rt = new WorkstepControllerResult();
    	
        // test if we really have the correct root element
        if(!rootElement.getName().equals(WorkstepControllerResult.XmlRootNode))
            throw new IllegalArgumentException("Parsing WorkstepControllerResultAsXmlElement: Wrong Root Element found: " + 
            		                            rootElement.getName());

        // Only element children count, so a root with no child elements is rejected before
        // baseResult is looked up.
        List<?> children = rootElement.getChildren();
        if (children.isEmpty())
            throw new IllegalArgumentException("Parsing WorkstepControllerResultAsXmlElement: No child nodes");

        try
        {
        	// getChildTextTrim strips surrounding whitespace, so <baseResult> ok </baseResult>
        	// yields "ok". A missing element gives null, and valueOf throws for null as well as
        	// for any name that is not a BaseResult constant; the catch below reports both.
        	rt.mBaseResult = BaseResult.valueOf(rootElement.getChildTextTrim(XmlNameBaseResult));
        	if(rt.mBaseResult == BaseResult.ok)
        	{
        		// getChild returns null when okInfo is absent, so an ok result may carry no
        		// payload.
        		rt.mOkInfo = rootElement.getChild(XmlNameOkInfo);
        	} else
        	{
        		// this is the error case
        		Element errorInfoElem = rootElement.getChild(XmlNameErrorInfo);
        		// A missing errorInfo element makes the next line throw, which the catch reports
        		// as a bad baseResult. Missing error or errorMsg children just leave those fields
        		// null.
        		rt.mErrorInfo = new ErrorInfo();
        		rt.mErrorInfo.ErrorID = errorInfoElem.getChildTextTrim(XmlNameError);
        		rt.mErrorInfo.ErrorMessage = errorInfoElem.getChildTextTrim(XmlNameErrorMsg);
        	}
                
        }
        catch (Exception ex)
        {
            // Every failure inside the try gets this one message, and the original exception is
            // not attached.
            throw new IllegalArgumentException("Parsing WorkstepControllerResultAsXmlElement: baseResult incorrect.");
        }

        return rt;
    	
    }
}
