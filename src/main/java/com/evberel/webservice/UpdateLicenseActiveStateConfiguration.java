/*
 * Builds the XML text that reports a license's active state for one client and product. The
 * constructor only stores values. toXMLString then creates a root element with six children in a
 * fixed order, ending with ActiveState, and converts it to a string through XmlHandling.
 */
package com.evberel.webservice;

import com.evberel.helper.XmlHandling;

import org.jdom2.Element;

public class UpdateLicenseActiveStateConfiguration {

    public static final String XmlRootNode = "UpdateLicenseActiveStateConfiguration";
    public static final String XmlNameEmail = "Email";
    public static final String XmlNameProductString = "ProductString";
    public static final String XmlNameProductVersionString = "ProductVersionString";
    public static final String XmlNameProductReleaseDate = "ProductReleaseDate";
    public static final String XmlNameClientIdentifier = "ClientIdentifier";
    public static final String XmlNameActiveState = "ActiveState";

    /**
     * The literal form of the ActiveState element, exactly as toXMLString emits it when
     * activeState is false.
     */
    public static final String XmlContentActiveStateDisabled = "<ActiveState>0</ActiveState>";

    public static String PLATFORM_ID = "Android";
    private String email;
    private String productString;
    private String productVersionString;
    private String productReleaseDate;
    private String clientIdentifier;

    // false => "0", true => "1"
    private boolean activeState;

    /**
     * Arguments arrive in a different order from the XML. clientID is the first parameter here,
     * but ClientIdentifier is written fifth, so callers must match values by parameter position,
     * not by element order.
     */
    public UpdateLicenseActiveStateConfiguration(String clientID, String email, String productString, String productVersionString, String productReleaseDate, boolean activeState) {
        this.clientIdentifier = clientID;
        this.email = email;
        this.activeState = activeState;
        this.productString = productString;
        this.productVersionString = productVersionString;
        this.productReleaseDate = productReleaseDate;
    }

    /**
     * Each call builds a fresh element tree from the current fields, so repeated calls on an
     * unchanged instance give the same text.
     */
    public String toXMLString() {
        Element updateLicenseActiveStateConfiguration = new Element(XmlRootNode);

        {
            Element eEmail = new Element(XmlNameEmail);
            eEmail.setText(email);
            updateLicenseActiveStateConfiguration.addContent(eEmail);

            Element eProductString = new Element(XmlNameProductString);
            eProductString.setText(productString);
            updateLicenseActiveStateConfiguration.addContent(eProductString);

            Element eProductVersionString = new Element(XmlNameProductVersionString);
            eProductVersionString.setText(productVersionString);
            updateLicenseActiveStateConfiguration.addContent(eProductVersionString);

            Element eProductReleaseDate = new Element(XmlNameProductReleaseDate);
            eProductReleaseDate.setText(productReleaseDate);
            updateLicenseActiveStateConfiguration.addContent(eProductReleaseDate);

            Element eClientIdentifier = new Element(XmlNameClientIdentifier);
            eClientIdentifier.setText(clientIdentifier);
            updateLicenseActiveStateConfiguration.addContent(eClientIdentifier);

            Element eActiveState = new Element(XmlNameActiveState);
            // The flag becomes 1 or 0. For example, false gives <ActiveState>0</ActiveState>, the
            // same text as XmlContentActiveStateDisabled.
            eActiveState.setText(activeState ? "1" : "0");
            updateLicenseActiveStateConfiguration.addContent(eActiveState);
        }

        return XmlHandling.elementToString(updateLicenseActiveStateConfiguration);
    }
}
