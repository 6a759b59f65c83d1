package com.evberel.ui;

import android.view.View;

final class DocumentImage$96 implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    DocumentImage$96(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        // Ends form filling with true, and nothing runs after it.
        documentImage.endFormFillingMode(true);
    }
}
