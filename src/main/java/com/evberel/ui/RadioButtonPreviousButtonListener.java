/*
 * Click handler that takes the previous radio button from the shared static form-filling handler
 * and hands it to activateFormField on the owning DocumentImage, passing false as the second
 * argument.
 */
package com.evberel.ui;

import android.view.View;

final class RadioButtonPreviousButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    RadioButtonPreviousButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View v)
    {
        documentImage.activateFormField(DocumentImage.sFormFillingHandler.getPreviousRadioButton(), false);
    }
}
