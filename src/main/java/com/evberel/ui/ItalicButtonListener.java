package com.evberel.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evberel.signature_sdk.R;

final class ItalicButtonListener implements View.OnClickListener
{
    private DocumentImage documentImage;
    
    ItalicButtonListener(final DocumentImage documentimage)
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
        int i = 2;
        // Italic state lives in the TypefaceIsItalic tag, which is updated on each toggle. Bold
        // state is read from the bold button's typeface.
        if (typeface2 == null || !((boolean)italicButton.getTag(R.id.TypefaceIsItalic)))
        {
            italicButton.setTypeface(Typeface.defaultFromStyle(2), 2);
            italicButton.setTag(R.id.TypefaceIsItalic, true);
            if (typeface != null && typeface.isBold())
            {
                // Turning italic on while bold is set gives 3. Turning it off with bold still set
                // gives 1.
                i = 3;
            }
            else
            {
                i = 2;
            }
        }
        else
        {
            italicButton.setTypeface(Typeface.defaultFromStyle(0), 0);
            italicButton.setTag(R.id.TypefaceIsItalic, false);
            if (typeface != null && typeface.isBold())
            {
                i = 1;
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
        // Condition reduces to: annotation selected and its italic flag differs from the new face.
        // An unselected annotation is never changed.
        if (documentImage.mDocumentView.getCurView() != null && documentImage.mDocumentView.getCurView().mBitmap != null && documentImage.mDocumentView.mAktTextAnno.mPaint != null && documentImage.mDocumentView.mAktTextAnno.mPaint.getTypeface() != null && (!documentImage.mDocumentView.isAktTextAnnotationSelected() || documentImage.mDocumentView.mAktTextAnno.mPaint.getTypeface().isItalic() != create.isItalic()) && documentImage.mDocumentView.isAktTextAnnotationSelected())
        {
            documentImage.mDocumentView.mAktTextAnno.mPaint.setTypeface(create);
            // Text rectangles are rebuilt for the new face before the redraw.
            documentImage.mDocumentView.mAktTextAnno.generateAllTextRects();
            documentImage.mDocumentView.invalidate();
        }
    }
}
