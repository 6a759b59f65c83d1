/*
 * Drives an on-screen bar for filling in PDF form fields, with one field active at a time.
 * activateFormField marks a field as selected and loads its on-screen value into the bar widget
 * that matches its type. It hides the other widgets and then shows the keyboard or a selection
 * dialog. Typed text reaches the TextBox only through commitTextBoxValue, which runs on each
 * activation and in endFormFilling. Field navigation skips read-only fields and treats a radio
 * group as one stop, the radio helpers cycle within a group, and events go out through
 * FormFillingBarListener. The combo box dialog widgets live in static fields so the static
 * resetComboboxDialogSelection can reach them, and they must be assigned before
 * setupComboboxDialogListeners is called.
 */
package com.evberel.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.evberel.enums.PdfFormFieldType;
import com.evberel.helper.CheckString;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.ui.adapters.FormFillingComboBoxListAdapter;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.TextBox;

import java.util.ListIterator;

public class FormFillingHandler 
{
	/**
	 * Static references to the combo box dialog's custom-value radio button, text entry and item
	 * list. They are shared by setupComboboxDialogListeners, the listeners it attaches and
	 * resetComboboxDialogSelection.
	 */
	public static RadioButton comboBoxDialogRadioButton = null;
	public static EditText comboBoxDialogEditText = null;
	public static ListView comboBoxDialogListView = null;
	
	/**
	 * Container for the whole bar. It is shown on the first activation and hidden by
	 * endFormFilling, it gets the space and enter key listener, and it takes focus while a check
	 * box or radio button is active.
	 */
	private View formFillingBar = null;
	
	/**
	 * Type-specific bar widgets. activateFormField makes each one visible only when the active
	 * field has the matching type.
	 */
	EditText edittext = null; 
	CheckBox checkbox = null;
	private Button spinnerButton = null;
	
	/**
	 * Shown together with spinnerButton for list and combo boxes. When either of them is null,
	 * neither visibility is changed.
	 */
	private View spinnerButtonContainer;
	
	/**
	 * Radio group stepping buttons, visible only while a radio button is active.
	 */
	private Button radiogroupPrevious = null;
	private Button radiogroupNext = null;
	
	RadioButton radiobutton = null;
	
	/**
	 * Field navigation buttons. enableDisableNavigationButtons enables them according to whether a
	 * next or previous field exists.
	 */
	private Button nextButton = null;
	private Button previousButton = null;
	
	private Context context = null;
	PdfFormsGroup formsGroup = null;
	/**
	 * The field the bar currently edits. It keeps its last value after endFormFilling, but
	 * getActiveFormField hides it while the mode is off.
	 */
	PdfFormField activeFormField = null;
	
	/**
	 * True from the first activateFormField until endFormFilling or resetAfterRotation. While it
	 * is false, the next activation is treated as a fresh start: it shows the bar and forces the
	 * keyboard open.
	 */
	private boolean formFillingModeActive = false;
	/**
	 * Ensures the widget listeners are attached only once. It is cleared by resetAfterRotation so
	 * that widgets set afterwards receive listeners on the next activation.
	 */
	private boolean listenersAttached = false;
	
	/**
	 * Receives data changes, next-field requests and close requests. Each notify method does
	 * nothing while it is null.
	 */
	private FormFillingBarListener formFillingBarListener = null;
	
	private Activity activity;
	
	/**
	 * The activity is used for managed dialogs and the window token. context has to be supplied
	 * separately through setContext for the keyboard calls.
	 */
	public FormFillingHandler(Activity _activity)
	{
		this.activity = _activity;
	}
	
	public View getFormFillingBar()
	{
		return formFillingBar;
	}


	public void setFormFillingBar(View mFormFillingBar)
	{
		this.formFillingBar = mFormFillingBar;
	}


	public EditText getEdittext()
	{
		return edittext;
	}


	public void setEdittext(EditText mEdittext)
	{
		this.edittext = mEdittext;
	}


	public CheckBox getCheckbox()
	{
		return checkbox;
	}


	public void setCheckbox(CheckBox mCheckbox)
	{
		this.checkbox = mCheckbox;
	}


	public Button getSpinnerButton()
	{
		return spinnerButton;
	}


	public void setSpinnerButton(Button mSpinnerButton)
	{
		this.spinnerButton = mSpinnerButton;
	}
	
	public void setmSpinnerButtonContainer(View mSpinnerButtonContainer)
	{
		this.spinnerButtonContainer = mSpinnerButtonContainer;
	}


	public Button getRadiogroupPrevious()
	{
		return radiogroupPrevious;
	}


	public void setRadiogroupPrevious(Button mRadiogroupPrevious)
	{
		this.radiogroupPrevious = mRadiogroupPrevious;
	}


	public Button getRadiogroupNext()
	{
		return radiogroupNext;
	}


	public void setRadiogroupNext(Button mRadiogroupNext)
	{
		this.radiogroupNext = mRadiogroupNext;
	}


	public RadioButton getRadiobutton()
	{
		return radiobutton;
	}


	public void setRadiobutton(RadioButton mRadiobutton)
	{
		this.radiobutton = mRadiobutton;
	}


	public Context getContext()
	{
		return context;
	}


	public void setContext(Context mContext)
	{
		this.context = mContext;
	}


	public PdfFormsGroup getFormsGroup()
	{
		return formsGroup;
	}


	public void setFormsGroup(PdfFormsGroup formsGroup)
	{
		this.formsGroup = formsGroup;
	}


	/**
	 * Returns null whenever the mode is off, even though activeFormField still holds the last
	 * field after endFormFilling.
	 */
	public PdfFormField getActiveFormField() 
	{ 
		if (formFillingModeActive == false)
			return null;
		else
			return activeFormField; 
	}
	
	public boolean isFormFillingModeActive() { return formFillingModeActive; }
	
	public Button getNextButton() { return nextButton; }
	public void setNextButton(Button nextButton) { this.nextButton = nextButton; }

	public Button getPreviousButton() { return previousButton; }
	public void setPreviousButton(Button previousButton) { this.previousButton = previousButton; }
	
	public void setFormFillingBarListener(FormFillingBarListener formFillingBarListener) { this.formFillingBarListener = formFillingBarListener; }
	
	/**
	 * Clears state without touching any view and without committing text. The next
	 * activateFormField therefore runs the first-activation path again, showing the bar and
	 * reattaching listeners to any widgets set since then.
	 */
	public void resetAfterRotation()
	{
		formFillingModeActive = false;
		
		activeFormField = null;
		formsGroup = null;
		
		listenersAttached = false;
	}
	
	/**
	 * Does nothing unless the mode is active. The commit must come first, while activeFormField is
	 * still the text box and the edit text still holds the typed text. Only after that is the
	 * field deselected and the editor and keyboard hidden.
	 */
	public void endFormFilling()
	{
		if (formFillingModeActive == true)
		{
			commitTextBoxValue();
			
			activeFormField.setSelected(false);
			if (this.edittext != null)
			{
				this.edittext.setVisibility(View.GONE);
				((InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
			}
			
			if (this.formFillingBar != null)
				this.formFillingBar.setVisibility(View.GONE);
			
			// removeDialog drops the Activity's cached instances, dismissing a dialog if it is
			// showing, so both dialogs are built anew the next time they are shown.
			this.activity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_COMBOBOX);
			this.activity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_LISTBOX);
			
			formFillingModeActive = false;
		}
	}
	
	///
	/// Bring up the next radiobutton in the group, wrapping around to the first one.
	///
	public PdfFormField getNextRadioButton()
	{
		// Returns null unless a radio button is the active field and the group's field list
		// exists.
		if (formsGroup == null)
			return null;
		
		if (formsGroup.getFormFields() == null)
			return null;
		
		if (activeFormField == null)
			return null;
		
		if (activeFormField.getType() != PdfFormFieldType.radioButton)
			return null;
		
		com.evberel.workstepcontroller.RadioButton activeRadioButton = (com.evberel.workstepcontroller.RadioButton)activeFormField;
		
		RadioButtonGroup radioButtonGroup = formsGroup.getRadioButtonGroup(activeRadioButton.getGroupName());
		
		// Walks the group in order and returns the member right after the active one. If the
		// active member is last, the loop ends and the first member is returned, so with members
		// A, B, C and C active the result is A.
		boolean currentRadioButtonEncountered = false;
		for (com.evberel.workstepcontroller.RadioButton radioButton : radioButtonGroup.getRadioButtons())
		{
			if (radioButton == activeRadioButton)
			{
				currentRadioButtonEncountered = true;
				continue;
			}
			
			if (currentRadioButtonEncountered == true)
			{
				return radioButton;
			}
		}
		
		return radioButtonGroup.getRadioButtons().get(0);
	}

	///
	/// Bring up the previous radiobutton in the group, wrapping around to the last one.
	///
	public PdfFormField getPreviousRadioButton()
	{
		if (formsGroup == null)
			return null;
		
		if (formsGroup.getFormFields() == null)
			return null;
		
		if (activeFormField == null)
			return null;
		
		if (activeFormField.getType() != PdfFormFieldType.radioButton)
			return null;
		
		com.evberel.workstepcontroller.RadioButton activeRadioButton = (com.evberel.workstepcontroller.RadioButton)activeFormField;
		
		RadioButtonGroup radioButtonGroup = formsGroup.getRadioButtonGroup(activeRadioButton.getGroupName());
		
		boolean currentRadioButtonEncountered = false;
		
		// The iterator starts past the last element, so previous() walks from the end toward the
		// start. The member just before the active one in list order is returned. If the active
		// member is first, the last member is returned, so with A, B, C and A active the result is
		// C.
		ListIterator<com.evberel.workstepcontroller.RadioButton> iterator = radioButtonGroup.getRadioButtons().listIterator(radioButtonGroup.getRadioButtons().size());
	    while(iterator.hasPrevious())
	    {   
	    	com.evberel.workstepcontroller.RadioButton radioButton = iterator.previous();
	    	
	    	if (radioButton == activeRadioButton)
			{
				currentRadioButtonEncountered = true;
				continue;
			}
			
			if (currentRadioButtonEncountered == true)
			{
				return radioButton;
			}
	    }
		
		return radioButtonGroup.getRadioButtons().get(radioButtonGroup.getRadioButtons().size()-1);
	}
	
	/**
	 * Walks forward from the active field's index and returns the first suitable field, or null at
	 * the end of the list. Read-only fields are skipped, and when the active field is a radio
	 * button, other radio buttons of its group are skipped too, so a group counts as one stop. For
	 * example, with [text T, radio R1 group g, radio R2 group g, checkbox C] and R1 active, R2 is
	 * skipped and C is returned. indexOf gives -1 for a field not in the list, so the search then
	 * starts at index 0.
	 */
	public PdfFormField getNextFormField()
	{
		PdfFormField nextFormField = null;
		
		if (formsGroup == null)
			return nextFormField;
		
		if (formsGroup.getFormFields() == null)
			return nextFormField;
		
		final int formFieldCount = formsGroup.getFormFields().size();
		
		int activeFieldIndex = formsGroup.getFormFields().indexOf(activeFormField);
		for (int nextFieldIndex = activeFieldIndex+1; nextFieldIndex < formFieldCount; ++nextFieldIndex)
		{
			PdfFormField nextField = formsGroup.getFormFields().get(nextFieldIndex);
			
			if (nextField.isReadonly() == true)
				continue;
			
			// Only a step from a radio button to a radio button needs the group comparison. Every
			// other pairing, including a step from a text box into a group, accepts the field at
			// once.
			if (activeFormField.getType() == PdfFormFieldType.radioButton && nextField.getType() == PdfFormFieldType.radioButton)
			{
				if (activeFormField.getType() == PdfFormFieldType.radioButton && nextField.getType() == PdfFormFieldType.radioButton)
				{
					com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton)activeFormField;
					com.evberel.workstepcontroller.RadioButton nextRadioButton = (com.evberel.workstepcontroller.RadioButton)nextField;
					
					if (radioButton.getGroupName().equals(nextRadioButton.getGroupName()) == false)
					{
						nextFormField = nextField;
						break;
					}
				}
			}
			else
			{
				nextFormField = nextField;
				break;
			}
		}
		
		return nextFormField;
	}

	/**
	 * Mirrors getNextFormField, walking backwards. With [T, R1, R2, C] and C active, the result is
	 * R2, because C is not a radio button and so R2 is accepted directly. If the active field is
	 * not in the list, the loop starts at -2 and null is returned.
	 */
	public PdfFormField getPreviousFormField()
	{
		PdfFormField previousFormField = null;
		
		if (formsGroup == null)
			return previousFormField;
		
		if (formsGroup.getFormFields() == null)
			return previousFormField;
		
		int activeFieldIndex = formsGroup.getFormFields().indexOf(activeFormField);
		for (int previousFieldIndex = activeFieldIndex-1; 0 <= previousFieldIndex; --previousFieldIndex)
		{
			PdfFormField previousField = formsGroup.getFormFields().get(previousFieldIndex);
			
			if (previousField.isReadonly() == true)
				continue;
			
			if (activeFormField.getType() == PdfFormFieldType.radioButton && previousField.getType() == PdfFormFieldType.radioButton)
			{
				if (activeFormField.getType() == PdfFormFieldType.radioButton && previousField.getType() == PdfFormFieldType.radioButton)
				{
					com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton)activeFormField;
					com.evberel.workstepcontroller.RadioButton previousRadioButton = (com.evberel.workstepcontroller.RadioButton)previousField;
					
					if (radioButton.getGroupName().equals(previousRadioButton.getGroupName()) == false)
					{
						previousFormField = previousField;
						break;
					}
				}
			}
			else
			{
				previousFormField = previousField;
				break;
			}
		}
		
		return previousFormField;
	}
	
	/**
	 * showDialog opens the list or combo dialog at the end. toggle acts like a tap, flipping a
	 * check box or checking a radio button. resetOnScreenValues reinitialises the group's
	 * on-screen values, but only on a first activation. The commit runs before activeFormField
	 * changes so that typed text goes to the previously active text box rather than the new one.
	 */
	public void activateFormField(PdfFormField pdfFormField, boolean showDialog, boolean toggle, boolean resetOnScreenValues)
	{
		commitTextBoxValue();
		
		if (this.activeFormField != null)
			this.activeFormField.setSelected(false);
		
		pdfFormField.setSelected(true);
		
		// The group is taken from the field, so activating a field of another group switches
		// navigation to that group.
		formsGroup = pdfFormField.getFormsGroup();
		activeFormField = pdfFormField;
		
		// Captured before the mode flag is set further down. A first activation forces the soft
		// keyboard open, while later ones only request it implicitly.
		boolean grabKeyboardFocus = false;
		if (formFillingModeActive == false)
			grabKeyboardFocus = true;
		if (formFillingModeActive == false)
		{
			if (resetOnScreenValues == true)
				formsGroup.initOnScreenValues();
			
			if (formFillingBar != null)
				formFillingBar.setVisibility(View.VISIBLE);
			
			// The listeners read activeFormField when an event arrives, so attaching them once
			// serves every later activation.
			if (listenersAttached == false)
			{
				if (spinnerButton != null)
					spinnerButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							showSelectionDialog();
						}
					});

				if (checkbox != null)
					checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// This also fires when activateFormField changes the widget with
							// setChecked. It then writes the field's own value back and notifies
							// the listener.
							if (activeFormField.getType() == PdfFormFieldType.checkBox)
							{
								com.evberel.workstepcontroller.CheckBox checkbox = (com.evberel.workstepcontroller.CheckBox)activeFormField;
								checkbox.setCheckedOnScreen(isChecked);
								
								notifyChangeListener(activeFormField);
							}
						}
					});	
				
				if (formFillingBar != null)
					formFillingBar.setOnKeyListener(new View.OnKeyListener()
					{
						public boolean onKey(View v, int keyCode, KeyEvent event)
						{
							// Space on the bar toggles a check box, or checks a radio button and
							// never unchecks it. The new state is mirrored into the widget, which
							// may fire the widget listeners below.
							if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_SPACE))
							{
								if (activeFormField.getType() == PdfFormFieldType.checkBox)
								{
									com.evberel.workstepcontroller.CheckBox checkbox = (com.evberel.workstepcontroller.CheckBox)activeFormField;
									checkbox.setCheckedOnScreen(!checkbox.isCheckedOnScreen());
									FormFillingHandler.this.checkbox.setChecked(checkbox.isCheckedOnScreen());
									
									notifyChangeListener(activeFormField);
								}
								else if (activeFormField.getType() == PdfFormFieldType.radioButton)
								{
									com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton)activeFormField;
									radioButton.setCheckedOnScreen(true);
									FormFillingHandler.this.radiobutton.setChecked(true);
									
									notifyChangeListener(activeFormField);
								}
							}
							else if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER))
							{
								if (getNextFormField() != null)
									notifyNextFormFieldRequestedListener();
								else
									notifyCloseListener();
							}
							// let the base  activity handle other events
							return false;
						}
					});

				if (edittext != null)
					edittext.setOnKeyListener(new View.OnKeyListener()
					{
						public boolean onKey(View v, int keyCode, KeyEvent event)
						{
							// if the event is a key-up event on the "enter" button
							if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER))
							{
								// Enter navigates only while the editor's layout has at most one
								// line. With more lines, the key is left to the editor.
								if (edittext.getLineCount() <= 1)
								{
									if (getNextFormField() != null)
										notifyNextFormFieldRequestedListener();
									else
										notifyCloseListener();
								}
							}
							// let the base activity handle other events
							return false;
						}
					});
				
				if (radiobutton != null)
					radiobutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							if (activeFormField.getType() == PdfFormFieldType.radioButton)
							{
								com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton)activeFormField;
								// Checking clears the whole group first so that only this member
								// stays checked, while unchecking just clears this member.
								if (FormFillingHandler.this.radiobutton.isChecked() == true)
								{
									RadioButtonGroup radioButtonGroup = formsGroup.getRadioButtonGroup(radioButton.getGroupName());
									radioButtonGroup.uncheckAll();
								}
								
								radioButton.setCheckedOnScreen(FormFillingHandler.this.radiobutton.isChecked());
								
								notifyChangeListener(activeFormField);
							}
						}
					});	

				listenersAttached = true;
			}
			
			formFillingModeActive = true;
		}
		
		// For a radio button, the toggle always ends checked. For example, in a group where B is
		// checked, a tap on A clears B and checks A.
		if (toggle == true)
		{
			if (activeFormField.getType() == PdfFormFieldType.checkBox)
			{
				com.evberel.workstepcontroller.CheckBox checkbox = (com.evberel.workstepcontroller.CheckBox)activeFormField;
				checkbox.setCheckedOnScreen(!checkbox.isCheckedOnScreen());
			}
			else if (activeFormField.getType() == PdfFormFieldType.radioButton)
			{
				com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton)activeFormField;
				RadioButtonGroup radioButtonGroup = formsGroup.getRadioButtonGroup(radioButton.getGroupName());
				radioButtonGroup.uncheckAll();
				
				radioButton.setCheckedOnScreen(true);
			}
		}
		
		// setChecked here may fire the check box listener above. Focus moves to the bar so its key
		// listener receives space and enter.
		if (activeFormField.getType() == PdfFormFieldType.checkBox && checkbox != null)
		{
			com.evberel.workstepcontroller.CheckBox checkbox = (com.evberel.workstepcontroller.CheckBox)activeFormField;
			FormFillingHandler.this.checkbox.setChecked(checkbox.isCheckedOnScreen());
			formFillingBar.requestFocus();
		}
		
		if (activeFormField.getType() == PdfFormFieldType.textBox && edittext != null)
		{
			TextBox textBox = (TextBox)activeFormField;
			// The cursor is placed after the loaded text.
			edittext.setText(textBox.getValueOnScreen());
			edittext.setSelection(edittext.getText().length());
		}
		
		if (activeFormField.getType() == PdfFormFieldType.radioButton && radiobutton != null)
		{
			com.evberel.workstepcontroller.RadioButton radioButton = (com.evberel.workstepcontroller.RadioButton)activeFormField;
			FormFillingHandler.this.radiobutton.setChecked(radioButton.isCheckedOnScreen());
			formFillingBar.requestFocus();
		}
		
		updateSpinnerTitle();
		
		if (edittext != null)
			edittext.setVisibility((activeFormField.getType() == PdfFormFieldType.textBox) ? View.VISIBLE : View.GONE);
		
		if (edittext != null && context != null && activeFormField.getType() == PdfFormFieldType.textBox)
		{
			TextBox textBox = (TextBox)activeFormField;
			
			// The editor is single-line unless the text box is multi-line.
			edittext.setSingleLine(!textBox.isMultiLine());;

			edittext.requestFocus();
			edittext.setSelection(edittext.getText().length());
			
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (grabKeyboardFocus == true)
			{
				// Force toggle the input method when the box originally was not visible
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
			else
			{
				imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
			}
		}

		if (checkbox != null)
			checkbox.setVisibility((activeFormField.getType() == PdfFormFieldType.checkBox) ? View.VISIBLE : View.GONE);
		
		// Both the container and the button must be set before their visibility changes.
		if (spinnerButton != null && spinnerButtonContainer != null)
		{
			spinnerButtonContainer.setVisibility((activeFormField.getType() == PdfFormFieldType.listBox || activeFormField.getType() == PdfFormFieldType.comboBox) ? View.VISIBLE : View.GONE);	
			spinnerButton.setVisibility((activeFormField.getType() == PdfFormFieldType.listBox || activeFormField.getType() == PdfFormFieldType.comboBox) ? View.VISIBLE : View.GONE);	
		}
		if (radiogroupNext != null)
			radiogroupNext.setVisibility((activeFormField.getType() == PdfFormFieldType.radioButton) ? View.VISIBLE : View.GONE);
		if (radiogroupPrevious != null)
			radiogroupPrevious.setVisibility((activeFormField.getType() == PdfFormFieldType.radioButton) ? View.VISIBLE : View.GONE);
		if (radiobutton != null)
			radiobutton.setVisibility((activeFormField.getType() == PdfFormFieldType.radioButton) ? View.VISIBLE : View.GONE);
		
		// Runs after formsGroup and activeFormField have been updated, so the searches start from
		// the new field.
		enableDisableNavigationButtons();
		
		if (showDialog == true)
		{
			showSelectionDialog();
		}
	}
	
	/**
	 * Enables each button only if the matching search finds a field, so on the last editable field
	 * next becomes disabled. A missing or empty list leaves both buttons as they are.
	 */
	public void enableDisableNavigationButtons()
	{
		if (formsGroup == null)
			return;
		
		if (formsGroup.getFormFields() == null)
			return;
		
		if (formsGroup.getFormFields().size() == 0)
			return;
		
		if (previousButton != null)
		{
			boolean hasPrevious = (getPreviousFormField() != null);
			previousButton.setEnabled(hasPrevious);
		}
		
		if (nextButton != null)
		{
			boolean hasNext = (getNextFormField() != null);
			nextButton.setEnabled(hasNext);
		}
	}
	
	/**
	 * Other field types leave the button text unchanged.
	 */
	public void updateSpinnerTitle()
	{
		if (activeFormField.getType() == PdfFormFieldType.listBox && spinnerButton != null)
		{
			ListBox listBox = (ListBox)activeFormField;
			spinnerButton.setText(listBox.getSpinnerTitle());
		}
		if (activeFormField.getType() == PdfFormFieldType.comboBox && spinnerButton != null)
		{
			ComboBox comboBox = (ComboBox)activeFormField;
			spinnerButton.setText(comboBox.getSpinnerTitle());
		}
	}
	
	/**
	 * Removing before showing makes the Activity build the dialog again for the current field
	 * instead of reusing a cached one. Nothing happens for other field types or when spinnerButton
	 * is null.
	 */
	public void showSelectionDialog()
	{
		if (activeFormField.getType() == PdfFormFieldType.listBox && spinnerButton != null)
		{
			this.activity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_LISTBOX);
			this.activity.showDialog(StaticIdentifier.DIALOG_FORMFILLING_LISTBOX);
		}
		else if (activeFormField.getType() == PdfFormFieldType.comboBox && spinnerButton != null)
		{
			this.activity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_COMBOBOX);
			this.activity.showDialog(StaticIdentifier.DIALOG_FORMFILLING_COMBOBOX);
		}
	}
	
	/**
	 * The text passes through check4XMLCharacters and is written back into the editor before being
	 * stored, so the widget and the TextBox hold the same string.
	 */
	private void commitTextBoxValue()
	{
		if (activeFormField != null && activeFormField.getType() == PdfFormFieldType.textBox && edittext != null)
		{
			TextBox textBox = (TextBox)activeFormField;
			
			edittext.setText(CheckString.check4XMLCharacters(edittext.getText().toString()));
			
			textBox.setValueOnScreen(edittext.getText().toString());
		}
	}
	
	/**
	 * A null listener or a null field is ignored.
	 */
	public void notifyChangeListener(PdfFormField pdfFormField) 
	{
		if (this.formFillingBarListener == null)
			return;
		
		if (pdfFormField == null)
			return;
		
		this.formFillingBarListener.onFormFieldDataChanged(pdfFormField);
	}
	

	public void notifyCloseListener()
	{
		if (this.formFillingBarListener == null)
			return;
		
		this.formFillingBarListener.onCloseTriggered();
	}
	
	/**
	 * Only signals the listener; this class does not move to another field itself.
	 */
	public void notifyNextFormFieldRequestedListener()
	{
		if (this.formFillingBarListener == null)
			return;
		
		this.formFillingBarListener.onNextFormFieldRequested();
	}
	
	/**
	 * Reports the change, refreshes the spinner title with the new choice, then dismisses and
	 * discards the dialog.
	 */
	public void closeComboBoxDialog()
	{
		this.notifyChangeListener(activeFormField);
		updateSpinnerTitle();
		
		this.activity.removeDialog(StaticIdentifier.DIALOG_FORMFILLING_COMBOBOX);
	}
	
	/**
	 * A list item and a typed custom value are alternatives: picking one clears the other. Widgets
	 * still null when this runs get no listener.
	 */
	public void setupComboboxDialogListeners()
	{
		if (this.comboBoxDialogListView != null)
		{
			this.comboBoxDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Selects the clicked item and clears the custom-value flag. It then unchecks
					// the custom radio button and removes focus from the text entry before
					// closing.
					FormFillingHandler.resetComboboxDialogSelection(position);
					
					if (FormFillingHandler.comboBoxDialogRadioButton != null)
						FormFillingHandler.comboBoxDialogRadioButton.setChecked(false);
					
					if (FormFillingHandler.comboBoxDialogEditText != null)
						FormFillingHandler.comboBoxDialogEditText.clearFocus();
					
					FormFillingHandler.this.closeComboBoxDialog();
				}
			});
		}
		
		if (this.comboBoxDialogEditText != null)
		{
			this.comboBoxDialogEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// Focusing the entry switches to the custom value: the radio button is checked
					// and the list selection is cleared with -1.
					if (hasFocus == true)
					{
						if (FormFillingHandler.comboBoxDialogEditText != null)
							FormFillingHandler.comboBoxDialogEditText.setSelection(FormFillingHandler.comboBoxDialogEditText.getText().length());
						
						if (FormFillingHandler.comboBoxDialogRadioButton != null)
							FormFillingHandler.comboBoxDialogRadioButton.setChecked(true);
						
						FormFillingHandler.resetComboboxDialogSelection(-1);
					}
				}
			});
			this.comboBoxDialogEditText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Each change stores the typed text as the custom on-screen value of the
					// ComboBox held by the list's adapter.
					FormFillingComboBoxListAdapter adapter = (FormFillingComboBoxListAdapter)FormFillingHandler.comboBoxDialogListView.getAdapter();
					adapter.getComboBox().setCustomValueOnScreen(FormFillingHandler.comboBoxDialogEditText.getText().toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});
			// A click on an entry that already has focus does not change focus, so the switch to
			// the custom value is repeated here.
			this.comboBoxDialogEditText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (FormFillingHandler.comboBoxDialogRadioButton != null)
						FormFillingHandler.comboBoxDialogRadioButton.setChecked(true);
					
					FormFillingHandler.resetComboboxDialogSelection(-1);
				}
			});
		}
		
		if (this.comboBoxDialogRadioButton != null)
		{
			this.comboBoxDialogRadioButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Clears the list selection. The dialog closes only if a non-empty custom
					// value has already been typed; otherwise it stays open for typing.
					FormFillingHandler.resetComboboxDialogSelection(-1);
					
					ComboBox comboBox = (ComboBox)activeFormField;
					
					if (comboBox.getCustomValueOnScreen() != null && comboBox.getCustomValueOnScreen().length() > 0)
					{
						FormFillingHandler.this.closeComboBoxDialog();
					}
				}
			});
		}
	}
	
	/**
	 * A negative index means the custom value is chosen. For example, 2 marks item 2 as selected,
	 * unselects the others and clears the custom flag. -1 unselects every item, sets the custom
	 * flag and clears the ListView's choices. Null items are skipped.
	 */
	public static void resetComboboxDialogSelection(int newSelection)
	{
		if (FormFillingHandler.comboBoxDialogListView == null)
			return;
		
		FormFillingComboBoxListAdapter adapter = (FormFillingComboBoxListAdapter)FormFillingHandler.comboBoxDialogListView.getAdapter();
		adapter.getComboBox().setCustomValueSelectedOnScreen(newSelection < 0);
		
		for (int i = 0; i < adapter.getCount(); i++)
		{
			ListBoxItem item = (ListBoxItem)adapter.getItem(i);
			if (item != null)
				item.setSelectedOnScreen(i == newSelection);
		}
		
		if (newSelection < 0)
		{
			// Clears the ListView's checked state and requests a new layout so the rows reflect
			// the cleared selection.
			FormFillingHandler.comboBoxDialogListView.clearChoices();
			FormFillingHandler.comboBoxDialogListView.requestLayout();
		}
	}
}
