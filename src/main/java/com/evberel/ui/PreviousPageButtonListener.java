/*
 * Click handler that moves the document view back one page with ZoomMode.FullKeep. It does nothing
 * when there is no page list.
 */
package com.evberel.ui;

import android.view.View;

import com.evberel.enums.ZoomMode;

final class PreviousPageButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    PreviousPageButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View v)
    {
        // Requiring an index above zero leaves the first page, and a negative "no page" index, as
        // no-ops. From index 2, page 1 is shown.
        if (documentImage.mDocumentView != null && documentImage.mDocumentView.getBitmapRefVector() != null && documentImage.mDocumentView.getAktBitmapIndex() > 0)
        {
            documentImage.showPage(documentImage.mDocumentView.getAktBitmapIndex() - 1, ZoomMode.FullKeep);
        }
    }
}
