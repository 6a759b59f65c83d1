/*
 * Registers Rect with a ksoap2 envelope under the type name PdfRectangle and handles reading and
 * writing for that type. register must run first, because it both adds the mapping and stores the
 * envelope that writeInstance uses to write the Rect's properties.
 */
package com.evberel.webservice;

import java.io.IOException;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalRect implements Marshal
{
	private SoapSerializationEnvelope soapEnvelope;

	@Override
	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException
	{
		// Nothing is consumed from the parser; the result is a Rect whose four coordinates are all
		// 0.0.
		return new Rect();
	}

	@Override
	public void register(SoapSerializationEnvelope cm)
	{
		cm.addMapping(cm.xsd, "PdfRectangle", Rect.class, this);
		this.soapEnvelope = cm;
	}

	public void register(SoapSerializationEnvelope cm, String defaultNamespace)
	{
		// Same as register above, but the mapping uses a namespace supplied by the caller instead
		// of the envelope's XSD namespace.
		cm.addMapping(defaultNamespace, "PdfRectangle", Rect.class, this);
		this.soapEnvelope = cm;
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object instance) throws IOException
	{
		// Nothing is written until register has stored the envelope. instance must implement
		// KvmSerializable.
		if (this.soapEnvelope != null)
			this.soapEnvelope.writeObjectBody(writer, (KvmSerializable) instance);
	}
}
