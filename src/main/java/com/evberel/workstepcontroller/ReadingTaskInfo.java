/*
 * Parses a ReadingTaskInfo XML element into a serializable holder of a position unit, a reference
 * corner and a list of ReadingTask entries. FromXmlElement checks the element name, reads the two
 * attributes as enum constants, then passes each ReadingTask child to ReadingTask.FromXmlElement.
 * Any failure inside the parse, such as a missing attribute, an unknown enum name or one bad
 * child, becomes a single IllegalArgumentException with a generic message, so the caller never
 * receives a partly filled object.
 */
package com.evberel.workstepcontroller;

import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.PositionUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Stores position information for optional reading tasks of the workstep.
 */
public class ReadingTaskInfo implements Serializable {

	private static final long serialVersionUID = 2500143270453539558L;

	public static final String XmlRootNode = "ReadingTaskInfo";
	public static final String XmlName = "ReadingTaskInfo";

	public static final String XmlNamePositionUnit = "positionUnit";
	public static final String XmlNamePositionReferenceCorner = "positionReferenceCorner";

	public PositionUnit getPositionUnit() {
		return mPositionUnit;
	}

	public void setPositionUnit(PositionUnit positionUnit) {
		this.mPositionUnit = positionUnit;
	}

	public PositionReferenceCorner getPositionReferenceCorner() {
		return mPositionReferenceCorner;
	}

	public void setPositionReferenceCorner(
			PositionReferenceCorner positionReferenceCorner) {
		this.mPositionReferenceCorner = positionReferenceCorner;
	}

	public ArrayList<ReadingTask> getReadingTasks() {
		return mReadingTasks;
	}

	public void setReadingTasks(ArrayList<ReadingTask> readingTasks) {
		this.mReadingTasks = readingTasks;
	}

	private PositionUnit mPositionUnit;
	private PositionReferenceCorner mPositionReferenceCorner;
	private ArrayList<ReadingTask> mReadingTasks;
	
	/**
	 * Create a ReadingTaskInfo object with data from the given root Element 
	 * of an xml document structure.
	 * 
	 * @param rootNode
	 * @return the parsed ReadingTaskInfo
	 * @throws IllegalArgumentException
	 */
	public static ReadingTaskInfo FromXmlElement(Element rootNode)
			throws IllegalArgumentException {
		ReadingTaskInfo readingTaskInfo = new ReadingTaskInfo();

		// The name check runs before the try block, so this message, which names the wrong
		// element, reaches the caller as it is.
		if (! rootNode.getName().equals(XmlRootNode)) {
			throw new IllegalArgumentException(
					"Parsing ReadingTaskInfo: Wrong Root Element found: "
							+ rootNode.getName());
		}

		try {
			// Enum.valueOf needs the attribute text to match a constant name exactly, case
			// included; a missing attribute passes null, and valueOf throws, which the catch below
			// turns into the generic error.
			readingTaskInfo
					.setPositionUnit(PositionUnit.valueOf(rootNode.getAttributeValue(XmlNamePositionUnit)));
			readingTaskInfo.setPositionReferenceCorner(PositionReferenceCorner
					.valueOf(rootNode.getAttributeValue(XmlNamePositionReferenceCorner)));

			List<Element> readingTaskElements = rootNode
					.getChildren(ReadingTask.XmlName);
			// JDOM's getChildren returns an empty list when nothing matches, so an element with no
			// ReadingTask children yields an empty list, not a null one.
			if (readingTaskElements != null) {
				ArrayList<ReadingTask> readingTaskList = new ArrayList<ReadingTask>();
				// Children are parsed in document order, and one malformed child fails the whole
				// ReadingTaskInfo.
				for (int i = 0; i < readingTaskElements.size(); i++) {
					readingTaskList.add(ReadingTask
							.FromXmlElement(readingTaskElements.get(i)));
				}
				readingTaskInfo.setReadingTasks(readingTaskList);
			}

			return readingTaskInfo;

		} catch (Exception ex) {
			ex.getLocalizedMessage();
			throw new IllegalArgumentException(
					"Parsing readingTaskInfoElement: incorrect.");
		}
	}
}
