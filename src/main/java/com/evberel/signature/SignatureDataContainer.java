/*
 * Holds a signature recording (device information, an array of pen packets and an optional
 * binding) and converts it between three forms: an Android Parcel, a JDOM XML document and an
 * encrypted container. For XML, PackSignature picks one of three fixed-width binary layouts from
 * the device's capabilities and the signature extent, writes every packet into one buffer and
 * Base64-encodes it. UnPackSignature reverses this using the packagingInfo and nrOfPackets
 * attributes. Encrypt serialises the same XML, encrypts it with a freshly generated session key
 * and IV, then encrypts key and IV with the public key of a certificate. normalizeSignatureData
 * flips y once and records it in mNormalized, which the Parcel form keeps but the XML form does
 * not.
 */
package com.evberel.signature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.IBindingType;
import com.evberel.helper.LibraryLoader;
import com.evberel.signature_sdk.R;

import exceptions.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.DOMOutputter;
import org.jdom2.output.XMLOutputter;
import org.kobjects.base64.Base64;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SignatureDataContainer implements Parcelable, Serializable
{

	private static final long serialVersionUID = 5355460866160613027L;
	/**
	 * Root element name that toJDomDocument writes and that FromXmlElement requires; any other
	 * root name is rejected with IllegalArgumentException.
	 */
	public final static String XmlRootNode = "SignatureDataContainer";
	protected final static String XmlNameSignatureData = "SignatureData";
	protected final static String XmlRootNodeVersionAttrib = "version";
	protected final static String XmlRootNodeVersionAttribValue = "1.0";
	private static final byte[] stringKeyTable =
		{
			(byte)1,
			(byte)-17,
			(byte)108,
			(byte)37,
			(byte)0,
			(byte)12,
			(byte)8,
			(byte)17,
			(byte)-30,
			(byte)-1,
			(byte)5,
			(byte)8,
			(byte)43,
			(byte)-6,
			(byte)6,
			(byte)-8,
			(byte)2,
			(byte)0,
			(byte)6,
			(byte)9,
			(byte)-15,
			(byte)29,
			(byte)-3,
			(byte)-13,
			(byte)0,
			(byte)19,
			(byte)19,
			(byte)-30,
			(byte)0,
			(byte)2,
			(byte)10,
			(byte)23,
			(byte)-31,
			(byte)15,
			(byte)-3,
			(byte)-10,
			(byte)-6,
			(byte)-17,
			(byte)-10,
			(byte)13,
			(byte)22,
			(byte)12,
			(byte)8,
			(byte)17,
			(byte)-15,
			(byte)-44,
			(byte)11,
			(byte)24,
			(byte)7,
			(byte)2,
			(byte)22,
			(byte)-30,
			(byte)-16,
			(byte)-2,
			(byte)1,
			(byte)-4,
			(byte)-4,
			(byte)8,
			(byte)15,
			(byte)-3,
			(byte)-10,
			(byte)-3,
			(byte)-13,
			(byte)37,
			(byte)-19,
			(byte)2,
			(byte)0,
			(byte)21,
			(byte)-32,
			(byte)6,
			(byte)9,
			(byte)-15,
			(byte)29,
			(byte)-24,
			(byte)-16,
			(byte)-2,
			(byte)1,
			(byte)-4,
			(byte)-4,
			(byte)8
		};
	/**
	 * Base index into stringKeyTable used when building the random-generator name and the RSA
	 * padding name in Encrypt.
	 */
	private static int stringKeyOffset = 22;

	/**
	 * Set once normalizeSignatureData has flipped the y values, so a second call does not flip
	 * them back; it travels through a Parcel but is not written to XML.
	 */
	protected boolean mNormalized = false;
	private boolean mUseDemoCertificate = false;
	/**
	 * Chooses the certificate source in Encrypt: bundled raw resources when true, otherwise the
	 * Base64 text in mCertificateFromServer.
	 */
	private boolean mUseCertificateFromFileSystem = true;
	private String mCertificateFromServer = null;
	
	protected DeviceInformation _deviceInfo = null;
	protected Packet[] _signatureData = null;
	/**
	 * Parcelled with a leading IBindingType tag; only HashBinding, SignOnPhoneTransactionBinding
	 * and SignOnPhoneHashBinding survive the Parcel round trip, and any other implementation
	 * becomes null.
	 */
	private IBinding _binding;

	public SignatureDataContainer()
	{

	}

	// ======================
	// Erstellt einen neue SignatureParcelable Instanz anhand eines Parcel
	// ======================
	public SignatureDataContainer(Parcel in)
	{
		// The read order here must mirror writeToParcel exactly: a two-element flag array, device
		// info, packet array, binding tag, then the binding itself. The array length must match
		// the two flags written.
		boolean[] bInArray = new boolean[2];
		in.readBooleanArray(bInArray);
		mNormalized = bInArray[0];
		setUseDemoCertificate(bInArray[1]);
		
		// The two certificate-source fields are not in the Parcel, so on this side they keep their
		// defaults (file system true, server certificate null).
		_deviceInfo = in.readParcelable(DeviceInformation.class.getClassLoader());

		// An empty or missing packet array leaves _signatureData null rather than a zero-length
		// array.
		Parcelable[] in_array = in.readParcelableArray(Packet.class.getClassLoader());
		if(in_array != null && in_array.length >0)
		{
			_signatureData = new Packet[in_array.length];
			for(int i = 0;i < in_array.length;i++)
			{
				_signatureData[i] = (Packet)in_array[i];
			}
		}
		// For the NONE tag no binding object follows in the Parcel, so the default branch reads
		// nothing more.
		IBindingType bindingType = (IBindingType)in.readParcelable(IBindingType.class.getClassLoader());
		switch(bindingType)
		{
		case HashBinding:
			_binding = (HashBinding)in.readParcelable(HashBinding.class.getClassLoader());
			break;
		case SignOnPhoneTransactionBinding:
			_binding = (SignOnPhoneTransactionBinding)in.readParcelable(SignOnPhoneTransactionBinding.class.getClassLoader());
			break;
		case SignOnPhoneHashBinding:
			_binding = (SignOnPhoneHashBinding)in.readParcelable(SignOnPhoneHashBinding.class.getClassLoader());
			break;
		default:
			_binding = null;
			break;
		}
		
		return;
	}

	// =====================
	// Konstruktor zum setzen der internen Properties.
	// =====================
	public SignatureDataContainer(DeviceInformation devinfo, Packet[] signdata, IBinding binding)
	{
		_deviceInfo = devinfo;
		_signatureData = signdata;
		_binding = binding;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	// ====================
	// Schreibt die beiden Daten mglw. als Parcel
	// ====================
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Flags go first as one array; the constructor taking a Parcel reads them back in this
		// position.
		out.writeBooleanArray(new boolean[] {mNormalized,useDemoCertificate() });
		out.writeParcelable(_deviceInfo, flags);
		out.writeParcelableArray(_signatureData, flags);
		// The tag is written before the binding so the reader knows which class loader to use; the
		// subclass checks come before the else, so the order of these branches decides which tag a
		// binding receives.
		if(_binding instanceof HashBinding)
		{
			out.writeParcelable(IBindingType.HashBinding, flags);
			out.writeParcelable((HashBinding)_binding, flags);
		}
		else if(_binding instanceof SignOnPhoneTransactionBinding)
		{
			out.writeParcelable(IBindingType.SignOnPhoneTransactionBinding, flags);
			out.writeParcelable((SignOnPhoneTransactionBinding)_binding, flags);
		}
		else if(_binding instanceof SignOnPhoneHashBinding)
		{
			out.writeParcelable(IBindingType.SignOnPhoneHashBinding, flags);
			out.writeParcelable((SignOnPhoneHashBinding)_binding, flags);
		}
		else
		{
			// Only the tag is written here, with no binding body, and the reader then sets the
			// binding to null.
			out.writeParcelable(IBindingType.NONE, flags);
		}
	}

	// ==========================
	// Erstellt einen SignatureParcelable Creator f√ºr diese SignatureParcelable
	// klasse
	// ==========================
	public static final Creator<SignatureDataContainer>	CREATOR	= new Creator<SignatureDataContainer>()
															{
																@Override
																public SignatureDataContainer createFromParcel(Parcel in)
																{
																	// Delegates to the Parcel constructor, which depends
																	// on the field order written by writeToParcel.
																	return new SignatureDataContainer(in);
																}

																@Override
																public SignatureDataContainer[] newArray(int size)
																{
																	return new SignatureDataContainer[size];
																}
															};

	// =================
	// Sorgt dafr, dass die Signatur neu normalisiert wird, falls ntig
	// =================
	public void resetNormalization()
	{
		// After this, the next normalizeSignatureData call flips the y values again, which
		// reverses an earlier flip when the packets themselves are unchanged.
		mNormalized = false;
	}

	// ------------------
	// Getter:
	// ------------------
	public DeviceInformation getDeviceInfo()
	{
		return _deviceInfo;
	}

	public void setDeviceInfo(DeviceInformation value)
	{
		_deviceInfo = value;
	}

	public Packet[] getSignatureData()
	{
		return _signatureData;
	}

	public IBinding getBinding()
	{
		return _binding;
	}

	public void setSignatureData(Packet[] signdata)
	{
		// The normalization flag is left untouched, so call resetNormalization when raw, unflipped
		// packets replace data that was already normalized.
		_signatureData = signdata;
	}

	public void setBinding(IBinding binding)
	{
		_binding = binding;
	}

	// ======================
	// To-String Methode.
	// ======================
	
	
	@Override
	public String toString()
	{
		// Falls back to Object.toString when the document cannot be built, for example when there
		// are no packets (PackSignature throws) or no device information.
		XMLOutputter outputter = new XMLOutputter();
		Document document = null;
		try
		{
			document = toJDomDocument();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (document == null)
		{
			return super.toString();
		}
		return outputter.outputString(document);

	}

	// ======================================
	// Konstruiert ein XML-Dokument des SignatureDataContainer
	// ======================================
	public Document toJDomDocument() throws IllegalArgumentException, ParserConfigurationException,
			FactoryConfigurationError
	{

		// Erzeugen des Root-Knotens:
		Element root = new Element(XmlRootNode);
		root.setAttribute(XmlRootNodeVersionAttrib, XmlRootNodeVersionAttribValue);
		// _deviceInfo must be set; its element is added first, then the optional Binding, then
		// SignatureData, and FromXmlElement looks these up by name.
		org.jdom2.Document doc = new Document(root);
		// ----------------------------------
		// Deviceinformation
		// ----------------------------------

		// Espand deviceinformation to Signaturedata
		root.addContent(_deviceInfo.toJDomDocument().getRootElement().clone());

		if (_binding != null)
		{
			// Create Binding Node:
			Element binding = new Element("Binding");
			// The root element of the binding's own document is cloned because a JDOM element that
			// already has a parent cannot be added to a second one. The device-information element
			// above is cloned for the same reason.
			binding.addContent(_binding.toJDomDocument().getRootElement().clone());
			// add It to Root
			root.addContent(binding);
		}

		// Packe Signaturedata:
		PackedSignatureData packedData = PackSignature();

		// create file node
		Element file = new Element(XmlNameSignatureData);
		// create attributes:
		file.setAttribute("version", "1.0");
		// packagingInfo is the layout number 1, 2 or 3 chosen by PackSignature, and nrOfPackets is
		// the array length; UnPackSignature needs both to split the Base64 text back into packets.
		file.setAttribute("packagingInfo", Integer.toString(packedData.getPackingMethode()));
		file.setAttribute("nrOfPackets", Integer.toString(packedData.getNrOfPackets()));
		// set text:
		file.setText(packedData.getSignatureAsString());
		// add to root node
		root.addContent(file);

		// return new jdom document.
		return doc;
	}

	// These methods delegate to toJDomDocument().
	public Document ToXmlDoc() throws IllegalArgumentException, ParserConfigurationException, FactoryConfigurationError
	{
		return toJDomDocument();
	}

	public Document ToXmlDocument() throws IllegalArgumentException, ParserConfigurationException,
			FactoryConfigurationError
	{
		return toJDomDocument();
	}
	
	public Element ToXmlElement() throws IllegalArgumentException
	{
		// Returns null instead of throwing when the document cannot be built; the stack trace is
		// only printed.
		Element xe = null;
		try 
		{
			xe = toJDomDocument().getRootElement();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		

		return xe;
		
	}

	// ======================================
	// Erstellt eine Instanz der aktuellen Klasse basierend auf einem XML-String
	// ======================================
	public static SignatureDataContainer FromXml(String xml)
	{
		// Returns null on malformed XML or read errors. IllegalArgumentException from
		// FromXmlElement is not caught here and reaches the caller.
		SignatureDataContainer result = null;

		SAXBuilder sax = new SAXBuilder();
		// external entities are never loaded
		sax.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				// Every external entity resolves to empty input, so DOCTYPE references do not
				// fetch outside content while parsing.
				return new InputSource(new StringReader(""));
			}
		});
		try
		{
			org.jdom2.Document doc = sax.build(new StringReader(xml));
			result = FromXmlDoc(doc);
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return result;

	}
	// for documentation purposes.
	public static SignatureDataContainer FromXmlString(String xml)
	{
		return FromXml(xml);
	}
	// ---------------------------------
	public static SignatureDataContainer FromXmlDoc(Document document)
	{
		SignatureDataContainer result = null;
		try
		{
			// 1) Find the Root-Element:
			Element root = document.getRootElement();
			// Only JDOMException is caught in this method, so the IllegalArgumentException that
			// FromXmlElement throws for bad content propagates to the caller.
			if (root == null || !root.isRootElement())
			{
				throw new JDOMException("Parsing DeviceInformationXml: Wrong or no Root Element found");
			}

			result = FromXmlElement(root);

		}
		catch (JDOMException e)
		{
			e.printStackTrace();
		}

		return result;

	}
	// for documentation and compatibility purposes.
	public static SignatureDataContainer FromDocument(Document document)
	{
		return FromXmlDoc(document);
	}
	// ----------------------------------
	public static SignatureDataContainer FromXmlElement(Element root)  throws IllegalArgumentException
	{
		SignatureDataContainer result = null;

		// Check for correct root node.
		if (!XmlRootNode.equals(root.getName()))
		{
			// Every failure is reported as IllegalArgumentException. A missing DeviceInformation
			// or SignatureData child surfaces as the null access inside the matching try block,
			// which is converted there.
			throw new IllegalArgumentException("Parsing Signature Data File Xml: Wrong Root Element found");
		}

		// create result
		result = new SignatureDataContainer();

		DeviceInformation devinfo = null;
		// get children:
		if (root.getChildren().isEmpty() == true)
		{
			// Only device information and signature data are read; a Binding element is ignored
			// and the result's binding stays null, and mNormalized starts false.
			throw new IllegalArgumentException("Parsing Signature Data File Xml: No child nodes");
		}
		// Any exception from the device-information parse, including a missing node, is replaced
		// by one message, and the original cause is dropped.
		try
		{
			// Get device information node.
			Element devInfoNode = root.getChild("DeviceInformation");
			// Parse device information branch of root node
			devinfo = (DeviceInformation.FromXmlElement(devInfoNode));
			
			// save only valid, parsed data
			result._deviceInfo = devinfo;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Device Information incorrect.");
		}

		try
		{
			// Both header attributes must be integers; a missing attribute, non-numeric text or an
			// inconsistent packet count all end in the same IllegalArgumentException below.
			Element currentNode = root.getChild(XmlNameSignatureData);
			// Read Header
			int packingInfo = currentNode.getAttribute("packagingInfo").getIntValue();
			// Header Informations.
			int packetSize = currentNode.getAttribute("nrOfPackets").getIntValue();

			// store only valid data.
			result._signatureData = UnPackSignature(currentNode.getText(), packingInfo, packetSize);

		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Parsing Signature Data: Signature Data incorrect.");
		}

		return result;
	}
	
	public static SignatureDataContainer FromElement(Element root)  throws IllegalArgumentException
	{
		return FromXmlElement(root);
	}

	/**
	 * Splits Base64 text into dataLength packets using the fixed layout named by packetType; the
	 * byte sizes checked per case are 14, 21 and 8 per packet, matching the layouts written by
	 * PackSignature.
	 */
	public static Packet[] UnPackSignature(String signData, int packetType, int dataLength) throws IllegalArgumentException
	{
		// Check input data
		if (signData == null || signData.length() <= 0)
		{
			throw new IllegalArgumentException("No signature data provided");
		}
		if (dataLength <= 0)
		{
			throw new IllegalArgumentException("Invalid length provided.");
		}
		
		Packet[] packets = new Packet[dataLength];

		// Fields are read in ByteBuffer's default big-endian order, the same order PackSignature
		// writes them.
		ByteBuffer buf = ByteBuffer.wrap(Base64.decode(signData));

		// The decoded length must equal dataLength times the packet size exactly. For example, 3
		// packets in layout 1 need 3 × 14 = 42 bytes; 41 or 43 bytes are rejected before any
		// packet is built.
		switch (packetType)
		{
			case 1:
			{
				// Layout 1 stores x, y and time as ints and pressure as a short; z, azimuth,
				// elevation and rotation are not stored and come back as zero.
				if (dataLength * 14 != buf.capacity())
				{
					throw new IllegalArgumentException("Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");
				}

				for (int i = 0; i < dataLength; i++)
				{
					packets[i] = new Packet(buf.getInt(), // x
							buf.getInt(), // y
							(short) 0, // z
							buf.getShort(), // pressure
							buf.getInt(), // time
							(short) 0, // azimuth
							(byte) 0, // elevation
							(short) 0 // pen rotation
					);
				}
			}
				break;
			case 2:
			{
				// Layout 2 stores every axis: 4+4 (x, y) + 2 (z) + 2 (pressure) + 4 (time) + 2
				// (azimuth) + 1 (elevation) + 2 (rotation) = 21 bytes.
				if (dataLength * 21 != buf.capacity())
				{
					throw new IllegalArgumentException("Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");
				}

				for (int i = 0; i < dataLength; i++)
				{
					packets[i] = new Packet(buf.getInt(), // x
							buf.getInt(), // y
							buf.getShort(), // z
							buf.getShort(), // pressure
							buf.getInt(), // time
							buf.getShort(), // azimuth
							buf.get(), // elevation
							buf.getShort() // pen rotation
					);
				}
			}
				break;
			case 3:
			{
				// Layout 3 stores x, y, pressure and time as shorts, 2 bytes each for 8 bytes in
				// total; the shorts are read as signed values.
				if (dataLength * 8 != buf.capacity())
				{
					throw new IllegalArgumentException("Inconsitent arguments provided: Number of Packets does not correspond to packing methode and the signature.");
				}

				for (int i = 0; i < dataLength; i++)
				{
					packets[i] = new Packet(buf.getShort(), // x
							buf.getShort(), // y
							(short) 0, // z
							buf.getShort(), // pressure
							buf.getShort(), // time
							(short) 0, // azimuth
							(byte) 0, // elevation
							(short) 0 // pen rotation
					);
				}
			}
				break;

			default:
			{
				throw new IllegalArgumentException("Invalid Packing Method provided");
			}

		}
	

		return packets;
	}

	//======================================
	// sorgt dafr, dass die Signature Normalisierte Daten hat.. (also positive x und y Werte)
	//======================================
	public boolean normalizeSignatureData()
	{
		// Returns true when the flag was already set or the packets were just flipped, and false
		// only when there are no packets. _deviceInfo and its SignatureArea must be set whenever
		// packets exist.
		boolean normalized = false;
		// If Signature is already normalized, we do not have to.
		if (mNormalized == true)
		{
			normalized = true;
		}
		else if (_signatureData != null)
		{
			int packetCount = _signatureData.length;

			// Each y becomes height minus y: with a height of 500, a y of 120 becomes 380 and a y
			// of 0 becomes 500. The Packet objects are changed in place, so any caller holding the
			// same array sees the change.
			int SignatureHeight = _deviceInfo.SignatureArea.getHeight();

			Packet p;
			for (int i = 0; i < packetCount; i++)
			{
				p = _signatureData[i];

				// X ist bereits in Ordnung. weil Signatur bei x=0 beginnt.
				p.setY(SignatureHeight - p.getY());
			}
			mNormalized = true;
			normalized = true;
		}
		// nothing to do, no signature data found.

		return normalized;
	}

	// ===========================
	// Packt die Signatur zum Versenden per XML
	// ===========================
	public PackedSignatureData PackSignature() throws IllegalArgumentException
	{
		// check signature area:
		if (_signatureData == null)
		{
			throw new IllegalArgumentException("No signature data available.");
		}
		if (_signatureData.length <= 0)
		{
			throw new IllegalArgumentException("signature data array l\u00e4nge ist 0.");
		}

		if (_deviceInfo == null)
		{
			throw new IllegalArgumentException("No device information available");
		}

		// ==============================
		// Check for device capabilites and decide what packing
		// does fit best for device
		// ==============================
		// 1 = high packet with long;
		// 2 = mid packet with long;
		// 3 = low packet with short;
		int packetType = DefaultPacketType;
		{
			// Chooses the smallest layout that can hold the data: layout 2 when any extra pen axis
			// is supported, otherwise layout 3 if the area and time fit in a short, else layout 1.
			boolean sizeOverflow = false;

			int maxShortTime = Short.MAX_VALUE;

			// Support is taken from the device information, not from the packet values, so a
			// device that reports z support always gets 21-byte packets.
			if (_deviceInfo.zAxisInfo.isSupported() == true || _deviceInfo.AzimuthSupported == true
					|| _deviceInfo.ElevationSupported == true || _deviceInfo.PenRotationSupported == true)
			{
				// At least an Axis is there.. Try Mid-Packet, since we'll have
				// something to store
				packetType = MidPacketType;
			}
			else
			{
				// No One of advanced Pen axis can be stored:
				// So, check Size of Area.
				if (_deviceInfo.SignatureArea.getLeft() < Short.MIN_VALUE
						|| _deviceInfo.SignatureArea.getRight() > Short.MAX_VALUE
						|| _deviceInfo.SignatureArea.getBottom() < Short.MIN_VALUE
						|| _deviceInfo.SignatureArea.getTop() > Short.MAX_VALUE)
				{
					sizeOverflow = true;
				}

				// now check time data
				if (_signatureData[_signatureData.length - 1].getTime() > maxShortTime)
				{
					// Only the last packet's time is compared, so this check relies on time values
					// not decreasing along the array. For example, a last time of 40000 exceeds
					// 32767 and forces layout 1.
					sizeOverflow = true;
				}

				// Size of area is available in Short Format, Time is also in
				// Short format.
				if (sizeOverflow == false)
				{
					// The check uses the signature area bounds, not the packet coordinates, so x
					// and y are cast to short in layout 3 on the strength of that area: left and
					// bottom against Short.MIN_VALUE, right and top against Short.MAX_VALUE.
					packetType = 3;
				}
				// No, at least one of the short range formats does not fit our
				// needs.
				else
				{
					packetType = DefaultPacketType;
				}
			}
		}
		// Now, pack signature Data

		ByteBuffer temp;
		// Define the size of the output:
		PackedSignatureData packedData = new PackedSignatureData();
		// Nr of Packets:
		packedData.setNrOfPackets(_signatureData.length);
		packedData.setPackingMethode(packetType);

		// Buffer sizes match the per-packet widths UnPackSignature checks: 14, 21 and 8 bytes. For
		// example, 100 packets in layout 3 take 800 bytes before Base64 encoding.
		switch (packetType)
		{
			case 1:
				temp = ByteBuffer.allocate(_signatureData.length * 14);
				Packet p;
				for (int i = 0; i < _signatureData.length; i++)
				{
					p = _signatureData[i];
					// lng, lat,

					temp.putInt(p.getX());
					temp.putInt(p.getY());
					// amplitude,
					temp.putShort(p.getPressure());
					// time.

					temp.putInt(p.getTime());
				}

				break;

			case 2:
				temp = ByteBuffer.allocate(_signatureData.length * 21);
				for (int i = 0; i < _signatureData.length; i++)
				{
					p = _signatureData[i];
					// lng, lat,
					temp.putInt(p.getX());
					temp.putInt(p.getY());
					// z,
					temp.putShort(p.getZ());
					// Pressure
					temp.putShort(p.getPressure());
					// time.
					temp.putInt(p.getTime());
					// Azimuth
					temp.putShort(p.getAzimuth());
					// elevation angle
					temp.put(p.getElevationAngle());
					// Pen rotaation.
					temp.putShort(p.getPenRotation());

				}
				break;

			default:
			case 3:
				// The default label shares this branch, so any unexpected packet type is packed
				// with the short layout.
				temp = ByteBuffer.allocate(_signatureData.length * 8);
				for (int i = 0; i < _signatureData.length; i++)
				{
					p = _signatureData[i];
					// lng, lat,

					temp.putShort((short) p.getX());
					temp.putShort((short) p.getY());
					// amplitude,
					temp.putShort(p.getPressure());
					// time.
					temp.putShort((short) p.getTime());
				}

				break;

		}

		// The backing array is exactly the allocated size and every byte has been written, so
		// encoding the whole array yields the full payload.
		packedData.setSignatureAsString(new String(Base64.encode(temp.array())));
		return packedData;
	}

	
	//Packet Type BEFORE Encryption!!!
	private final static int DefaultPacketType = 1;
	/**
	 * The layout numbers are written to the packagingInfo attribute in the XML, which is then
	 * encrypted in Encrypt; layout 3 has no named constant.
	 */
	private final static int MidPacketType = 2;

	/**
	 * Bounding box of the given packets (not the stored field), with top as the smallest y and
	 * bottom as the largest. For example, packets (2,5) and (8,1) give left 2, top 1, right 8,
	 * bottom 5. An empty array returns the untouched extremes, an inverted rectangle.
	 */
	public Rect getSignatureRectangle(Packet[] _Packets)
	{
		int l, t, r, b;

		// min and max definitions
		l = Integer.MAX_VALUE;
		r = Integer.MIN_VALUE;
		b = Integer.MIN_VALUE;
		t = Integer.MAX_VALUE;
		int nrPackets = _Packets.length;

		// get max dimensions:
		for (int i = 0; i < nrPackets; i++)
		{
			l = Math.min(l, _Packets[i].getX());
			r = Math.max(r, _Packets[i].getX());
			b = Math.max(b, _Packets[i].getY());
			t = Math.min(t, _Packets[i].getY());
		}

		return new Rect(l, t, r, b);
	}

	// ============================
	// Erstellt ein Rect das die reale Signatur exakt umschreibt.
	// Liefert Float Dimensionen anstelle der Integer des normalen Rect
	// ============================
	public RectF getSignatureRectangleF(Packet[] _Packets)
	{
		float l, t, r, b;

		// min and max definitions
		l = Float.MAX_VALUE;
		// -Float.MAX_VALUE is the lowest float; Float.MIN_VALUE is the smallest positive value and
		// would wrongly clamp all-negative coordinates.
		r = -Float.MAX_VALUE;
		b = -Float.MAX_VALUE;
		t = Float.MAX_VALUE;
		int nrPackets = _Packets.length;

		// get max dimensions:
		for (int i = 0; i < nrPackets; i++)
		{
			l = Math.min(l, (float) _Packets[i].getX());
			r = Math.max(r, (float) _Packets[i].getX());
			b = Math.max(b, (float) _Packets[i].getY());
			t = Math.min(t, (float) _Packets[i].getY());
		}

		return new RectF(l, t, r, b);

	}

	@SuppressLint("TrulyRandom")
	public EncryptedSignatureDataContainer Encrypt(Context context) throws EncryptionException
	{

		// The steps run in this order: session key and IV, symmetric cipher, XML bytes,
		// encryption, certificate, and then wrapping of key plus IV with the certificate's public
		// key. Every failure leaves as EncryptionException.
		try
		{
			String value = null;

			// Starts at 128 and is raised to 256 only if the cipher accepts a 256-bit key, so the
			// container records the key size that was actually used.
			int keySizeInBits = 128;

			// Create a key generator
			value = decodeString(-stringKeyTable[68], stringKeyTable[4], stringKeyTable[4] | 0x12);
			KeyGenerator keygen = KeyGenerator.getInstance(value);

			// Create an IV
			byte[] ivBytes = new byte[16];
			// Sixteen random bytes form the IV; they are both passed to the cipher through param
			// and later appended to the key before the key is wrapped.
			int randomIndex = stringKeyOffset + 5;
			value = decodeString(randomIndex, randomIndex & 0x76, stringKeyTable[0]);

			SecureRandom random;
			random = SecureRandom.getInstance(value);

			random.nextBytes(ivBytes);

			// Same arguments as the key-generator name, so the parameters object is created for
			// the same algorithm name.
			value = decodeString(-stringKeyTable[68], stringKeyTable[4], stringKeyTable[4] | 0x12);

			AlgorithmParameters param;
			param = AlgorithmParameters.getInstance(value);
			param.init(new IvParameterSpec(ivBytes));

			SecretKey key = null;
			// The symmetric cipher is taken from the provider returned by LibraryLoader rather
			// than from the platform default lookup.
			Provider BCProvider = LibraryLoader.getBouncyCastleProvider(context);

			// Create a cipher for the data
			value = decodeString(stringKeyTable[33], stringKeyTable[4], stringKeyTable[4] | 0x39);

			Cipher symCipher = Cipher.getInstance(value, BCProvider);

			// InvalidKeyException from the 256-bit init triggers one retry with a fresh 128-bit
			// key; a failure at 128 bits escapes to the outer handler.
			try
			{
				keygen.init(256);
				// Generate a 256-bit key
				key = keygen.generateKey();
				// Initialize cipher with key and IV, set to encrypt
				symCipher.init(Cipher.ENCRYPT_MODE, key, param);
				keySizeInBits = 256;
			} catch (InvalidKeyException e) // Key size of 256 would not work
			{
				// Try 128-bit key length
				keygen.init(128);
				key = keygen.generateKey();
				symCipher.init(Cipher.ENCRYPT_MODE, key, param);

			}


			// The JDOM document is converted to DOM and run through an identity Transformer so
			// that the encrypted bytes are the serialised XML text.
			org.w3c.dom.Document doc = new DOMOutputter().output(toJDomDocument());
			// Create a new StreamResult object
			DOMSource xmlSource = new DOMSource(doc.getDocumentElement());
			ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
			
			StreamResult result = new StreamResult(output);

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer xform = tf.newTransformer();
			xform.transform(xmlSource, result);
			
			// Encrypt XML Document
			byte[] cipherText = symCipher.doFinal(output.toByteArray());			
			// The certificate factory is created before the source branch, so both resource
			// streams and server bytes are parsed with the same factory type.
			CertificateFactory certFactory;
			certFactory = CertificateFactory.getInstance(decodeString(-stringKeyTable[8], stringKeyTable[31], stringKeyTable[6]));

			Certificate cert = null;
			// Resources are closed in the finally block even when parsing fails; the demo flag
			// chooses between the two bundled raw files.
			if (useCertificateFromFileSystem())
			{
				InputStream inputstream = null;
				if(useDemoCertificate())
					inputstream = context.getResources().openRawResource(R.raw.democertificate);
				else
					inputstream = context.getResources().openRawResource(R.raw.encryptioncertificate);
				try
				{
					cert = certFactory.generateCertificate(inputstream);
				}
				finally
				{
					inputstream.close();
				}
			}
			else
			{
				if(mCertificateFromServer != null && !mCertificateFromServer.equals(""))
				{
					// mCertificateFromServer is Base64 text, decoded to raw certificate bytes
					// before parsing.
					InputStream inputstream = new ByteArrayInputStream(Base64.decode(mCertificateFromServer));
					cert = certFactory.generateCertificate(inputstream);
				}
				else
				{
					InputStream inputstream = context.getResources().openRawResource(R.raw.democertificate);
				}
			}

			// Create the cipher for the session key
			Security.addProvider(LibraryLoader.getBouncyCastleProvider(context));
			// The key cipher is looked up by transformation and provider name, so the provider
			// must first be registered with Security.
			byte tmp1 = stringKeyTable[4];
			byte tmp2 = stringKeyTable[7];
			
			Cipher keyCipher = Cipher.getInstance(decodeString(tmp1, tmp2, tmp2 + 3), decodeString(33, stringKeyTable[0], tmp1));

			// Initialize cipher with certificate  (for encryption)
			keyCipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
			// Do encryption
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			
			// The wrapped payload is the raw key followed by the IV: 32 + 16 = 48 bytes for a
			// 256-bit key, or 16 + 16 = 32 bytes at 128 bits, and a receiver must split it in that
			// order.
			bOut.write(key.getEncoded());
			bOut.write(ivBytes);
			
			byte[] encryptedSymmetricKeyAndIV = keyCipher.doFinal(bOut.toByteArray());
			
			EncryptedSignatureDataContainer encrypted = new EncryptedSignatureDataContainer();
			// Cipher and IV sizes are fixed at 128 bits, while the key size is the one actually
			// used above.
			encrypted.setCipherSizeInBits(128);
			encrypted.setKeySizeInBits(keySizeInBits);
			encrypted.setIvSizeInBits(128);
			encrypted.setCipherMode(decodeString(-stringKeyTable[68], stringKeyTable[16], stringKeyTable[5]));
			encrypted.setPaddingMode(decodeString(-stringKeyTable[8], stringKeyTable[33], stringKeyTable[33] - 1));
			encrypted.setEncryptedSessionKey(encryptedSymmetricKeyAndIV);
			int rsaPaddingIndex = -stringKeyTable[32];
			encrypted.setRsaPaddingMode(decodeString(rsaPaddingIndex, rsaPaddingIndex & 0x2E, stringKeyOffset | 0x20));
			encrypted.setEncryptedData(cipherText);
			encrypted.setEncryptionCertificate(cert);

			return encrypted;
		}

		catch (NoSuchAlgorithmException e1)
		{
			// Each handler below rethrows with only the localized message, so the original
			// exception type and stack trace are not carried into EncryptionException.
			throw new EncryptionException(e1.getLocalizedMessage());
		}
		catch (InvalidParameterSpecException e1)
		{
			throw new EncryptionException(e1.getLocalizedMessage());
		}
		catch (IllegalBlockSizeException e1)
		{
			throw new EncryptionException(e1.getLocalizedMessage());
		}
		catch (BadPaddingException e1)
		{
			throw new EncryptionException(e1.getLocalizedMessage());
		}
		catch (IOException e1)
		{
			throw new EncryptionException(e1.getLocalizedMessage());
		}
		catch (InvalidKeyException e1)
		{
			throw new EncryptionException(e1.getLocalizedMessage());
		}
		catch (NoSuchProviderException e1)
		{
			throw new EncryptionException(e1.getLocalizedMessage());
		}
		catch (NoSuchPaddingException e1)
		{
			throw new EncryptionException(e1.getLocalizedMessage());
		}
		catch (ClassNotFoundException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (InstantiationException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (IllegalAccessException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (IllegalArgumentException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (JDOMException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (ParserConfigurationException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (FactoryConfigurationError e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (TransformerConfigurationException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (TransformerFactoryConfigurationError e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (TransformerException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (NullPointerException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}
		catch (CertificateException e)
		{
			throw new EncryptionException(e.getLocalizedMessage());
		}

	}

	public boolean useDemoCertificate()
	{
		return mUseDemoCertificate;
	}

	/**
	 * Read by Encrypt only when certificates come from the file system.
	 */
	public void setUseDemoCertificate(boolean mUseDemoCertificate)
	{
		this.mUseDemoCertificate = mUseDemoCertificate;
	}

	public boolean useCertificateFromFileSystem()
	{
		return mUseCertificateFromFileSystem;
	}

	/**
	 * When set to false, Encrypt reads the certificate from mCertificateFromServer instead of the
	 * raw resources.
	 */
	public void setUseCertificateFromFileSystem(boolean mUseCertificateFromFileSystem)
	{
		this.mUseCertificateFromFileSystem = mUseCertificateFromFileSystem;
	}

	public String getCertificateFromServer()
	{
		return mCertificateFromServer;
	}

	/**
	 * Expects Base64 text; it is decoded in Encrypt only when the file-system source is off.
	 */
	public void setCertificateFromServer(String mCertificateFromServer)
	{
		this.mCertificateFromServer = mCertificateFromServer;
	}

	// Builds a string from the key table: each character differs from the previous one by a table entry.
	private  static String decodeString(int restSize, int start, int position)
	{
		int b = start;
		// Produces 35 - restSize characters, so restSize must be below 35. With restSize 34 a
		// single character is produced and no table entry is read.
		byte[] decodeArray = new byte[35 - restSize];
		int count = 0;
		// Table reads start at position + 4 and advance once per extra character, so position + 4
		// + length - 2 must stay within the 80 entries.
		for (int x = position + 4; ; ++x)
		{
			// Each output byte is the running value plus 65; after storing it, the running value
			// is lowered by the current table entry minus one.
			decodeArray[count] = (byte)(b + 65);
			if (++count == decodeArray.length)
				break;
			b -= (stringKeyTable[x] - 1);
		}
		// The high-byte constructor with 0 maps each byte to the char of its unsigned value, and
		// intern returns the shared canonical instance.
		return new String(decodeArray, 0).intern();
	}
	

}
