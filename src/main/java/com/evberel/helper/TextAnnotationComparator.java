package com.evberel.helper;

import com.evberel.signature.TextAnnotation;

import java.util.Comparator;

/**
 * Compares two text annotations by comparing the page numbers
 * 
 *
 */
public class TextAnnotationComparator implements Comparator<TextAnnotation> {

	@Override
	public int compare(TextAnnotation textAnnotation1, TextAnnotation textAnnotation2) {
		return Integer.valueOf(textAnnotation1.mPage).compareTo(Integer.valueOf(textAnnotation2.mPage));
	}
}
