package com.evberel.ui;

import com.evberel.workstepcontroller.PdfFormField;

/**
 * These are callbacks from the form filling bar to its host: advance to the next field, report
 * changed data, and close the form.
 */
public interface FormFillingBarListener {

	/**
	 * Be informed when that is next form field should be activated
	 */
	void onNextFormFieldRequested();

	/**
	 * Be informed when the form field provides new data for the form field
	 * 
	 * @param currentActivePdfFormField the form field whose data changed
	 */
	void onFormFieldDataChanged(PdfFormField currentActivePdfFormField);

	/**
	 * Be informed that the form should be finished
	 */
	void onCloseTriggered();
}
