package com.evberel.ui;

import android.view.View;

final class DocumentImage$99 implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    DocumentImage$99(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        // Steps to the next radio button from the static form-filling handler, passing false.
        DocumentImage.access$6600(documentImage, DocumentImage.sFormFillingHandler.getNextRadioButton(), false);
    }
}
