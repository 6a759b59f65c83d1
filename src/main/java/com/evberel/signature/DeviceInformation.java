/*
 * Holds a capture device's capabilities (identity, capturing component, physical size, active
 * area, z-axis, pressure, timing, and pen azimuth, elevation and rotation support) and converts
 * them to and from XML and Android parcels. XML text goes to FromXml, which parses it with JDOM.
 * FromXmlDoc then checks the root, and FromXmlElement fills a fresh instance section by section.
 * toJDomDocument writes the same element and attribute names back out. For parcels, writeToParcel
 * and the Parcel constructor must keep one field order. The fields are public and mutable, and
 * nothing but parsing checks them.
 */
package com.evberel.signature;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class DeviceInformation
implements
Parcelable,
Serializable
{
	private static final long serialVersionUID = 3874562125854267638L;
    /**
     * Root element name: toJDomDocument creates it, and FromXmlElement rejects any element with a
     * different name.
     */
    public final static String XmlRootNode = "DeviceInformation";

	/*
     * PUBLIC FIELDS OF CLASS
     * 
     */
    public GeneralInfo Device;

    public CapturingComponentInformation CapturingComponentInfo;
    /**
     * Built from the ActiveArea element, with minX/minY as origin and absolute spans as size; see
     * FromXmlElement.
     */
    public SignatureArea SignatureArea;
    public ZAxisInformation zAxisInfo;

    /**
     * Width and height in points, held as whole numbers read from PhysicalSizeInformation.
     */
    public Dimension PhysicalSizeInPoints;
    public Dimension LCDSize;

    public PressureInformation PressureInfo;
    public TimeInformation TimeInfo;

    /**
     * The three pen flags are parceled together as one boolean array, ahead of all nested objects.
     */
    public boolean AzimuthSupported;
    public boolean ElevationSupported;
    public boolean PenRotationSupported;


	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This order is the parcel layout: one three-element boolean array, then eight
		// parcelables. The Parcel constructor reads in exactly this order, so adding or reordering
		// a field needs both sides changed together.
		dest.writeBooleanArray(new boolean[]{AzimuthSupported, ElevationSupported, PenRotationSupported});
		dest.writeParcelable(Device, flags);
		dest.writeParcelable(CapturingComponentInfo, flags);
		dest.writeParcelable(SignatureArea, flags);
		dest.writeParcelable(zAxisInfo, flags);
		dest.writeParcelable(PhysicalSizeInPoints, flags);
		dest.writeParcelable(LCDSize, flags);
		dest.writeParcelable(PressureInfo, flags);
		dest.writeParcelable(TimeInfo, flags);
	}

	
	public DeviceInformation()
	{
		
	}
	
	public DeviceInformation(Parcel in)
	{
		// The length must equal the three flags written by writeToParcel.
		boolean []azPenElBool = new boolean[3];
		in.readBooleanArray(azPenElBool);
		AzimuthSupported = azPenElBool[0];
		ElevationSupported = azPenElBool[1];
		PenRotationSupported = azPenElBool[2];
		// Each nested object is read with its own class's loader, and a field written as null
		// comes back null.
		Device = in.readParcelable(GeneralInfo.class.getClassLoader());
		CapturingComponentInfo = in.readParcelable(CapturingComponentInformation.class.getClassLoader());
		SignatureArea = in.readParcelable(SignatureArea.class.getClassLoader());
		zAxisInfo = in.readParcelable(ZAxisInformation.class.getClassLoader());
		PhysicalSizeInPoints = in.readParcelable(Dimension.class.getClassLoader());
		LCDSize = in.readParcelable(Dimension.class.getClassLoader());
		PressureInfo = in.readParcelable(PressureInformation.class.getClassLoader());
		TimeInfo = in.readParcelable(TimeInformation.class.getClassLoader());
	}

	/**
	 * Raw Creator: createFromParcel returns an Object built through the Parcel constructor, and
	 * newArray returns a typed DeviceInformation array.
	 */
	public static final Parcelable.Creator<DeviceInformation> CREATOR = new Parcelable.Creator()
	{

		@Override
		public Object createFromParcel(Parcel source)
		{
			return new DeviceInformation(source);
		}

		@Override
		public Object[] newArray(int size)
		{
			return new DeviceInformation[size];
		}
	};

	/**
	 * Turns XML text into an instance. It returns null when JDOM reports a syntax or I/O error,
	 * after printing the stack trace. For well-formed XML with a missing or bad section,
	 * FromXmlElement's IllegalArgumentException is not caught here and reaches the caller.
	 */
	public static DeviceInformation FromXml(String xmlDevInfos)
	{
		DeviceInformation ret = null;
		
		SAXBuilder bld = new SAXBuilder();
		// never resolve external entities
		bld.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				// Every external entity or DTD reference resolves to empty content, so parsing
				// reads nothing beyond the given string.
				return new InputSource(new StringReader(""));
			}
		});

        Document doc;
		try
		{
			doc = bld.build(new StringReader(xmlDevInfos));
			ret = FromXmlDoc(doc);
			
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Alias of FromXml, with the same null result and exceptions.
	 */
	public static DeviceInformation FromXmlString(String xmlString)
	{
		return FromXml(xmlString);
	}

    
	/**
	 * Returns null when the root check fails, because the JDOMException thrown in the else branch
	 * is caught just below. Content errors come out instead as IllegalArgumentException from
	 * FromXmlElement, which passes through uncaught.
	 */
	public static DeviceInformation FromXmlDoc(Document xmlDoc)
	{
		DeviceInformation devInfo = null;

		try
		{
			final Element deviceinformation = xmlDoc.getRootElement();

			if (deviceinformation != null && deviceinformation.isRootElement() == true)
			{
                devInfo = DeviceInformation.FromXmlElement(deviceinformation);
			}
			else
			{
                throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found");
			}
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
			devInfo = null;
		}

		return devInfo;
	}

    /**
     * Alias of FromXmlDoc.
     */
    public static DeviceInformation FromDocument(Document xmlDoc)
    {
        return FromXmlDoc(xmlDoc);
    }


    /**
     * Each section has its own try block, so the message names the section that failed; the first
     * failure aborts the parse and nothing partial is returned. A missing child makes getChild
     * return null and the next dereference throws. So does a missing attribute read through
     * getAttribute, and a non-numeric or non-boolean value throws from getIntValue or
     * getBooleanValue; all of these turn into IllegalArgumentException. Device and
     * CapturingComponent strings use getAttributeValue, which yields null for a missing attribute,
     * so those fields can end up null without any error. Children are looked up by name, so their
     * order in the XML doesn't matter.
     */
    public static DeviceInformation FromXmlElement(Element devInfos)
			throws IllegalArgumentException
	{
		DeviceInformation ret  = new DeviceInformation();

		if (DeviceInformation.XmlRootNode.equals(devInfos.getName()))
		{

            final List<Element> childNodes = devInfos.getChildren();
            // Rejects only an element with no children at all. An element holding just some
            // sections still fails later, at the first one that is missing.
            if (childNodes.isEmpty())
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: No child nodes");
            }

            /* Device Information
             */
            try
            {
                final Element deviceElem = devInfos.getChild("Device");

                ret.Device = new GeneralInfo();

                ret.Device.setName(deviceElem.getAttributeValue("name"));

                ret.Device.setDeviceId(deviceElem.getAttributeValue("deviceId"));

                ret.Device.setDeviceVersion(deviceElem
                        .getAttributeValue("deviceVersion"));
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: Device Information incorrect.");
            }

            /* Capturing Component Information
             */

            try
            {
                final Element capturingComponentElem = devInfos
                        .getChild("CapturingComponent");
                ret.CapturingComponentInfo = new CapturingComponentInformation();
                ret.CapturingComponentInfo.setName(capturingComponentElem
                        .getAttributeValue("name"));
                ret.CapturingComponentInfo.setVersion(capturingComponentElem
                        .getAttributeValue("version"));
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: Capturing Component Information incorrect.");
            }
            /*
             * Physical Size Information
             */
            try
            {
                // The unit attribute that toJDomDocument writes is not read here; width and height
                // are taken as integers.
                final Element physSizeElem = devInfos.getChild("PhysicalSizeInformation");

                ret.PhysicalSizeInPoints = new Dimension();

                ret.PhysicalSizeInPoints.setWidth(physSizeElem.getAttribute("width")
                        .getIntValue());
                ret.PhysicalSizeInPoints.setHeight(physSizeElem
                        .getAttribute("height").getIntValue());
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: Physical Size Information incorrect.");
            }
            /*
             * Active Area Information
             */
            try
            {
                final Element activeArea = devInfos.getChild("ActiveArea");
                final int minX = activeArea.getAttribute("minX").getIntValue();
                final int maxY = activeArea.getAttribute("maxY").getIntValue();
                final int maxX = activeArea.getAttribute("maxX").getIntValue();
                final int minY = activeArea.getAttribute("minY").getIntValue();

                // Origin is (minX, minY) and size is the absolute span, so reversed bounds still
                // give a positive size. For example, minX=100 and maxX=20 give width 80, while the
                // origin's x stays 100 as written.
                ret.SignatureArea = new SignatureArea(new Point(minX, minY),
                        new Dimension(Math.abs(maxX - minX), Math.abs(maxY - minY)));
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: ActiveArea Information incorrect.");
            }
            /*
             * zAxis Information
             */
            try
            {
                final Element zAxisElem = devInfos.getChild("zAxisInformation");
                ret.zAxisInfo = new ZAxisInformation();
                ret.zAxisInfo.setSupported(zAxisElem.getAttribute("supported")
                        .getBooleanValue());
                // The short cast keeps only the low 16 bits: 70000 becomes 4464 (70000 − 65536).
                // Values from −32768 to 32767 pass through unchanged.
                ret.zAxisInfo.setMaxValue((short) zAxisElem.getAttribute("maxValue")
                        .getIntValue());
                ret.zAxisInfo.setMinValue((short) zAxisElem.getAttribute("minValue")
                        .getIntValue());

            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: Pressure Information incorrect.");
            }
            /*
             * Pressure Information
             */
            try
            {
                final Element pressureElem = devInfos.getChild("Pressure");
                ret.PressureInfo = new PressureInformation();

                ret.PressureInfo.setSupported(pressureElem.getAttribute("supported")
                        .getBooleanValue());

                ret.PressureInfo
                        .setAirmovesSupported(pressureElem     .getAttribute("airmovesSupported") .getBooleanValue());
                // Same 16-bit narrowing as the z-axis values, for both pressure bounds.
                ret.PressureInfo.setMinPressure((short) pressureElem.getAttribute(
                        "minPressure").getIntValue());
                ret.PressureInfo.setMaxPressure((short) pressureElem.getAttribute(
                        "maxPressure").getIntValue());
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: Pressure Information incorrect.");
            }
            /*
             * Time Information
             */
            try
            {
                final Element timeElement = devInfos.getChild("TimeInformation");
                ret.TimeInfo = new TimeInformation();

                ret.TimeInfo
                        .setSupported(timeElement.getAttribute("supported")
                                .getBooleanValue());

                ret.TimeInfo.setTimeSupportDuringAirmoves(timeElement.getAttribute(
                        "timeSupportDuringAirmoves").getBooleanValue());

                ret.TimeInfo.setFixedSamplingRate(timeElement.getAttribute("fixedSamplingRate").getBooleanValue());

                // The sampling rate is narrowed to short the same way, so a rate above 32767
                // wraps.
                ret.TimeInfo.setSamplingRatePointsPerSecond((short) timeElement
                        .getAttribute("samplingRatePointsPerSecond").getIntValue());
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: Time Information incorrect.");
            }
            /*
             * Azimuth Information
             */
            try
            {
                // Each of the three pen flags needs its own child element with a boolean supported
                // attribute.
                final Element aziumuth = devInfos.getChild("Azimuth");
                ret.AzimuthSupported = aziumuth.getAttribute("supported")
                        .getBooleanValue();
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: Azimuth Information incorrect.");
            }
            /*
             * Elevation Information
             */
            try
            {
                final Element elevation = devInfos.getChild("Elevation");
                ret.ElevationSupported = elevation.getAttribute("supported")
                        .getBooleanValue();
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: Elevation Information incorrect.");
            }
            /*
             * Pen Rotation Information
             */
            try
            {
                final Element penRotation = devInfos.getChild("PenRotation");
                ret.PenRotationSupported = penRotation.getAttribute("supported")
                        .getBooleanValue();
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(
                        "Parsing DeviceInformationXml: Pen Rotation Information incorrect.");
            }
        } else {
            throw new IllegalArgumentException("Parsing DeviceInformationXml: Wrong Root Element found");
        }

		return ret;
	}

    /**
     * Alias of FromXmlElement, with the same exceptions.
     */
    public static DeviceInformation FromElement(Element devInfos)
            throws IllegalArgumentException {

        return DeviceInformation.FromXmlElement(devInfos);
    }


    /**
     * Builds a document using the element and attribute names that FromXmlElement reads. Every
     * nested field is dereferenced without a null check. So an instance missing any section, such
     * as one from the no-argument constructor, throws NullPointerException here.
     */
    public Document toJDomDocument() throws IllegalArgumentException,
            ParserConfigurationException, FactoryConfigurationError
    {

        Document jdomDoc = null;
        final Element root = new Element(DeviceInformation.XmlRootNode);

        // The version attribute here and the unit attribute below go into the XML, but
        // FromXmlElement reads neither.
        root.setAttribute("version", "1.0");

        jdomDoc = new Document(root);

        // General Information
        final Element genGeneral = new Element("Device");
        genGeneral.setAttribute("name", Device.getName());
        genGeneral.setAttribute("deviceVersion", Device.getDeviceVersion());
        genGeneral.setAttribute("deviceId", Device.getDeviceId());
        root.addContent(genGeneral);

        // Capturing Component Information
        final Element genCapturingComponent = new Element("CapturingComponent");
        genCapturingComponent.setAttribute("name", CapturingComponentInfo.getName());
        genCapturingComponent.setAttribute("version",
                CapturingComponentInfo.getVersion());

        root.addContent(genCapturingComponent);

        // Physical size Information
        final Element genPhysicalSize = new Element("PhysicalSizeInformation");
        genPhysicalSize.setAttribute("unit", "points");

        genPhysicalSize.setAttribute("width", Integer.valueOf(PhysicalSizeInPoints.getWidth()) .toString());
        genPhysicalSize.setAttribute("height", Integer.valueOf(PhysicalSizeInPoints.getHeight()) .toString());

        root.addContent(genPhysicalSize);

        // Active Area Information
        final Element genActiveArea = new Element("ActiveArea");
        // minY comes from getBottom and maxY from getTop. On parsing, only minX/minY as origin and
        // the absolute spans as size are used. Whether a write–parse round trip keeps the same
        // four numbers depends on how SignatureArea derives these edges.
        genActiveArea.setAttribute("minX",
                Integer.valueOf(SignatureArea.getLeft()).toString());
        genActiveArea.setAttribute("minY",
                Integer.valueOf(SignatureArea.getBottom()).toString());
        genActiveArea.setAttribute("maxX",
                Integer.valueOf(SignatureArea.getRight()).toString());
        genActiveArea.setAttribute("maxY",
                Integer.valueOf(SignatureArea.getTop()).toString());
        root.addContent(genActiveArea);

        // zAxisInformation
        final Element genZAxis = new Element("zAxisInformation");
        // Numbers are written as decimal text and booleans as true or false, the forms that
        // getIntValue and getBooleanValue read back when parsing.
        genZAxis.setAttribute("supported",
                Boolean.valueOf(zAxisInfo.isSupported()).toString());
        genZAxis.setAttribute("minValue",
                Integer.valueOf(zAxisInfo.getMinValue()).toString());
        genZAxis.setAttribute("maxValue",
                Integer.valueOf(zAxisInfo.getMaxValue()).toString());
        root.addContent(genZAxis);

        // Pressure Information
        final Element genPressure = new Element("Pressure");
        genPressure.setAttribute("supported",
                Boolean.valueOf(PressureInfo.isSupported()).toString());
        genPressure.setAttribute("airmovesSupported",
                Boolean.valueOf(PressureInfo.isAirmovesSupported()).toString());
        genPressure.setAttribute("minPressure",
                Integer.valueOf(PressureInfo.getMinPressure()).toString());
        genPressure.setAttribute("maxPressure",
                Integer.valueOf(PressureInfo.getMaxPressure()).toString());
        root.addContent(genPressure);

        // TimeInformation
        final Element genTime = new Element("TimeInformation");
        genTime.setAttribute("supported",
                Boolean.valueOf(TimeInfo.isSupported()).toString());
        genTime.setAttribute("timeSupportDuringAirmoves", Boolean
                .valueOf(TimeInfo.isTimeSupportDuringAirmoves()).toString());
        genTime.setAttribute("fixedSamplingRate",
                Boolean.valueOf(TimeInfo.isFixedSamplingRate()).toString());
        genTime.setAttribute("samplingRatePointsPerSecond", Integer
                .valueOf(TimeInfo.getSamplingRatePointsPerSecond()).toString());
        root.addContent(genTime);

        // Azimuth
        final Element genAzim = new Element("Azimuth");
        genAzim.setAttribute("supported",
                Boolean.valueOf(AzimuthSupported).toString());
        root.addContent(genAzim);

        // Elevation
        final Element genElev = new Element("Elevation");
        genElev.setAttribute("supported",
                Boolean.valueOf(ElevationSupported).toString());
        root.addContent(genElev);

        // Pen Rotation
        final Element genRota = new Element("PenRotation");
        // The three pen flags are written as separate elements, each with a single supported
        // attribute, as FromXmlElement expects.
        genRota.setAttribute("supported",
                Boolean.valueOf(PenRotationSupported).toString());
        root.addContent(genRota);

        return jdomDoc;
    }


}
