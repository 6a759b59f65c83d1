/*
 * Represents one signature field on a document page: page and index, a date format, a transient
 * Bundle of extra parameters, creation and signing timestamps, id, four flags, PDF position
 * values, captured signature data and three RectF views. The Parcel constructor reads fields in
 * the order writeToParcel writes them, ending with the signature data and the Bundle. Java
 * serialization writes the default fields, then the Bundle as a count plus key and value strings,
 * then the three rectangles. set shares the rectangles, signature data and Bundle, and backup,
 * clone and the copy constructor all go through set; deepCopy gives the copy new rectangles and a
 * new Bundle but still shares the signature data.
 */
package com.evberel.signature;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.Rects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

public class SignatureRectangle implements Parcelable, Serializable
{
    /**
     * Defaults to 0; it is copied by set and carried in the Parcel.
     */
    public int                         mIndex;

    private int                        mPage            = -1;

    /**
     * Not transient, so default serialization writes it and fails with NotSerializableException if
     * its runtime class is not Serializable.
     */
    private SignatureDataContainer     mSignatureData;

    private String                     mDateFormat;
    /**
     * Transient: writeObject writes only its string entries, and readObject builds a new Bundle
     * from them.
     */
    public transient Bundle            mParamsBundle;

    /**
     * Set to the current time by every constructor, then overwritten by the Parcel constructor or
     * by set.
     */
    long                               mTimestampCreated = System.currentTimeMillis();
    /**
     * Stays -1L until something assigns it; nothing in this class does, apart from copying.
     */
    long                               mTimestampSigned  = -1L;

    private static final long          serialVersionUID = -8827359396664033055L;

    public String                      mId;
    public boolean                     mIsEnabled;
    public boolean                     mIsCompleted;

    public boolean                     mRequired        = false;

    public float                       mPDF_X           = -1.0f;
    public float                       mPDF_Y           = -1.0f;
    public float                       mPDF_Height      = -1.0f;
    public float                       mPDF_Width       = -1.0f;

    public boolean                     mSelected        = false;

    private transient RectF            screenRect;
    private transient RectF            oldScreenRect;                       // "old"
                                                                             // screen
                                                                             // rectangle
    private transient RectF            docRect;

    public static final Parcelable.Creator<SignatureRectangle> CREATOR = new Parcelable.Creator<SignatureRectangle>()
                                                                       {
                                                                           public SignatureRectangle createFromParcel(
                                                                                   Parcel parcel)
                                                                           {
                                                                               return new SignatureRectangle(
                                                                                       parcel);
                                                                           }

                                                                           public SignatureRectangle[] newArray(
                                                                                   int size)
                                                                           {
                                                                               return new SignatureRectangle[size];
                                                                           }
                                                                       };

    // Default signature field size, not scaled to the screen resolution
    public final static float          DEFAULTWIDTH_unscaled  = 236.0f;
    public final static float          DEFAULTHEIGHT_unscaled = 110.0f;

    /**
     * Creates an empty Bundle so writeObject can iterate it without a null check.
     */
    public SignatureRectangle()
    {
        screenRect = new RectF();
        oldScreenRect = new RectF();
        docRect = new RectF();

        mParamsBundle = new Bundle();
    }

    /**
     * Keeps the caller's RectF references without copying them.
     */
    public SignatureRectangle(RectF pScreenRect, RectF pOldScreenRect,
            RectF pDocRect)
    {
        screenRect = pScreenRect;
        oldScreenRect = pOldScreenRect;
        docRect = pDocRect;

        mParamsBundle = new Bundle();
    }

    /**
     * Order must match writeToParcel exactly: date format, page, index, the two timestamps, id,
     * flags, four floats, three rectangles, signature data, Bundle.
     */
    public SignatureRectangle(Parcel parcel)
    {
        mDateFormat = parcel.readString();
        mPage = parcel.readInt();
        mIndex = parcel.readInt();

        mTimestampCreated = parcel.readLong();
        mTimestampSigned = parcel.readLong();

        mId = parcel.readString();

        boolean[] flags = new boolean[4];
        // The array length must equal the 4 flags written, ordered selected, enabled, completed,
        // required.
        parcel.readBooleanArray(flags);
        mSelected = flags[0];
        mIsEnabled = flags[1];
        mIsCompleted = flags[2];
        mRequired = flags[3];

        mPDF_X = parcel.readFloat();
        mPDF_Y = parcel.readFloat();
        mPDF_Width = parcel.readFloat();
        mPDF_Height = parcel.readFloat();

        screenRect = parcel
                .readParcelable(RectF.class.getClassLoader());
        oldScreenRect = parcel
                .readParcelable(RectF.class.getClassLoader());
        docRect = parcel.readParcelable(RectF.class.getClassLoader());

        // Uses the container's own class loader so its class can be found when unparcelling.
        mSignatureData = parcel.readParcelable(SignatureDataContainer.class
                .getClassLoader());

        mParamsBundle = parcel
                .<Bundle> readParcelable(Bundle.class.getClassLoader());
    }

    /**
     * Creates a new instance as a copy of an existing signature.
     *
     * @param rect signature
     */
    public SignatureRectangle(SignatureRectangle rect)
    {
        set(rect);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mDateFormat);
        dest.writeInt(mPage);
        dest.writeInt(mIndex);

        dest.writeLong(mTimestampCreated);
        dest.writeLong(mTimestampSigned);

        dest.writeString(mId);

        boolean[] flagsToWrite = {mSelected, mIsEnabled, mIsCompleted,
                mRequired};
        dest.writeBooleanArray(flagsToWrite);

        dest.writeFloat(mPDF_X);
        dest.writeFloat(mPDF_Y);
        dest.writeFloat(mPDF_Width);
        dest.writeFloat(mPDF_Height);

        dest.writeParcelable(screenRect, flags);
        dest.writeParcelable(oldScreenRect, flags);
        dest.writeParcelable(docRect, flags);

        dest.writeParcelable(mSignatureData, flags);

        dest.writeParcelable(mParamsBundle, flags);
    }

    /**
     * Returns null for a null or empty input; each element is cast, so an element of another type
     * throws ClassCastException.
     */
    public static ArrayList<SignatureRectangle> convertParcelableArrayArrayList2SignatureRectangleArrayList(
            ArrayList<Parcelable> parcelableList)
    {
        ArrayList<SignatureRectangle> result = null;
        if (parcelableList != null && parcelableList.size() > 0)
        {
            result = new ArrayList<SignatureRectangle>();

            for (Parcelable p : parcelableList)
            {
                result.add((SignatureRectangle) p);
            }
        }
        return result;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();

        // serialize bundle
        Set<String> keys = mParamsBundle.keySet();
        // The count comes first so readObject knows how many pairs follow.
        out.writeInt(mParamsBundle.size());
        for (String k : keys)
        {
            out.writeUTF(k);
            // Only String values survive: getString yields null for other types and writeUTF
            // throws NullPointerException on null. writeUTF also rejects strings longer than 65535
            // encoded bytes.
            out.writeUTF(mParamsBundle.getString(k));
        }

        Rects.writeRectF(out, screenRect);
        Rects.writeRectF(out, oldScreenRect);
        Rects.writeRectF(out, docRect);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
    {
        in.defaultReadObject();

        // A new Bundle is needed because transient fields are null after defaultReadObject.
        mParamsBundle = new Bundle();
        int bSize = in.readInt();
        for (int i = 0; i < bSize; i++)
        {
            String key = in.readUTF();
            String value = in.readUTF();
            mParamsBundle.putString(key, value);
        }

        // Same rectangle order as writeObject; unlike ReadingTaskRectangle, mSelected keeps its
        // serialized value.
        screenRect = Rects.readRectF(in);
        oldScreenRect = Rects.readRectF(in);
        docRect = Rects.readRectF(in);
    }

    /**
     * Returns a copy of this object.
     *
     * @return the copy
     */
    public SignatureRectangle backup()
    {
        // The copy shares rectangles, signature data and Bundle with this object, because the copy
        // constructor uses set.
        return new SignatureRectangle(this);
    }

    @Override
    public SignatureRectangle clone()
    {
        return backup();
    }

    /**
     * Sets the fields of this object to the one of the referenced signature.
     *
     * @param rect reference to signature
     */
    public void set(SignatureRectangle rect)
    {
        mSelected = rect.mSelected;
        screenRect = rect.screenRect;
        oldScreenRect = rect.oldScreenRect;
        docRect = rect.docRect;
        mSignatureData = rect.mSignatureData;

        mDateFormat = rect.mDateFormat;
        mPage = rect.mPage;
        mIndex = rect.mIndex;

        mTimestampCreated = rect.mTimestampCreated;
        mTimestampSigned = rect.mTimestampSigned;

        mId = rect.mId;
        mIsEnabled = rect.mIsEnabled;
        mIsCompleted = rect.mIsCompleted;
        mRequired = rect.mRequired;

        mPDF_X = rect.mPDF_X;
        mPDF_Y = rect.mPDF_Y;
        mPDF_Height = rect.mPDF_Height;
        mPDF_Width = rect.mPDF_Width;

        // The same Bundle instance, so a parameter added through either object shows in both.
        mParamsBundle = rect.mParamsBundle;

    }

    /**
     * Sets the fields of this object to a deep copy of the referenced
     * signature.
     *
     * @param signature reference to signature to clone
     */
    public void deepCopy(SignatureRectangle signature)
    {
        set(signature);
        // Replaces the rectangle references that set just shared with independent copies.
        screenRect = new RectF(signature.screenRect);
        oldScreenRect = new RectF(signature.oldScreenRect);
        docRect = new RectF(signature.docRect);
        // The signature data is still shared, even in a deep copy.
        mSignatureData = signature.mSignatureData;
        // the Bundle copy constructor is shallow, contained arrays are shared
        mParamsBundle = new Bundle(signature.mParamsBundle);
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public void setSelected(boolean selected)
    {
        mSelected = selected;
    }

    /**
     * Returns the live rectangle, not a copy.
     */
    public RectF getScreenRect()
    {
        return screenRect;
    }

    public void setScreenRect(RectF pRect)
    {
        screenRect = pRect;
    }

    public RectF getOldScreenRect()
    {
        return oldScreenRect;
    }

    public void setOldScreenRect(RectF pRect)
    {
        oldScreenRect = pRect;
    }

    public RectF getDocRect()
    {
        return docRect;
    }

    public void setDocRect(RectF pRect)
    {
        docRect = pRect;
    }

    public SignatureDataContainer getSignatureData()
    {
        return mSignatureData;
    }

    public void setSignatureData(SignatureDataContainer signatureData)
    {
        mSignatureData = signatureData;
    }

    public int getPage()
    {
        return mPage;
    }

    public void setPage(int page)
    {
        mPage = page;
    }

    public String getDateFormat()
    {
        return mDateFormat;
    }

    public void setDateFormat(String dateFormat)
    {
        mDateFormat = dateFormat;
    }
}
