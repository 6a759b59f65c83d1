package com.evberel.workstepcontroller;

import com.evberel.enums.DigestAlgorithms;
import com.evberel.signature.HashBinding;

import exceptions.WebServiceWrongResultException;

import org.jdom2.Element;
import org.kobjects.base64.Base64;

/**
 * The hash of a workstep's document that a signature is bound to, as RetrieveDocumentHashForDocumentBinding_v2
 * returns it in okInfo. The child names follow HashBinding's own XML:
 * <pre>
 * &lt;okInfo&gt;
 *   &lt;DocumentHashInformation&gt;
 *     &lt;Hash&gt;Base64 of the hash bytes&lt;/Hash&gt;
 *     &lt;DigestAlgorithm&gt;name of the digest, as DigestAlgorithms.toString() gives it&lt;/DigestAlgorithm&gt;
 *     &lt;Offset&gt;0&lt;/Offset&gt;         the hashed range of the document, in bytes
 *     &lt;Count&gt;12345&lt;/Count&gt;
 *   &lt;/DocumentHashInformation&gt;
 * &lt;/okInfo&gt;
 * </pre>
 */
public class DocumentHashInformation {

	public static final String XmlName = "DocumentHashInformation";

	private byte[] mHash;
	private DigestAlgorithms mDigestAlgorithm;
	private int mOffset;
	private int mCount;

	/**
	 * @throws WebServiceWrongResultException if the element or one of its children is missing or
	 *             unreadable, or the digest algorithm is unknown
	 */
	public static DocumentHashInformation FromXmlElement(Element okInfo) throws WebServiceWrongResultException {
		DocumentHashInformation info = new DocumentHashInformation();
		try {
			Element element = okInfo.getChild(XmlName);
			info.mHash = Base64.decode(element.getChildTextTrim("Hash"));
			info.mDigestAlgorithm = DigestAlgorithms.fromString(element.getChildTextTrim("DigestAlgorithm"));
			info.mOffset = Integer.parseInt(element.getChildTextTrim("Offset"));
			info.mCount = Integer.parseInt(element.getChildTextTrim("Count"));
		} catch (Exception e) {
			throw new WebServiceWrongResultException("Parsing " + XmlName + ": incorrect.", e);
		}
		return info;
	}

	public HashBinding toHashBinding() {
		return HashBinding.fromHash(mHash, mDigestAlgorithm, mOffset, mCount);
	}
}
