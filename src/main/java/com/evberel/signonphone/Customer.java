/*
 * Holds one customer's branding: a name, a server URL, six ARGB colours and a logo file with its
 * version. It can be built from a deep-link Uri, a JDOM XML element, a plain URL with the default
 * colours, a Parcel or a Java object stream. The Parcel path and the object-stream path each write
 * and read the same ten fields in one fixed order, so each reading side must mirror its writing
 * side exactly. mUseCompletePath and mCustomerValid are left out of both, so they are not carried
 * across a Parcel or stream.
 */
package com.evberel.signonphone;

import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class Customer implements Parcelable, Serializable {

	private static final long serialVersionUID = -3900017131436893192L;

	/**
	 * The constant names are compared with the id attribute of each c child in the Element
	 * constructor.
	 */
	private enum ID {
		bg, text, buttonbg, buttonfg, sigbuttonbg, sigbuttonfg, logo
	};

	public static final String CUSTOM_URL_NAME = "CustomURL";

	/**
	 * These are public and non-final: the URL constructor copies whatever they hold at
	 * construction time, so changing them affects only Customers built afterwards.
	 */
	public static int sDefaultBG = Color.parseColor("#FFFFFFFF");
	public static int sDefaultText = Color.parseColor("#FF000000");
	public static int sDefaultButtonBg = Color.parseColor("#FF662264");
	public static int sDefaultButtonFg = Color.parseColor("#FFFFFFFF");
	public static int sDefaultSigButtonBg = Color.parseColor("#FF662264");
	public static int sDefaultSigButtonFg = Color.parseColor("#FFFFFFFF");

	public String mCustomerName = null;
	public String mCustomerURL = null;
	public int mBG = 0;
	public int mText = 0;
	public int mButtonBg = 0;
	public int mButtonFg = 0;
	public int mSigButtonBg = 0;
	public int mSigButtonFg = 0;
	public String mLogoFileName = null;
	public int mLogoVersion = 0;

	public boolean mUseCompletePath = false;

	/**
	 * Only the Uri constructor clears this, when a parameter fails to parse; every other
	 * constructor leaves it true.
	 */
	public boolean mCustomerValid = true;

	public Customer(Uri uri) {
		// getQueryParameter returns null for a missing key, so "#" + null gives "#null", which
		// parseColor rejects. The catch then marks the customer invalid, and fields assigned
		// before the failing one keep their values: a missing c_text still leaves the name, URL
		// and mBG set.
		try {
			mCustomerName = uri.getQueryParameter("fn");
			mCustomerURL = uri.getQueryParameter("server");
			mBG = Color.parseColor("#" + uri.getQueryParameter("c_bg"));
			mText = Color.parseColor("#" + uri.getQueryParameter("c_text"));
			mButtonBg = Color.parseColor("#"
					+ uri.getQueryParameter("c_buttonbg"));
			mButtonFg = Color.parseColor("#"
					+ uri.getQueryParameter("c_buttonfg"));
			mSigButtonBg = Color.parseColor("#"
					+ uri.getQueryParameter("c_sigbuttonbg"));
			mSigButtonFg = Color.parseColor("#"
					+ uri.getQueryParameter("c_sigbuttonfg"));
			mLogoFileName = uri.getQueryParameter("i_logo");
			mLogoVersion = 0;
			// Only this path sets the flag; the other constructors leave it false.
			mUseCompletePath = true;

		} catch (Exception e) {
			mCustomerValid = false;
		}
	}

	public Customer(Element customerElement) {
		mCustomerName = customerElement.getAttributeValue("fn");
		mCustomerURL = customerElement.getAttributeValue("url");
		List<Element> colorElements = customerElement.getChildren("c");
		// Ids that match no constant are ignored, and a colour whose c child is absent stays 0. A
		// c child without an id attribute makes id null and throws here. Values must already carry
		// the leading #, unlike on the Uri path.
		for (int i = 0; i < colorElements.size(); i++) {
			String id = colorElements.get(i).getAttributeValue("id");
			if (id.equals(ID.bg.toString())) {
				mBG = Color.parseColor(colorElements.get(i).getAttributeValue(
						"value"));
			} else if (id.equals(ID.text.toString())) {
				mText = Color.parseColor(colorElements.get(i).getAttributeValue(
						"value"));
			} else if (id.equals(ID.buttonbg.toString())) {
				mButtonBg = Color.parseColor(colorElements.get(i).getAttributeValue(
						"value"));
			} else if (id.equals(ID.buttonfg.toString())) {
				mButtonFg = Color.parseColor(colorElements.get(i).getAttributeValue(
						"value"));
			} else if (id.equals(ID.sigbuttonbg.toString())) {
				mSigButtonBg = Color.parseColor(colorElements.get(i).getAttributeValue(
						"value"));
			} else if (id.equals(ID.sigbuttonfg.toString())) {
				mSigButtonFg = Color.parseColor(colorElements.get(i).getAttributeValue(
						"value"));
			}
		}

		// There is no catch here: a missing i child, or a version that is not an integer, throws
		// out of the constructor instead of clearing mCustomerValid.
		Element image = customerElement.getChild("i");
		mLogoFileName = image.getAttributeValue("path");
		mLogoVersion = Integer.parseInt(image.getAttributeValue("version"));
	}

	/**
	 * Reads in the exact order writeToParcel writes, so any change to one must be mirrored in the
	 * other.
	 */
	public Customer(Parcel in) {
		mCustomerName = in.readString();
		mCustomerURL = in.readString();
		mBG = in.readInt();
		mText = in.readInt();
		mButtonBg = in.readInt();
		mButtonFg = in.readInt();
		mSigButtonBg = in.readInt();
		mSigButtonFg = in.readInt();
		mLogoFileName = in.readString();
		mLogoVersion = in.readInt();
	}

	public Customer(String url) {
		mCustomerName = CUSTOM_URL_NAME;
		mCustomerURL = url;
		mBG = sDefaultBG;
		mText = sDefaultText;
		mButtonBg = sDefaultButtonBg;
		mButtonFg = sDefaultButtonFg;
		mSigButtonBg = sDefaultSigButtonBg;
		mSigButtonFg = sDefaultSigButtonFg;
		mLogoFileName = null;
		mLogoVersion = 0;
	}

	/**
	 * Returns null, not an empty list, for null or empty input; any element that is not a Customer
	 * throws ClassCastException at the cast.
	 */
	public static ArrayList<Customer> convertParcelableArrayArrayList2CustomerArrayList(
			ArrayList<Parcelable> list) {
		if (list == null) {
			return null;
		}
		if (list.size() <= 0) {
			return null;
		}
		ArrayList<Customer> customerArrayList = new ArrayList<Customer>();
		for (Parcelable parc : list) {
			customerArrayList.add((Customer) parc);
		}

		return customerArrayList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mCustomerName);
		dest.writeString(mCustomerURL);
		dest.writeInt(mBG);
		dest.writeInt(mText);
		dest.writeInt(mButtonBg);
		dest.writeInt(mButtonFg);
		dest.writeInt(mSigButtonBg);
		dest.writeInt(mSigButtonFg);
		dest.writeString(mLogoFileName);
		dest.writeInt(mLogoVersion);
	}

	/**
	 * The Creator uses the raw type, but newArray still builds a Customer[].
	 */
	public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator() {

		@Override
		public Customer createFromParcel(Parcel source) {
			return new Customer(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new Customer[size];
		}
	};

	/**
	 * The custom serialized form writes the strings as objects and the colours and version as
	 * ints, in the order readObject reads them.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeObject(mCustomerName);
		stream.writeObject(mCustomerURL);
		stream.writeInt(mBG);
		stream.writeInt(mText);
		stream.writeInt(mButtonBg);
		stream.writeInt(mButtonFg);
		stream.writeInt(mSigButtonBg);
		stream.writeInt(mSigButtonFg);
		stream.writeObject(mLogoFileName);
		stream.writeInt(mLogoVersion);
	}

	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		mCustomerName = (String) stream.readObject();
		mCustomerURL = (String) stream.readObject();
		mBG = stream.readInt();
		mText = stream.readInt();
		mButtonBg = stream.readInt();
		mButtonFg = stream.readInt();
		mSigButtonBg = stream.readInt();
		mSigButtonFg = stream.readInt();
		mLogoFileName = (String) stream.readObject();
		mLogoVersion = stream.readInt();
	}
}
