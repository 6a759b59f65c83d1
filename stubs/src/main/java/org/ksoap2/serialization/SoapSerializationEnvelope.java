// Stand-in for ksoap2's org.ksoap2.serialization.SoapSerializationEnvelope (no registry serves
// ksoap2). Written for this project from its callers. Writes bodyOut (a SoapObject or any
// KvmSerializable) as elements: with dotNet the body element sets the default namespace and
// children inherit it unless their PropertyInfo names its own; null is xsi:nil; values of a class
// with a registered Marshal go through it; nested KvmSerializables (arrays are SoapObject
// wrappers or KvmSerializable lists) are written recursively; xsi:type is written only without
// implicitTypes. Reads the response body into the class mapped to its namespace and name (filled
// through getPropertyInfo(i, properties, info) and setProperty) or else into SoapObject /
// SoapPrimitive trees.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope
{
    public boolean dotNet;
    public boolean implicitTypes;
    @SuppressWarnings("rawtypes")
    public Hashtable properties = new Hashtable();

    private final ArrayList<Mapping> mappings = new ArrayList<Mapping>();

    private static class Mapping
    {
        String namespace;
        String name;
        Class<?> clazz;
        Marshal marshal;
    }

    public SoapSerializationEnvelope(int version)
    {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject)
    {
        bodyOut = soapObject;
    }

    @SuppressWarnings("rawtypes")
    public void addMapping(String namespace, String name, Class clazz)
    {
        addMapping(namespace, name, clazz, null);
    }

    @SuppressWarnings("rawtypes")
    public void addMapping(String namespace, String name, Class clazz, Marshal marshal)
    {
        Mapping mapping = new Mapping();
        mapping.namespace = namespace;
        mapping.name = name;
        mapping.clazz = clazz;
        mapping.marshal = marshal;
        mappings.add(0, mapping);
    }

    /** writes the properties of obj as children of the element already started */
    public void writeObjectBody(XmlSerializer writer, KvmSerializable obj) throws IOException
    {
        String parentNamespace = writer.getNamespace();
        for (int i = 0; i < obj.getPropertyCount(); i++)
        {
            PropertyInfo info = new PropertyInfo();
            obj.getPropertyInfo(i, properties, info);
            String namespace = info.namespace != null ? info.namespace : dotNet ? parentNamespace : "";
            writeElement(writer, namespace, info.name, obj.getProperty(i));
        }
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException
    {
        // Only a SoapObject body is written; any other bodyOut, a KvmSerializable included, leaves
        // the Body empty in this stub, while ksoap2 writes it.
        if (bodyOut instanceof SoapObject)
        {
            SoapObject body = (SoapObject) bodyOut;
            if (dotNet)
            {
                writer.setPrefix("", body.namespace);
            }
            writeElement(writer, body.namespace, body.name, body);
        }
    }

    private void writeElement(XmlSerializer writer, String namespace, String name, Object value) throws IOException
    {
        writer.startTag(namespace, name);
        Mapping mapping = value == null ? null : find(value.getClass());
        String type = value == null ? null : xsdType(value);
        if (value == null)
        {
            // A null value is marked xsi:nil here whatever the version; ksoap2 writes xsi:null for
            // SOAP 1.1 envelopes and uses nil only from 1.2.
            writer.attribute(xsi, "nil", "true");
        }
        else if (!implicitTypes && type != null)
        {
            writer.attribute(xsi, "type", "d:" + type);
        }
        if (mapping != null && mapping.marshal != null)
        {
            mapping.marshal.writeInstance(writer, value);
        }
        else if (value instanceof KvmSerializable)
        {
            writeObjectBody(writer, (KvmSerializable) value);
        }
        else if (value != null)
        {
            writer.text(value.toString());
        }
        writer.endTag(namespace, name);
    }

    private static String xsdType(Object value)
    {
        Class<?>[] classes = { String.class, Integer.class, Long.class, Double.class, Float.class, Boolean.class,
            byte[].class, Date.class };
        String[] names = { "string", "int", "long", "double", "float", "boolean", "base64Binary", "dateTime" };
        for (int i = 0; i < classes.length; i++)
        {
            if (classes[i] == value.getClass())
            {
                return names[i];
            }
        }
        return null;
    }

    @Override
    protected Object readBody(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        return read(parser, null);
    }

    /** reads the element the parser stands on, up to its end tag */
    private Object read(XmlPullParser parser, Object expectedType) throws IOException, XmlPullParserException
    {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        int depth = parser.getDepth();
        // Only xsi:nil is taken as null here; ksoap2 also accepts xsi:null, which this stub reads
        // as an element without content.
        if ("true".equals(parser.getAttributeValue(xsi, "nil")))
        {
            skipToEnd(parser, depth);
            return null;
        }
        Mapping mapping = find(namespace, name);
        String xsiType = parser.getAttributeValue(xsi, "type");
        if (mapping == null && xsiType != null && xsiType.indexOf(':') > 0)
        {
            int colon = xsiType.indexOf(':');
            mapping = find(parser.getNamespace(xsiType.substring(0, colon)), xsiType.substring(colon + 1));
        }
        if (mapping == null && expectedType instanceof Class)
        {
            mapping = find((Class<?>) expectedType);
        }
        Class<?> clazz = mapping != null ? mapping.clazz : null;
        if (clazz == null && expectedType instanceof Class && expectedType != SoapObject.class
            && KvmSerializable.class.isAssignableFrom((Class<?>) expectedType))
        {
            clazz = (Class<?>) expectedType;
        }

        if (mapping != null && mapping.marshal != null)
        {
            PropertyInfo expected = new PropertyInfo();
            expected.name = name;
            expected.namespace = namespace;
            expected.type = expectedType;
            Object value = mapping.marshal.readInstance(parser, namespace, name, expected);
            skipToEnd(parser, depth);
            return value;
        }
        if (clazz != null && KvmSerializable.class.isAssignableFrom(clazz))
        {
            KvmSerializable obj;
            try
            {
                obj = (KvmSerializable) clazz.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new RuntimeException("cannot create " + clazz.getName(), e);
            }
            readProperties(parser, obj);
            return obj;
        }

        SoapObject soapObject = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                if (soapObject == null)
                {
                    soapObject = new SoapObject(namespace, name);
                }
                PropertyInfo info = new PropertyInfo();
                info.name = parser.getName();
                info.namespace = parser.getNamespace();
                info.value = read(parser, null);
                info.type = info.value == null ? null : info.value.getClass();
                soapObject.addProperty(info);
            }
            else if (parser.getEventType() == XmlPullParser.TEXT)
            {
                text.append(parser.getText());
            }
        }
        if (soapObject != null)
        {
            return soapObject;
        }
        if (text.toString().trim().isEmpty())
        {
            return new SoapObject(namespace, name);
        }
        return new SoapPrimitive(namespace, name, text.toString());
    }

    /** fills obj from the child elements whose names match its property names */
    private void readProperties(XmlPullParser parser, KvmSerializable obj) throws IOException, XmlPullParserException
    {
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            int index = -1;
            PropertyInfo info = new PropertyInfo();
            for (int i = 0; i < obj.getPropertyCount() && index < 0; i++)
            {
                info = new PropertyInfo();
                obj.getPropertyInfo(i, properties, info);
                if (parser.getName().equals(info.name))
                {
                    index = i;
                }
            }
            // A child that matches no property is skipped in this stub; ksoap2 throws a
            // RuntimeException for an unknown property of a KvmSerializable that is not a
            // SoapObject.
            if (index < 0)
            {
                skipToEnd(parser, parser.getDepth());
                continue;
            }
            Object value = convert(read(parser, info.type), info.type);
            if (value != null)
            {
                obj.setProperty(index, value);
            }
        }
    }

    /** text read for a property of a simple type becomes a value of that type */
    private static Object convert(Object value, Object type)
    {
        String text = value instanceof SoapPrimitive ? value.toString()
            : value instanceof SoapObject && ((SoapObject) value).getPropertyCount() == 0 ? "" : null;
        if (text == null || type == String.class)
        {
            return text == null ? value : text;
        }
        text = text.trim();
        if (text.isEmpty())
        {
            return null;
        }
        if (type == Integer.class)
        {
            return Integer.valueOf(text);
        }
        if (type == Long.class)
        {
            return Long.valueOf(text);
        }
        // Double and Float properties are parsed here without any Marshal; ksoap2 converts them
        // only once a MarshalFloat is registered.
        if (type == Double.class)
        {
            return Double.valueOf(text);
        }
        if (type == Float.class)
        {
            return Float.valueOf(text);
        }
        if (type == Boolean.class)
        {
            // Boolean.valueOf gives true only for "true" in any letter case, so "1" reads as false
            // here; ksoap2 reads both "1" and "true" as true.
            return Boolean.valueOf(text);
        }
        return value;
    }

    private static void skipToEnd(XmlPullParser parser, int depth) throws IOException, XmlPullParserException
    {
        while (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth)
        {
            parser.next();
        }
    }

    private Mapping find(String namespace, String name)
    {
        for (Mapping mapping : mappings)
        {
            if (mapping.name.equals(name) && mapping.namespace != null && mapping.namespace.equals(namespace))
            {
                return mapping;
            }
        }
        return null;
    }

    private Mapping find(Class<?> clazz)
    {
        for (Mapping mapping : mappings)
        {
            if (mapping.clazz == clazz)
            {
                return mapping;
            }
        }
        return null;
    }
}
