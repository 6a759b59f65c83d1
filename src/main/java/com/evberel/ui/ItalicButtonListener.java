/*
 * Updates the italic setting of the text-annotation font when the italic button is clicked. Italic
 * state is kept as a Boolean tag on the italic button, and bold state is read from the bold
 * button's typeface. The two combine into one Typeface style. That style and the font family
 * chosen in the spinner are applied to the text input. They are also applied to the selected text
 * annotation's paint, which is then re-measured and redrawn.
 */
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
        final Typeface boldTypeface = boldButton.getTypeface();
        final Typeface italicTypeface = italicButton.getTypeface();
        final EditText textInput = (EditText)documentImage.findViewById(R.id.textinput);
        int style = Typeface.ITALIC;
        // The tag, not the typeface, decides the state here. Both branches below write the tag, so
        // later clicks here and in the bold listener see the current value.
        if (italicTypeface == null || !((boolean)italicButton.getTag(R.id.TypefaceIsItalic)))
        {
            italicButton.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
            // The tag is written together with the button's typeface, so the tag and the button's
            // look stay in step.
            italicButton.setTag(R.id.TypefaceIsItalic, true);
            if (boldTypeface != null && boldTypeface.isBold())
            {
                // Turning italic on while bold is set gives BOLD_ITALIC. Turning it off with bold
                // still set gives BOLD.
                style = Typeface.BOLD_ITALIC;
            }
            else
            {
                style = Typeface.ITALIC;
            }
        }
        else
        {
            italicButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.NORMAL);
            italicButton.setTag(R.id.TypefaceIsItalic, false);
            if (boldTypeface != null && boldTypeface.isBold())
            {
                style = Typeface.BOLD;
            }
            else
            {
                style = Typeface.NORMAL;
            }
        }
        // The font family comes from the value array at the spinner's selected position. For
        // example, with italic turned on and the bold button bold, the result is a BOLD_ITALIC
        // typeface of that family.
        final Typeface newTypeface = Typeface.create(documentImage.getResources().getStringArray(R.array.font_familynameValuesArray)[((Spinner)documentImage.findViewById(R.id.spinnerFont)).getSelectedItemPosition()], style);
        textInput.setTypeface(newTypeface);
        // Taken together, the final two checks need a selected text annotation whose paint differs
        // in italic from the new typeface. Otherwise only the input field is updated.
        if (documentImage.mDocumentView.getCurView() != null && documentImage.mDocumentView.getCurView().mBitmap != null && documentImage.mDocumentView.mAktTextAnno.mPaint != null && documentImage.mDocumentView.mAktTextAnno.mPaint.getTypeface() != null && (!documentImage.mDocumentView.isAktTextAnnotationSelected() || documentImage.mDocumentView.mAktTextAnno.mPaint.getTypeface().isItalic() != newTypeface.isItalic()) && documentImage.mDocumentView.isAktTextAnnotationSelected())
        {
            documentImage.mDocumentView.mAktTextAnno.mPaint.setTypeface(newTypeface);
            // Rects are regenerated because the italic change alters text metrics, and the view is
            // then invalidated to repaint.
            documentImage.mDocumentView.mAktTextAnno.generateAllTextRects();
            documentImage.mDocumentView.invalidate();
        }
    }
}
