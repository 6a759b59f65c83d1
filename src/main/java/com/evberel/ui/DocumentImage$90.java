package com.evberel.ui;

import android.view.View;

final class DocumentImage$90 implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    DocumentImage$90(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        if (documentImage.mDocumentView.getCurView() != null)
        {
            // Text being edited is saved first, when a current view exists, before access$7400
            // runs.
            documentImage.mDocumentView.getCurView().saveTextAnnotation(false, false);
        }
        DocumentImage.access$7400(documentImage);
    }
}
