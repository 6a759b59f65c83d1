/*
 * Represents one signature field of a template: its page, position and size, three flags and
 * free-form string parameters. FromXmlElement reads a "sig" element whose numbers are child
 * element text, and it sorts the "param" children into the boolean fields or the Bundle. Android's
 * Bundle is not Serializable, so the Bundle field is transient, and writeObject/readObject carry
 * it as a count followed by key/value strings. signatureRectanglesToSigXmlElements goes the other
 * way: it converts on-screen pixel rectangles to points and emits the element names that
 * FromXmlElement reads.
 */
package com.evberel.workstepcontroller;

import android.os.Bundle;

import com.evberel.helper.Calculate;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

public class Sig implements Serializable {

    public static final String XmlRootNode = "sig";
    public static final String XmlName = "sig";

    public static final String XmlNameId = "id";
    public static final String XmlNameParam = "param";

    public static final String XmlNamePositionX = "positionX";
    public static final String XmlNamePositionY = "positionY";
    public static final String XmlNamePositionPage = "positionPage";
    public static final String XmlNameHeight = "height";
    public static final String XmlNameWidth = "width";
    public static final String XmlNameParamBio = "bio";
    public static final String XmlNameParamFD = "fd";
    public static final String XmlNameParamName = "name";
    public static final String XmlNameParamPositioning = "positioning";
    public static final String XmlNameParamSigType = "sigType";
    public static final String XmlNameParamUID = "UID";
    public static final String XmlNameParamEnabled = "enabled";
    public static final String XmlNameParamCompleted = "completed";

    private static final long serialVersionUID = -6551448696651172959L;
    public int mPage;
    public float mX;
    public float mY;
    public float mWidth;
    public float mHeight;

    /**
     * Default serialization skips this field. Only string values survive serialization, because
     * writeObject reads them with getString and readObject stores them with putString.
     */
    public transient Bundle mParamsBundle;
    public boolean mRequired;
    public String mId;
    public boolean mIsBioVerificationEnabled;
    public boolean mIsEnabled;
    public boolean mIsCompleted;

    /**
     * Generates a {@link Sig} from a jDom {@link Element}.
     *
     * @param root The jDom {@link Element} to be parsed.
     * @return A {@link Sig} populated with data from the parsed
     *             {@link Element}.
     */
    public static Sig FromXmlElement(Element root) throws IllegalArgumentException {
        Sig sig = new Sig();
        if (!root.getName().equals(XmlRootNode))
            throw new IllegalArgumentException("Parsing SignatureElement: Wrong Root Element found: " + root.getName());

        // An element with no child elements is rejected before any field is read.
        if (root.getChildren().isEmpty()) {
            throw new IllegalArgumentException("Parsing SignatureElement: No child nodes");
        }

        try {
            // The id comes from an attribute, while the positions come from child element text; a
            // missing child yields null, which the number parsing rejects, and the catch turns
            // that into the generic error.
            sig.mId = root.getAttributeValue(XmlNameId);
            sig.mX = Float.valueOf(root.getChildTextTrim(XmlNamePositionX));
            sig.mY = Float.valueOf(root.getChildTextTrim(XmlNamePositionY));
            sig.mHeight = Float.valueOf(root.getChildTextTrim(XmlNameHeight));
            sig.mWidth = Float.valueOf(root.getChildTextTrim(XmlNameWidth));
            sig.mPage = Integer.valueOf(root.getChildTextTrim(XmlNamePositionPage));
            List<Element> params = root.getChildren(XmlNameParam);

            // enabled, completed and bio are stored in fields, all other params go into the bundle
            sig.mParamsBundle = new Bundle();
            // Parameter names are matched ignoring case, and only the text "1" sets a flag to
            // true. For example, <param name="Enabled">1</param> sets mIsEnabled, while <param
            // name="foo">bar</param> stores foo to bar in the Bundle. A param without a name
            // attribute makes the comparison throw and fails the parse. With duplicate names, the
            // later param wins.
            for (int i = 0; i < params.size(); i++) {
                Element p = params.get(i);
                if (p.getAttributeValue(XmlNameParamName).equalsIgnoreCase(XmlNameParamEnabled)) {
                    sig.mIsEnabled = (p.getTextTrim().equalsIgnoreCase("1")) ? true : false;
                }else if(p.getAttributeValue(XmlNameParamName).equalsIgnoreCase(XmlNameParamCompleted)) {
                    sig.mIsCompleted = (p.getTextTrim().equalsIgnoreCase("1")) ? true : false;
                } else if (p.getAttributeValue(XmlNameParamName).equalsIgnoreCase(XmlNameParamBio)) {
                    sig.mIsBioVerificationEnabled = (p.getTextTrim().equalsIgnoreCase("1")) ? true : false;
                } else {
                    sig.mParamsBundle.putString(p.getAttributeValue(XmlNameParamName), p.getTextTrim());
                }
            }
            return sig;

        } catch (Exception ex) {
            ex.getLocalizedMessage();
            throw new IllegalArgumentException("Parsing SignatureElement: incorrect.");
        }
    }


    /**
     * Writes the default fields, then the entry count, then each key and value; readObject must
     * read in exactly this order. writeUTF rejects any string whose encoded form exceeds 65535
     * bytes.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Set<String> keys = this.mParamsBundle.keySet();
        out.writeInt(this.mParamsBundle.size());
        for (String key: keys) {
            out.writeUTF(key);
            out.writeUTF(this.mParamsBundle.getString(key));
        }
    }

    /**
     * A new Bundle is always created, so a deserialized Sig has a Bundle even when the count is
     * zero.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.mParamsBundle = new Bundle();
        int length = in.readInt();
        for (int i = 0; i < length; i++) {
            String key = in.readUTF();
            String value = in.readUTF();
            this.mParamsBundle.putString(key, value);
        }
    }


    /**
     * Builds one sig element per rectangle, in input order. The DPI is looked up with the page
     * number minus one, while the page number is written and the page size is looked up with the
     * page number as it is.
     */
    public static ArrayList<Element> signatureRectanglesToSigXmlElements(
            ArrayList<SignatureRectangle> sigRectangles,
            WorkstepDocument document) {

        ArrayList<Element> resultList = new ArrayList<Element>();

        for (SignatureRectangle rect : sigRectangles) {
            Element sigElement = new Element(Sig.XmlRootNode);
            sigElement.setAttribute(Sig.XmlNameId, rect.mId);
            Element positionPageElement = new Element(Sig.XmlNamePositionPage);
            positionPageElement.addContent(String.format("%d", rect.getPage()));
            sigElement.addContent(positionPageElement);

            float width = Calculate.Pixel2Points(rect.getDocRect().width(),
                    document.getDPIofPage(rect.getPage() - 1));
            float height = Calculate.Pixel2Points(rect.getDocRect().height(),
                    document.getDPIofPage(rect.getPage() - 1));

            float positionX = Calculate.Pixel2Points(rect.getDocRect().left,
                    document.getDPIofPage(rect.getPage() - 1));
            float positionY = Calculate.Pixel2Points(rect.getDocRect().top,
                    document.getDPIofPage(rect.getPage() - 1));

            // flip to the lower border and round to full number
            positionY = (float) Math.rint(document.mWorkstepInfo.mPageSizes.get(rect.getPage()).getHeight() - height - positionY);

            Element positionXElement = new Element(Sig.XmlNamePositionX);
            // %.2f follows the default locale, which may use a comma as the decimal mark; the
            // replace turns "12,50" into "12.50". %.2f adds no grouping separators, so this is the
            // only comma.
            positionXElement.addContent(String.format("%.2f", positionX).replace(",", "."));
            sigElement.addContent(positionXElement);

            Element positionYElement = new Element(Sig.XmlNamePositionY);
            positionYElement.addContent(String.format("%.2f", positionY).replace(",", "."));
            sigElement.addContent(positionYElement);

            Element widthElement = new Element(Sig.XmlNameWidth);
            widthElement.addContent(String.format("%.2f", width).replace(",", "."));
            sigElement.addContent(widthElement);

            Element heightElement = new Element(Sig.XmlNameHeight);
            heightElement.addContent(String.format("%.2f", height).replace(",", "."));
            sigElement.addContent(heightElement);

            // The completed and enabled flags are always written as "1" or "0", which matches the
            // test in FromXmlElement.
            Element paramCompleted = new Element(Sig.XmlNameParam);
            paramCompleted.setAttribute(Sig.XmlNameParamName, Sig.XmlNameParamCompleted);
            paramCompleted.addContent((rect.mIsCompleted) ? "1" : "0");
            sigElement.addContent(paramCompleted);

            Element paramEnabled = new Element(Sig.XmlNameParam);
            paramEnabled.setAttribute(Sig.XmlNameParamName, Sig.XmlNameParamEnabled);
            paramEnabled.addContent((rect.mIsEnabled) ? "1" : "0");
            sigElement.addContent(paramEnabled);
            // Bundle entries become further param elements, and a null Bundle adds none. If the
            // Bundle also holds "enabled" or "completed", a second param with that name follows,
            // and it overrides the first when the element is parsed again.
            if (rect.mParamsBundle != null) {
                Set<String> keys = rect.mParamsBundle.keySet();
                for (String key:keys) {
                    Element element = new Element(Sig.XmlNameParam);
                    element.setAttribute(Sig.XmlNameParamName, key);
                    element.addContent(rect.mParamsBundle.getString(key));
                    sigElement.addContent(element);
                }
            }
            resultList.add(sigElement);
        }
        return resultList;
    }
}
