package com.evberel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evberel.enums.WebServiceCall;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Form filling and text annotations on the main signing screen, started as the launcher against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentImageFormsTest extends StandInServerTestBase
{
	/**
	 * One page with a text box, required or not and holding the value given if any, a check box, a radio group of two, a list box and an editable combo box;
	 * with choices preset, the radio group holds its second option and the combo box a text of its own.
	 */
	static byte[] formPdf(boolean nameRequired, String nameValue, boolean choicesPreset) throws Exception
	{
		PDDocument document = new PDDocument();
		PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		PDAcroForm form = new PDAcroForm(document);
		document.getDocumentCatalog().setAcroForm(form);
		PDResources resources = new PDResources();
		resources.put(COSName.HELV, new PDType1Font(Standard14Fonts.FontName.HELVETICA));
		form.setDefaultResources(resources);
		form.setDefaultAppearance("/Helv 12 Tf 0 g");
		PDTextField name = new PDTextField(form);
		name.setRequired(nameRequired);
		add(document, page, name, "name", 700);
		if (nameValue != null)
		{
			name.setValue(nameValue);
		}
		add(document, page, new PDCheckBox(form), "agree", 650, "Yes");
		PDRadioButton size = new PDRadioButton(form);
		add(document, page, size, "size", 600, "S", "M");
		PDListBox colour = new PDListBox(form);
		colour.setOptions(Arrays.asList("Red", "Green", "Blue"));
		add(document, page, colour, "colour", 550);
		PDComboBox city = new PDComboBox(form);
		city.setEdit(true);
		city.setOptions(Arrays.asList("Prague", "Brno"));
		add(document, page, city, "city", 500);
		if (choicesPreset)
		{
			size.setValue("M");
			city.setValue("Ostrava");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.save(out);
		document.close();
		return out.toByteArray();
	}

	/** Puts the field on the page: one widget, or one with its own on state for each value given. */
	private static void add(PDDocument document, PDPage page, PDTerminalField field, String name, float y, String... onValues) throws IOException
	{
		field.setPartialName(name);
		List<PDAnnotationWidget> widgets = new ArrayList<PDAnnotationWidget>();
		for (int i = 0; i < Math.max(1, onValues.length); i++)
		{
			PDAnnotationWidget widget = new PDAnnotationWidget();
			widget.setRectangle(new PDRectangle(100 + 60 * i, y, onValues.length > 0 ? 20 : 200, 20));
			widget.setPage(page);
			if (onValues.length > 0)
			{
				COSDictionary states = new COSDictionary();
				for (String state : new String[] { onValues[i], "Off" })
				{
					PDAppearanceStream stream = new PDAppearanceStream(document);
					stream.setBBox(new PDRectangle(20, 20));
					states.setItem(COSName.getPDFName(state), stream);
				}
				PDAppearanceDictionary appearance = new PDAppearanceDictionary();
				appearance.setNormalAppearance(new PDAppearanceEntry(states));
				widget.setAppearance(appearance);
				widget.setAppearanceState("Off");
			}
			widgets.add(widget);
			page.getAnnotations().add(widget);
		}
		field.setWidgets(widgets);
		field.getAcroForm().getFields().add(field);
	}

	private RecordingLauncher open(String workstepId) throws Exception
	{
		RecordingLauncher activity = Robolectric.buildActivity(RecordingLauncher.class, intentFor(workstepId)).setup().get();
		waitForDownloads(activity, 1);
		return activity;
	}

	private static void waitForDownloads(final RecordingLauncher activity, final int count) throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// the drawer has no workstep until the first is shown
				return NavigationDrawer.getAktWorkstep() != null
						&& Collections.frequency(activity.calls, "downloaded " + NavigationDrawer.getAktWorkstep().getWorkstepId()) == count;
			}
		});
	}

	/** Opens the form and taps its text box, which starts form filling. */
	private RecordingLauncher openAndTapTextBox(boolean nameRequired, String nameValue) throws Exception
	{
		return tapTextBox(open(server.addDocument("form.pdf", formPdf(nameRequired, nameValue, false), null)));
	}

	private static RecordingLauncher tapTextBox(RecordingLauncher activity)
	{
		draw(activity);
		RectF textBox = activity.mDocumentView.mPdfFormsGroups.get(0).getFormFields().get(0).getScreenRect();
		tap(activity, textBox.centerX(), textBox.centerY());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.formfilling_bar).getVisibility());
		assertTrue(DocumentImage.sFormFillingHandler.getActiveFormField() instanceof TextBox);
		return activity;
	}

	@Test
	public void fieldsTakeTheirValuesAndApplySendsThemToTheServer() throws Exception
	{
		RecordingLauncher activity = openAndTapTextBox(false, null);
		((EditText) activity.findViewById(R.id.formfilling_edittext)).setText("Jane Doe");
		activity.findViewById(R.id.formfilling_next).performClick();
		activity.findViewById(R.id.formfilling_checkbox).performClick();
		activity.findViewById(R.id.formfilling_next).performClick();
		activity.findViewById(R.id.formfilling_radio_next).performClick();
		activity.findViewById(R.id.formfilling_radiobutton).performClick();
		activity.findViewById(R.id.formfilling_next).performClick();
		activity.findViewById(R.id.formfilling_spinner_button).performClick();
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("Green", ((Button) activity.findViewById(R.id.formfilling_spinner_button)).getText().toString());
		activity.findViewById(R.id.formfilling_next).performClick();
		activity.findViewById(R.id.formfilling_spinner_button).performClick();
		FormFillingHandler.comboBoxDialogEditText.setText("Ostrava");
		FormFillingHandler.comboBoxDialogRadioButton.performClick();
		assertFalse(activity.findViewById(R.id.formfilling_next).isEnabled());
		activity.findViewById(R.id.formfilling_apply).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.formfilling_bar).getVisibility());

		// the workstep comes back from the server with the values in its document
		waitForDownloads(activity, 2);
		List<PdfFormField> fields = activity.mDocumentView.mPdfFormsGroups.get(0).getFormFields();
		assertEquals("Jane Doe", ((TextBox) fields.get(0)).getValue());
		assertTrue(((com.evberel.workstepcontroller.CheckBox) fields.get(1)).isChecked());
		assertFalse(((com.evberel.workstepcontroller.RadioButton) fields.get(2)).isChecked());
		assertTrue(((com.evberel.workstepcontroller.RadioButton) fields.get(3)).isChecked());
		assertTrue(((ListBox) fields.get(4)).getItem(1).isSelected());
		assertEquals("Ostrava", ((ComboBox) fields.get(5)).getCustomValue());
	}

	@Test
	public void anEarlierOptionAndAnEditedTextOfTheComboBoxReplaceThePresetChoices() throws Exception
	{
		RecordingLauncher activity = tapTextBox(open(server.addDocument("form.pdf", formPdf(false, null, true), null)));
		activity.findViewById(R.id.formfilling_next).performClick();
		activity.findViewById(R.id.formfilling_next).performClick();
		activity.findViewById(R.id.formfilling_radiobutton).performClick();
		activity.findViewById(R.id.formfilling_next).performClick();
		activity.findViewById(R.id.formfilling_next).performClick();
		activity.findViewById(R.id.formfilling_spinner_button).performClick();
		assertEquals("Ostrava", FormFillingHandler.comboBoxDialogEditText.getText().toString());
		FormFillingHandler.comboBoxDialogEditText.setText("Olomouc");
		FormFillingHandler.comboBoxDialogRadioButton.performClick();
		activity.findViewById(R.id.formfilling_apply).performClick();

		waitForDownloads(activity, 2);
		List<PdfFormField> fields = activity.mDocumentView.mPdfFormsGroups.get(0).getFormFields();
		assertTrue(((com.evberel.workstepcontroller.RadioButton) fields.get(2)).isChecked());
		assertFalse(((com.evberel.workstepcontroller.RadioButton) fields.get(3)).isChecked());
		assertEquals("Olomouc", ((ComboBox) fields.get(5)).getCustomValue());
	}

	@Test
	public void applyWithoutAChangeSendsTheGroupAsItIs() throws Exception
	{
		// the text box holds its value in the PDF: the group is still open to fill in
		RecordingLauncher activity = openAndTapTextBox(false, "Jane Doe");
		network(false);
		activity.findViewById(R.id.formfilling_apply).performClick();

		// offline, the request waits in the workstep for the sync
		WorkstepWebserviceRequestData queued = NavigationDrawer.getAktWorkstep().getWorkstepWebserviceRequestData();
		assertEquals(WebServiceCall.FillFormsGroup_v2, queued.mWebServiceCall);
		assertEquals("Jane Doe", ((TextBox) queued.mFormsGroup.getFormFields().get(0)).getValue());
	}

	@Test
	public void applyWithARequiredFieldLeftEmptyKeepsTheGroupOpenToFillIn() throws Exception
	{
		RecordingLauncher activity = openAndTapTextBox(true, null);
		activity.findViewById(R.id.formfilling_apply).performClick();
		waitForDownloads(activity, 2);

		// the group is still enabled: its text box starts form filling again
		tapTextBox(activity);
	}

	@Test
	public void characterXmlCannotCarryBecomesASpaceAndTheValuesWaitOfflineForTheSync() throws Exception
	{
		RecordingLauncher activity = openAndTapTextBox(false, null);
		// the bell is no XML character, the emoji is one in two chars
		((EditText) activity.findViewById(R.id.formfilling_edittext)).setText("Jane\u0007Doe \uD83D\uDE00");
		server.stop();
		activity.findViewById(R.id.formfilling_apply).performClick();

		final WorkstepDocument doc = NavigationDrawer.getAktWorkstep();
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return doc.isOffline();
			}
		});
		WorkstepWebserviceRequestData queued = doc.getWorkstepWebserviceRequestData();
		assertEquals(WebServiceCall.FillFormsGroup_v2, queued.mWebServiceCall);
		assertEquals("Jane Doe \uD83D\uDE00", ((TextBox) queued.mFormsGroup.getFormFields().get(0)).getValue());
		assertFalse(doc.isRejected());
	}

	@Test
	public void textAnnotationIsDrawnAndSentBeforeTheNextAction() throws Exception
	{
		RecordingLauncher activity = open(server.addDocument("contract.pdf", pdf(1), null));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_annotation));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.TextAnnotationBar).getVisibility());
		tap(activity, 100, 100);
		((EditText) activity.findViewById(R.id.textinput)).setText("Hello");
		((Spinner) activity.findViewById(R.id.spinnerFontColor)).setSelection(2);
		activity.findViewById(R.id.boldButton).performClick();
		ShadowLooper.idleMainLooper();
		activity.findViewById(R.id.text_annotation_done).performClick();

		TextAnnotation annotation = NavigationDrawer.getAktWorkstep().getTextAnnotations().get(0);
		assertEquals("Hello", annotation.mText);
		assertTrue(annotation.mPaint.getTypeface().isBold());
		Bitmap screen = draw(activity);
		int red = 0;
		for (int x = (int) annotation.mScreenRect.left; x < annotation.mScreenRect.right; x++)
			for (int y = (int) annotation.mScreenRect.top; y < annotation.mScreenRect.bottom; y++)
				red += Color.red(screen.getPixel(x, y)) > 150 && Color.green(screen.getPixel(x, y)) < 100 ? 1 : 0;
		assertTrue(red > 0);

		// saving the document sends the annotation first: the saved document holds it
		final File folder = new File(Environment.getExternalStorageDirectory(), DocumentImage.mPublicsigdatafolder);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.opt_save));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return folder.list() != null && folder.list().length > 0;
			}
		});
		assertTrue(folder.listFiles()[0].getName(), folder.listFiles()[0].getName().startsWith("processed_contract"));
		PDDocument saved = Loader.loadPDF(folder.listFiles()[0]);
		assertTrue(new PDFTextStripper().getText(saved).contains("Hello"));
		saved.close();
	}
}
