/*
 * Click handler that opens the page thumbnail list. It acts only when the document has at least
 * one page bitmap and the action bar is visible.
 */
package com.evberel.ui;

import android.view.View;

final class ThumbnailButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    ThumbnailButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View v)
    {
        // Pages must exist and the action bar must be showing. Otherwise the click is ignored, so
        // the thumbnail list never opens on an empty document.
        if (documentImage.mDocumentView.getBitmapRefVector() != null && documentImage.mDocumentView.getBitmapRefVector().size() > 0 && documentImage.getSupportActionBar().isShowing())
        {
            documentImage.showThumbnailList();
            // A new layout pass is requested right after the list is shown, so that it is measured
            // in its new state.
            documentImage.mThumbnailListView.requestLayout();
        }
    }
}
