package com.evberel.ui;

import android.view.View;

import com.evberel.enums.ZoomMode;

final class DocumentImage$86 implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    DocumentImage$86(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View v)
    {
        // Goes one page back. Nothing happens on the first page (index 0) or when no pages are
        // loaded.
        if (documentImage.mDocumentView != null && documentImage.mDocumentView.getBitmapRefVector() != null && documentImage.mDocumentView.getAktBitmapIndex() > 0)
        {
            DocumentImage.access$5600(documentImage, documentImage.mDocumentView.getAktBitmapIndex() - 1, ZoomMode.FullKeep);
        }
    }
}
