/*
 * Click handler that moves the document view forward one page. It keeps the current zoom through
 * ZoomMode.FullKeep and does nothing when no page list exists.
 */
package com.evberel.ui;

import android.view.View;

import com.evberel.enums.ZoomMode;

final class NextPageButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    NextPageButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View v)
    {
        // The upper bound stops at the last page. With 5 pages, index 3 shows page 4, while index
        // 4 does nothing.
        if (documentImage.mDocumentView != null && documentImage.mDocumentView.getBitmapRefVector() != null && documentImage.mDocumentView.getAktBitmapIndex() < documentImage.mDocumentView.getBitmapRefVector().size() - 1)
        {
            documentImage.showPage(documentImage.mDocumentView.getAktBitmapIndex() + 1, ZoomMode.FullKeep);
        }
    }
}
