package com.evberel.helper;

import com.evberel.signature.WorkstepDocument;

import java.util.Comparator;

/**
 * Compares two WorkstepDocuments by comparing the filenames in a case insensitive way
 * 
 *
 */
public class WorkstepDocumentComparator implements Comparator<WorkstepDocument> {

	@Override
	public int compare(WorkstepDocument object1, WorkstepDocument object2) {
		return object1.mPDFDocument.getFileNameOnly()
				.toLowerCase().compareTo(object2.mPDFDocument.getFileNameOnly().toLowerCase());
	}
}
