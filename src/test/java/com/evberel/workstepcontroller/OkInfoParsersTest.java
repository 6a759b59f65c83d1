/*
 * Tests the okInfo parsers against workstep controller answers. Each test wraps a fragment in a
 * workstepControllerResult envelope and parses it with WorkstepControllerResult.FromXmlString. The
 * resulting okInfo element goes to DocumentId, WorkstepId or DocumentHashInformation. Good answers
 * must yield trimmed ids or a fully filled HashBinding. Missing, empty or malformed parts, and a
 * baseResult other than ok or failed, must raise WebServiceWrongResultException.
 */
package com.evberel.workstepcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evberel.enums.BaseResult;
import com.evberel.enums.DigestAlgorithms;
import com.evberel.signature.HashBinding;

import exceptions.WebServiceWrongResultException;

import org.jdom2.Element;
import org.junit.Test;

/** The okInfo parsers on answers as the workstep controller sends them. */
public class OkInfoParsersTest {

	/**
	 * The envelope always says baseResult ok, so FromXmlString fills mOkInfo. The content is
	 * pasted in unescaped, so each fragment must be well-formed XML on its own.
	 */
	private static Element okInfo(String content) throws Exception {
		return WorkstepControllerResult.FromXmlString("<workstepControllerResult><baseResult>ok</baseResult><okInfo>"
				+ content + "</okInfo></workstepControllerResult>").mOkInfo;
	}

	@Test
	public void idsAreReadTrimmedFromOkInfo() throws Exception {
		assertEquals("doc-1", DocumentId.FromXmlElement(okInfo("<DocumentId> doc-1 </DocumentId>")));
		assertEquals("ws-7", WorkstepId.FromXmlElement(okInfo("<WorkstepId>ws-7</WorkstepId>")));
	}

	@Test
	public void missingOrEmptyIdIsAWrongResult() throws Exception {
		// The first case has no DocumentId element at all, the second an empty one. Both must
		// throw; fail is reached only if the parser returns normally.
		for (String content : new String[] {"<WorkstepId>ws-7</WorkstepId>", "<DocumentId/>"}) {
			try {
				DocumentId.FromXmlElement(okInfo(content));
				fail("no document id in " + content);
			} catch (WebServiceWrongResultException expected) {
			}
		}
	}

	@Test
	public void documentHashBecomesTheHashBinding() throws Exception {
		String algorithm = DigestAlgorithms.Sha256.toString();
		// Offset and Count arrive as text and must come back as the ints 16 and 2048. The Hash
		// text must come back as the exact byte array asserted below.
		HashBinding binding = DocumentHashInformation.FromXmlElement(okInfo("<DocumentHashInformation><Hash>AQID/w==</Hash>"
				+ "<DigestAlgorithm>" + algorithm + "</DigestAlgorithm><Offset>16</Offset><Count>2048</Count>"
				+ "</DocumentHashInformation>")).toHashBinding();
		assertArrayEquals(new byte[] {1, 2, 3, -1}, binding.getHash());
		assertTrue(binding.getDigestAlgorithm() == DigestAlgorithms.Sha256);
		assertEquals(16, binding.getOffset());
		assertEquals(2048, binding.getCount());
		// The answer carries no transaction identifier, so the binding leaves it null.
		assertNull(binding.getTransactionIdentifier());
	}

	@Test
	public void unknownDigestOrMissingPartIsAWrongResult() throws Exception {
		String algorithm = DigestAlgorithms.Sha1.toString();
		// There are three broken answers: an algorithm name no DigestAlgorithms constant has, a
		// hash block without Count, and an okInfo holding only a DocumentId.
		String[] answers = {
				"<DocumentHashInformation><Hash>AQID</Hash><DigestAlgorithm>NoSuchDigest</DigestAlgorithm><Offset>0</Offset><Count>3</Count></DocumentHashInformation>",
				"<DocumentHashInformation><Hash>AQID</Hash><DigestAlgorithm>" + algorithm + "</DigestAlgorithm><Offset>0</Offset></DocumentHashInformation>",
				"<DocumentId>doc-1</DocumentId>"};
		for (String answer : answers) {
			try {
				DocumentHashInformation.FromXmlElement(okInfo(answer));
				fail("a broken hash answer was accepted");
			} catch (WebServiceWrongResultException expected) {
			}
		}
	}

	@Test
	public void baseResultSelectsOkInfoOrErrorInfoAndRejectsOtherValues() throws Exception {
		WorkstepControllerResult failed = WorkstepControllerResult.FromXmlString("<workstepControllerResult><baseResult>failed</baseResult>"
				+ "<errorInfo><error>42</error><errorMsg>locked</errorMsg></errorInfo></workstepControllerResult>");
		assertTrue(failed.mBaseResult == BaseResult.failed);
		assertNull(failed.mOkInfo);
		assertEquals("42", failed.mErrorInfo.ErrorID);
		assertEquals("locked", failed.mErrorInfo.ErrorMessage);
		// "OK" differs from "ok" only in case, yet it must be rejected, so the baseResult match is
		// case-sensitive.
		try {
			WorkstepControllerResult.FromXmlString("<workstepControllerResult><baseResult>OK</baseResult><okInfo/></workstepControllerResult>");
			fail("a base result other than ok/failed was accepted");
		} catch (WebServiceWrongResultException expected) {
		}
	}
}
