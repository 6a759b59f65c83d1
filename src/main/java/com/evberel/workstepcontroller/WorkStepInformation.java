package com.evberel.workstepcontroller;

import com.evberel.enums.TaskType;
import com.evberel.enums.WorkstepStatusTypes;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.jdom2.Element;

/**
 * The workstep information the server returns in okInfo/WorkStepInformation (GetWorkstepInformation_v2).
 * It composes the parsers beside it. Where the app's code reads an element (the parsers beside it,
 * WorkstepStatusTypes, the sync and template download tasks), the name is theirs; the others
 * (WorkstepLabel, taken from the workstep configuration, documentName, pageSizes) are this
 * project's choice, and the stand-in server follows them:
 * <pre>
 * &lt;WorkStepInformation&gt;
 *   &lt;WorkstepLabel&gt;label&lt;/WorkstepLabel&gt;                       optional, as in the workstep configuration
 *   &lt;documentName&gt;contract.pdf&lt;/documentName&gt;                 optional
 *   &lt;expirationDateTimeInUtc&gt;2030-01-31T12:00:00Z&lt;/expirationDateTimeInUtc&gt;
 *       optional (absent = never expires); 9999-12-31T23:59:59.9999999Z means forever
 *   &lt;workstepStatus&gt;                                              required
 *     &lt;workstepFinished&gt;0&lt;/workstepFinished&gt;                    required, a count
 *     &lt;workstepRejected&gt;0&lt;/workstepRejected&gt;                    required, a count
 *     &lt;WorkstepModifications&gt;&lt;Modification Type=".." ClientId=".." UserId=".."/&gt;...&lt;/WorkstepModifications&gt;
 *       (read by the sync task, see WorkstepModification)
 *   &lt;/workstepStatus&gt;
 *   &lt;pageSizes&gt;&lt;pageSize page="1" height="841.89"/&gt;...&lt;/pageSizes&gt;   height in points, page 1-based; optional
 *   &lt;Policy&gt;...&lt;/Policy&gt;                                         required, see Policy (GeneralPolicies,
 *                                                                   CurrentPossibleActions, AdhocPolicies, WorkstepTasks/Task)
 *   &lt;signatureTemplate&gt;...&lt;/signatureTemplate&gt;                   optional, see SignatureTemplate and Sig
 *   &lt;pdfForms isEditingAllowed="0"&gt;...&lt;/pdfForms&gt;                optional, see PdfForms
 *   &lt;ReadingTaskInfo positionUnit=".." positionReferenceCorner=".."&gt;...&lt;/ReadingTaskInfo&gt;   optional
 *   &lt;FinishAction&gt;&lt;ClientAction ...&gt;url&lt;/ClientAction&gt;&lt;/FinishAction&gt;   optional
 *   &lt;attachment&gt;&lt;filename/&gt;&lt;docID/&gt;&lt;id/&gt;&lt;/attachment&gt;...            zero or more, see Attachment
 * &lt;/WorkStepInformation&gt;
 * </pre>
 * A task is tied to the signature field, form group or reading task that has its id.
 */
public class WorkStepInformation implements Serializable {

	private static final long serialVersionUID = -2675180623398412554L;

	public static final String XmlRootNode = "WorkStepInformation";
	public static final String XmlNameWorkstepLabel = "WorkstepLabel";
	public static final String XmlNameDocumentName = "documentName";
	public static final String XmlNameExpirationDate = "expirationDateTimeInUtc";
	public static final String XmlNameWorkstepStatus = "workstepStatus";
	public static final String XmlNamePageSizes = "pageSizes";
	public static final String XmlNamePageSize = "pageSize";
	public static final String XmlNamePage = "page";
	public static final String XmlNameHeight = "height";
	public static final String ForeverExpirationDate = "9999-12-31T23:59:59Z";

	/** A workstep expires soon when less than this time is left. */
	private static final long EXPIRES_SOON_MILLIS = 24L * 60 * 60 * 1000;

	/** The height of a page in points. */
	public static class PageSize implements Serializable {
		private static final long serialVersionUID = 5326390476513275719L;
		private final float mHeight;

		public PageSize(float height) {
			mHeight = height;
		}

		public float getHeight() {
			return mHeight;
		}
	}

	public String mWorkstepLabel;
	public String mDocumentName;
	/** Counts under workstepFinished and workstepRejected. */
	public HashMap<WorkstepStatusTypes, Integer> mWorkstepStatus;
	/** Keyed by the 1-based page number. */
	public HashMap<Integer, PageSize> mPageSizes;
	public Policy mPolicyInfo;
	public SignatureTemplate mSignaturesInfo;
	public PdfForms mPdfForms;
	public ReadingTaskInfo mReadingTaskInfo;
	public FinishAction mFinishAction;
	public ArrayList<Attachment> mAttachments;
	/** Milliseconds since 1970 (UTC); Long.MAX_VALUE when the server gave no date. */
	private long mExpirationTime = Long.MAX_VALUE;

	public static WorkStepInformation FromXmlElement(Element workStepInformationElement)
			throws UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
		if (workStepInformationElement == null || !workStepInformationElement.getName().equals(XmlRootNode))
			throw new InvalidWorkstepinformationException("Parsing WorkStepInformation: Wrong Root Element found.");

		WorkStepInformation info = new WorkStepInformation();
		Element root = workStepInformationElement;
		try {
			// Policy reports unsupported content itself; anything else that fails is invalid.
			info.mPolicyInfo = Policy.FromXmlElement(root.getChild(Policy.XmlRootNode));
			info.mWorkstepLabel = root.getChildTextTrim(XmlNameWorkstepLabel);
			info.mDocumentName = root.getChildTextTrim(XmlNameDocumentName);
			String expiration = root.getChildTextTrim(XmlNameExpirationDate);
			if (expiration != null)
				info.mExpirationTime = Instant.parse(expiration).toEpochMilli();

			Element status = root.getChild(XmlNameWorkstepStatus);
			info.mWorkstepStatus = new HashMap<WorkstepStatusTypes, Integer>();
			for (WorkstepStatusTypes type : new WorkstepStatusTypes[] {WorkstepStatusTypes.workstepFinished, WorkstepStatusTypes.workstepRejected})
				info.mWorkstepStatus.put(type, Integer.valueOf(status.getChildTextTrim(type.toString())));

			info.mPageSizes = new HashMap<Integer, PageSize>();
			Element pageSizes = root.getChild(XmlNamePageSizes);
			if (pageSizes != null) {
				for (Element pageSize : pageSizes.getChildren(XmlNamePageSize))
					info.mPageSizes.put(Integer.valueOf(pageSize.getAttributeValue(XmlNamePage)),
							new PageSize(Float.parseFloat(pageSize.getAttributeValue(XmlNameHeight))));
			}

			Element child = root.getChild(SignatureTemplate.XmlRootNode);
			if (child != null)
				info.mSignaturesInfo = SignatureTemplate.FromXmlElement(child);
			child = root.getChild(PdfForms.XmlRootNode);
			info.mPdfForms = child != null ? PdfForms.FromXmlElement(child) : new PdfForms();
			child = root.getChild(ReadingTaskInfo.XmlRootNode);
			if (child != null)
				info.mReadingTaskInfo = ReadingTaskInfo.FromXmlElement(child);
			info.mFinishAction = FinishAction.FromXmlElement(root.getChild(FinishAction.XmlRootNode));

			info.mAttachments = new ArrayList<Attachment>();
			for (Element attachment : root.getChildren(Attachment.XmlRootNode))
				info.mAttachments.add(Attachment.FromXmlElement(attachment));
		} catch (UnsupportedWorkstepinformationException | InvalidWorkstepinformationException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidWorkstepinformationException("Parsing WorkStepInformation: incorrect. " + e.getLocalizedMessage());
		}
		return info;
	}

	public boolean hasTasksAvailable() {
		return mPolicyInfo != null && mPolicyInfo.hasTasksAvailable();
	}

	public boolean isForever() {
		return mExpirationTime >= Instant.parse(ForeverExpirationDate).toEpochMilli();
	}

	/**
	 * @return the expiration date and time in the device's locale and time zone
	 */
	public String getExpirationDate() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(mExpirationTime));
	}

	public boolean expiresSoon() {
		return !isForever() && mExpirationTime - System.currentTimeMillis() < EXPIRES_SOON_MILLIS;
	}

	/**
	 * Gives each task the page of the signature field, form group or reading task with the same id.
	 * Tasks that already have a page, and attachment or append tasks, keep theirs (see
	 * Task.setCorrespondingPage). Form groups can be filled while the forms allow editing and
	 * their task, if they have one, is enabled.
	 */
	public void defineCorrespondingPagesForTasks() {
		if (mPdfForms != null && mPdfForms.getPdfFormsGroups() != null)
			for (PdfFormsGroup group : mPdfForms.getPdfFormsGroups())
				group.setEnabled(mPdfForms.isEditingAllowed());
		if (mPolicyInfo == null || mPolicyInfo.mWorkstepTasks == null || mPolicyInfo.mWorkstepTasks.getTasks() == null)
			return;
		for (Task task : mPolicyInfo.mWorkstepTasks.getTasks()) {
			if (task.mType == TaskType.SignField && mSignaturesInfo != null) {
				for (Sig sig : mSignaturesInfo.mSignatures)
					if (sig.mId != null && sig.mId.equals(task.mID))
						task.setCorrespondingPage(sig.mPage);
			} else if (task.mType == TaskType.FillFormsGroup && mPdfForms.getPdfFormsGroups() != null) {
				PdfFormsGroup group = mPdfForms.getPdfFormsGroup(task.mID);
				if (group != null)
					group.setEnabled(mPdfForms.isEditingAllowed() && task.mIsEnabled);
				if (group != null && group.getFirstFormField() != null)
					task.setCorrespondingPage(group.getFirstFormField().getPositionPage());
			} else if (task.mType == TaskType.ConfirmReading && mReadingTaskInfo != null) {
				for (ReadingTask readingTask : mReadingTaskInfo.getReadingTasks())
					if (readingTask.getId() != null && readingTask.getId().equals(task.mID))
						task.setCorrespondingPage(readingTask.getPageNumber());
			}
		}
	}
}
