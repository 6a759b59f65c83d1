/*
 * Parses a "signatureTemplate" XML element into a version, position units, a reference corner and
 * an ordered list of Sig fields. All of these values come from child element text, and each "sig"
 * child is parsed by Sig.FromXmlElement. Any failure after the first two checks, such as an
 * unknown enum name or one malformed sig, ends in a single IllegalArgumentException with a generic
 * message.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PositionUnit;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import org.jdom2.Element;

public class SignatureTemplate implements Serializable {

	public static final String XmlRootNode = "signatureTemplate";
	public static final String XmlName = "signatureTemplate";

	/**
	 * This equals Sig.XmlRootNode, so every child found by this name passes the root-name check in
	 * Sig.FromXmlElement.
	 */
	public static final String  XmlNameSignatures = "sig" ;
	public static final String XmlNamePositionReferenceCorner = "positionReferenceCorner";
	
	public static final String XmlNameVersion = "version";
	public static final String XmlNamePositionUnits = "positionUnits";

	/**
	 * Template version
	 */
	public String mVersion;

	/**
	 * Position units
	 */
	public PositionUnit mPositionUnits;

	public PositionReferenceCorner mPositionReferenceCorner;
	
	
	/**
	 * The signatures contained in the template
	 */
	public Vector<Sig> mSignatures;
	

	private static final long serialVersionUID = 3724447056493407315L;
	
	/**
	 * Generates a {@link SignatureTemplate} from a jDom {@link Element}.
	 * 
	 * @param root
	 *            The jDom {@link Element} to be parsed.
	 * @return A {@link SignatureTemplate} populated with data from the
	 *         parsed {@link Element}.
	 */
	public static SignatureTemplate FromXmlElement(Element root) throws IllegalArgumentException
	{
		SignatureTemplate signatureTemplate = new SignatureTemplate();
		if (!root.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing SignatureTemplateElement: Wrong Root Element found: " + root.getName());

		// A template with no children is rejected early. A missing units or corner child gives
		// valueOf a null argument, which fails inside the try block.
		if (root.getChildren().isEmpty())
		{
			throw new IllegalArgumentException("Parsing SignatureTemplateElement: No child nodes");
		}
		
		try
		{
		    signatureTemplate.mVersion = root.getChildTextTrim(XmlNameVersion);
            signatureTemplate.mPositionUnits = PositionUnit.valueOf(root.getChildTextTrim(XmlNamePositionUnits));
            signatureTemplate.mPositionReferenceCorner = PositionReferenceCorner.valueOf(root.getChildTextTrim(XmlNamePositionReferenceCorner));
			
			// Sig children are added in document order; a template with no sig children gets an
			// empty Vector, not a null one.
			signatureTemplate.mSignatures = new Vector<Sig>();
			List<Element> sigElements = root.getChildren(XmlNameSignatures);
			for (int i = 0; i< sigElements.size(); i++) {
			    signatureTemplate.mSignatures.add(Sig.FromXmlElement(sigElements.get(i)));
		    }

			return  signatureTemplate;
		}
		catch(Exception ex)
		{
			ex.getLocalizedMessage();
			throw new IllegalArgumentException("Parsing SignatureTemplateElement: incorrect.");
		}
	}
}
