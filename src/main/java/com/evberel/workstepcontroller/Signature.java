/*
 * Holds one captured signature: its field id, the signature data container, the rendered image, an
 * optional configuration (location, time, display name) and the field position. ToXml writes into
 * a "signature" element only the parts that are set, then always appends the signature data,
 * encrypted with the application context from DocumentImage. It maps the checked exceptions of
 * that encryption step to EncryptionException. Bitmap is not Serializable, so
 * writeObject/readObject carry the image as PNG bytes after the default fields. A single static
 * date formatter, set to UTC in the constructor and after deserialization, formats the local time.
 */
package com.evberel.workstepcontroller;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.evberel.signature.SignatureDataContainer;
import com.evberel.ui.DocumentImage;

import exceptions.EncryptionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.CertificateEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.kobjects.base64.Base64;

public class Signature implements Serializable {

	public static final String XmlRootNode = "signature";
	public static final String XmlName = "signature";

	public static final String XmlNameSigFieldId = "sigFieldId";
	public static final String XmlNameSigFieldPosition = "sigFieldPosition";
	public static final String XmlNamePositionX = "positionX";
	public static final String XmlNamePositionY = "positionY";

    public static final String XmlNamePositionPage = "positionPage";
    public static final String XmlNamePositionReferenceCorner = "positionReferenceCorner";
    
    
	public static final String XmlNameHeight = "height";
	public static final String XmlNameWidth = "width";
	public static final String XmlNameSignatureImage = "signatureImage";
	public static final String XmlNameSignatureConfig = "signatureConfig";
	public static final String XmlNameLocation = "location";
	public static final String XmlNameLocalTimeInUtc = "localTimeInUtc";
	public static final String XmlNameDisplayNameKey = "displayNameKey";
	public static final String XmlNameDisplayNameValue = "displayNameValue";

	/**
	 * One formatter is shared by all instances. Its pattern has no zone, so ToXml appends "Z"
	 * itself. The UTC zone is set only by the constructor and readObject, so until then the
	 * formatter uses the default zone.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

    /**
     * This is a non-static inner class, so serializing one of its instances also writes the
     * enclosing Signature. The reference corner defaults to "Lower_Left".
     */
    public class CorrespondingPdfPagePositionOfActiveArea implements java.io.Serializable
    {
        private static final long serialVersionUID = -1449417829057014099L;
        public String ReferenceCorner = "Lower_Left";
		public PointF Location;
	}

    
    /**
     * ToXml writes x, y, width and height with at most three decimals, and writes PageNr and
     * ReferenceCorner as plain text.
     */
    public class SigFieldPosition implements java.io.Serializable
    {
        private static final long serialVersionUID = -3234586332146108692L;
        public String ReferenceCorner = "Lower_Left";
        public float x;
        public float y;
        public float width;
        public float height;
        public int PageNr;
    }
	
	public SigFieldPosition mPositionOfSigField;
	public class AdditionalSignatureConfigValues implements Serializable {
		private static final long serialVersionUID = 976838933796917359L;
		public String DisplayNameKey;
		public String DisplayNameValue;
	} 
	public class SignatureConfig implements Serializable {
		private static final long serialVersionUID = -43456877955691125L;
		public double mLocationLatitude;
		public double mLocationLongitude;
 
		public Date mLocalTimeInUtc;
		public String mReason;
		public String mContactinfo;
	
		public AdditionalSignatureConfigValues mValues;
		
		public SignatureConfig() {
			// -1 marks an unknown location
			mLocationLatitude=-1;
			mLocationLongitude=-1;
		}
	} 
	
	/**
	 * This wrapper is written in place of the Bitmap by writeObject and is read back by
	 * readObject.
	 */
	protected class BitmapDataObject implements Serializable {
		private static final long serialVersionUID = 111696345129311948L;
		public byte[] imageByteArray;
	}
	
	/**
	 * Initializes the date format to UTC time.
	 */
	public Signature() {
		// The formatter is static, so this call sets its zone for every Signature, not just this
		// one.
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private static final long serialVersionUID = 2835214633724152893L;
	public String mSignatureID;
	public SignatureDataContainer mSignatureData;
	public transient Bitmap mSignatureImage;
	public SignatureConfig mSignatureConfig;

	/**
	 * Bitmap is not serializable, so the image is written as PNG bytes after the default fields.
	 * A null mSignatureImage is written as a null object.
	 */
	private void writeObject(final ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (this.mSignatureImage == null) {
			out.writeObject(null);
			return;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality argument of 100 here.
		this.mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, os);
		BitmapDataObject bitmapDataObject = new BitmapDataObject();
		bitmapDataObject.imageByteArray = os.toByteArray();
		
		out.writeObject(bitmapDataObject);
	}

    /**
     * Reads in the same order as writeObject; a null object means there is no image.
     * Deserialization does not run the Signature constructor, so the UTC zone is set again here.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        BitmapDataObject bitmapDataObject = (BitmapDataObject)in.readObject();
        if (bitmapDataObject != null)
            this.mSignatureImage = BitmapFactory.decodeByteArray(bitmapDataObject.imageByteArray, 0, bitmapDataObject.imageByteArray.length);
    }

    /**
     * Returns whether the attached signature data uses the demo certificate.
     *
     * @return {@code false} if the workstep was not signed with a demo certificate,
     *             {@code true} otherwise.
     */
    public boolean getUseDemoCertificate() {
        // This delegates with no null check, so mSignatureData must be set before the call.
        return this.mSignatureData.useDemoCertificate();
    }


    /**
     * Sets whether the attached signature data uses the demo certificate.
     *
     * @param value The new value.
     */
    public void setUseDemoCertificate(boolean value) {
        this.mSignatureData.setUseDemoCertificate(value);
    }

	/**
	 * Converts this {@link Signature} instance into a jDom {@link Element}.
	 */
	public Element ToXml() throws EncryptionException 
	{
		
		Element signatureElement = new Element(Signature.XmlRootNode);
        
		// ad hoc signature ids are not sent as sigFieldId
		if (mSignatureID != null
		        && !mSignatureID.contains("adhoc_")) {
		    Element elementSigFieldId = new Element(XmlNameSigFieldId);
		    elementSigFieldId.setText(mSignatureID);
		    signatureElement.addContent(elementSigFieldId);
		}
		
		
		
		DecimalFormat df;
		
	    // The US locale makes the decimal mark a dot. The pattern "#.###" gives at most three
	    // decimals and no trailing zeros: 12.5 gives "12.5", 100.12345 gives "100.123" and 7.0
	    // gives "7".
	    NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
	    df = (DecimalFormat)nf;
	    df.applyPattern("#.###");		
 
		
		/**
		 * Position of  SignatureField in PDF-Document
		 */
		if (mPositionOfSigField != null)
        {
			Element elementsigFieldPosition = new Element(XmlNameSigFieldPosition);
			{
               Element elementPositionX = new Element(XmlNamePositionX);
               elementPositionX.setText(df.format(mPositionOfSigField.x));
               elementsigFieldPosition.addContent(elementPositionX);
               
               Element elementPositionY = new Element(XmlNamePositionY);
               elementPositionY.setText(df.format(mPositionOfSigField.y));
               elementsigFieldPosition.addContent(elementPositionY);
               
               Element elementWidth = new Element(XmlNameWidth);
               elementWidth.setText(df.format(mPositionOfSigField.width));
               elementsigFieldPosition.addContent(elementWidth);
   
               Element elementHeight = new Element(XmlNameHeight);
               elementHeight.setText(df.format(mPositionOfSigField.height));
               elementsigFieldPosition.addContent(elementHeight);
               
                Element elementPage = new Element(XmlNamePositionPage);
                elementPage.setText(Integer.toString(mPositionOfSigField.PageNr));     
                elementsigFieldPosition.addContent(elementPage);

                Element elementPositionReference = new Element(XmlNamePositionReferenceCorner);
                elementPositionReference.setText(mPositionOfSigField.ReferenceCorner);     
                elementsigFieldPosition.addContent(elementPositionReference);
           
			}
               
			signatureElement.addContent(elementsigFieldPosition);
		}
		
		if (mSignatureImage != null)
		{
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            mSignatureImage.compress(Bitmap.CompressFormat.PNG, 100, os);

            String imageDataString = Base64.encode(os
                    .toByteArray());
            Element signatureImageElement = new Element(XmlNameSignatureImage);
            signatureImageElement.setText(imageDataString);
			signatureElement.addContent(signatureImageElement);
		}
		
		if (mSignatureConfig != null)
		{
			Element sigConfigElement = new Element(XmlNameSignatureConfig);
			// The location is written only when both values are greater than zero, so the -1
			// default and zero both leave it out. For example, 48.1 and 11.5 give "48.1N 11.5E".
			if (mSignatureConfig.mLocationLatitude>0 && mSignatureConfig.mLocationLongitude>0 )
			{
			    Element geoLocationElement = new Element(XmlNameLocation);
			    geoLocationElement.setText(mSignatureConfig.mLocationLatitude+"N "+mSignatureConfig.mLocationLongitude+"E");
			    sigConfigElement.addContent(geoLocationElement);
			}
			if (mSignatureConfig.mLocalTimeInUtc != null)
			{
				Element locallTimeInUtcElement = new Element(XmlNameLocalTimeInUtc);
				// The text has millisecond precision in UTC, followed by a literal "Z".
				locallTimeInUtcElement.setText(utcDateFormat.format(mSignatureConfig.mLocalTimeInUtc) + "Z");
				sigConfigElement.addContent(locallTimeInUtcElement);
			}
			// The key and value elements are always added together, in that order.
			if (mSignatureConfig.mValues != null)
			{
				Element textdisplayNameKeyElement = new Element(XmlNameDisplayNameKey);
				Element displayNameValueElement = new Element(XmlNameDisplayNameValue);
				textdisplayNameKeyElement.setText(mSignatureConfig.mValues.DisplayNameKey);
				displayNameValueElement.setText(mSignatureConfig.mValues.DisplayNameValue);
				sigConfigElement.addContent(textdisplayNameKeyElement);
				sigConfigElement.addContent(displayNameValueElement);
			}
			signatureElement.addContent(sigConfigElement);
		}
		
        Element signatureDataElement;
		// Encryption always runs, so ToXml needs mSignatureData to be set. Each of the four
		// checked exceptions is rethrown as EncryptionException carrying only its localized
		// message.
		try {
			signatureDataElement = this.mSignatureData.Encrypt(DocumentImage.getAppContext()).ToElement();
		} catch (CertificateEncodingException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (ParserConfigurationException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (FactoryConfigurationError e) {
			throw new EncryptionException(e.getLocalizedMessage());
		} catch (JDOMException e) {
			throw new EncryptionException(e.getLocalizedMessage());
		}
		
		// The encrypted data is always the last child, after the field id, position, image and
		// configuration.
		signatureElement.addContent(signatureDataElement);

		return signatureElement;
	}
}
