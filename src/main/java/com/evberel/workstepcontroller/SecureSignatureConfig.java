package com.evberel.workstepcontroller;

import com.evberel.ui.DocumentImage;

import exceptions.EncryptionException;

import java.security.cert.CertificateEncodingException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;
import org.jdom2.JDOMException;

/**
 * Copy of a Signature that keeps the signature data only as an encrypted element.
 */
public class SecureSignatureConfig extends Signature {
// Instead of the signature data as encoded stream, the signature data is stored as encrypted element.
private static final long serialVersionUID = 948795405777557159L;

	public Element mEncryptedSignatureData;
	
	public SecureSignatureConfig(Signature Template)
	{
		// Exceptions from set are printed and rethrown unchecked, so no half-filled object is
		// returned. If encryption fails, no field is copied.
		try {set(Template);} catch (Exception e) {	e.printStackTrace(); throw new IllegalStateException(e); }
	}
	
	public void set(Signature Template) throws EncryptionException, CertificateEncodingException, ParserConfigurationException, FactoryConfigurationError, JDOMException
	{
			// Encryption comes first. If it throws, the plain data and the other fields remain
			// untouched.
			mEncryptedSignatureData = Template.mSignatureData.Encrypt(DocumentImage.getAppContext()).ToElement();
			
			// The plain data is dropped so only the encrypted form remains in this object.
			mSignatureData = null;
			
			// just memlink
			mSignatureImage = Template.mSignatureImage;
			mSignatureID = Template.mSignatureID;
			mSignatureConfig = Template.mSignatureConfig;
			mPositionOfSigField = Template.mPositionOfSigField;			
	}
	
}
