/*
 * Renders the interactive overlay of one PDF page onto a Canvas: form fields first, then
 * reading-task markers, text annotations and, on screen only, signature rectangles, so later
 * layers paint over earlier ones. A non-null screen matrix selects screen mode, where document
 * rectangles are lazily mapped to screen space, overlay EditTexts are moved over the item being
 * edited, and nothing is returned. A null matrix selects document mode, where the page image is
 * decoded from file on first need, the canvas is bound to it and items are drawn in document
 * coordinates into that bitmap, which is returned. All paints and scratch rectangles are static
 * and are overwritten on every call, so every caller shares them. rePaintSignature separately
 * replays recorded pen packets as pressure-weighted smoothed paths.
 */
package com.evberel.helper;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.evberel.enums.InputMode;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.signature.AppContext;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.Packet;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.TextBox;

import java.util.ArrayList;

/**
 * Holds only static helpers and static state; nothing here is tied to an instance.
 */
@SuppressLint("NewApi")
public final class Draw
{
    /**
     * Shared by every prepareBackgroundCanvas call; its inPreferredConfig is also handed to
     * Bitmaps.convertToMutable, so the decoded and the mutable copy use the same pixel config.
     */
    private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    
    /**
     * Divisor that turns a packet pressure into a fraction of the stroke width in
     * rePaintSignature, e.g. pressure 512 gives half the width.
     */
    public static final int STDMAXPRESSURE = 1024;
    public static final int STDPRESSURE = 100;
    
    /**
     * Scratch paint for document mode: it receives a copy of an item's paint with the document
     * text size put in, so the item's own paint keeps its screen text size.
     */
    private static Paint docPaint = new Paint();
    /**
     * Used as the measuring paint for TextUtils.ellipsize; it is set from whichever paint is
     * current for the item, so measured and drawn widths come from the same metrics.
     */
    private static TextPaint textPaint = new TextPaint();
    
    /**
     * Reused for the EditText placement rectangle and for list-box row highlights; its content is
     * only valid until the next assignment.
     */
    private static RectF scratchRectF = new RectF();
    
    /**
     * Source rectangle covering a whole overlay bitmap; it is reset right before each drawBitmap
     * so that bitmap is scaled as a whole into the target rectangle.
     */
    private static Rect bitmapSrcRect = new Rect();
    /**
     * Source rectangle for the reading-task status bitmaps, set per marker from its PDF width and
     * height.
     */
    private static Rect readingSrcRect = new Rect();
    
    static
    {
        decodeOptions.inPurgeable = true;
        decodeOptions.inInputShareable = true;
        
        // This runs when the class loads, so AppContext must already hold a context before Draw is
        // first used, or this line fails and the class cannot initialize.
        decodeOptions.inPreferredConfig =
                Bitmaps.getBestBitmapConfig(AppContext.getAppContext()
                        .getContext().getResources());
        
        // inMutable exists only from Honeycomb on; on older releases the decoded bitmap stays
        // immutable and Bitmaps.convertToMutable produces the drawable copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            decodeOptions.inMutable = true;
        }
    }
    
    /**
     * Every paint below is built from basePaint through the copy constructor, so all inherit its
     * dithering, anti-aliasing and bitmap filtering.
     */
    private final static Paint basePaint;
    private final static Paint borderPaint;// border
    private final static Paint requiredBorderPaint;// required
    // border
    private final static Paint selectedPaint;
    private final static Paint grayBorderPaint;// disabled
    // border
    private final static Paint grayFillPaint;// disabled
    // fill
    private final static Paint fillPaint;
    private final static Paint selectedFillPaint;
    private final static Paint highlightPaint;
    private final static Paint requiredFillPaint;
    
    /**
     * Builds the paints as a chain of copies: border paints are 2-pixel strokes, and the fill
     * paints start from the border paint and then switch to FILL, which is why each fill
     * explicitly changes its style.
     */
    static
    {
        basePaint = new Paint();
        basePaint.setARGB(255, 0, 0, 0);
        basePaint.setDither(true);
        basePaint.setAntiAlias(true);
        basePaint.setFilterBitmap(true);
        
        // Default outline of enabled fields, annotations and reading markers; also passed when
        // drawing checkbox, radio and reading bitmaps, where only its bitmap filtering matters.
        borderPaint = new Paint(basePaint);
        borderPaint.setARGB(255, 208, 191, 207);
        borderPaint.setStrokeWidth(2);
        borderPaint.setStyle(Paint.Style.STROKE);
        
        // Outline for required fields; same 2-pixel stroke, full red.
        requiredBorderPaint = new Paint(borderPaint);
        requiredBorderPaint.setARGB(255, 255, 0, 0);
        
        // Outline for the selected text annotation, and the paint used when drawing the signature
        // rectangle bitmaps.
        selectedPaint = new Paint(borderPaint);
        selectedPaint.setARGB(255, 115, 27, 111);
        
        grayBorderPaint = new Paint(borderPaint);
        grayBorderPaint.setARGB(255, 200, 200, 200);
        
        // Fill for fields drawn as unavailable; copied from the stroke paint, so the style must be
        // switched to FILL here.
        grayFillPaint = new Paint(borderPaint);
        grayFillPaint.setStyle(Paint.Style.FILL);
        grayFillPaint.setARGB(255, 200, 200, 200);
        
        // Normal fill for enabled, unselected, optional fields, in the same color as the default
        // border.
        fillPaint = new Paint(borderPaint);
        fillPaint.setARGB(255, 208, 191, 207);
        fillPaint.setStyle(Paint.Style.FILL);
        
        // White fill marking the field that is currently selected.
        selectedFillPaint = new Paint(fillPaint);
        selectedFillPaint.setARGB(255, 255, 255, 255);
        
        // Background band behind list-box items that are selected on screen.
        highlightPaint = new Paint(fillPaint);
        highlightPaint.setARGB(255, 158, 121, 157);
        
        // Carries the same ARGB as fillPaint, so required and optional fields get the same fill
        // and differ only by their border.
        requiredFillPaint = new Paint(fillPaint);
        requiredFillPaint.setARGB(255, 208, 191, 207);
        
        new Paint(fillPaint).setARGB(255, 255, 255, 255);
    }
    
    /**
     * Draws every item of pageIndex onto the canvas and returns the decoded page bitmap in
     * document mode, or null in screen mode, when decoding fails, or when no form field or text
     * annotation on the page caused a decode. formsGroups and textAnnotations are iterated without
     * null checks and rectangles is iterated in screen mode, so those lists must be non-null;
     * readingRectangles may be null. Form fields compare against the 0-based pageIndex, while
     * reading, annotation and signature items store 1-based pages.
     */
    public static Bitmap prepareBackgroundImage(Canvas canvas,
            BitmapReference bitmapReference, int pageIndex, Matrix screenMatrix,
            InputMode inputMode,
            ArrayList<PdfFormsGroup> formsGroups,
            ArrayList<TextAnnotation> textAnnotations,
            ArrayList<SignatureRectangle> rectangles,
            ArrayList<ReadingTaskRectangle> readingRectangles,
            PdfFormField selectedFormField, EditText formFieldEditText,
            EditText textAnnotationEditText)
    {
        // With neither a matrix to map into screen space nor a file to decode there is nowhere to
        // draw, so the call returns at once.
        if (screenMatrix == null && bitmapReference == null)
        {
            return null;
        }
        
        Bitmap mutableBitmap = null;
        
        // Smoothing flags on the shared scratch paints, set at the start of every call.
        docPaint.setDither(true);
        docPaint.setAntiAlias(true);
        docPaint.setFilterBitmap(true);
        
        textPaint.setDither(true);
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
        
        Paint currentPaint;
        RectF currentRect;
        float currentTextSize;
        
        // Holds a text baseline point: it is filled in document coordinates and, in screen mode,
        // mapped in place by screenMatrix before drawing.
        float[] currentPosition = new float[2];// helper values to handle screen
                                               // or doc-coordinates
        float[] currentRectPosition = new float[2];
        
        // Fields of every group are visited, but only those whose position page equals the 0-based
        // pageIndex are drawn.
        for (PdfFormsGroup group : formsGroups)
        {
            for (PdfFormField formField : group.getFormFields())
            {
                if (formField.getPositionPageIndex() == pageIndex)
                {
                    if (screenMatrix != null)
                    {
                        // An empty screen rectangle beside a non-empty document rectangle is the
                        // signal that the field still needs mapping; once mapped it is reused on
                        // later calls with the same field.
                        if (!formField.getDocRect().isEmpty()
                                && formField.getScreenRect().isEmpty()) // does
                                                                        // not
                                                                        // have
                                                                        // a
                                                                        // screen
                                                                        // size
                                                                        // yet
                        {
                            formField.MapDoc2Screen(screenMatrix);
                        }
                    }
                    else if (mutableBitmap == null) // no screenMatrix:
                    // draw into the decoded bitmap
                    {
                        // In document mode the page bitmap is decoded only once, on the first
                        // field of this page; if decoding fails the whole call returns null and
                        // nothing further is drawn.
                        mutableBitmap = prepareBackgroundCanvas(canvas,
                                bitmapReference);
                        if (mutableBitmap == null)
                        {
                            return null;
                        }
                    }
                    
                    // Picks the coordinate space: screen mode uses the field's own paint at its
                    // screen text size, document mode uses docPaint with the document text size,
                    // and textPaint mirrors the chosen paint for measuring.
                    if (screenMatrix != null)
                    {
                        currentRect = formField.getScreenRect();
                        currentRectPosition[0] = formField.getScreenPos()[0];
                        currentRectPosition[1] = formField.getScreenPos()[1];
                        
                        textPaint.set(formField.getPaint());
                        
                        currentPaint = formField.getPaint();
                        currentTextSize = formField.getPaint().getTextSize();
                    }
                    else
                    {
                        currentRect = formField.getDocRect();
                        currentRectPosition[0] = formField.getDocPos()[0];
                        currentRectPosition[1] = formField.getDocPos()[1];
                        
                        docPaint.set(formField.getPaint());
                        docPaint.setTextSize(formField.getDocTextSize());
                        
                        textPaint.set(docPaint);
                        
                        currentPaint = docPaint;
                        currentTextSize = formField.getDocTextSize();
                    }
                    
                    // Half the width and height as corner radii make drawRoundRect draw an ellipse
                    // inscribed in the rectangle; a 20 by 20 radio button gives radii 10 and thus
                    // a circle.
                    float rx = currentRect.width() / 2.0f;
                    float ry = currentRect.height() / 2.0f;
                    
                    // Gray fill when the group is disabled, the field is read-only, a field of
                    // another group is selected, or a text-annotation or document-lock mode is
                    // active; the border drawn later only checks group enablement and read-only,
                    // so fields grayed for the other reasons still get a colored outline.
                    if (!group.isEnabled() || formField.isReadonly()
                            || (selectedFormField != null && selectedFormField
                                    .getFormsGroup() != group)
                            || inputMode == InputMode.TextAnnotation
                            || inputMode == InputMode.DocumentLock)
                    {
                        if (formField.getType() == PdfFormFieldType.radioButton)
                        {
                            canvas.drawRoundRect(currentRect, rx, ry,
                                    grayFillPaint);
                        }
                        else
                        {
                            canvas.drawRect(currentRect, grayFillPaint);
                        }
                    }
                    else
                    {
                        // For available fields the fill shows state: white when selected,
                        // otherwise the required or normal fill.
                        if (formField.isSelected())
                        {
                            if (formField.getType() == PdfFormFieldType.radioButton)
                            {
                                canvas.drawRoundRect(currentRect, rx, ry,
                                        selectedFillPaint);
                            }
                            else
                            {
                                canvas.drawRect(currentRect,
                                        selectedFillPaint);
                            }
                        }
                        else // not selected, depends on required
                        {
                            if (formField.isRequired())
                            {
                                if (formField.getType() == PdfFormFieldType.radioButton)
                                {
                                    canvas.drawRoundRect(currentRect, rx, ry,
                                            requiredFillPaint);
                                }
                                else
                                {
                                    canvas.drawRect(currentRect,
                                            requiredFillPaint);
                                }
                            }
                            else
                            // not required
                            {
                                if (formField.getType() == PdfFormFieldType.radioButton)
                                {
                                    canvas.drawRoundRect(currentRect, rx, ry,
                                            fillPaint);
                                }
                                else
                                {
                                    canvas.drawRect(currentRect, fillPaint);
                                }
                            }
                        }
                    }
                    
                    // Draw text
                    if (formField.getType() == PdfFormFieldType.textBox)
                    {
                        // In screen mode, when the visible EditText is editing this selected text
                        // box, the canvas text is skipped and the EditText is moved over the field
                        // instead.
                        if (screenMatrix != null && formFieldEditText != null
                                && formFieldEditText.getVisibility() == View.VISIBLE
                                && formField.isSelected())
                        {
                            // is currently edited on UI
                            // an EditText is visible at the appropriate
                            // location -> skip drawing on Canvas
                            // set the position of the EditText
                            scratchRectF.set(formField.getDocRect().left + 2,
                                    formField.getDocRect().top + 2,
                                    formField.getDocRect().right - 1,
                                    formField.getDocRect().bottom - 1);
                            
                            screenMatrix.mapRect(scratchRectF);
                            
                            // The screen text size of the field's paint is applied in pixel units
                            // so the edited text matches the size of the text otherwise drawn on
                            // the canvas.
                            float editTextSize = formField.getPaint().getTextSize();
                            
                            if (formFieldEditText != null)
                            {
                                // The EditText's parent must be a RelativeLayout, since its layout
                                // params are cast to RelativeLayout.LayoutParams here.
                                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) formFieldEditText
                                        .getLayoutParams();
                                
                                // Margins and size are truncated to whole pixels and place the
                                // EditText relative to its RelativeLayout parent, which therefore
                                // has to share the canvas's screen coordinates.
                                relativeLayoutParams.leftMargin = (int) scratchRectF.left;
                                relativeLayoutParams.topMargin = (int) scratchRectF.top;
                                relativeLayoutParams.width = (int) scratchRectF.width();
                                relativeLayoutParams.height = (int) scratchRectF.height();
                                
                                formFieldEditText.setLayoutParams(relativeLayoutParams);
                                
                                formFieldEditText.setTextSize(
                                        TypedValue.COMPLEX_UNIT_PX, editTextSize);
                            }
                        }
                        else // normal text box case (no simultaneous editing of
                             // a text field)
                        {
                            // The textBox type tag is taken to mean the field object is a TextBox.
                            TextBox textBox = (TextBox) formField;
                            String text = null;
                            
                            if (screenMatrix != null)
                            {
                                // Screen mode shows getValueOnScreen and document mode shows
                                // getValue; both baselines sit 4 document units above the bottom
                                // edge, so docPos (100,200) with height 20 gives the point
                                // (101,216) before mapping.
                                text = textBox.getValueOnScreen();
                                
                                currentPosition[0] = textBox.getDocPos()[0] + 1;
                                currentPosition[1] = textBox.getDocPos()[1]
                                        + textBox.getDocRect().height() - 4;
                                
                                screenMatrix.mapPoints(currentPosition);
                            }
                            else
                            {
                                text = textBox.getValue();
                                
                                currentPosition[0] = textBox.getDocPos()[0] + 1;
                                currentPosition[1] = textBox.getDocPos()[1]
                                        + textBox.getDocRect().height() - 4;
                            }
                            
                            // A null value draws no text; fill and border are still drawn.
                            if (text != null)
                            {
                                // Leaves 1 unit at the left and 2 at the right inside the current
                                // rectangle; a width of 200 gives 197 usable units.
                                float usableWidth = currentRect.width() - 1 - 2;
                                
                                if (textBox.isMultiLine())
                                {
                                    String currentString = text;
                                    // Line capacity is the rectangle height divided by the text
                                    // size, rounded down: height 50 with size 12 gives 4 lines; a
                                    // text size above the height gives 0 lines and draws nothing.
                                    int maxLines = (int) (currentRect.height() / currentTextSize);
                                    
                                    // Index in text where currentString starts; at the top of each
                                    // loop pass currentString equals the rest of text from iChar.
                                    int iChar = 0;
                                    
                                    // Stops at the line capacity or when the whole text has been
                                    // consumed.
                                    for (int iLine = 1; iLine <= maxLines
                                            && currentString.length() > 0
                                            && iChar < text.length(); iLine++)
                                    {
                                        if (iLine == maxLines)// last line,
                                                              // ellipsize the rest
                                        {
                                            // On the last line the entire remaining text is
                                            // ellipsized to one line, so any overflow ends with an
                                            // ellipsis instead of being cut off.
                                            currentString = (String) TextUtils
                                                    .ellipsize(currentString,
                                                            textPaint,
                                                            usableWidth,
                                                            TextUtils.TruncateAt.END);
                                            
                                            currentPosition[0] = textBox
                                                    .getDocPos()[0] + 1;
                                            currentPosition[1] = textBox
                                                    .getDocPos()[1]
                                                    + textBox.getDocTextSize()
                                                    * iLine - 3;
                                            
                                            if (screenMatrix != null)
                                            {
                                                screenMatrix
                                                        .mapPoints(currentPosition);
                                            }
                                            
                                            canvas.drawText(currentString,
                                                    currentPosition[0],
                                                    currentPosition[1],
                                                    currentPaint);
                                        }
                                        else
                                        // not the end yet, line wrap
                                        {
                                            // Wrapping never crosses a newline: measurement is
                                            // limited to the characters before the first newline,
                                            // or to the whole rest when there is none.
                                            int lineBreakIndex = currentString
                                                    .indexOf("\n");
                                            
                                            char[] chars = currentString
                                                    .toCharArray();
                                            
                                            if (lineBreakIndex < 0)
                                            {
                                                lineBreakIndex = chars.length;
                                            }
                                            
                                            // Counts how many leading characters fit the usable
                                            // width; for "Hello world\nfoo" with the newline at 11
                                            // and room for 8 characters, "Hello wo" is drawn and
                                            // "rld" continues on the next line.
                                            int charsUsed = currentPaint
                                                    .breakText(chars, 0,
                                                            lineBreakIndex,
                                                            usableWidth,
                                                            null);
                                            
                                            // The drawn slice is taken from the original text at
                                            // iChar, which equals the start of currentString.
                                            currentString = text.substring(
                                                    iChar, iChar + charsUsed);
                                            
                                            currentPosition[0] = textBox
                                                    .getDocPos()[0] + 1;
                                            currentPosition[1] = textBox
                                                    .getDocPos()[1]
                                                    + textBox.getDocTextSize()
                                                    * iLine - 3;
                                            
                                            if (screenMatrix != null)
                                            {
                                                screenMatrix
                                                        .mapPoints(currentPosition);
                                            }
                                            
                                            canvas.drawText(currentString,
                                                    currentPosition[0],
                                                    currentPosition[1],
                                                    currentPaint);
                                            
                                            iChar += charsUsed; // next line
                                            
                                            // The newline is skipped only when the whole segment
                                            // before it fit; a text starting with a newline gives
                                            // charsUsed 0 equal to lineBreakIndex 0, so an empty
                                            // line is drawn and the newline is consumed. If no
                                            // character fits and no newline is reached, iChar
                                            // stays put and the same text is retried on the next
                                            // line.
                                            if (charsUsed == lineBreakIndex
                                                    && lineBreakIndex < chars.length)
                                            {
                                                iChar++;// skip newline char
                                            }
                                            
                                            currentString = text.substring(
                                                    iChar, text.length());
                                        }
                                    }
                                }
                                else
                                // single line
                                {
                                    // Single-line boxes draw the ellipsized value at the baseline
                                    // computed above.
                                    text = (String) TextUtils
                                            .ellipsize(text, textPaint,
                                                    usableWidth,
                                                    TextUtils.TruncateAt.END);
                                    
                                    canvas.drawText(text, currentPosition[0],
                                            currentPosition[1], currentPaint);
                                }
                            }
                        }
                    }
                    else if (formField.getType() == PdfFormFieldType.listBox)
                    {
                        ListBox listBox = (ListBox) formField;
                        
                        float usableWidth = currentRect.width() - 1 - 2;
                        
                        // Row capacity uses the current paint's text size, which in document mode
                        // is the document text size set on docPaint.
                        int maxLines = (int) (currentRect.height() / currentPaint
                                .getTextSize());
                        int itemCount = listBox.getItems().size();
                        
                        // The visible window aims to put the first selected item in the middle:
                        // with 5 rows, 20 items and item 10 selected, items 8 to 12 are shown;
                        // with item 1 selected, itemsAbove drops to 1 and items 0 to 4 are shown.
                        int itemsAbove = maxLines / 2; // scroll to middle
                                                       // position
                        int iFirstSelected = listBox
                                .getFirstSelectedItemIndex();
                        
                        // With nothing selected the list starts at its first item.
                        if (iFirstSelected < 0) // nothing selected
                        {
                            iFirstSelected = 0;
                        }
                        
                        if (iFirstSelected < itemsAbove) // not enough items
                                                         // above -> start at 0
                        {
                            itemsAbove = iFirstSelected;
                        }
                        
                        int iStart = iFirstSelected - itemsAbove;
                        int iEnd = iStart + maxLines;
                        
                        // The window is only clamped at the end, not shifted back: with 5 rows, 20
                        // items and item 19 selected, iStart is 17 and only items 17 to 19 are
                        // drawn.
                        if (iEnd >= itemCount)
                        {
                            iEnd = itemCount;
                        }
                        
                        // iLine counts rows from 1 inside the box and drives both the highlight
                        // band and the text baseline.
                        for (int iItem = iStart, iLine = 1; iItem < iEnd; iItem++, iLine++)
                        {
                            ListBoxItem currentItem = listBox.getItem(iItem);
                            String itemText = null;
                            
                            if (currentItem.isSelectedOnScreen())
                            {
                                // The highlight band spans the full field width and one text
                                // height per row, measured from the rectangle's top-left; both
                                // values are already in the active space, so no mapping is needed.
                                scratchRectF.set(currentRectPosition[0],
                                        currentRectPosition[1]
                                                + (iLine - 1)
                                                * currentTextSize,
                                        currentRectPosition[0]
                                                + currentRect.width(),
                                        currentRectPosition[1] + iLine
                                                * currentTextSize);
                                
                                canvas.drawRect(scratchRectF,
                                        highlightPaint);
                            }
                            
                            currentPosition[0] = listBox.getDocPos()[0] + 1;
                            // Row baselines are 1 document unit above each multiple of the text
                            // size, then mapped in screen mode.
                            currentPosition[1] = listBox.getDocPos()[1]
                                    + listBox.getDocTextSize() * iLine
                                    - 1;// top aligned
                            
                            if (screenMatrix != null)
                            {
                                screenMatrix
                                        .mapPoints(currentPosition);
                                
                                // Screen mode lists getScreenValue of each item, document mode
                                // getValue.
                                itemText = currentItem.getScreenValue();
                            }
                            else
                            {
                                itemText = currentItem.getValue();
                            }
                            
                            itemText = (String) TextUtils.ellipsize(itemText, textPaint,
                                    usableWidth,
                                    TextUtils.TruncateAt.END);
                            
                            canvas.drawText(itemText, currentPosition[0],
                                    currentPosition[1], currentPaint);
                            
                        }
                    }
                    else if (formField.getType() == PdfFormFieldType.checkBox)
                    {
                        // Screen mode uses the on-screen check state and document mode the stored
                        // one; a checked box gets the shared check bitmap stretched over the whole
                        // field, an unchecked one only keeps its fill.
                        CheckBox checkBox = (CheckBox) formField;
                        
                        boolean isChecked = false;
                        
                        if (screenMatrix != null)
                        {
                            isChecked = checkBox.isCheckedOnScreen();
                        }
                        else
                        {
                            isChecked = checkBox.isChecked();
                        }
                        
                        if (isChecked)
                        {
                            bitmapSrcRect.set(0, 0,
                                    TouchImageViewPager.mCheckBoxBitmap.getWidth(),
                                    TouchImageViewPager.mCheckBoxBitmap.getHeight());
                            
                            canvas.drawBitmap(TouchImageViewPager.mCheckBoxBitmap,
                                    bitmapSrcRect, currentRect,
                                    borderPaint);
                        }
                    }
                    else if (formField.getType() == PdfFormFieldType.radioButton)
                    {
                        // Same approach as the checkbox, with the shared radio-button bitmap drawn
                        // into the oval's bounding rectangle.
                        RadioButton radioButton = (RadioButton) formField;
                        
                        boolean isChecked = false;
                        
                        if (screenMatrix != null)
                        {
                            isChecked = radioButton.isCheckedOnScreen();
                        }
                        else
                        {
                            isChecked = radioButton.isChecked();
                        }
                        
                        if (isChecked)
                        {
                            bitmapSrcRect.set(0, 0,
                                    TouchImageViewPager.mRadioButtonBitmap.getWidth(),
                                    TouchImageViewPager.mRadioButtonBitmap.getHeight());
                            
                            canvas.drawBitmap(TouchImageViewPager.mRadioButtonBitmap,
                                    bitmapSrcRect, currentRect,
                                    borderPaint);
                        }
                    }
                    else if (formField.getType() == PdfFormFieldType.comboBox)
                    {
                        ComboBox comboBox = (ComboBox) formField;
                        
                        // The combo box drawable is stretched over the field bounds rounded down
                        // to whole pixels.
                        TouchImageViewPager.mComboBoxDrawable.setBounds((int) currentRect.left,
                                (int) currentRect.top, (int) currentRect.right,
                                (int) currentRect.bottom);
                        TouchImageViewPager.mComboBoxDrawable.draw(canvas);
                        
                        // The text width is reduced by a further 20 units beyond the usual 3-unit
                        // margin.
                        float usableWidth =
                                currentRect.width() - 1 - 2 - 20;
                        
                        // The spinner title is shown in both modes; its baseline follows the same
                        // rule as a single-line text box.
                        String text = (String) TextUtils.ellipsize(
                                comboBox.getSpinnerTitle(), textPaint,
                                usableWidth, TextUtils.TruncateAt.END);
                        
                        currentPosition[0] = comboBox.getDocPos()[0] + 1;
                        currentPosition[1] = comboBox.getDocPos()[1]
                                + comboBox.getDocRect().height() - 4;
                        
                        if (screenMatrix != null)
                        {
                            screenMatrix
                                    .mapPoints(currentPosition);
                        }
                        
                        canvas.drawText(text, currentPosition[0],
                                currentPosition[1], currentPaint);
                    }
                    
                    // Borders are drawn after the fill and content so they stay on top; only
                    // enabled, writable fields get one, in red when required, oval for radio
                    // buttons.
                    if (group.isEnabled() && !formField.isReadonly()) // enabled
                                                                      // &&
                                                                      // not
                                                                      // readonly
                    {
                        if (formField.getType() == PdfFormFieldType.radioButton)
                        {
                            if (formField.isRequired())
                            {
                                canvas.drawRoundRect(currentRect, rx, ry,
                                        requiredBorderPaint);
                            }
                            else
                            {
                                canvas.drawRoundRect(currentRect, rx, ry,
                                        borderPaint);
                            }
                        }
                        else if (formField.isRequired())
                        {
                            canvas.drawRect(currentRect,
                                    requiredBorderPaint);
                        }
                        else
                        {
                            canvas.drawRect(currentRect, borderPaint);
                        }
                    }
                }
            }
        }// end for formFields
        
        if (readingRectangles != null)
        {
            for (ReadingTaskRectangle readingTaskRectangle : readingRectangles)
            {
                // plot per viewport is 0 based, sign annotation's
                // Reader::Page is 1 based
                if (readingTaskRectangle.getPage() == (pageIndex + 1))
                {
                    // Reading markers are mapped lazily like form fields; drawing below always
                    // uses the screen rectangle, and these markers never trigger decoding of the
                    // page bitmap.
                    if (screenMatrix != null
                            && !readingTaskRectangle.getDocRect().isEmpty()
                            && readingTaskRectangle.getScreenRect().isEmpty()) // does
                                                                               // not
                                                                               // have
                                                                               // a
                                                                               // screen
                                                                               // size
                                                                               // yet
                    {
                        // calc screen rectangle here
                        screenMatrix
                                .mapRect(readingTaskRectangle.getScreenRect(),
                                        readingTaskRectangle.getDocRect());
                    }
                    
                    // The source region is the marker's PDF width and height rounded up, e.g. 40.2
                    // by 15 becomes 41 by 15.
                    readingSrcRect.set(0, 0, (int) Math.ceil(readingTaskRectangle.mPDF_Width),
                            (int) Math.ceil(readingTaskRectangle.mPDF_Height));
                    
                    // A marker is interactive only when enabled and no input mode is active; then
                    // the image shows done, in progress when selected, or not yet done.
                    if (readingTaskRectangle.mIsEnabled
                            && inputMode == InputMode.None) // not
                                                                            // in
                                                                            // any
                                                                            // other
                                                                            // input
                                                                            // mode
                    {
                        if (readingTaskRectangle.isCompleted())
                        {
                            canvas.drawBitmap(TouchImageViewPager.mConfirmReadingDone,
                                    readingSrcRect, readingTaskRectangle
                                            .getScreenRect(),
                                    borderPaint);
                        }
                        else if (readingTaskRectangle.isSelected()) // reading
                                                                         // in
                                                                         // progress
                        {
                            canvas.drawBitmap(TouchImageViewPager.mConfirmReadingProgress,
                                    readingSrcRect, readingTaskRectangle
                                            .getScreenRect(),
                                    borderPaint);
                        }
                        else
                        {
                            canvas.drawBitmap(TouchImageViewPager.mConfirmReadingUndone,
                                    readingSrcRect, readingTaskRectangle
                                            .getScreenRect(),
                                    borderPaint);
                        }
                    }
                    else
                    {
                        // uninteractive read task control, check reading
                        // completed
                        if (readingTaskRectangle.isCompleted())
                        {
                            canvas.drawBitmap(TouchImageViewPager.mConfirmReadingDone,
                                    readingSrcRect, readingTaskRectangle
                                            .getScreenRect(),
                                    borderPaint);
                        }
                        else
                        // never clicked on
                        {
                            // Outside interactive mode a marker that was never completed shows the
                            // disabled image.
                            canvas.drawBitmap(TouchImageViewPager.mConfirmReadingDisabled,
                                    readingSrcRect, readingTaskRectangle
                                            .getScreenRect(),
                                    borderPaint);
                        }
                    }
                    
                    // Drawable bounds need integer coordinates, so the screen rectangle is rounded
                    // into a fresh Rect for each marker.
                    Rect rect = new Rect();
                    readingTaskRectangle.getScreenRect().round(rect);
                    
                    // Required markers that are not completed get the required frame; all others,
                    // including completed required ones, get the normal frame.
                    if (readingTaskRectangle.mRequired
                            && !readingTaskRectangle.isCompleted())
                    {
                        // required and not yet confirmed
                        TouchImageViewPager.mConfirmReadingBorderRequired.setBounds(rect);
                        TouchImageViewPager.mConfirmReadingBorderRequired.draw(canvas);
                    }
                    else
                    {
                        TouchImageViewPager.mConfirmReadingBorder.setBounds(rect);
                        TouchImageViewPager.mConfirmReadingBorder.draw(canvas);
                    }
                }
            }// end for Reading rects
        }
        
        // Now refresh the text annotations
        for (TextAnnotation textAnnotation : textAnnotations)
        {
            // Page numbering in plotController is 0 based, in Annotations it is
            // 1 based
            if (textAnnotation.mPage != (pageIndex + 1)
                    || textAnnotation.mText == null)
            {
                // Annotations of other pages and those with no text are skipped, so a null-text
                // annotation gets neither text nor border.
                continue;
            }
            
            if (screenMatrix != null)
            {
                // Same lazy screen mapping as form fields; screen mode draws with the annotation's
                // own paint and screen position.
                if (!textAnnotation.mDocRect.isEmpty()
                        && textAnnotation.mScreenRect.isEmpty()) // does not have
                                                                 // a screen size
                                                                 // yet
                {
                    textAnnotation.MapDoc2Screen(screenMatrix);
                }
                
                currentPaint = textAnnotation.mPaint;
                
                currentPosition[0] = textAnnotation.mScreenPos[0];
                currentPosition[1] = textAnnotation.mScreenPos[1];
                
                currentRect = textAnnotation.mScreenRect;
            }
            else
            {
                if (mutableBitmap == null) // no screenMatrix:
                // draw into the decoded bitmap
                {
                    // Document mode decodes the page bitmap here if no form field on this page
                    // already did; failure aborts with null.
                    mutableBitmap = prepareBackgroundCanvas(canvas,
                            bitmapReference);
                    if (mutableBitmap == null)
                    {
                        return null;
                    }
                }
                
                // docPaint takes the annotation paint with its document text size, leaving the
                // annotation's own paint untouched.
                docPaint.set(textAnnotation.mPaint);
                docPaint.setTextSize(textAnnotation.mDocTextSize);
                
                currentPaint = docPaint;
                
                currentPosition[0] = textAnnotation.mDocPos[0];
                currentPosition[1] = textAnnotation.mDocPos[1];
                
                currentRect = textAnnotation.mDocRect;
            }
            
            if (screenMatrix != null)
            {
                // While an annotation is being edited its EditText is placed over it and the
                // canvas text is skipped, unless the annotation is marked invalid, in which case
                // its text is drawn beneath the EditText.
                if (inputMode == InputMode.TextAnnotation
                        && textAnnotation.mSelected)
                {
                    updateTextAnnotationEditText(textAnnotationEditText,
                            currentRect, currentPaint.getTextSize());
                    
                    if (!textAnnotation.mValid)// edited but becomes invalid
                    {
                        canvas.drawText(textAnnotation.mText,
                                currentPosition[0], currentPosition[1],
                                currentPaint);
                    }
                }
                else
                {
                    canvas.drawText(textAnnotation.mText,
                            currentPosition[0], currentPosition[1],
                            currentPaint);
                }
                
                // draw surrounding rectangle
                if (textAnnotation.mSelected)
                {
                    canvas.drawRect(currentRect, selectedPaint);// highlight
                                                                // selection
                }
                else if (inputMode == InputMode.FormField)
                {
                    canvas.drawRect(currentRect, grayBorderPaint);// drawn
                                                                  // gray
                }
                else
                {
                    canvas.drawRect(currentRect, borderPaint);
                }
            }
            else
            {
                // Document mode writes only the text into the bitmap, without any frame.
                canvas.drawText(textAnnotation.mText, currentPosition[0],
                        currentPosition[1], currentPaint);
            }
        }
        
        // Signature rectangles are drawn only in screen mode and never into the page bitmap; they
        // also receive their screen rectangle only here, from the matrix.
        if (screenMatrix != null) // signature rectangles are drawn on
                                  // screen only
        {
            // Draw only the editable rectangles of the plotController screen
            // without saving into the bitmap
            // The rectangles only gain a screen size when the screen matrix is
            // set
            for (SignatureRectangle rectangle : rectangles)
            {
                // plot per viewport is 0 based, sign annotation's
                // Reader::Page is 1 based
                if (rectangle.getPage() == (pageIndex + 1))
                {
                    if (!rectangle.getDocRect().isEmpty()
                            && rectangle.getScreenRect().isEmpty()) // does
                                                                    // not have
                                                                    // a screen
                                                                    // size yet
                    {
                        // calc screen rectangle here
                        screenMatrix.mapRect(rectangle.getScreenRect(),
                                rectangle.getDocRect());
                    }
                    
                    // Completed signature rectangles are not drawn at all.
                    if (!rectangle.mIsCompleted)
                    {
                        Rect rect = new Rect();
                        rectangle.getScreenRect().round(rect);
                        
                        // The first matching case picks the image: inactive when the rectangle is
                        // disabled or any input mode is active, then selected, then required, then
                        // plain. Each case is gated on its nine-patch reference being non-null but
                        // draws the matching bitmap, and falls through to the next case when that
                        // reference is null.
                        if (TouchImageViewPager.mInactiveRect9Patch != null
                                && (!rectangle.mIsEnabled
                                        || inputMode != InputMode.None || inputMode == InputMode.DocumentLock))
                        {
                            bitmapSrcRect.set(0, 0,
                                    TouchImageViewPager.mInactiveRectBitmap.getWidth(),
                                    TouchImageViewPager.mInactiveRectBitmap.getHeight());
                            
                            canvas.drawBitmap(TouchImageViewPager.mInactiveRectBitmap,
                                    bitmapSrcRect,
                                    rectangle.getScreenRect(),
                                    selectedPaint);
                        }
                        else if (TouchImageViewPager.mRectSelected9Patch != null
                                && ((rectangle.mIsEnabled && rectangle.mSelected)
                                        || inputMode != InputMode.None))
                        // rectangle
                        // selected
                        {
                            bitmapSrcRect.set(0, 0, TouchImageViewPager.mRectSelectedBitmap.getWidth(),
                                    TouchImageViewPager.mRectSelectedBitmap.getHeight());
                            
                            canvas.drawBitmap(TouchImageViewPager.mRectSelectedBitmap,
                                    bitmapSrcRect,
                                    rectangle.getScreenRect(),
                                    selectedPaint);
                        }
                        else if (TouchImageViewPager.mRectRequired9Patch != null
                                && rectangle.mIsEnabled
                                && rectangle.mRequired
                                && inputMode == InputMode.None)
                        // rectangle
                        // required
                        {
                            bitmapSrcRect.set(0, 0,
                                    TouchImageViewPager.mRectRequiredBitmap.getWidth(),
                                    TouchImageViewPager.mRectRequiredBitmap.getHeight());
                            
                            canvas.drawBitmap(TouchImageViewPager.mRectRequiredBitmap,
                                    bitmapSrcRect,
                                    rectangle.getScreenRect(),
                                    selectedPaint);
                        }
                        else if (TouchImageViewPager.mRect9Patch != null)
                        // rectangle
                        // optional,
                        // not
                        // selected
                        {
                            bitmapSrcRect.set(0, 0, TouchImageViewPager.mRectBitmap.getWidth(),
                                    TouchImageViewPager.mRectBitmap.getHeight());
                            
                            canvas.drawBitmap(TouchImageViewPager.mRectBitmap, bitmapSrcRect,
                                    rectangle.getScreenRect(),
                                    selectedPaint);
                        }
                    }
                }
            }
            
            // Screen mode always returns null; only document mode hands a bitmap back.
            mutableBitmap = null;
        }
        
        return mutableBitmap;
    }
    
    /**
     * Decodes the page image from the referenced file with the shared options, makes a mutable
     * copy in the same config and binds the canvas to it. Returns null when the reference or its
     * path is null or the file cannot be decoded, leaving the canvas as it was. Each call decodes
     * anew.
     */
    public static Bitmap prepareBackgroundCanvas(Canvas canvas,
            BitmapReference bitmapReference) {
        Bitmap mutableBitmap;
        if (bitmapReference != null && bitmapReference.getPath2File() != null) {
            Bitmap immutableBitmap = BitmapFactory.decodeFile(
                    bitmapReference.getPath2File(), decodeOptions);
            if (immutableBitmap == null) {
                return null;
            }

            // Canvas.setBitmap rejects immutable bitmaps, so the decoded image must be converted
            // before the canvas can draw into it.
            mutableBitmap = Bitmaps.convertToMutable(immutableBitmap,
                    decodeOptions.inPreferredConfig);

            canvas.setBitmap(mutableBitmap);
            return mutableBitmap;
        }

        return null;
    }

    /**
     * Moves the annotation EditText to the rectangle's top-left and lets it size itself to its
     * content, so it grows with the typed text instead of being held to the rectangle. A null
     * EditText is ignored; a non-null one must have RelativeLayout params.
     */
    public static void updateTextAnnotationEditText(EditText textAnnotationEditText,
            RectF currentRect, float textSize)
    {
        if (textAnnotationEditText != null)
        {
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) textAnnotationEditText
                    .getLayoutParams();
            
            relativeLayoutParams.leftMargin = (int) currentRect.left;
            relativeLayoutParams.topMargin = (int) currentRect.top;
            
            relativeLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            relativeLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            
            textAnnotationEditText.setLayoutParams(relativeLayoutParams);
            
            // Pixel units keep the EditText text the same size as the annotation text drawn on the
            // canvas.
            textAnnotationEditText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
    
    /**
     * Replays recorded pen packets, shifted by the given offsets, as smoothed paths. A run of
     * equal pressure builds one path; a pressure change strokes the run at a width scaled by its
     * pressure, and a packet with pressure 0 or less ends the stroke. packets must be non-empty
     * and realPenColor must hold at least one color per packet.
     */
    public static void rePaintSignature(Canvas canvas,
            Paint paint, Path path, ArrayList<Packet> packets,
            int[] realPenColor, float strokeWidth, float xPositionDifference,
            float yPositionDifference)
    {
        // Full width is used until the first pressure change; afterwards the last scaled width
        // stays in effect, including for pen-up flushes of equal-pressure runs.
        paint.setStrokeWidth(strokeWidth);
        
        path.reset();
        paint.setColor(realPenColor[0]);
        
        // The path starts at the first packet; the loop then visits packet 0 again and adds a
        // zero-length curve to that same point.
        path.moveTo(packets.get(0).getXF() + xPositionDifference,
                packets.get(0).getYF() + yPositionDifference);
        
        float p1X =
                (packets.get(0).getXF() + xPositionDifference);
        float p1Y =
                (packets.get(0).getYF() + yPositionDifference);
        float previousPressure =
                packets.get(0).getPressureF();
        
        float currentPressure;
        float currentX;
        float currentY;
        
        for (int i = 0; i < packets.size(); i++)
        {
            Packet currentPacket = packets.get(i);
            
            // The color is set per packet, so each flushed path is drawn in the color of the
            // packet that closes it.
            paint.setColor(realPenColor[i]);
            
            currentPressure = currentPacket.getPressureF();
            currentX = currentPacket.getXF() + xPositionDifference;
            currentY = currentPacket.getYF() + yPositionDifference;
            
            // After a pen-up reset the path is empty, so the next packet opens a new stroke at its
            // own point and pressure.
            if (path.isEmpty())
            {
                path.moveTo(currentX, currentY);
                previousPressure = currentPressure;
                p1X = currentX;
                p1Y = currentY;
            }
            
            if (currentPressure > 0)
            {
                if (currentPressure == previousPressure)
                // all points with the same pressure in paint path
                {
                    // Curves through the previous point as control to the midpoint between it and
                    // the current point: previous (10,10) and current (20,14) give a curve ending
                    // at (15,12), which smooths corners between samples.
                    path.quadTo(p1X, p1Y, (currentX + p1X) / 2,
                            (currentY + p1Y) / 2);
                    p1X = currentX;
                    p1Y = currentY;
                }
                else
                // pressure change detected, draw remaining path in actual
                // color, start anew
                {
                    // The run being closed was drawn at the old pressure, so that pressure sets
                    // its width: previous pressure 512 with stroke width 4 gives 2.
                    paint.setStrokeWidth((previousPressure / STDMAXPRESSURE)
                            * strokeWidth);
                    
                    path.quadTo(p1X, p1Y, (currentX + p1X) / 2,
                            (currentY + p1Y) / 2);
                    // Moves the curve's end from the midpoint to the actual current point so the
                    // closed run reaches it before the path is stroked.
                    path.setLastPoint(currentX, currentY);
                    
                    canvas.drawPath(path, paint);
                    
                    path.reset();
                    // The new run starts exactly where the previous one ended, keeping the line
                    // continuous across the width change.
                    path.moveTo(currentX, currentY);
                    path.lineTo(currentX, currentY);
                    
                    previousPressure = currentPressure;
                    
                    p1X = currentX;
                    p1Y = currentY;
                }
            }
            else
            // pendown == 0 (end of line), write remaining strokes
            {
                // Pen up: the path is extended to the lift-off point, stroked and cleared, so the
                // next packet starts a separate stroke.
                path.setLastPoint(currentX, currentY);
                canvas.drawPath(path, paint);
                
                path.reset();
            }
        }
    }
}
