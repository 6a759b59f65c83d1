/*
 * Click handler that asks the owning DocumentImage to refresh its text annotations, and holds
 * nothing besides that reference.
 */
package com.evberel.ui;

import android.view.View;

final class TextAnnotationRefreshButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    TextAnnotationRefreshButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View v)
    {
        documentImage.refreshTextAnnotations();
    }
}
