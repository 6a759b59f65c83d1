package com.evberel.ui;

import android.view.View;

final class TextAnnotationDoneButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    TextAnnotationDoneButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        if (documentImage.mDocumentView.getCurView() != null)
        {
            // Text being edited is saved first, when a current view exists, before textAnnotationDone
            // runs.
            documentImage.mDocumentView.getCurView().saveTextAnnotation(false, false);
        }
        documentImage.textAnnotationDone();
    }
}
