package com.evberel.ui;

import android.view.View;

final class FormFillingCancelButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    FormFillingCancelButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        // Form filling ends with false, and only then does afterFormFillingCancelled run.
        documentImage.endFormFillingMode(false);
        documentImage.afterFormFillingCancelled();
    }
}
