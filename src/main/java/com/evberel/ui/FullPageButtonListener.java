/*
 * Toggles the current page view between full-page and fit-to-width zoom when its button is
 * clicked. It also swaps the button's image so the two modes look different. After the mode
 * changes, a loaded document page is rendered again through showPage with the new mode. If there
 * is no page index but a help background is showing, the current bitmap is reset directly on the
 * view.
 */
package com.evberel.ui;

import android.view.View;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.ZoomMode;
import com.evberel.signature_sdk.R;

final class FullPageButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    FullPageButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View v)
    {
        // Runs only when a page index exists (zero or more) or a help image is on a current view.
        // Otherwise the click is ignored and the zoom mode is left as it is.
        if (documentImage.mDocumentView.getAktBitmapIndex() >= 0 || (documentImage.mDocumentView.mBackgroundImageType == BackgroundImageType.Help && documentImage.mDocumentView.getCurView() != null))
        {
            // The mode is stored on the current view itself, so the next render, and the FullKeep
            // navigation in the page buttons, read it from there.
            if (documentImage.mDocumentView.getCurView().mAktZoomMode == ZoomMode.FullPage)
            {
                documentImage.mDocumentView.getCurView().mAktZoomMode = ZoomMode.Fit2Width;
                DocumentImage.sFullPageButton.setImageResource(R.drawable.btn_zoom_page);
            }
            else
            {
                documentImage.mDocumentView.getCurView().mAktZoomMode = ZoomMode.FullPage;
                DocumentImage.sFullPageButton.setImageResource(R.drawable.btn_zoom_page_width);
            }
            // A loaded page is shown again through showPage with the new mode. Otherwise the
            // help bitmap is set directly.
            if (documentImage.mDocumentView.getAktBitmapIndex() >= 0)
            {
                documentImage.showPage(documentImage.mDocumentView.getAktBitmapIndex(), documentImage.mDocumentView.getCurView().mAktZoomMode);
            }
            else if (documentImage.mDocumentView.getCurView() != null)
            {
                documentImage.mDocumentView.setImage(documentImage.mDocumentView.getCurView().mBitmap, documentImage.mDocumentView.getCurView().mAktZoomMode);
            }
        }
    }
}
