package com.evberel.ui;

import android.view.View;

final class DocumentImage$92 implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    DocumentImage$92(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View v)
    {
        // Click only triggers a refresh of the text annotations.
        documentImage.refreshTextAnnotations();
    }
}
