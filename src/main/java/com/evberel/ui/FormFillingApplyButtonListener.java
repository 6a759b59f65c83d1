/*
 * Click handler that ends form-filling mode on the owning DocumentImage by calling
 * endFormFillingMode with true. It keeps no state beyond that activity reference.
 */
package com.evberel.ui;

import android.view.View;

final class FormFillingApplyButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    FormFillingApplyButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View view)
    {
        documentImage.endFormFillingMode(true);
    }
}
