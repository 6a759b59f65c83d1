// Part of the stand-in server (see StandInServer): small DOM helpers for reading requests and
// writing answers with the JDK's javax.xml.
package standin;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class Xml
{
    private Xml()
    {
    }

    static DocumentBuilder builder()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // no DOCTYPE, so no external entities are ever read
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // report malformed XML by the exception alone, not on the console too
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()
            {
                @Override
                public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException
                {
                    throw e;
                }
            });
            return builder;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** A new element in a document of its own; its children are made in its namespace. */
    static Element root(String namespace, String name)
    {
        Document document = builder().newDocument();
        Element root = document.createElementNS(namespace, name);
        document.appendChild(root);
        return root;
    }

    static Element root(String name)
    {
        return root(null, name);
    }

    static Element add(Element parent, String name)
    {
        Element child = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
        parent.appendChild(child);
        return child;
    }

    static Element add(Element parent, String name, Object text)
    {
        Element child = add(parent, name);
        if (text != null)
        {
            child.setTextContent(String.valueOf(text));
        }
        return child;
    }

    /** A deep copy of the given element (from any document) appended to parent. */
    static Element copy(Element parent, Element element)
    {
        Element copy = (Element) parent.getOwnerDocument().importNode(element, true);
        parent.appendChild(copy);
        return copy;
    }

    static Element parse(String xml) throws Exception
    {
        return builder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    static String toString(Node node)
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The element children with this local name; all element children for null. */
    static List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<Element>();
        if (parent != null)
        {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof Element && (name == null || name.equals(localName(node))))
                {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    static Element child(Element parent, String name)
    {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /** The trimmed text of the first child of that name, or null. */
    static String text(Element parent, String name)
    {
        Element child = child(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }

    /** All descendants with this local name, in document order, the element itself included. */
    static List<Element> descendants(Element element, String name)
    {
        List<Element> result = new ArrayList<Element>();
        if (element != null)
        {
            if (name.equals(localName(element)))
            {
                result.add(element);
            }
            for (Element child : children(element, null))
            {
                result.addAll(descendants(child, name));
            }
        }
        return result;
    }

    static Element descendant(Element element, String name)
    {
        List<Element> found = descendants(element, name);
        return found.isEmpty() ? null : found.get(0);
    }

    static String localName(Node node)
    {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
