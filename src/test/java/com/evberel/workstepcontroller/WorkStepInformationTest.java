/*
 * Parses WorkStepInformation from hand-built XML under a WorkStepInformation root. It checks both
 * the parsed fields and the state WorkstepDocument takes from them. STATUS and POLICY are the two
 * blocks every valid input here carries; leaving out either one makes the parse invalid. Further
 * tests cover expiry measured against the current clock, and how defineCorrespondingPagesForTasks
 * links tasks to field pages. They also cover which broken inputs raise
 * InvalidWorkstepinformationException and which raise UnsupportedWorkstepinformationException.
 */
package com.evberel.workstepcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.TaskType;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.signature.WorkstepDocument;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.StringReader;
import java.time.Instant;
import java.util.ArrayList;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WorkStepInformation on the XML the workstep controller sends (element names in its class comment). */
@RunWith(RobolectricTestRunner.class)
public class WorkStepInformationTest {

	/**
	 * Finished 0 and rejected 1 give a document that is rejected but not finished.
	 */
	private static final String STATUS = "<workstepStatus><workstepFinished>0</workstepFinished>"
			+ "<workstepRejected>1</workstepRejected><WorkstepModifications/></workstepStatus>";
	/**
	 * NoSuchPolicy is not a known general policy. The first test expects only two entries in
	 * mGeneralPolicies, so an unknown name is skipped rather than treated as an error.
	 */
	private static final String POLICY = "<Policy><GeneralPolicies><AllowFinishWorkstep>1</AllowFinishWorkstep>"
			+ "<AllowRejectWorkstep>0</AllowRejectWorkstep><NoSuchPolicy>1</NoSuchPolicy></GeneralPolicies>"
			+ "<CurrentPossibleActions><FinishDocument>1</FinishDocument></CurrentPossibleActions></Policy>";

	private static WorkStepInformation parse(String content) throws Exception {
		// FromXmlElement gets the parsed root element itself, not an envelope around it.
		Element root = new SAXBuilder().build(new StringReader("<WorkStepInformation>" + content + "</WorkStepInformation>")).getRootElement();
		return WorkStepInformation.FromXmlElement(root);
	}

	@Test
	public void workstepDocumentTakesItsStateFromTheParsedInformation() throws Exception {
		WorkStepInformation info = parse("<WorkstepLabel>Contract</WorkstepLabel><documentName>contract.pdf</documentName>"
				+ "<expirationDateTimeInUtc>9999-12-31T23:59:59.9999999Z</expirationDateTimeInUtc>" + STATUS
				+ "<pageSizes><pageSize page=\"1\" height=\"841.89\"/><pageSize page=\"2\" height=\"595\"/></pageSizes>" + POLICY
				+ "<signatureTemplate><positionUnits>points</positionUnits><positionReferenceCorner>Lower_Left</positionReferenceCorner>"
				+ "<sig id=\"s1\"><positionX>10</positionX><positionY>20</positionY><height>50</height><width>100</width>"
				+ "<positionPage>2</positionPage><param name=\"completed\">1</param></sig></signatureTemplate>"
				+ "<ReadingTaskInfo positionUnit=\"points\" positionReferenceCorner=\"Lower_Left\"><ReadingTask id=\"r1\" pageNumber=\"3\"/></ReadingTaskInfo>"
				+ "<FinishAction><ClientAction clientName=\"SIGNificant AndroidApp\" closeApp=\"1\" RemoveDocumentFromRecentDocumentList=\"0\""
				+ " CallClientActionOnlyAfterSuccessfulSync=\"0\">app://done</ClientAction></FinishAction>"
				+ "<attachment><filename>a.pdf</filename><docID>d1</docID><id>t1</id></attachment>");
		// setWorkstepInfo is what hands the rejected and finished flags and the finish client
		// action to the document, and the asserts on doc depend on it.
		WorkstepDocument doc = new WorkstepDocument("ws-1");
		doc.setWorkstepInfo(info);

		assertTrue(doc.isRejected());
		assertFalse(doc.isFinished());
		assertEquals("app://done", doc.getClientAction().mURL2Open);
		assertEquals("Contract", info.mWorkstepLabel);
		assertEquals("contract.pdf", info.mDocumentName);
		// The 9999-12-31 timestamp, with seven fractional digits, counts as no expiry at all. So
		// isForever is true and expiresSoon is false.
		assertTrue(info.isForever());
		assertFalse(info.expiresSoon());
		// get(1) returns the entry with page="1" (height 841.89), so lookups use the page number
		// exactly as the XML gives it.
		assertEquals(841.89f, info.mPageSizes.get(1).getHeight(), 0.001f);
		// Only AllowFinishWorkstep and AllowRejectWorkstep are kept; NoSuchPolicy has been
		// dropped.
		assertEquals(2, info.mPolicyInfo.mGeneralPolicies.size());
		assertTrue(info.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep));
		// The sig parameter named completed with value 1 is what sets mIsCompleted.
		assertTrue(info.mSignaturesInfo.mSignatures.get(0).mIsCompleted);
		assertEquals(3, info.mReadingTaskInfo.getReadingTasks().get(0).getPageNumber());
		assertEquals("d1", info.mAttachments.get(0).getDocID());
		// The input has no forms element, yet mPdfForms still exists; it just has no groups.
		assertNull(info.mPdfForms.getPdfFormsGroups());
	}

	@Test
	public void expirationRules() throws Exception {
		String soon = Instant.ofEpochMilli(System.currentTimeMillis() + 3600 * 1000L).toString();
		WorkStepInformation info = parse("<expirationDateTimeInUtc>" + soon + "</expirationDateTimeInUtc>" + STATUS + POLICY);
		assertFalse(info.isForever());
		assertTrue(info.expiresSoon());
		String later = Instant.ofEpochMilli(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L).toString();
		assertFalse(parse("<expirationDateTimeInUtc>" + later + "</expirationDateTimeInUtc>" + STATUS + POLICY).expiresSoon());
		// With no expirationDateTimeInUtc element, the information never expires.
		assertTrue(parse(STATUS + POLICY).isForever());
	}

	@Test
	public void tasksGetThePageOfTheFieldWithTheirId() throws Exception {
		WorkStepInformation info = parse(STATUS + POLICY
				+ "<signatureTemplate><positionUnits>points</positionUnits><positionReferenceCorner>Lower_Left</positionReferenceCorner>"
				+ "<sig id=\"s1\"><positionX>1</positionX><positionY>1</positionY><height>1</height><width>1</width><positionPage>2</positionPage></sig>"
				+ "</signatureTemplate><ReadingTaskInfo positionUnit=\"points\" positionReferenceCorner=\"Lower_Left\">"
				+ "<ReadingTask id=\"r1\" pageNumber=\"3\"/></ReadingTaskInfo>");
		ArrayList<Task> tasks = new ArrayList<Task>();
		// Tasks are matched by both id and type. s1 as SignField finds signature page 2 and stores
		// index 1. r1 as ConfirmReading finds reading page 3 and stores index 2. s1 as
		// AddAttachment and the unknown x find no page.
		String[] ids = {"s1", "r1", "s1", "x"};
		TaskType[] types = {TaskType.SignField, TaskType.ConfirmReading, TaskType.AddAttachment, TaskType.SignField};
		for (int i = 0; i < ids.length; i++) {
			Task task = new Task();
			task.mID = ids[i];
			task.mType = types[i];
			tasks.add(task);
		}
		// The policy's own task list is replaced, so the test decides every id and type.
		info.mPolicyInfo.mWorkstepTasks = new WorkstepTasks();
		info.mPolicyInfo.mWorkstepTasks.setTasks(tasks);

		info.defineCorrespondingPagesForTasks();

		assertEquals(1, tasks.get(0).getCorrespondingPageIndex());
		assertEquals(2, tasks.get(1).getCorrespondingPageIndex());
		assertFalse(tasks.get(2).hasCorrespondingPageIndex());
		assertFalse(tasks.get(3).hasCorrespondingPageIndex());
	}

	@Test
	public void brokenInformationIsInvalidAndUnknownSequenceModeUnsupported() throws Exception {
		// The four invalid inputs are: status missing, policy missing, a non-numeric
		// workstepFinished, and a pageSize with no height.
		String[] invalid = {POLICY, STATUS, "<workstepStatus><workstepFinished>x</workstepFinished></workstepStatus>" + POLICY,
				STATUS + POLICY + "<pageSizes><pageSize page=\"1\"/></pageSizes>"};
		for (String content : invalid) {
			try {
				parse(content);
				fail("accepted " + content);
			} catch (InvalidWorkstepinformationException expected) {
			}
		}
		try {
			// An empty element whose root name is not WorkStepInformation must also be invalid.
			WorkStepInformation.FromXmlElement(new Element("workstepConfiguration"));
			fail("accepted a wrong root");
		} catch (InvalidWorkstepinformationException expected) {
		}
		try {
			// The StrictOrder sequence mode is well-formed but not supported, which needs its own
			// exception type, not the invalid one.
			parse(STATUS + POLICY.replace("</Policy>", "<WorkstepTasks SequenceMode=\"StrictOrder\"/></Policy>"));
			fail("accepted an unknown sequence mode");
		} catch (UnsupportedWorkstepinformationException expected) {
		}
	}
}
