package com.evberel.enums;

/**
 * The kinds of PDF form field; the names are the field elements in pdfFormsGroup.
 */
public enum PdfFormFieldType {
	textBox,
	checkBox,
	radioButton,
	listBox,
	comboBox
}
