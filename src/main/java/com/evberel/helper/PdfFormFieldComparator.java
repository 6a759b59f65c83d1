/*
 * Sorts form fields in ascending order of their custom order value. A field whose custom order is
 * null throws a NullPointerException.
 */
package com.evberel.helper;

import com.evberel.workstepcontroller.PdfFormField;

import java.util.Comparator;

public class PdfFormFieldComparator implements Comparator<PdfFormField>
{
    @Override
    public int compare(PdfFormField formField1, PdfFormField formField2)
    {
        Integer order1 = formField1.getCustomOrder();
        Integer order2 = formField2.getCustomOrder();
        return order1.compareTo(order2);
    }
}
