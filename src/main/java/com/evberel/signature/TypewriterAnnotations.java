package com.evberel.signature;

import java.util.ArrayList;

import org.jdom2.Element;

public class TypewriterAnnotations {


	// Xml node names
    public static final String XmlRootNode      = "annotations";
    protected static final String XmlRootNodeVersionAttrib     = "version";
    protected static final String XmlRootNodeVersionAttribValue     = "1.0";

    
    /**
     * Converts a given list of text annotations into a JDom annotation list
     * 
     * @param mCurrentTypewriterAnnotations    Annotations to convert
     * @return    Returns the JDom list, or null if there is a conversion error.
     */
    public static Element multipleTextAnnotationsToJdomElement(ArrayList<TextAnnotation> mCurrentTypewriterAnnotations){
        // Any element that fails to convert makes the whole result null, discarding elements
        // already added. An empty list yields a root with no children; a null list throws
        // NullPointerException.
        Element root;
    	root = new Element(XmlRootNode);
        for (final TextAnnotation eachTypewriterAnnotation: mCurrentTypewriterAnnotations){
        	try {
        		root.addContent(eachTypewriterAnnotation.toJDomElement());
			} catch (Exception e) {
				root = null;
				e.printStackTrace();
				break;
			}
        }
		return root;
    }
}
