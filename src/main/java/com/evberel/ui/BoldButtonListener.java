package com.evberel.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evberel.signature_sdk.R;

final class BoldButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    BoldButtonListener(final DocumentImage documentimage)
    {
        documentImage = documentimage;
    }
    
    @Override
    public void onClick(final View v)
    {
        final Button boldButton = (Button)documentImage.findViewById(R.id.boldButton);
        final Button italicButton = (Button)documentImage.findViewById(R.id.italicButton);
        final Typeface typeface = boldButton.getTypeface();
        final Typeface typeface2 = italicButton.getTypeface();
        final EditText textInput = (EditText)documentImage.findViewById(R.id.textinput);
        // Style values follow Typeface: 0 normal, 1 bold, 2 italic, 3 bold and italic.
        int i = 1;
        // Bold state is read from the bold button's own typeface. Italic state comes from the
        // TypefaceIsItalic tag, not from the italic button's typeface.
        if (typeface == null || !typeface.isBold())
        {
            boldButton.setTypeface(Typeface.defaultFromStyle(1), 1);
            if (typeface2 != null && ((boolean)italicButton.getTag(R.id.TypefaceIsItalic)))
            {
                // Turning bold on while italic is set gives 3; without italic it gives 1.
                i = 3;
            }
            else
            {
                i = 1;
            }
        }
        else
        {
            boldButton.setTypeface(Typeface.defaultFromStyle(0), 0);
            if (typeface2 != null && ((boolean)italicButton.getTag(R.id.TypefaceIsItalic)))
            {
                i = 2;
            }
            else
            {
                i = 0;
            }
        }
        // Font family is the array entry at the spinner's position, so the array and the spinner
        // must list fonts in the same order.
        final Typeface create = Typeface.create(documentImage.getResources().getStringArray(R.array.font_familynameValuesArray)[((Spinner)documentImage.findViewById(R.id.spinnerFont)).getSelectedItemPosition()], i);
        textInput.setTypeface(create);
        // Condition reduces to: annotation selected and its bold flag differs from the new face.
        // An unselected annotation is never changed.
        if (documentImage.mDocumentView.getCurView() != null && documentImage.mDocumentView.getCurView().mBitmap != null && documentImage.mDocumentView.mAktTextAnno.mPaint != null && documentImage.mDocumentView.mAktTextAnno.mPaint.getTypeface() != null && (!documentImage.mDocumentView.isAktTextAnnotationSelected() || documentImage.mDocumentView.mAktTextAnno.mPaint.getTypeface().isBold() != create.isBold()) && documentImage.mDocumentView.isAktTextAnnotationSelected())
        {
            documentImage.mDocumentView.mAktTextAnno.mPaint.setTypeface(create);
            // Text rectangles are rebuilt for the new face before the redraw.
            documentImage.mDocumentView.mAktTextAnno.generateAllTextRects();
            documentImage.mDocumentView.invalidate();
        }
    }
}
