/*
 * Models one group of PDF form fields as an ordered field list plus radio button groups. The
 * groups index, by group name, the RadioButton entries of that same list. FromXmlElement builds it
 * from a pdfFormsGroup element by handing each child to the field class named after it, then
 * orders the fields. The Parcel constructor and writeToParcel move it between Android components,
 * and toXmlElement writes it back inside a fillFormsGroupConfiguration wrapper. The on-screen
 * methods forward to every field, and getRadioButtonGroup creates groups on demand, so a lookup
 * also registers.
 */
package com.evberel.workstepcontroller;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.PdfFormFieldComparator;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class PdfFormsGroup implements Parcelable, Serializable {
	private static final long serialVersionUID = 541665095173800853L;

	public static final String XmlRootNode = "pdfFormsGroup";
	public static final String XmlName = "pdfFormsGroup";
	public static final String XmlNameId = "id";
	public static final String XmlNameConfig = "fillFormsGroupConfiguration";
	public static final String XmlNameIgnoreException = "ignoreException";
	/**
	 * Display order of the fields; stays null after the no-argument constructor until
	 * setFormFields is called.
	 */
	private ArrayList<PdfFormField> mFormFields;
	private String mId;
	private boolean mIsEnabled;
	private boolean mIsFinished;

	/**
	 * One entry per distinct group name; each group's list shares RadioButton instances with
	 * mFormFields, so a check made through either is seen by both.
	 */
	private ArrayList<RadioButtonGroup> mRadioButtonGroups;

	public PdfFormsGroup() {
		mIsFinished = false;
		mRadioButtonGroups = new ArrayList<RadioButtonGroup>();
	}

	/**
	 * Reads in exactly the order writeToParcel writes: id, field array, group array, then the two
	 * flags.
	 */
	public PdfFormsGroup(Parcel in) {
		mId = in.readString();

		Parcelable[] pInFormFields = in.readParcelableArray(PdfFormField.class.getClassLoader());
		mFormFields = PdfFormField.convertParcelableArrayList2PdfFormFieldArrayList((new ArrayList<Parcelable>(Arrays.asList(pInFormFields))));

		// readParcelableArray builds new objects for every entry, so these groups arrive holding
		// button copies distinct from the instances in mFormFields.
		Parcelable[] pInFormFieldsRBG = in.readParcelableArray(RadioButtonGroup.class.getClassLoader());
		mRadioButtonGroups = RadioButtonGroup.convertParcelableArrayList2RadioButtonGroupArrayList((new ArrayList<Parcelable>(Arrays.asList(pInFormFieldsRBG))));
		// The converter returns null for an empty array, so a form without radio groups falls back
		// to an empty list.
		if (mRadioButtonGroups == null) {
			mRadioButtonGroups = new ArrayList<RadioButtonGroup>();
		}
		// The groups must hold the same button instances as the field list.
		for (RadioButtonGroup curRBG : mRadioButtonGroups) {
			// Dropping the copies and refilling from mFormFields below relinks each group to the
			// field instances; a group with no matching button in the field list is left empty.
			curRBG.getRadioButtons().clear();
		}
		if (mFormFields != null) {
			for (PdfFormField formField : mFormFields) {
				if (formField.getClass() == RadioButton.class) {
					RadioButton curRB = (RadioButton) formField;
					getRadioButtonGroup(curRB.getGroupName()).addRadioButton(curRB);
				}
			}
		}

		// Index 0 is the enabled flag and index 1 the finished flag, matching writeToParcel.
		boolean[] bArr = new boolean[2];
		in.readBooleanArray(bArr);
		mIsEnabled = bArr[0];
		mIsFinished = bArr[1];
	}

	public ArrayList<PdfFormField> getFormFields() {
		return mFormFields;
	}

	public void setFormFields(ArrayList<PdfFormField> formFields) {
		mFormFields = formFields;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

	public void setEnabled(boolean enabled) {
		mIsEnabled = enabled;
	}

	public boolean isFinished() {
		return mIsFinished;
	}

	public void setFinished(boolean finished) {
		mIsFinished = finished;
	}

	/**
	 * Returns null for an empty list rather than throwing.
	 */
	public PdfFormField getFirstFormField() {
		if (mFormFields.size() > 0) {
			return mFormFields.get(0);
		}
		return null;
	}

	public void persistOnScreenValues() {
		if (mFormFields != null) {
			for (PdfFormField formField : mFormFields) {
				formField.persistOnScreenValue();
			}
		}
	}

	/**
	 * Stops at the first field whose on-screen value differs from its persisted one.
	 */
	public boolean hasChangedOnScreen() {
		if (mFormFields != null) {
			for (PdfFormField formField : mFormFields) {
				if (formField.hasChangedOnScreen())
					return true;
			}
		}
		return false;
	}

	/**
	 * Copies each field's persisted value into its on-screen state; FromXmlElement calls this once
	 * parsing is done.
	 */
	public void initOnScreenValues() {
		if (mFormFields != null) {
			for (PdfFormField formField : mFormFields) {
				formField.initOnScreenValue();
			}
		}
	}

	/**
	 * Any failure inside, whether an unknown element name or a field parser error, surfaces as
	 * IllegalArgumentException with the generic incorrect message, because the outer handler
	 * catches the inner rethrow and throws again.
	 */
	public static PdfFormsGroup FromXmlElement(Element pdfFormsGroupElement) throws IllegalArgumentException,
			UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
		PdfFormsGroup resultPdfFormsGroup = new PdfFormsGroup();

		if (pdfFormsGroupElement.getName().equals(PdfFormsGroup.XmlRootNode)) {
			if (pdfFormsGroupElement.getChildren().isEmpty())
				throw new IllegalArgumentException("Parsing pdfFormsGroupElement: No child nodes");
			else {
				try {
					resultPdfFormsGroup.setId(pdfFormsGroupElement.getAttributeValue(PdfFormsGroup.XmlNameId));
					List<Element> formFieldElements = pdfFormsGroupElement.getChildren();
					if (formFieldElements != null) {
						ArrayList<PdfFormField> resultFormFields = new ArrayList<PdfFormField>();

						// Field classes are looked up in PdfFormField's package, so every child
						// element name must match a class there.
						String classPath = PdfFormField.class.getPackage().getName();
						Class formFieldClass = null;
						for (int iElement = 0; iElement < formFieldElements.size(); iElement++) {
							// Locale.ENGLISH keeps the upper-casing of the first letter
							// independent of the device locale.
							Element formFieldElement = formFieldElements.get(iElement);
							// the form field class is named after the element, e.g. radioButton -> RadioButton
							formFieldClass = Class.forName(classPath + "."
									+ formFieldElement.getName().substring(0, 1).toUpperCase(Locale.ENGLISH)
									+ formFieldElement.getName().substring(1));
							try {
								// Each field class must offer a public static
								// FromXmlElement(Element); invoking with a null target works only
								// because that method is static.
								Method m = formFieldClass.getMethod("FromXmlElement", Element.class);
								PdfFormField curFormField = (PdfFormField) m.invoke(null, formFieldElement);

								// Gives the field a back reference to the group being built before
								// it is stored.
								curFormField.setFormsGroup(resultPdfFormsGroup);
								resultFormFields.add(curFormField);
								if (curFormField.getClass() == RadioButton.class) {
									RadioButton curRB = (RadioButton) curFormField;
									resultPdfFormsGroup.getRadioButtonGroup(curRB.getGroupName()).addRadioButton(curRB);
								}
							} catch (Exception e) {
								e.printStackTrace();
								e.getLocalizedMessage();
								throw new IllegalArgumentException("Parsing PdfFormFieldElement: incorrect.");
							}

						}

						// Sorting the fields and each group's buttons with the same comparator
						// makes every group's first button also its earliest member in
						// resultFormFields.
						Collections.sort(resultFormFields, new PdfFormFieldComparator());
						for (RadioButtonGroup curRBG : resultPdfFormsGroup.mRadioButtonGroups) {
							Collections.sort(curRBG.getRadioButtons(), new PdfFormFieldComparator());
						}

						for (RadioButtonGroup curRBG : resultPdfFormsGroup.mRadioButtonGroups) {
							// Moves each group's buttons into one contiguous run at the position
							// of its earliest button. For example, sorted [A, R1, B, R2] with R1
							// and R2 in one group gives index 1, removal leaves [A, B], and
							// reinsertion yields [A, R1, R2, B]. The index stays valid after
							// removal because every removed button sits at or after it. get(0)
							// cannot fail, since a group is created here only when a button is
							// added to it.
							int indexRBG = resultFormFields.indexOf(curRBG.getRadioButtons().get(0));
							resultFormFields.removeAll(curRBG.getRadioButtons());
							resultFormFields.addAll(indexRBG, curRBG.getRadioButtons());
						}

						resultPdfFormsGroup.setFormFields(resultFormFields);
						// Parsed values become the starting on-screen values, so
						// hasChangedOnScreen is false right after loading.
						resultPdfFormsGroup.initOnScreenValues();
					}
				} catch (Exception e) {
					e.printStackTrace();
					e.getLocalizedMessage();
					throw new IllegalArgumentException("Parsing pdfFormsGroupElement: incorrect.");
				}
			}
		} else
			throw new IllegalArgumentException(
					"Parsing pdfFormsGroupElement: Wrong Root Element found: " + pdfFormsGroupElement.getName());
		return resultPdfFormsGroup;
	}

	/**
	 * Sets ignoreException to 0 on the wrapper and omits fields whose toXmlElement returns null,
	 * such as unchanged radio buttons.
	 */
	public Element toXmlElement() {
		Element fillFormsGroupConfig = new Element(XmlNameConfig);
		fillFormsGroupConfig.setAttribute(new Attribute(XmlNameIgnoreException, "0"));

		Element pdfFormsGroupElement = new Element(PdfFormsGroup.XmlName);
		Attribute id = new Attribute(PdfFormsGroup.XmlNameId, mId);
		pdfFormsGroupElement.setAttribute(id);
		fillFormsGroupConfig.addContent(pdfFormsGroupElement);

		for (PdfFormField formField : mFormFields) {
			Element formFieldElement = formField.toXmlElement();
			if (formFieldElement != null) {
				pdfFormsGroupElement.addContent(formFieldElement);
			}
		}

		return fillFormsGroupConfig;
	}

	public String toString() {
		return toXmlElement().toString();
	}

	/**
	 * Linear search by name; an unknown name creates, registers and returns an empty group.
	 */
	public RadioButtonGroup getRadioButtonGroup(String groupName) {
		for (RadioButtonGroup curRBG : mRadioButtonGroups) {
			if (curRBG.getGroupName().equals(groupName))
				return curRBG;
		}
		RadioButtonGroup newRBG = new RadioButtonGroup(groupName);
		mRadioButtonGroups.add(newRBG);
		return newRBG;
	}

	/**
	 * Counts every field except check boxes. Each radio button counts separately but takes its
	 * group's done state, so a three-button group with one selection adds three done entries. The
	 * result is 0 when nothing is done. It is 100 when something is done and either all required
	 * fields are done or none are required. Otherwise it is 100 / count * done with the division
	 * first: 3 counted and 2 done gives 33 * 2 = 66.
	 */
	public int calculateFinishPercentage() {
		int finishPercentage = 0;
		int formFieldsCount = 0;
		int formFieldsCountDone = 0;
		int formFieldsRequiredCount = 0;
		int formFieldsRequiredCountDone = 0;
		boolean formFieldDone = false;
		for (PdfFormField formField : mFormFields) {
			if (formField.getType() != PdfFormFieldType.checkBox) {
				if (formField.getType() == PdfFormFieldType.radioButton) {
					String groupName = ((RadioButton) formField).getGroupName();
					RadioButtonGroup curRadioButtonGroup = getRadioButtonGroup(groupName);
					formFieldDone = curRadioButtonGroup.isDone();
				} else
					formFieldDone = formField.isDone();
				if (formFieldDone) {
					formFieldsCountDone++;
					if (formField.isRequired())
						formFieldsRequiredCountDone++;
				}
				formFieldsCount++;
				if (formField.isRequired())
					formFieldsRequiredCount++;
			}
		}
		if (formFieldsCountDone != 0) {
			if (formFieldsRequiredCount > 0) {
				if (formFieldsRequiredCountDone == formFieldsRequiredCount)
					finishPercentage = 100;
				else
					finishPercentage = 100 / formFieldsCount * formFieldsCountDone;
				// with rounding errors
			} else
				finishPercentage = 100;
		}

		return finishPercentage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the Parcel constructor; the groups' buttons written here are
		// discarded by the reader and relinked to the field instances.
		dest.writeString(mId);

		Parcelable[] formFieldsArray = new Parcelable[mFormFields.size()];
		dest.writeParcelableArray(mFormFields.toArray(formFieldsArray), flags);

		Parcelable[] formFieldsRBGArray = new Parcelable[mRadioButtonGroups.size()];
		dest.writeParcelableArray(mRadioButtonGroups.toArray(formFieldsRBGArray), flags);

		boolean[] bArr = { mIsEnabled, mIsFinished };
		dest.writeBooleanArray(bArr);
	}

	/**
	 * Android looks up this static CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<PdfFormsGroup> CREATOR = new Parcelable.Creator() {
		public PdfFormsGroup createFromParcel(Parcel in) {
			return new PdfFormsGroup(in);
		}

		public PdfFormsGroup[] newArray(int size) {
			return new PdfFormsGroup[size];
		}
	};

	/**
	 * Returns null, not an empty list, for null or empty input; every entry must be a
	 * PdfFormsGroup or the cast throws.
	 */
	public static ArrayList<PdfFormsGroup> convertParcelableArrayList2PdfFormsGroupArrayList(
			ArrayList<Parcelable> parcelables) {
		ArrayList<PdfFormsGroup> rObjects = null;
		if (parcelables != null && parcelables.size() > 0) {
			rObjects = new ArrayList<PdfFormsGroup>();
			for (Parcelable curParcelable : parcelables) {
				rObjects.add((PdfFormsGroup) curParcelable);
			}
		}
		return rObjects;
	}

}
