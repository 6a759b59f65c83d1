/*
 * Models one step a user should take on a workstep, read from a Task XML element. FromXmlElement
 * reads the flags, type and finish percentage from attributes and turns known English display
 * names into localized strings from app resources. Completion follows the finish percentage
 * through setFinishPercentage, and a task can be tied once to a one-based page number that
 * getCorrespondingPageIndex converts to zero-based.
 */
package com.evberel.workstepcontroller;

import android.content.res.Resources;

import com.evberel.enums.TaskType;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * Tasks serve to give users a hint on what to do next. 
 */
public class Task implements Serializable{

	private static final long serialVersionUID = 6469772463626673944L;

    // framework methods

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public int getFinishPercentage() {
        return mFinishPercentage;
    }

    /**
     * Reaching 100 or more marks the task completed and a lower value clears it again; e.g. 99
     * leaves it open, 120 completes it.
     */
    public void setFinishPercentage(int percentage) {
        mFinishPercentage = percentage;
        if (mFinishPercentage >= 100)
            mIsCompleted = true;
        else
            mIsCompleted = false;
    }

    // XML
	public static final String XmlRootNode = "Task"; //$NON-NLS-1$
	public static final String XmlName = "Task"; //$NON-NLS-1$

	// these are the values that can be parsed from the xml node
	public static final String XmlNameId = "id"; //$NON-NLS-1$
	public static final String XmlNameCompleted = "completed"; //$NON-NLS-1$
	public static final String XmlNameDisplayname = "displayName"; //$NON-NLS-1$
	public static final String XmlNameFinishPercentage = "finishPercentage"; //$NON-NLS-1$
	public static final String XmlNameRequired = "required"; //$NON-NLS-1$
	public static final String XmlNameEnabled = "enabled"; //$NON-NLS-1$
	public static final String XmlNameType = "type"; //$NON-NLS-1$

    public static final String TaskSignDefaultTitle = "Sign signature field"; //$NON-NLS-1$
    public static final String TaskFillFormsOfPageDefaultTitle = "Fill in form fields of page"; //$NON-NLS-1$
    public static final String TaskFillFormsOfDocumentDefaultTitle = "Fill in form fields of the document"; //$NON-NLS-1$

    public String mID;
	public String mDisplayName;
	public TaskType mType;
	public boolean mIsRequired;
	public boolean mIsEnabled;
    private boolean mIsCompleted;
    private int mFinishPercentage;
    private boolean mPageIndexSet = false;
    /**
     * -1 means no page; set pages are counted from 1.
     */
    private int mCorrespondingPage = -1;

    public boolean hasCorrespondingPageIndex() {
        return mPageIndexSet;
    }

    /**
     * Only the first positive page is kept and later calls are ignored; pages of 0 or less are
     * ignored too. Tasks of type AddAttachment or AppendPages never get a page, so mType must be
     * set before this call.
     */
    public void setCorrespondingPage(int correspondingPage) {

        if (!mPageIndexSet && mType != TaskType.AddAttachment && mType != TaskType.AppendPages && correspondingPage > 0) {
            mCorrespondingPage = correspondingPage;
            mPageIndexSet = true;
        }
    }

    public int getCorrespondingPage() {
        return mCorrespondingPage;
    }

    /**
     * Converts to zero-based when a page was set, e.g. page 3 gives 2; without a page the stored
     * -1 is returned as is.
     */
    public int getCorrespondingPageIndex() {
        return mPageIndexSet ? mCorrespondingPage-1 : mCorrespondingPage;
    }

    /**
     * A wrong root name throws IllegalArgumentException directly. Inside the try, a missing
     * completed, required, enabled, type or displayName attribute causes a NullPointerException
     * that becomes InvalidWorkstepinformationException, while an unknown type name or non-numeric
     * finishPercentage raises IllegalArgumentException (NumberFormatException is one) and becomes
     * UnsupportedWorkstepinformationException. The completed flag and percentage are set directly,
     * not through setFinishPercentage, so completion comes from the completed attribute alone.
     */
    public static Task FromXmlElement(Element element) throws IllegalArgumentException, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {

		Task task = new Task();

		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException(
					"Parsing TaskElement: Wrong Root Element found: " + element.getName()); //$NON-NLS-1$

		try {
            task.mDisplayName = resolveDisplayName(element);
            task.mID = element.getAttributeValue(XmlNameId);
            // Only "1" is true; any other present value, such as "true", gives false.
            task.mIsCompleted = element.getAttributeValue(XmlNameCompleted).equalsIgnoreCase("1") ? true : false;
            task.mIsRequired = element.getAttributeValue(XmlNameRequired).equalsIgnoreCase("1") ? true : false;
            task.mIsEnabled = element.getAttributeValue(XmlNameEnabled).equalsIgnoreCase("1") ? true : false;
            task.mType = TaskType.valueOf(element.getAttributeValue(XmlNameType));

            String finishPercentage = element.getAttributeValue(XmlNameFinishPercentage);
            if (finishPercentage != null)
                task.mFinishPercentage = Integer.parseInt(finishPercentage);
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			e.getLocalizedMessage();

			throw new UnsupportedWorkstepinformationException(
					"Parsing TaskElement: incorrect."); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
			e.getLocalizedMessage();

			throw new InvalidWorkstepinformationException(
					"Parsing TaskElement: incorrect."); //$NON-NLS-1$
		}

		return task;
	}


    /**
     * Splits the name on single spaces and picks a localized label by token count and content: two
     * tokens go through the keyword checks, three match the signing name, seven match the page or
     * document form-filling names. Any other name, and a two-token name with no known keyword, is
     * returned as read. Resources come from DocumentImage.getAppContext.
     */
    private static String resolveDisplayName(final Element taskElement) throws IllegalArgumentException, Exception {
        String displayName;
        Resources resources = DocumentImage.getAppContext().getResources();
        displayName = taskElement.getAttributeValue(Task.XmlNameDisplayname);

        final String[] splitted = displayName.split(" ");
        if (splitted.length == 2) {

            if (displayName.contains("SignField")) {
				displayName = resources.getString(R.string.task_label_add_signature);
            } else if (displayName.contains("FillFormsGroup")) {
                displayName = resources.getString(R.string.task_label_fill_forms_without_page);
            } else if (displayName.contains("AddAttachment")) {
                displayName = resources.getString(R.string.task_label_add_attachment);
            } else if (displayName.contains("AppendPages")) {
                displayName = resources.getString(R.string.task_label_append_pages);
            } else if (displayName.contains("ConfirmReading")) {
                displayName = resources.getString(R.string.task_label_confirm_reading);
            } else if (displayName.contains("AddPictureAnnotation")) {
                displayName = resources.getString(R.string.task_label_add_picture_annotation);
            }
        } else if (splitted.length == 3 && displayName.contains("Sign signature field")) {
            displayName = resources.getString(R.string.task_label_add_signature);
        } else if (splitted.length == 7 && displayName.contains("Fill in form fields of page")) {
            try {
                // For "Fill in form fields of page 4" the seventh token parses to 4 and is
                // formatted into the localized label; a non-numeric token leaves the English name.
                int page = Integer.valueOf(splitted[splitted.length - 1]);
                displayName = resources.getString(R.string.task_label_fill_forms_with_page, page);
            } catch (NumberFormatException e) {

            }
        } else if (splitted.length == 7 && displayName.contains("Fill in form fields of the document")) {
            displayName = resources.getString(R.string.task_label_fill_forms_document);
        }

        return displayName;
    }
}
