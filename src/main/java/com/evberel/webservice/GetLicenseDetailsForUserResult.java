/*
 * Holds the license details returned for a user: a maximum device count plus four parallel string
 * arrays with one entry per active license. The JDOM constructor parses the response, drops
 * inactive licenses, collects the rest in lists and then copies them into arrays. The Parcel
 * constructor and writeToParcel let Android pass the result between components, writing and
 * reading the count and the four arrays in the same order.
 */
package com.evberel.webservice;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.jdom2.Element;

public class GetLicenseDetailsForUserResult implements Parcelable
{
	private int maxDevices;
	private String[] clientIdentifiers;
	private String[] productString;
	private String[] productVersionString;
	private String[] productMaxReleaseDate;
	/**
	 * These working lists are filled only by the XML constructor and are not parcelled, so an
	 * instance rebuilt from a Parcel has them empty.
	 */
	private ArrayList clientIdentifierList = new ArrayList();
	private ArrayList productStringList = new ArrayList();
	private ArrayList productVersionStringList = new ArrayList();
	private ArrayList productMaxReleaseDateList = new ArrayList();

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match the read order in the Parcel constructor: count first, then
		// client IDs, product strings, versions and release dates.
		dest.writeInt(maxDevices);
		dest.writeStringArray(clientIdentifiers);
		dest.writeStringArray(productString);
		dest.writeStringArray(productVersionString);
		dest.writeStringArray(productMaxReleaseDate);
	}

	public static final Parcelable.Creator<GetLicenseDetailsForUserResult> CREATOR = new Parcelable.Creator()
	{
		@Override
		public final Object createFromParcel(Parcel in)
		{
			return new GetLicenseDetailsForUserResult(in);
		}

		@Override
		public final Object[] newArray(int size)
		{
			return new GetLicenseDetailsForUserResult[size];
		}
	};

	public GetLicenseDetailsForUserResult(Parcel in)
	{
		maxDevices = in.readInt();
		clientIdentifiers = in.createStringArray();
		productString = in.createStringArray();
		productVersionString = in.createStringArray();
		productMaxReleaseDate = in.createStringArray();
	}

	@SuppressLint("NewApi")
	public GetLicenseDetailsForUserResult(Element xmlRootNode)
	{
		// MaxDevices must be integer text. Otherwise parseInt throws NumberFormatException and no
		// object is built.
		maxDevices = Integer.parseInt(xmlRootNode.getChild("GetLicenseDetailsForUserResult").getChildText("MaxDevices"));

		for (Element license : xmlRootNode.getChild("GetLicenseDetailsForUserResult").getChild("Licenses")
				.getChildren("LicenseMetaData"))
		{
			String clientIdentifier = license.getChildText("ClientIdentifier");
			String productString = license.getChildText("ProductString");
			String productVersionString = license.getChildText("ProductVersionString");
			String productMaxReleaseDate = license.getChildText("ProductMaxReleaseDate");

			// Only an Active text of exactly "1" keeps a license. For example, three licenses with
			// Active 1, 0 and 1 yield arrays of length 2 holding the first and third.
			boolean active = license.getChildText("Active").equals("1");

			if (active)
			{
				clientIdentifierList.add(clientIdentifier);
				productStringList.add(productString);
				productVersionStringList.add(productVersionString);
				productMaxReleaseDateList.add(productMaxReleaseDate);
			}
		}
		// Each kept license adds once to each of the four lists, so the arrays share indices:
		// entry i of every array describes the same license.
		clientIdentifiers = (String[]) clientIdentifierList
				.toArray(new String[clientIdentifierList.size()]);
		productString = (String[]) productStringList.toArray(new String[productStringList.size()]);
		productVersionString = (String[]) productVersionStringList.toArray(new String[productVersionStringList
				.size()]);
		productMaxReleaseDate = (String[]) productMaxReleaseDateList
				.toArray(new String[productMaxReleaseDateList.size()]);
	}

	public int getMaxDevices()
	{
		return maxDevices;
	}

	public String[] getClientIdentifiers()
	{
		return clientIdentifiers;
	}

	public String[] getProductString()
	{
		return productString;
	}

	public String[] getProductVersionString()
	{
		return productVersionString;
	}

	public String[] getProductMaxReleaseDate()
	{
		return productMaxReleaseDate;
	}
}
