/*
 * Wraps one transaction identifier string and moves it between a JDOM document with a
 * TransactionBinding root, a JDOM element and a Parcel. toJDomDocument and FromXmlElement use the
 * same child name, and the Parcel holds the single string.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;

public class SignOnPhoneTransactionBinding implements Parcelable, IBinding, Serializable
{
    private static final long serialVersionUID = -2063138392890153102L;

    /**
     * Child element name shared by the XML writer and reader.
     */
    public final static String XmlIdentifier = "TransactionIdentifier";

    private String mTransactionIdentifier;

    public SignOnPhoneTransactionBinding()
    {

    }

    @Override
    public Document toJDomDocument() throws ParserConfigurationException, FactoryConfigurationError
    {
        Element root = new Element("TransactionBinding");
        root.setAttribute("version", "1.0");

        Document document = new Document(root);

        // The child is left out for a null or empty identifier, so an empty string read back
        // through FromXmlElement becomes null.
        if (mTransactionIdentifier != null && mTransactionIdentifier.length() > 0)
        {
            Element transactionIdElement = new Element(XmlIdentifier);
            transactionIdElement.setText(mTransactionIdentifier);
            root.addContent(transactionIdElement);
        }

        return document;
    }

    public static SignOnPhoneTransactionBinding FromXmlElement(Element element) throws IllegalArgumentException,
            NullPointerException
    {
        SignOnPhoneTransactionBinding binding = new SignOnPhoneTransactionBinding();
        // Trimmed text, or null when the child is absent; a null element throws
        // NullPointerException.
        binding.mTransactionIdentifier = element.getChildTextTrim(XmlIdentifier);
        return binding;
    }

    public static final Parcelable.Creator<SignOnPhoneTransactionBinding> CREATOR = new Parcelable.Creator<SignOnPhoneTransactionBinding>()
    {
        public SignOnPhoneTransactionBinding createFromParcel(Parcel parcel)
        {
            return new SignOnPhoneTransactionBinding(parcel);
        }

        public SignOnPhoneTransactionBinding[] newArray(int size)
        {
            return new SignOnPhoneTransactionBinding[size];
        }
    };

    /**
     * Reads the one string writeToParcel writes.
     */
    public SignOnPhoneTransactionBinding(Parcel parcel)
    {
        mTransactionIdentifier = parcel.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mTransactionIdentifier);
    }
}
