/*
 * Click handler that asks the shared static form-filling handler for the next radio button and
 * activates it on the owning DocumentImage, passing false as the second argument.
 */
package com.evberel.ui;

import android.view.View;

final class RadioButtonNextButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    RadioButtonNextButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        documentImage.activateFormField(DocumentImage.sFormFillingHandler.getNextRadioButton(), false);
    }
}
