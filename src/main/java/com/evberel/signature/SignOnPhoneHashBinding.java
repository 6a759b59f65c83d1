/*
 * Carries four text values of a hash binding (hash, digest algorithm name, offset and count) and
 * moves them between a JDOM document, a JDOM element and a Parcel. toJDomDocument builds a
 * HashBinding root with version 1.0 and one child per value in a fixed order, and FromXmlElement
 * reads the same child names back. Parcel writing and reading use the same order of four strings.
 * All values stay strings; nothing here parses or checks them.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;

public class SignOnPhoneHashBinding implements Parcelable, IBinding,
        Serializable
{
    private static final long serialVersionUID = -5773424939388601699L;

    /**
     * Element names shared by the XML writer and reader; renaming one changes both directions.
     */
    public final static String XmlHash = "Hash";
    public final static String XmlDigestAlgorithm = "DigestAlgorithm";
    public final static String XmlOffset = "Offset";
    public final static String XmlCount = "Count";

    private String mHash;
    private String mDigestAlgorithm;
    private String mOffset;
    private String mCount;

    public SignOnPhoneHashBinding()
    {
    }

    /**
     * Always adds all four children, whatever the field values.
     */
    @Override
    public Document toJDomDocument() throws ParserConfigurationException,
            FactoryConfigurationError
    {

        Element root = new Element("HashBinding");
        root.setAttribute("version", "1.0");

        Document document = new Document(root);

        Element hashElement = new Element(XmlHash);
        // The attribute only labels the text; mHash is stored as given and is not encoded here.
        hashElement.setAttribute("encoding", "Base64");
        hashElement.setText(mHash);
        root.addContent(hashElement);

        Element algElement = new Element(XmlDigestAlgorithm);
        algElement.setText(mDigestAlgorithm);
        root.addContent(algElement);

        Element offsetElement = new Element(XmlOffset);
        offsetElement.setText(mOffset);
        root.addContent(offsetElement);

        Element countElement = new Element(XmlCount);
        countElement.setText(mCount);
        root.addContent(countElement);

        return document;
    }

    /**
     * getChildTextTrim returns null for a missing child, so absent elements leave the field null;
     * the root name and version are not checked, and a null element throws NullPointerException.
     */
    public static SignOnPhoneHashBinding FromXmlElement(Element element)
            throws IllegalArgumentException, NullPointerException
    {
        SignOnPhoneHashBinding binding = new SignOnPhoneHashBinding();
        binding.mHash = element.getChildTextTrim(XmlHash);
        binding.mDigestAlgorithm = element.getChildTextTrim(XmlDigestAlgorithm);
        binding.mOffset = element.getChildTextTrim(XmlOffset);
        binding.mCount = element.getChildTextTrim(XmlCount);
        return binding;
    }

    public static final Parcelable.Creator<SignOnPhoneHashBinding> CREATOR = new Parcelable.Creator<SignOnPhoneHashBinding>()
    {
        public SignOnPhoneHashBinding createFromParcel(Parcel parcel)
        {
            return new SignOnPhoneHashBinding(parcel);
        }

        public SignOnPhoneHashBinding[] newArray(int size)
        {
            return new SignOnPhoneHashBinding[size];
        }
    };

    /**
     * Read order hash, algorithm, offset, count must match writeToParcel.
     */
    public SignOnPhoneHashBinding(Parcel parcel)
    {
        mHash = parcel.readString();
        mDigestAlgorithm = parcel.readString();
        mOffset = parcel.readString();
        mCount = parcel.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mHash);
        dest.writeString(mDigestAlgorithm);
        dest.writeString(mOffset);
        dest.writeString(mCount);
    }
}
