package com.evberel.ui;

import android.view.View;

/**
 * Steps to the radio button before the current one, taken from the static form-filling handler.
 */
final class DocumentImage$100 implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    DocumentImage$100(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View v)
    {
        DocumentImage.access$6600(documentImage, DocumentImage.sFormFillingHandler.getPreviousRadioButton(), false);
    }
}
