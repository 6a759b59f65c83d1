package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * Stores the id, page number and position of an optional reading task for the 
 * workstep.
 */
public class ReadingTask implements Serializable {

	private static final long serialVersionUID = 3691522392293758497L;

	public static final String XmlRootNode = "ReadingTask";
	public static final String XmlName = "ReadingTask";

	public static final String XmlNameId = "id";
	public static final String XmlNamePageNumber = "pageNumber";


	/**
	 * @param id of the ReadingTask to set
	 */
	public void setId(String id) {
		this.mId = id;
	}

	/**
	 * @return the id of the ReadingTask
	 */
	public String getId() {
		return mId;
	}

	/**
	 * @param pageNumber of the readingTask to set
	 */
	public void setPageNumber(int pageNumber) {
		this.mPageNumber = pageNumber;
	}

	/**
	 * @return page number of the readingTask
	 */
	public int getPageNumber() {
		return mPageNumber;
	}

	/**
	 * @param readingTaskposition the position of the readingTask to set
	 */
	public void setReadingTaskPosition(ReadingTaskPosition readingTaskposition) {
		this.mReadingTaskPosition = readingTaskposition;
	}

	/**
	 * @return the ReadingTaskPosition
	 */
	public ReadingTaskPosition getReadingTaskPosition() {
		return mReadingTaskPosition;
	}

	private String mId;
	private int mPageNumber;

	private ReadingTaskPosition mReadingTaskPosition;
	
	/**
	 * Creates a ReadingTask object with data from the given root Element 
	 * of a xml document structure
	 * 
	 * @param rootElement
	 * @return the parsed ReadingTask
	 * @throws IllegalArgumentException
	 */
	public static ReadingTask FromXmlElement(Element rootElement)
			throws IllegalArgumentException {

		ReadingTask readingTask = new ReadingTask();

		// Only an element named "ReadingTask" is accepted. This check runs outside the try, so its
		// message keeps the wrong element name instead of the generic one below.
		if (! rootElement.getName().equals(XmlRootNode)) {
			throw new IllegalArgumentException(
					"Parsing readingTaskElement: Wrong Root Element found: "
							+ rootElement.getName());
		}

		try {

			readingTask.setId(rootElement.getAttributeValue(XmlNameId));
			// Integer.parseInt throws on a missing or non-numeric pageNumber attribute, so
			// pageNumber is required. The catch below reports that as an IllegalArgumentException.
			readingTask.setPageNumber(Integer.parseInt(rootElement
					.getAttributeValue(XmlNamePageNumber)));

			Element positionElement = rootElement
					.getChild(ReadingTaskPosition.XmlRootNode);

			// The Position child is optional. Without it the reading task position stays null.
			if (positionElement != null) {
				readingTask
						.setReadingTaskPosition(ReadingTaskPosition.FromXmlElement(positionElement));
			}
			return readingTask;

		} catch (Exception ex) {
			ex.getLocalizedMessage();
			// Every failure inside the try ends here with one generic message, including errors
			// from ReadingTaskPosition.FromXmlElement.
			throw new IllegalArgumentException(
					"Parsing readingTaskElement: incorrect.");
		}
	}
}
