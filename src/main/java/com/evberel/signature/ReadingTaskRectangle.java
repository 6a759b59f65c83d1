/*
 * Holds one rectangular region of a document page: an id, a page index, four flags, PDF position
 * and size values, and three RectF views (screen, previous screen and document). Instances move
 * between components as a Parcel, where the constructor reads fields in exactly the order
 * writeToParcel writes them, and through Java serialization, where the three RectF fields are
 * written after the default fields through the Rects helpers. set copies every field but shares
 * the RectF objects, and backup, clone and the copy constructor all go through set; only deepCopy
 * gives the copy its own RectF instances.
 */
package com.evberel.signature;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.Rects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class ReadingTaskRectangle implements Parcelable, Serializable
{
    /**
     * Fixed stream id; changing it makes previously serialized instances fail to load with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 5230492743023861569L;

    /**
     * Not transient, so it is serialized, but readObject forces it back to false; a Parcel round
     * trip keeps it.
     */
    private boolean           mSelected        = false;

    public String        mId;

    public boolean       mIsEnabled;

    private boolean           mIsCompleted;

    public boolean       mRequired        = false;

    /**
     * All four PDF values start at -1.0f until assigned; the Parcel holds them in X, Y, Width,
     * Height order, which differs from the declaration order here.
     */
    public float         mPDF_X           = -1.0f;

    public float         mPDF_Y           = -1.0f;

    public float         mPDF_Height      = -1.0f;

    public float         mPDF_Width       = -1.0f;

    private int               mPage            = -1;

    /**
     * Transient so default serialization skips the three rectangles; writeObject and readObject
     * store them explicitly.
     */
    private transient
            RectF             screenRect;
    private transient
            RectF             oldScreenRect;
    private transient
            RectF             docRect;

    /**
     * Android looks up this static field by name to rebuild instances, and it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ReadingTaskRectangle> CREATOR = new Parcelable.Creator<ReadingTaskRectangle>()
    {
        public ReadingTaskRectangle createFromParcel(Parcel parcel)
        {
            return new ReadingTaskRectangle(parcel);
        }

        public ReadingTaskRectangle[] newArray(int size)
        {
            return new ReadingTaskRectangle[size];
        }
    };

    /**
     * Starts with empty rectangles so the getters never return null on a fresh instance; mId stays
     * null and the flags false.
     */
    public ReadingTaskRectangle()
    {
        screenRect = new RectF();
        oldScreenRect = new RectF();
        docRect = new RectF();
    }

    /**
     * Keeps the caller's RectF references without copying, so later changes by the caller show
     * through.
     */
    public ReadingTaskRectangle(RectF pScreenRect, RectF pOldScreenRect,
                                RectF pDocRect)
    {
        screenRect = pScreenRect;
        oldScreenRect = pOldScreenRect;
        docRect = pDocRect;
    }

    /**
     * Must read in the same order as writeToParcel: id, page, flag array, four floats, three
     * rectangles; any change must be made in both places.
     */
    public ReadingTaskRectangle(Parcel parcel)
    {
        mId = parcel.readString();

        mPage = parcel.readInt();

        // readBooleanArray needs an array of the length that was written (4), ordered selected,
        // enabled, completed, required.
        boolean[] flags = new boolean[4];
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
    }

    /**
     * Creates a new instance as a copy of an existing rectangle.
     *
     * @param rect rectangle to copy
     */
    public ReadingTaskRectangle(ReadingTaskRectangle rect)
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
        dest.writeString(mId);

        dest.writeInt(mPage);

        boolean[] flagsToWrite = {mSelected, mIsEnabled, mIsCompleted,
                mRequired};
        dest.writeBooleanArray(flagsToWrite);

        dest.writeFloat(mPDF_X);
        dest.writeFloat(mPDF_Y);
        dest.writeFloat(mPDF_Width);
        dest.writeFloat(mPDF_Height);

        // writeParcelable also accepts null, so a null rectangle comes back as null from the
        // Parcel constructor.
        dest.writeParcelable(screenRect, flags);
        dest.writeParcelable(oldScreenRect, flags);
        dest.writeParcelable(docRect, flags);

    }

    /**
     * Returns null, not an empty list, when the input is null or empty; each element is cast, so
     * an element of another type throws ClassCastException.
     */
    public static ArrayList<ReadingTaskRectangle> convertParcelableArrayArrayList2ReadingTaskRectangleArrayList(
            ArrayList<Parcelable> parcelableList)
    {
        ArrayList<ReadingTaskRectangle> result = null;
        if (parcelableList != null && parcelableList.size() > 0)
        {
            result = new ArrayList<ReadingTaskRectangle>();

            for (Parcelable p : parcelableList)
            {
                result.add((ReadingTaskRectangle) p);
            }
        }
        return result;
    }

    /**
     * Default fields go first, then the three rectangles in the order readObject expects them.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();

        Rects.writeRectF(out, screenRect);
        Rects.writeRectF(out, oldScreenRect);
        Rects.writeRectF(out, docRect);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
    {
        in.defaultReadObject();

        screenRect = Rects.readRectF(in);
        oldScreenRect = Rects.readRectF(in);
        docRect = Rects.readRectF(in);

        // Selection is a UI state and is not restored from a stream.
        mSelected = false;
    }

    /**
     * Returns a copy of this object.
     *
     * @return the copy
     */
    public ReadingTaskRectangle backup()
    {
        // The copy constructor uses set, so the copy shares the three RectF objects with this one;
        // moving one rectangle moves the other. Use deepCopy for independent rectangles.
        return new ReadingTaskRectangle(this);
    }

    @Override
    public ReadingTaskRectangle clone()
    {
        // Does not call super.clone; it returns the same shallow copy as backup.
        return backup();
    }

    /**
     * Sets the fields of this object to the ones of the referenced rectangle.
     *
     * @param rect reference to rectangle
     */
    public void set(ReadingTaskRectangle rect)
    {
        // Reference assignment: both objects now point at the same RectF instances.
        screenRect = rect.screenRect;

        oldScreenRect = rect.oldScreenRect;
        docRect = rect.docRect;

        mId = rect.mId;
        mPage = rect.mPage;
        mSelected = rect.mSelected;
        mIsEnabled = rect.mIsEnabled;
        mIsCompleted = rect.mIsCompleted;
        mRequired = rect.mRequired;

        mPDF_X = rect.mPDF_X;
        mPDF_Y = rect.mPDF_Y;
        mPDF_Height = rect.mPDF_Height;
        mPDF_Width = rect.mPDF_Width;
    }

    /**
     * Sets the fields of this object to a deep copy of the referenced
     * rectangle.
     *
     * @param signature reference to rectangle to clone
     */
    public void deepCopy(ReadingTaskRectangle signature)
    {
        set(signature);
        // set has already copied the scalar fields; these lines replace the shared rectangles with
        // new RectF copies.
        screenRect = new RectF(signature.screenRect);
        oldScreenRect = new RectF(signature.oldScreenRect);
        docRect = new RectF(signature.docRect);
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public void setSelected(boolean selected)
    {
        mSelected = selected;
    }

    public boolean isCompleted()
    {
        return mIsCompleted;
    }

    public void setIsCompleted(boolean isCompleted)
    {
        mIsCompleted = isCompleted;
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

    public int getPage()
    {
        return mPage;
    }

    public void setPage(int page)
    {
        mPage = page;
    }
}
