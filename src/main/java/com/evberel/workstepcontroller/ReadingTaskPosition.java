package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * This class saves all position data of a reading task.
 */
public class ReadingTaskPosition implements Serializable {

	private static final long serialVersionUID = 6760533326676405775L;

	public static final String XmlRootNode = "Position";
	public static final String XmlName = "Position";

	public static final String XmlNamePositionX = "positionX";
	public static final String XmlNamePositionY = "positionY";
	public static final String XmlNameHeight = "height";
	public static final String XmlNameWidth = "width";
	
	/**
	 * the x position
	 */
	public float positionX;
	
	/**
	 * the y position
	 */
	public float positionY;
	
	/**
	 * the height
	 */
	public float mHeight;
	
	/**
	 * the width
	 */
	public float mWidth;

	/**
	 * Fields stay 0 until FromXmlElement fills them.
	 */
	public ReadingTaskPosition() {
		
	}
	
	/**
	 * Create a ReadingTaskPosition object with data from the given root Element 
	 * of an xml document structure.
	 * 
	 * @param rootElement
	 * @return the parsed ReadingTaskPosition
	 * @throws IllegalArgumentException
	 */
	public static ReadingTaskPosition FromXmlElement(Element rootElement)
			throws IllegalArgumentException {

		ReadingTaskPosition readingTaskPosition = new ReadingTaskPosition();

		// Only an element named "Position" is accepted, matching what ReadingTask looks up as its
		// child.
		if (! rootElement.getName().equals(XmlRootNode)) {
			throw new IllegalArgumentException(
					"Parsing readingTaskPositionElement: Wrong Root Element found: "
							+ rootElement.getName());
		}

		try {

			// All four attributes are required. Float.valueOf throws on null or non-numeric text
			// and does not depend on locale, so "12.5" parses but "12,5" fails.
			readingTaskPosition.positionX = Float.valueOf(rootElement
					.getAttributeValue(XmlNamePositionX));
			readingTaskPosition.positionY = Float.valueOf(rootElement
					.getAttributeValue(XmlNamePositionY));
			readingTaskPosition.mHeight = Float.valueOf(rootElement
					.getAttributeValue(XmlNameHeight));
			readingTaskPosition.mWidth = Float.valueOf(rootElement
					.getAttributeValue(XmlNameWidth));

			return readingTaskPosition;

		} catch (Exception ex) {
			ex.getLocalizedMessage();
			// Any missing or malformed coordinate ends with this message; the caller turns it into
			// its own generic error.
			throw new IllegalArgumentException(
					"Parsing readingTaskPositionElement: incorrect.");
		}
	}

}
