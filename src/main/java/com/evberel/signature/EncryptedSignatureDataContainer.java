/*
 * Holds a signature payload encrypted with a symmetric cipher, together with its session key
 * encrypted under a certificate, and converts it to and from XML. ToElement writes a root element
 * with two children, EncryptedSessionKey and EncryptedData, each carrying Base64 text plus
 * attributes, and fromXmlString reads those same names back through XPath. The symmetric algorithm
 * name and the certificate factory type are not stored as literals; both are rebuilt at runtime by
 * decodeKeyTableString from the static byte table. The SymmetricAlgorithm attribute is written but
 * never read back, because getSymmetricAlgorithm always derives it from the static selector.
 */
package com.evberel.signature;

import android.content.Context;

import exceptions.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;
import org.kobjects.base64.Base64;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EncryptedSignatureDataContainer {

	/**
	 * Delta table read by decodeKeyTableString; every derived string depends on these exact values
	 * and their order.
	 */
	private static final byte[] keyTable = { 0x31, 0x09, (byte) 0xBC, 0x26, (byte) 0xE4, 0x15,
			0x09, 0x17, 0x12, 0x1C };

	/**
	 * Static and not final, so it is shared by all instances; getSymmetricAlgorithm uses only its
	 * low three bits.
	 */
	private static int algorithmSelector = 193;

	private byte[] encryptedSessionKey;

	private Certificate encryptionCertificate;

	private String rsaPadding;

	private byte[] encryptedData;

	/**
	 * Sizes are kept in bits and are written as decimal attribute text by ToElement.
	 */
	private int keySizeInBits;

	private int ivSizeInBits;

	private int cipherSizeInBits;

	private String cipherMode;

	private String paddingMode;

	public byte[] getEncryptedSessionKey() {
		return encryptedSessionKey;
	}

	public void setEncryptedSessionKey(byte[] encryptedSessionKey) {
		this.encryptedSessionKey = encryptedSessionKey;
	}

	public String getRsaPadding() {
		return rsaPadding;
	}

	public void setRsaPadding(String rsaPadding) {
		this.rsaPadding = rsaPadding;
	}

	public int getKeySizeInBits() {
		return keySizeInBits;
	}

	public void setKeySizeInBits(int keySize) {
		this.keySizeInBits = keySize;
	}

	public int getIvSizeInBits() {
		return ivSizeInBits;
	}

	public void setIvSizeInBits(int ivSize) {
		this.ivSizeInBits = ivSize;
	}

	public int getCipherSizeInBits() {
		return cipherSizeInBits;
	}

	public void setCipherSizeInBits(int cipherSize) {
		this.cipherSizeInBits = cipherSize;
	}

	public String getCipherMode() {
		return cipherMode;
	}

	public String getPaddingMode() {
		return paddingMode;
	}

	public byte[] getEncryptedData() {
		return encryptedData;
	}

	/**
	 * encryptionCertificate must be set before this is called, since getEncoded is invoked on it
	 * directly.
	 */
	public Element ToElement() throws ParserConfigurationException,
			FactoryConfigurationError, CertificateEncodingException,
			JDOMException {
		Element dataElement = new Element("EncryptedSignatureDataContainer");
		dataElement.setAttribute("version", "1.0");

		Element encryptedSessionKey = new Element("EncryptedSessionKey");
		encryptedSessionKey.setAttribute("Encoding", "Base64");
		encryptedSessionKey.setAttribute("Padding", this.rsaPadding);
		encryptedSessionKey.setAttribute("Certificate",
				new String(Base64.encode(this.encryptionCertificate
						.getEncoded())));
		encryptedSessionKey.setText(new String(
				Base64.encode(this.encryptedSessionKey)));
		dataElement.addContent(encryptedSessionKey);

		Element encryptedData = new Element("EncryptedData");
		encryptedData.setAttribute("Encoding", "Base64");
		encryptedData.setAttribute("SymmetricAlgorithm",
				this.getSymmetricAlgorithm());
		encryptedData.setAttribute("KeySize", String.valueOf(keySizeInBits));
		encryptedData.setAttribute("IvSize", String.valueOf(ivSizeInBits));
		encryptedData.setAttribute("CipherSize",
				String.valueOf(cipherSizeInBits));
		encryptedData.setAttribute("CipherMode", this.cipherMode);
		encryptedData.setAttribute("PaddingMode", this.paddingMode);
		encryptedData.setText(new String(Base64.encode(this.encryptedData)));
		dataElement.addContent(encryptedData);

		return dataElement;
	}

	/**
	 * Builds the container by delegating entirely to the given SignatureDataContainer.
	 */
	public static EncryptedSignatureDataContainer encrypt(
			SignatureDataContainer sdc, Context ctx) throws EncryptionException {
		return sdc.Encrypt(ctx);
	}

	public static EncryptedSignatureDataContainer fromXmlString(
			final String xmlString) throws SAXException, IOException,
			ParserConfigurationException, FactoryConfigurationError,
			JDOMException, CertificateException {
		SAXBuilder xmlDocBuilder = new SAXBuilder();
		// external entities are never loaded
		xmlDocBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document document = xmlDocBuilder.build(new StringReader(xmlString));

		Element rootNode = document.getRootElement();
		if (rootNode == null)
			throw new IllegalArgumentException(
					"Parsing encrypted signature data file XML: child nodes are "
							+ "missing/invalid.");

		EncryptedSignatureDataContainer encSigDataContainer = new EncryptedSignatureDataContainer();

		// The "//" paths match anywhere in the document and take the first match in document
		// order. selectSingleNode returns null when nothing matches, so a missing element or
		// attribute ends in a NullPointerException on the following getText or getValue.
		Element encryptedSessionKey = (Element) XPath.selectSingleNode(
				document, "//EncryptedSessionKey");
		String base64 = encryptedSessionKey.getText();
		encSigDataContainer.encryptedSessionKey = Base64.decode(base64);

		Attribute rsaPaddingNode = (Attribute) XPath.selectSingleNode(document,
				"//EncryptedSessionKey/@Padding");
		String rsaPadding = rsaPaddingNode.getValue();
		encSigDataContainer.rsaPadding = rsaPadding;

		// The factory type comes from the key table; an unsupported type makes getInstance throw
		// CertificateException.
		CertificateFactory x509CertFactory = CertificateFactory
				.getInstance(decodeKeyTableString(0, 1, 0).intern());
		Attribute encryptionCertificateNode = (Attribute) XPath.selectSingleNode(
				document, "//EncryptedSessionKey/@Certificate");
		base64 = encryptionCertificateNode.getValue();
		ByteArrayInputStream bais = new ByteArrayInputStream(
				Base64.decode(base64));
		encSigDataContainer.encryptionCertificate = x509CertFactory
				.generateCertificate(bais);

		Element encryptedData = (Element) XPath.selectSingleNode(document,
				"//EncryptedData");
		base64 = encryptedData.getText();
		encSigDataContainer.encryptedData = Base64.decode(base64);

		Attribute keySizeNode = (Attribute) XPath.selectSingleNode(document,
				"//EncryptedData/@KeySize");
		// Non-decimal attribute text throws NumberFormatException; the Integer is auto-unboxed
		// into the int.
		int keySize = Integer.valueOf(keySizeNode.getValue());
		encSigDataContainer.keySizeInBits = keySize;

		Attribute ivKeySizeNode = (Attribute) XPath.selectSingleNode(document,
				"//EncryptedData/@IvSize");
		int ivKeySize = Integer.valueOf(ivKeySizeNode.getValue());
		encSigDataContainer.ivSizeInBits = ivKeySize;

		Attribute cipherKeySizeNode = (Attribute) XPath.selectSingleNode(
				document, "//EncryptedData/@CipherSize");
		int cipherKeySize = Integer.valueOf(cipherKeySizeNode.getValue());
		encSigDataContainer.cipherSizeInBits = cipherKeySize;

		Attribute cipherModeNode = (Attribute) XPath.selectSingleNode(document,
				"//EncryptedData/@CipherMode");
		String cipherMode = cipherModeNode.getValue();
		encSigDataContainer.cipherMode = cipherMode;

		Attribute paddingModeNode = (Attribute) XPath.selectSingleNode(document,
				"//EncryptedData/@PaddingMode");
		String paddingMode = paddingModeNode.getValue();
		encSigDataContainer.paddingMode = paddingMode;

		return encSigDataContainer;
	}

	public void setCipherMode(String cipherMode) {
		this.cipherMode = cipherMode;
	}

	public void setPaddingMode(String paddingMode) {
		this.paddingMode = paddingMode;
	}

	public void setRsaPaddingMode(String rsaPaddingMode) {
		this.rsaPadding = rsaPaddingMode;
	}

	public void setEncryptedData(byte[] ed) {
		this.encryptedData = ed;
	}

	public void setEncryptionCertificate(Certificate encryptionCertificate) {
		this.encryptionCertificate = encryptionCertificate;
	}

	public Certificate getEncryptionCertificate() {
		return encryptionCertificate;
	}

	public String getSymmetricAlgorithm() {
		int idx = algorithmSelector;
		String algorithm;

		// The same masked value feeds the start, step and group parameters, so the selector's
		// higher bits have no effect.
		algorithm = decodeKeyTableString(idx & 7, (idx & 7) - 1, (idx & 7));
		algorithm = algorithm.intern();

		return algorithm;
	}

	/**
	 * Builds a string from the key table, starting at a base character and
	 * adding the table deltas.
	 */
	private static String decodeKeyTableString(int keyStart, int keyStep,
			int keyGroup) {
		// The output shrinks by two bytes per keyStart step; keyStart 2 yields one byte without
		// reading the table, and anything above 2 gives a negative length and
		// NegativeArraySizeException.
		byte[] decodedBytes = new byte[5 - (keyStart * 2)];

		// First character is 88 lowered by 23 per keyGroup step.
		byte buffer = (byte) (88 - (keyGroup * 23));
		int iterationCount = decodedBytes.length;
		int bufIdx = 0;

		// Table reads begin here and step back 4 entries per keyStep. Bytes 1 to length-1 read idx
		// up to idx+length-2, which must stay within the ten entries; for example, keyStep 0
		// starts at 8 and stays in range only for lengths up to 3.
		int idx = 8 - (keyStep * 4);

		// The check comes after the store, so the table is read length-1 times and never once past
		// the last byte written.
		do {
			decodedBytes[bufIdx] = buffer;
			if (++bufIdx == iterationCount)
				return new String(decodedBytes, 0);
			// Each next byte is the previous byte plus the table entry minus 14; the compound
			// assignment narrows back to byte, so the sum wraps modulo 256.
			buffer += keyTable[idx++] - 14;
		} while (true);
	}
}
