/*
 * Reads XML into JDOM elements from strings, streams, documents and file containers, writes
 * elements or XML text to UTF-8 files, and patches a copied template configuration. Parse helpers
 * catch JDOM and I/O errors, print the stack trace and return null instead of throwing, so callers
 * must check for null. patchTemplateXml ties the pieces together: it copies the template, parses
 * it with LoadXmlConfigFromFile, rewrites the label, time to live and form field values from a
 * Bundle of FormFieldDefinition parcelables, then serializes with elementToString and writes the
 * result back over the copy.
 */
package com.evberel.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import com.evberel.template.FormFieldDefinition;
import com.evberel.webservice.FileContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Holds only static helpers and no shared state, so calls can come in any order.
 */
public final class XmlHandling {

	/**
	 * write a given String to a XML File
	 * 
	 * @param contentToSave String with the XML contents to save as File
	 * @param SubFolder Subfolder where the File should be saved,
	 * 		<br>from ExternalStorageDirectory
	 * @param XmlFileName Name of the XML which should be created
	 */
	public static void stringToXmlFileWithFileName(String contentToSave,
			String SubFolder, String XmlFileName) {
		// target folder
		String theDestinationDirectory;

		// The folder is resolved under the external storage root, so SubFolder is a relative path
		// such as "app/xml", not an absolute one.
		theDestinationDirectory = Environment.getExternalStorageDirectory()
				.toString()
				+ File.separator + SubFolder;
		File destinationDirectory = new File(theDestinationDirectory);

		// The result of mkdirs is ignored here; writeUtf8StringToFile checks exists() again and
		// logs instead of writing if the folder still could not be created.
		if (!destinationDirectory.exists())
			destinationDirectory.mkdirs();

		writeUtf8StringToFile(destinationDirectory, XmlFileName, contentToSave);
	}

	
	public static void elementToXmlFileWithFileName(Element element,
			String SubFolder, String XmlFileName) {

		elementToString(element);
	}
	
	public static void ElementToXmlFileWithAbsoultePathAndFileName(Element element,
			String Path, String XmlFileName) {
		// elementToString pretty-prints the element, so the file gets indented XML rather than the
		// element's original whitespace.
		String content = elementToString(element);

		// Unlike stringToXmlFileWithFileName, Path is used as given and is not joined to the
		// external storage root.
		File destinationDirectory = new File(Path);
		if (!destinationDirectory.exists())
			destinationDirectory.mkdirs();

		writeUtf8StringToFile(destinationDirectory, XmlFileName, content);
	}

	/**
	 * write content of a String to a File
	 * 
	 * @param directory: the File directory to save the String to
	 * @param fileName: Name of the File to write
	 * @param content: the Content which should be written to the File
	 */
	private static void writeUtf8StringToFile(File directory, String fileName,
			String content) {
		// A missing directory is only logged; the caller gets no error and no file is written.
		if (directory.exists()) {
			byte[] dataArrayToWrite;
			try {

				File fileToWriteTo = new File(directory, fileName);
				// The encoding name is passed as a string, which is why
				// UnsupportedEncodingException has to be caught below.
				dataArrayToWrite = content.getBytes("UTF-8");

				FileHandling.writeFile(fileToWriteTo, dataArrayToWrite);
				new StringBuilder("XmlHandling, writeUTF8String2File, habe datei ").append(fileToWriteTo).append(" gespeichert!");

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// before the IOException one; every failure is logged and swallowed, so callers
				// cannot tell whether the write succeeded.
				e.printStackTrace();

				Log.e("Significant", "XmlHandling, writeUTF8String2File, FileNotFoundException " + directory +"/"+fileName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("Significant",
						"XmlHandling, writeUTF8String2File, UnsupportedEncodingException " + directory +"/"+fileName);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Significant", "XmlHandling, writeUTF8String2File, IOException " + directory +"/"+fileName);
			}
		} else
			Log.e("Significant", "XmlHandling, writeUTF8String2File, unable to create directory " + directory.toString());
	}

	/**
	 * Adds to the first list each attribute of the second whose name is not already present,
	 * comparing names case-insensitively; existing attributes always win. Example: into {id="1"},
	 * from {ID="2", type="x"} adds only type="x". Because added clones join the list being
	 * searched, a later same-named attribute in the source list is skipped too.
	 */
	public static void mergeAttributes(List<Attribute> attributesToMergeInto,
			List<Attribute> attributesToMergeFrom) {
		for (Attribute attributeToMergeFrom : attributesToMergeFrom) {
			// (must be cloned to prevent being owned by the old parent at this
			// point!)
			Attribute attributeToMergeFromClone = attributeToMergeFrom.clone();

			boolean isAttrSet = false;

			// The inner scan finishes before anything is added, so the target list is never
			// modified while it is being iterated.
			for (Attribute attributeToMergeTo : attributesToMergeInto) {
				if (attributeToMergeTo.getName().equalsIgnoreCase(
						attributeToMergeFromClone.getName())) {
					isAttrSet = true;
					break;
				}
			}

			if (!isAttrSet) {
				attributesToMergeInto.add(attributeToMergeFromClone);
			}
		}
	}
	
	
	/**
	 * Parses the whole string with a new SAXBuilder and hands the document to FromXmlDoc for the
	 * root check; malformed XML yields null.
	 */
	public static Element FromXmlString(String xmlString) {
		SAXBuilder builder = new SAXBuilder(); 
		Element root = null;

		try {
				root = FromXmlDoc(builder.build(new StringReader(xmlString)));
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return root;
	}
	
	
	
	/**
	 * The check throws a JDOMException only to reuse the catch below, which turns any missing or
	 * detached root into a null result. A null document is not caught and fails with a
	 * NullPointerException.
	 */
	public static Element FromXmlDoc(Document aDoc)
	{
		// create Element before trying parsing something
		Element root = null;
		try {
			root = aDoc.getRootElement();
			
			if (root == null || root.isRootElement() == false)
			{
				throw new JDOMException(
						"Parsing DeviceInformationXml: wrong or no root element found");
			}
		} catch (JDOMException e) {
			e.printStackTrace();
			root = null;
		}
		
		return root;
	}
	
	
	
	public static Element LoadXmlFromFile(final InputStream inputStream) {

		// Same behaviour as LoadXmlConfigFromFile; no extra root check is done here.
		return LoadXmlConfigFromFile(inputStream);

	}

	/**
	 * Unlike FromXmlDoc, the root is returned without validation. patchTemplateXml closes the
	 * stream it passes in with a finally block.
	 */
	public static Element LoadXmlConfigFromFile(final InputStream inputStream) {
		SAXBuilder builder = new SAXBuilder(); 
		Element root = null;

		try {
				Document doc = builder.build(inputStream);
				root = doc.getRootElement();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return root;
	}

	public static Element LoadXmlFromFilecontainer(FileContainer aContainer)
	{
		Element root = null;
		// A null container short-circuits to null without building a parser.
		if (aContainer != null)
		{
			SAXBuilder builder = new SAXBuilder(); 

			try {
					// The container's raw bytes are parsed, so the XML declaration or the parser's
					// default decides the encoding.
					root = FromXmlDoc(builder.build(
						new ByteArrayInputStream(aContainer.getSourceFileContent())));
			} catch (JDOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return root;
	}

	public static String elementToString(Element elementToProcess) {
		if (elementToProcess == null)
			return null;

		XMLOutputter xmlOutToStringProcess = new XMLOutputter();
		// Pretty format indents child elements, so the output differs in whitespace from the
		// parsed source.
		xmlOutToStringProcess.setFormat(Format.getPrettyFormat());

		return xmlOutToStringProcess
				.outputString(elementToProcess);
	}

	/**
	 * Returns defaultTimetolive unless the config parses and has a numeric
	 * WorkstepTimeToLiveInMinutes child. Example: a text of " 30 " is trimmed to "30" and returns
	 * 30; a failed parse or a missing child gives a NullPointerException and non-digits give a
	 * NumberFormatException, all caught so the default comes back.
	 */
	public static int getTimeToLiveFromConfigXML(InputStream configXmlStream,
			int defaultTimetolive) {
		try {

			final Element configElement = LoadXmlConfigFromFile(configXmlStream);

			String ttlString = configElement
					.getChild("WorkstepTimeToLiveInMinutes")
					.getTextTrim();

			defaultTimetolive = Integer.valueOf(ttlString);

		} catch (Exception ex) {
			Log.e("Significant",
					"DocumentImage, getTimeToLiveFromConfigXML: Error reading file: "
							+ ex.toString());
		}

		return defaultTimetolive;
	}


	/**
	 * Copies assetsFile to targetFile, patches the copy in place and rewrites it; exceptions from
	 * copying, opening or writing propagate to the caller.
	 */
	public static void patchTemplateXml(Context context, Bundle formFields, ClassLoader classloader, File assetsFile, File targetFile,
			String overrideLabel, int timeToLive) throws Exception
	{
		// The copy must happen first, since every later step reads and writes targetFile, not the
		// asset.
		LibraryLoader.copyFiles(context, assetsFile, targetFile);
		
		// read xml configuration file to jdom
    	FileInputStream templateStream = new FileInputStream(targetFile);
    	Element parsedTemplateConfig;
    	// The finally block closes the stream even when parsing throws.
    	try {
    		parsedTemplateConfig = XmlHandling.LoadXmlConfigFromFile(templateStream);
    	} finally {
    		templateStream.close();
    	}
	
    	// The Bundle needs this class loader to unparcel FormFieldDefinition values before
    	// getParcelable is called below.
    	formFields.setClassLoader(classloader);
	
		// If parsing failed, targetFile keeps the unpatched copy; otherwise the whole patched tree
		// is written back over it as pretty-printed UTF-8 at the end of this block.
		if (parsedTemplateConfig != null) {
	
			///////////////////////////////////////////
			// Update Label of this workstep
	
			// Find and update label
			Element workstepLabelElement = parsedTemplateConfig
					.getChild("WorkstepLabel");
	
			// A null overrideLabel keeps the template's own label.
			if (workstepLabelElement != null && overrideLabel != null) {
				workstepLabelElement.setText(overrideLabel);
			}
	
			// Find and update time to live
			if (timeToLive >= 0) {
				// Only reached for a timeToLive of zero or more, so a negative value such as -1
				// leaves the template's value in place.
				Element workstepTimeToLiveElement = parsedTemplateConfig
						.getChild("WorkstepTimeToLiveInMinutes");
	
				if (workstepTimeToLiveElement != null) {
					workstepTimeToLiveElement.setText(Integer
							.toString(timeToLive));
				}
			}
	
			///////////////////////////////////////////
			// Update fields
	
			Element pdfFormsElement = parsedTemplateConfig
					.getChild("pdfForms");
	
			if (pdfFormsElement != null) {
				List<Element> pdfFormGroupElements = pdfFormsElement
						.getChildren("pdfFormsGroup");
	
				if (pdfFormGroupElements != null) {
					// loop
					for (Element aPdfFormGroup : pdfFormGroupElements) {
	
						// Every child of a group is examined, whatever its element name; only
						// those carrying an id attribute are looked up in the Bundle.
						List<Element> pdfFormElements = aPdfFormGroup.getChildren();
	
						for (Element aPdfFormElement : pdfFormElements) {
	
							String pdfFormElementGuidStr = aPdfFormElement
									.getAttributeValue("id");
	
							if (pdfFormElementGuidStr != null) {
	
								// Look up the form field definition by the id
								// of the form element
	
								Parcelable result = formFields.getParcelable(pdfFormElementGuidStr);
	
								// The exact class is compared, so a subclass of
								// FormFieldDefinition stored under the id is ignored.
								if (result != null && result.getClass() == FormFieldDefinition.class) {
	
									FormFieldDefinition aFormField = (FormFieldDefinition) result;
	
									Element setAttrElement = aPdfFormElement
											.getChild("isReadonly");
	
									if (setAttrElement != null) {
										// The boolean read-only flag is stored as the text "1" or
										// "0".
										setAttrElement
												.setText(aFormField.getReadOnly() ? "1"
														: "0");
									}
	
									// Element names are matched case-insensitively, so "TextBox"
									// and "textbox" take the same branch.
									if (aPdfFormElement.getName().equalsIgnoreCase(
											"textBox")) {
										// get value element
										Element setValElement = aPdfFormElement
												.getChild("value");
	
										if (setValElement != null) {
											setValElement.setText(aFormField
													.getValue());
										}
									} // end textbox
	
									else if (aPdfFormElement.getName()
											.equalsIgnoreCase(
													"checkBox")) {
										// get value element
										Element setValElement = aPdfFormElement
												.getChild("isChecked");
	
										// The field value is copied into isChecked as given, with
										// no conversion.
										setValElement.setText(aFormField
												.getValue());
									} // end checkbox
	
									else if (aPdfFormElement.getName()
											.equalsIgnoreCase(
													"radioButton")) {
										// get groupName
										String radioButtonGrpName = aPdfFormElement
												.getChildTextTrim("groupName");
	
										// All radio buttons of the same group within this form
										// group are first set unchecked and given this field's
										// read-only flag; this element is among them, which is why
										// its own isChecked is set only after the loop.
										if (radioButtonGrpName != null
												&& !radioButtonGrpName.equals("")) {
											// correct all radio buttons with this
											// name
	
											for (Element aPdfFormGrpEleItem : pdfFormElements) {
	
												// Group names are compared exactly after trimming,
												// while element names are compared
												// case-insensitively.
												if (aPdfFormGrpEleItem
														.getName()
														.equalsIgnoreCase(
																"radioButton")
														&& aPdfFormGrpEleItem
																.getChildTextTrim(
																		"groupName")
																.equals(radioButtonGrpName)) {
	
													Element setValueAttrElement = aPdfFormGrpEleItem
															.getChild("isReadonly");
	
													if (setValueAttrElement != null) {
														setValueAttrElement
																.setText(aFormField
																		.getReadOnly() ? "1"
																		: "0");
													}
	
													Element checkedAttrElement = aPdfFormGrpEleItem
															.getChild("isChecked");
													if (checkedAttrElement != null) {
														checkedAttrElement
																.setText("0");
													}
												}
	
											}
	
										}
	
										// get ID value
										Element modElement = aPdfFormElement
												.getChild("isChecked");
	
										// Written after the reset loop so the reset does not
										// overwrite this button's value.
										modElement.setText(aFormField
												.getValue());
									}
	
									else if (aPdfFormElement.getName()
											.equalsIgnoreCase(
													"comboBox")) {
										// get value element
										Element setValElement = aPdfFormElement
												.getChild("value");
	
										// get comboBoxItems
										Element comboBoxItemsElement = aPdfFormElement
												.getChild("items");
	
										List<Element> comboBoxItemElements = null;
	
										if (comboBoxItemsElement != null) {
											comboBoxItemElements = comboBoxItemsElement
													.getChildren("item");
										}
	
										// check if editable
										Element isEditableElement = aPdfFormElement
												.getChild("isEditable");
	
										if (setValElement != null) {
											if (comboBoxItemElements != null) {
												// check if one of the items
												// should be selected
												boolean bItemHasBeenSelected = false;
	
												// Items whose value attribute equals the field value
												// get isSelected "1", all others "0". Example: items
												// "a" and "b" with value "b" selects only "b" and
												// sets the value element to "b".
												for (Element aComboBoxItem : comboBoxItemElements) {
													if (aComboBoxItem.getAttributeValue(
															"value").equals(aFormField.getValue())) {
														// select corresponding item
														aComboBoxItem.setAttribute(
																"isSelected", "1");
														bItemHasBeenSelected = true;
	
														setValElement.setText(aFormField.getValue());
													} else {
														// unselect remaining items
														aComboBoxItem.setAttribute(
																"isSelected", "0");
													}
												}
	
												// Editable means isEditable holds anything but "0".
												// Example: items "a" and "b" with value "c": when
												// not editable the value element keeps its text,
												// when editable it becomes "c".
												if (!bItemHasBeenSelected
														&& isEditableElement
																.getTextTrim()
																.equals("0") == false) {
													// set new value
	
													setValElement.setText(aFormField.getValue());
												}
											} else if (isEditableElement
													.getTextTrim().equals("0") == false) {
												// set new value
	
												setValElement.setText(aFormField.getValue());
											}
										}
	
									} // end combobox
	
									else if (aPdfFormElement.getName()
											.equalsIgnoreCase(
													"listBox")) {
										// get value
										String[] valueStrings = aFormField.getValue().split(
												"\u00b0\u00b0\u00b0");
	
										// check if multiselect
										Element isMultiSelectElement = aPdfFormElement
												.getChild("isMultiSelect");
	
										boolean isMultiSelect = false;
	
										if (isMultiSelectElement != null) {
											// A missing isMultiSelect element, or one holding "0",
											// means single selection.
											isMultiSelect = (isMultiSelectElement.getTextTrim().equals("0") == false);
										}
	
										if (valueStrings != null && valueStrings.length > 0) {
											// get listBoxItems
											Element listBoxItemsElement = aPdfFormElement
													.getChild("items");
	
											List<Element> listBoxItemElements = null;
	
											if (listBoxItemsElement != null) {
												listBoxItemElements = listBoxItemsElement
														.getChildren("item");
											}
	
											if (listBoxItemElements != null) {
												// Values are separated by three degree signs; for
												// example "a°°°b" splits into "a" and "b".
												// Multi-select first clears every item, then marks
												// each one matching a value.
												if (isMultiSelect) {
													// unselect all entries
													for (Element aListBoxItem : listBoxItemElements) {
														aListBoxItem.setAttribute(
																"isSelected",
																"0");
													}
													// loop list box entries and look
													// for matches
													for (int i = 0; i < valueStrings.length; i++) {
														for (Element aListBoxItem : listBoxItemElements) {
	
															if (aListBoxItem
																	.getAttributeValue("value")
																	.equals(valueStrings[i])) {
																// select
																// corresponding
																// item
																aListBoxItem.setAttribute("isSelected", "1");
	
																// Stops at the first item matching this value, so of
																// duplicate item values only the first is selected.
																break;
															}
														}
													}
												} else {
													// Single selection uses only the first value; extra
													// values are logged and otherwise ignored.
													if (valueStrings.length > 1) {
														Log.i("Significant",
																"createDocumentFromTemplate, updateFormFields: More than 1 values detected for a single selection listbox!");
													}
													for (Element aListBoxItem : listBoxItemElements) {
														if (aListBoxItem
																.getAttributeValue(
																		"value").equals(valueStrings[0]) ) {
															// select corresponding item
															aListBoxItem.setAttribute(
																	"isSelected", "1");
														} else {
															// unselect remaining items
															aListBoxItem.setAttribute(
																	"isSelected", "0");
														}
													}
												}
											}
	
										}
	
									} // end listbox
	
								} // endif form field
							}
						} // end loop form group elements
					} // end loop form groups
	
				} // endif form group detects
			} // read all form fields
	
			// Now write parsedXML
			FileHandling.writeFile(targetFile, XmlHandling.elementToString(
					parsedTemplateConfig).getBytes("UTF-8"));
		}
	}

}
