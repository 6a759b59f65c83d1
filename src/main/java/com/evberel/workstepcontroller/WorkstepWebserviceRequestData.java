/*
 * Carries the data for a workstep web service call: signature and form settings, transaction
 * details, an attachment, a reject reason, reading and text annotations. It is Serializable.
 * Android's RectF and Matrix cannot be serialized, so those fields are transient. Custom
 * writeObject and readObject methods write them after the default fields and restore them in the
 * same order.
 */
package com.evberel.workstepcontroller;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.evberel.enums.WebServiceCall;
import com.evberel.helper.Rects;
import com.evberel.signature.HashBinding;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.webservice.TransactionInformation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class WorkstepWebserviceRequestData implements Serializable 
{
    private static final long serialVersionUID = -8437167049605817949L;

    public WebServiceCall mWebServiceCall;

    public Signature mSignatureConfig;

    public PdfFormsGroup mFormsGroup;

    /**
     * the detail information about the transaction as XML string (see TransactionInformation)
     */
    public String mTransactionInformationXMLString;
    
    public String mTransactionId;

    public String mAttachmentFilename;
    public String mAttachmentId;
    public byte[] mAttachmentbytes;

    public String mRejectReason;

    public int mFotoXDPI;
    public int mFotoYDPI;

    public boolean mUseBioVerification = false;

    public HashBinding mHashBinding;

    /**
     * the reading task rect to confirm reading
     */
    public ReadingTaskRectangle mConfirmReadingRect;

    // current signature rect, new document rect and screen-to-document matrix; serialized by writeObject/readObject
    public transient RectF mAktSignBoundingRect = new RectF();
    public transient RectF mNewDocRect = new RectF();
    public transient Matrix mScreen2DocMatrix = new Matrix();

    // holds a list of TextAnnotations
    public ArrayList<TextAnnotation> mTextAnnotations;

    /**
     * Builds a TransactionInformation from the given JSON text and keeps only its transaction id
     * and its XML form. mTransactionInformationXMLString therefore holds XML even though the input
     * is JSON.
     */
    public void generateTransactionInformation(String transactionInformationJsonString)
    {
        TransactionInformation tInformation = new TransactionInformation(transactionInformationJsonString);
        mTransactionId = tInformation.mTransactionId;
        mTransactionInformationXMLString = tInformation.toXMLString();
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // The write order is default fields, bounding rect, document rect, then the nine matrix
        // values. readObject must read them in exactly this order.
        out.defaultWriteObject();
        Rects.writeRectF(out, mAktSignBoundingRect);
        Rects.writeRectF(out, mNewDocRect);
        float[] matrixValues = new float[9];
        mScreen2DocMatrix.getValues(matrixValues);
        out.writeObject(matrixValues);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        mAktSignBoundingRect = Rects.readRectF(in);
        mNewDocRect = Rects.readRectF(in);
        // Field initializers do not run during deserialization, so the transient matrix is null
        // here and must be created before setValues.
        mScreen2DocMatrix = new Matrix();
        float[] matrixValues = (float[]) in.readObject();
        mScreen2DocMatrix.setValues(matrixValues);
    }
}
