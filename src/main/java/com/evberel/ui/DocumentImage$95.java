package com.evberel.ui;

import android.view.View;

final class DocumentImage$95 implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    DocumentImage$95(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        // Form filling ends with false, and only then does access$4700 run.
        documentImage.endFormFillingMode(false);
        DocumentImage.access$4700(documentImage);
    }
}
