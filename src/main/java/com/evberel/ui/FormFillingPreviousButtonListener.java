package com.evberel.ui;

import android.view.View;

import com.evberel.workstepcontroller.PdfFormField;

final class FormFillingPreviousButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    FormFillingPreviousButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        // Current field in the view changes only when a previous one exists. activateFormField still
        // receives the result, even when it is null.
        final PdfFormField previousFormField = DocumentImage.sFormFillingHandler.getPreviousFormField();
        if (previousFormField != null)
        {
            documentImage.mDocumentView.setAktPdfFormField(previousFormField);
        }
        documentImage.activateFormField(previousFormField, false);
    }
}
