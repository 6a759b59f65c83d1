/*
 * Carries the identifiers that go with a web-service request: user, client and transaction ids, a
 * flag asking for workstep information, and a server key. Instances come from explicit values,
 * from device ids plus a fresh random transaction id, from another instance, from a Parcel or from
 * an XML element. Every route except the Parcel one detects the device's first non-loopback IP
 * address. ToXml writes the fields together with product name, version, release date and that IP
 * address, while FromXmlElement reads back only the three ids and the flag. Parcel transfer also
 * carries just those four values, in the order writeToParcel writes them.
 */
package com.evberel.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.XmlHandling;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.ui.DocumentImage;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.conn.util.InetAddressUtils;
import org.jdom2.Element;

public class TransactionInformation implements Parcelable, Serializable {

    // XML definition
    public final static String XmlName = "TransactionInformation";
    public static final String XmlNameUserId = "UserId";
    public static final String XmlNameClientId = "ClientId";
    public static final String XmlNameTransactionId = "TransactionId";
    public static final String XmlNameReturnWorkstepInfo = "ReturnWorkstepInfo";
    public static final String XmlNameProductName = "ProductName";
    public static final String XmlNameProductVersion = "ProductVersion";
    public static final String XmlNameProductReleaseDate = "ProductReleaseDate";
    public static final String XmlNameIpAddress = "IpAddress";
    public static final String XmlRootNode = "TransactionInformation";
    /**
     * Written into the ProductName element by ToXml and shared by all instances; being static, it
     * is not part of the Serializable state.
     */
    public static String mNameProductName;

    private static final long serialVersionUID = 813523908125189503L;
    public String mUserId;
    public String mClientId;
    public String mTransactionId;
    public boolean mReturnWorkstepInfo;
    /**
     * Detected when the no-argument constructor runs; set and writeToParcel do not copy it, so
     * each copy holds its own detected address.
     */
    private String mIpAddress;
    /**
     * Passed as the key to the license preference lookup in ToXml; it stays empty unless a
     * constructor or set supplies a value.
     */
    private String mServer = "";

    public static final Creator<TransactionInformation> CREATOR = new Creator<TransactionInformation>() {
        public TransactionInformation createFromParcel(Parcel in) {
            return new TransactionInformation(in);
        }

        public TransactionInformation[] newArray(int size) {
            return new TransactionInformation[size];
        }
    };

    private static String getLocalIpAddress() {
        String ipAddress = "127.0.0.1";
        try {
            Iterator<NetworkInterface> interfaceIterator = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
            join:
            while (interfaceIterator.hasNext()) {
                NetworkInterface networkInterface = interfaceIterator.next();
                Iterator<InetAddress> addrIterator = Collections.list(networkInterface.getInetAddresses()).iterator();
                while (addrIterator.hasNext()) {
                    InetAddress inetAddress = addrIterator.next();
                    if (!inetAddress.isLoopbackAddress()) {
                        // Upper-casing normalizes IPv6 hex digits: fe80::a1%wlan0 becomes
                        // FE80::A1%WLAN0, and the scope suffix is then cut so the result is
                        // FE80::A1.
                        ipAddress = inetAddress.getHostAddress().toUpperCase(Locale.ENGLISH);
                        if (InetAddressUtils.isIPv4Address(ipAddress)) {
                            break join;
                        }
                        else {
                            int delim = ipAddress.indexOf('%'); // drop IPv6 scope id suffix
                            if(delim >= 0) {
                                ipAddress = ipAddress.substring(0, delim);
                            }
                            break join;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null interface enumeration passed to Collections.list,
            // keeps whatever ipAddress held at that moment.
            e.printStackTrace();
        }
        return ipAddress;
    }

    public TransactionInformation() {
        mIpAddress = getLocalIpAddress();
    }

    /**
     * Stores the values exactly as given; the IP address comes from this().
     */
    public TransactionInformation(String userId, String clientId, String transactionId, boolean returnWorkstepInfo, String server) {
        this();

        mUserId = userId;
        mClientId = clientId;
        mTransactionId = transactionId;
        mReturnWorkstepInfo = returnWorkstepInfo;
        mServer = server;
    }

    public TransactionInformation(String server) {
        this();

        // The ids come from the device id helpers, and each instance gets a new random transaction
        // id, so two instances built this way differ in mTransactionId.
        mUserId = DeviceUuidFactory.getUserIdAsString();
        mClientId = DeviceUuidFactory.getDeviceIdAsString();
        mTransactionId = DeviceUuidFactory.generateRandomUUIDString();
        mReturnWorkstepInfo = true;
        mServer = server;
    }

    /**
     * Calls this() first so the copy detects its own IP address, then copies the other five fields
     * through set.
     */
    public TransactionInformation(TransactionInformation transactionInformation) {
        this();
        set(transactionInformation);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with the boolean arriving
     * as a one-element array. This constructor does not call this(), so no IP lookup happens and
     * mServer keeps its empty default.
     */
    public TransactionInformation(Parcel in) {
        mUserId = in.readString();
        mClientId = in.readString();
        mTransactionId = in.readString();
        boolean[] arrayBoolean = new boolean[1];
        in.readBooleanArray(arrayBoolean);
        mReturnWorkstepInfo = arrayBoolean[0];
    }

    /**
     * Parses the text with XmlHandling and leaves all validation to FromXmlElement.
     */
    public static TransactionInformation FromXMLString(String xmlAsString){
        Element element = XmlHandling.FromXmlString(xmlAsString);
        return FromXmlElement(element);
    }

    public static TransactionInformation FromXmlElement(Element transactionInformationElement) {
        // The instance is created before validation, so the IP lookup runs even for input that is
        // then rejected with IllegalArgumentException.
        TransactionInformation tranInf = new TransactionInformation();

        if (transactionInformationElement == null){
            throw new IllegalArgumentException("Parsing TransactionInformationAsString: transactionInformationElement is null!");
        }

        if (!transactionInformationElement.getName().equals(XmlRootNode)){
            throw new IllegalArgumentException("Parsing TransactionInformationAsString: Wrong Root Element found: "+transactionInformationElement.getName());
        }

        if (transactionInformationElement.getChildren().isEmpty()){
            throw new IllegalArgumentException("Parsing TransactionInformationAsString: No child nodes");
        }

        // A missing UserId, ClientId or TransactionId child leaves the matching field null.
        // mServer is never read from XML and stays empty.
        tranInf.mUserId = transactionInformationElement.getChildTextTrim(TransactionInformation.XmlNameUserId);
        tranInf.mClientId = transactionInformationElement.getChildTextTrim(TransactionInformation.XmlNameClientId);
        tranInf.mTransactionId = transactionInformationElement.getChildTextTrim(TransactionInformation.XmlNameTransactionId);

        String tmpRetWorkflowInfo = transactionInformationElement.getChildTextTrim(TransactionInformation.XmlNameReturnWorkstepInfo);

        // Only the trimmed text 1 gives true; 0, true or any other text gives false, mirroring the
        // 1/0 that ToXml writes.
        tranInf.mReturnWorkstepInfo = tmpRetWorkflowInfo.equalsIgnoreCase("1");

        return tranInf;
    }

    /**
     * Copies five fields but not mIpAddress, which stays as detected for this instance.
     */
    public void set(TransactionInformation transactionInformation) {
        mUserId = transactionInformation.mUserId;
        mClientId = transactionInformation.mClientId;
        mTransactionId = transactionInformation.mTransactionId;
        mReturnWorkstepInfo = transactionInformation.mReturnWorkstepInfo;
        mServer = transactionInformation.mServer;
    }

    /**
     * Returns an independent instance through the copy constructor; clone delegates here instead
     * of calling Object.clone.
     */
    public TransactionInformation backup() {
        return new TransactionInformation(this);
    }

    @Override
    public TransactionInformation clone() {
        return backup();
    }

    public Element ToXml() {

        Element transactionInformation = new Element(XmlRootNode);
        {
            // build TransactionInformation data
            Element eUserId = new Element(XmlNameUserId);
            // The UserId text is not taken from mUserId directly: mServer is passed as the key and
            // mUserId as the default to the license preference getString, so a value stored under
            // that server key can take its place.
            eUserId.setText(DocumentImage.getLicensePreference().getString(mServer, mUserId));
            transactionInformation.addContent(eUserId);

            Element eClientId = new Element(XmlNameClientId);
            eClientId.setText(mClientId);
            transactionInformation.addContent(eClientId);

            Element eTransactionId = new Element(XmlNameTransactionId);
            eTransactionId.setText(mTransactionId);
            transactionInformation.addContent(eTransactionId);

            Element eReturnWorkstepInfo = new Element(XmlNameReturnWorkstepInfo);
            eReturnWorkstepInfo.setText(mReturnWorkstepInfo ? "1" : "0");
            transactionInformation.addContent(eReturnWorkstepInfo);

            Element eProductName = new Element(XmlNameProductName);
            eProductName.setText(TransactionInformation.mNameProductName);
            transactionInformation.addContent(eProductName);

            Element eProductVersion = new Element(XmlNameProductVersion);
            eProductVersion.setText (DocumentImage.getAppVersion());
            transactionInformation.addContent(eProductVersion);

            Element eProductReleaseDate = new Element(XmlNameProductReleaseDate);
            String releaseDate = DocumentImage.getAppBuildDate();
            eProductReleaseDate.setText(releaseDate);
            transactionInformation.addContent(eProductReleaseDate);

            Element eIpAddress = new Element(XmlNameIpAddress);
            eIpAddress.setText(mIpAddress);
            transactionInformation.addContent(eIpAddress);

        }

        return transactionInformation;
    }

    public String toXMLString(){
        return XmlHandling.elementToString(ToXml());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the three ids and the flag, so mServer and mIpAddress are not parceled. The
     * order must match the Parcel constructor.
     */
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeString(mUserId);
        destination.writeString(mClientId);
        destination.writeString(mTransactionId);
        boolean[] arrayBoolean = {mReturnWorkstepInfo};
        destination.writeBooleanArray(arrayBoolean);
    }

    /**
     * Returns null, not an empty Vector, for a null or empty array. Any element that is not a
     * TransactionInformation throws ClassCastException at the cast.
     */
    public static Vector<TransactionInformation> convertParcelableArray2Vector(
            Parcelable[] sourceArray) {
        if (sourceArray != null && sourceArray.length > 0) {
            Vector<TransactionInformation> tmpVector = new Vector<TransactionInformation>();
            for (Parcelable tmpParcelable : sourceArray) {
                tmpVector.add((TransactionInformation) tmpParcelable);
            }
            return tmpVector;
        } else {
            return null;
        }
    }

}
