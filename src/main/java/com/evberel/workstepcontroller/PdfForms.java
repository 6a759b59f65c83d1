/*
 * Root of a PDF form definition: a flag saying whether editing is allowed, plus a list of field
 * groups. FromXmlElement builds it from a "pdfForms" element by reading the flag attribute and
 * passing each child element to PdfFormsGroup.FromXmlElement. The Parcel constructor and
 * writeToParcel carry the flag as a one-element boolean array followed by the groups as a
 * Parcelable array, in the same order. getPdfFormsGroup finds a group by its id.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;

public class PdfForms implements Parcelable, Serializable {

	public static final String XmlName = "pdfForms"; //name of the root pdf form node
	public static final String XmlRootNode = XmlName;
	public static final String XmlNameIsEditingAllowed = "isEditingAllowed";
	
	private static final long serialVersionUID = 3727679547822776367L;

	private boolean mIsEditingAllowed;
	/**
	 * Stays null until FromXmlElement, the Parcel constructor or the setter assigns a list.
	 */
	private ArrayList<PdfFormsGroup> mPdfFormsGroups;

	public PdfForms() {
	}

	public ArrayList<PdfFormsGroup> getPdfFormsGroups() {
		return mPdfFormsGroups;
	}

	public void setPdfFormsGroups(ArrayList<PdfFormsGroup> pdfFormsGroups) {
		this.mPdfFormsGroups = pdfFormsGroups;
	}

	public boolean isEditingAllowed() {
		return mIsEditingAllowed;
	}

	public void setEditingAllowed(boolean isEditingAllowed) {
		this.mIsEditingAllowed = isEditingAllowed;
	}

	/**
	 * Linear search that returns the first group whose id equals groupId, or null if no group
	 * matches.
	 */
	public PdfFormsGroup getPdfFormsGroup(final String groupId) {

		PdfFormsGroup result = null;

		for (PdfFormsGroup pdfFormsGroup : mPdfFormsGroups) {
			if (pdfFormsGroup.getId().equals(groupId)) {
				result = pdfFormsGroup;
				break;
			}
		}

		return result;
	}

	/**
	 * The root name is checked before the try, so a wrong name gives its own message. Inside the
	 * try, a missing attribute or any exception from group parsing is reported as
	 * IllegalArgumentException. The flag is true only for "1", ignoring case.
	 */
	public static PdfForms FromXmlElement(Element pdfFormsElement)
			throws IllegalArgumentException, UnsupportedWorkstepinformationException,
			InvalidWorkstepinformationException {

		PdfForms result = new PdfForms();

		if (!pdfFormsElement.getName().equals(XmlName)) {
			throw new IllegalArgumentException("Parsing PdfForms: Wrong Root Element found: "
					+ pdfFormsElement.getName());
		}

		try {
			result.setEditingAllowed(pdfFormsElement.getAttributeValue(XmlNameIsEditingAllowed).equalsIgnoreCase("1"));

			List<Element> xmlPdfFormsGroupNodes = pdfFormsElement.getChildren();
			if (xmlPdfFormsGroupNodes != null) {

				ArrayList<PdfFormsGroup> currentPdfFormsGroups = new ArrayList<PdfFormsGroup>();

				for (int i = 0; i < xmlPdfFormsGroupNodes.size(); i++) {
					PdfFormsGroup pdfFormsGroup = PdfFormsGroup.FromXmlElement(xmlPdfFormsGroupNodes.get(i));
					currentPdfFormsGroups.add(pdfFormsGroup);
				}

				result.setPdfFormsGroups(currentPdfFormsGroups);
			}

		} catch (Exception e) {
			e.getLocalizedMessage();
			throw new IllegalArgumentException("Parsing pdfFormsElement: incorrect.");
		}

		return result;
	}

	/**
	 * Android uses this creator to rebuild PdfForms objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<PdfForms> CREATOR = new Parcelable.Creator<PdfForms>() {
		@Override
		public PdfForms createFromParcel(Parcel in) {
			return new PdfForms(in);
		}

		@Override
		public PdfForms[] newArray(int size) {
			return new PdfForms[size];
		}
	};

	/**
	 * Reads in the order writeToParcel writes: the flag array first, then the group array, using
	 * PdfFormsGroup's class loader.
	 */
	public PdfForms(Parcel in) {

		boolean[] bArray = new boolean[1];
		in.readBooleanArray(bArray);
		this.mIsEditingAllowed = bArray[0];

		Parcelable[] objArray = in.readParcelableArray(PdfFormsGroup.class.getClassLoader());
		this.mPdfFormsGroups = PdfFormsGroup
				.convertParcelableArrayList2PdfFormsGroupArrayList(new ArrayList<Parcelable>(Arrays.asList(objArray)));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		boolean[] bArray = new boolean[1];
		bArray[0] = mIsEditingAllowed;
		dest.writeBooleanArray(bArray);

		// toArray fills the presized array, giving the Parcelable[] that writeParcelableArray
		// needs.
		Parcelable[] tempParcelable = new Parcelable[mPdfFormsGroups.size()];
		tempParcelable = mPdfFormsGroups.toArray(tempParcelable);
		dest.writeParcelableArray(tempParcelable, flags);
	}

	/**
	 * Gives null, not an empty list, for null or empty input; elements that are not PdfForms throw
	 * ClassCastException.
	 */
	public static ArrayList<PdfForms> convertParcelableArrayList2PdfFormsArrayList(ArrayList<Parcelable> inputObjects) {

		ArrayList<PdfForms> result = null;

		if (inputObjects != null && inputObjects.size() > 0) {
			result = new ArrayList<PdfForms>();
			for (Parcelable parcelable : inputObjects) {
				result.add((PdfForms) parcelable);
			}
		}

		return result;
	}

}
