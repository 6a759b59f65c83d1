/*
 * Click handler that passes form-field navigation to the owning DocumentImage by calling
 * onNextFormFieldRequested, and keeps no state of its own.
 */
package com.evberel.ui;

import android.view.View;

final class FormFillingNextButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    FormFillingNextButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        documentImage.onNextFormFieldRequested();
    }
}
