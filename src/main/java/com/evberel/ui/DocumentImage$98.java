package com.evberel.ui;

import android.view.View;

import com.evberel.workstepcontroller.PdfFormField;

final class DocumentImage$98 implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    DocumentImage$98(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        // Current field in the view changes only when a previous one exists. access$6600 still
        // receives the result, even when it is null.
        final PdfFormField previousFormField = DocumentImage.sFormFillingHandler.getPreviousFormField();
        if (previousFormField != null)
        {
            documentImage.mDocumentView.setAktPdfFormField(previousFormField);
        }
        DocumentImage.access$6600(documentImage, previousFormField, false);
    }
}
