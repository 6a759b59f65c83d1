/*
 * Refers to an image file by document id, file path, derived thumbnail path, DPI and two flags,
 * and carries it between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor, through readFromParcel, must use the same field order. Setting the file path also
 * derives the thumbnail path.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.Calculate;

import java.io.Serializable;
import java.util.Vector;

public class BitmapReference implements Parcelable, Serializable
{
	private static final long serialVersionUID = 5764067790355596696L;

    /** The path2 file. */
    private String mPath2File;
    
    /** The path2 thumbnail. */
    private String mPath2Thumbnail;
    
    /** The dpi. */
    private float mDPI = -1;
    
    /** The document id. */
    private String mDocId;
    
    /** The cached2 disk. */
    private boolean mCached2Disk;
    
    /** The force reload. */
    private boolean mForceReload;
    
    /**
     * No document id is set here, so hasValidDocId throws NullPointerException until setDocId is
     * called. A DPI of -1 marks it as unset.
     */
    public BitmapReference()
    {
    	mCached2Disk = false;
        mForceReload = false;
        mDPI         = -1;
    }
    
    public BitmapReference(Parcel in){
    	readFromParcel(in);
    }
    
    public BitmapReference(String xDocId, float dpi)
    {
        mDocId = xDocId;
        mCached2Disk = false;
        mForceReload = false;
        mDPI = dpi;
    }

	
	@Override
	public int describeContents()
	{
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
			dest.writeString(mDocId);
			// Both flags travel as one two-element array, and readFromParcel reads them into an
			// array of length 2, so the two sizes must match.
			dest.writeBooleanArray(new boolean[]{mCached2Disk, mForceReload});
           	dest.writeString(mPath2File);
           	dest.writeString(mPath2Thumbnail);
            dest.writeFloat(mDPI);
	}
	    
    private void readFromParcel(Parcel in)
    {    	
    	mDocId = in.readString();
    	boolean [] res = new boolean[2];
    	in.readBooleanArray(res);
    	mCached2Disk = res[0];
    	mForceReload = res[1];
    	mPath2File = in.readString();
    	mPath2Thumbnail = in.readString();
    	mDPI = in.readFloat();
    }
    
    /**
     * Raw Creator: createFromParcel returns an Object built through the Parcel constructor.
     */
    public static final Parcelable.Creator<BitmapReference> CREATOR = new Parcelable.Creator()
    {

		@Override
		public Object createFromParcel(Parcel source)
		{
			return new BitmapReference(source);
		}

		@Override
        public Object[] newArray(int size) {
            return new BitmapReference[size];
        }
    };
    
    /**
     * Returns null rather than an empty Vector for null or empty input. Each element is cast, so
     * an element of another Parcelable type throws ClassCastException.
     */
    public static Vector<BitmapReference> convertParcelableArray2Vector(Parcelable[] parcelables)
    {
    	Vector<BitmapReference> ret = null;
    	
    	 if(parcelables != null && parcelables.length > 0){
             ret = new Vector<BitmapReference>();
             for(Parcelable parcel : parcelables){
                 ret.add((BitmapReference)parcel);
             }
         }
    	
    	return ret;
    }
    
    public String getDocId()
    {
        return mDocId;
    }

    public void setDocId(String xDocId)
    {
        mDocId = xDocId;
    }

    public boolean hasValidDocId()
    {
        // Only the length is checked, so any id of 11 or more characters counts as valid.
        return (mDocId.length() > 10);
    }

    public boolean isCached2Disk()
    {
        return mCached2Disk;
    }

    public void setCached2Disk(boolean xCached2Disk)
    {
        mCached2Disk = xCached2Disk;
    }

    public String getPath2File()
    {
        return mPath2File;
    }

    public void setPath2File(String xPath2File)
    {
        mPath2File = xPath2File;
        
        // Keeps the thumbnail path in step with the file path whenever the file path changes.
        setPath2Thumbnail();
    }
    
    public String getPath2Thumbnail()
	{
		// Derives the thumbnail path lazily; it stays null while no file path is set.
		if (mPath2Thumbnail == null)
		{
			setPath2Thumbnail();
		}

		return mPath2Thumbnail;
	}

	public void setPath2Thumbnail(String path2Thumbnail)
	{
		mPath2Thumbnail = path2Thumbnail;
	}

	/**
	 * Cuts the file path at its first ".jpg" and appends "_thumbnail.jpg", so "/a/p1.jpg" gives
	 * "/a/p1_thumbnail.jpg". With a null file path, the current thumbnail path is left as it is.
	 */
	public void setPath2Thumbnail()
	{
		if (mPath2File != null)
		{
			final String temp = mPath2File;

			String[] fileName = temp.split("\\.jpg");

			if (fileName.length == 0)
			{
				fileName = temp.split("\\.png");
			}

			final String thumbNailFileName = fileName[0] + "_thumbnail"
					+ ".jpg";

			setPath2Thumbnail(thumbNailFileName);
		}
	}

    public float getDPI()
    {
        return mDPI;
    }

    public void setDPI(float  xDPI)
    {
        mDPI = xDPI;
    }
    
    public float getPointsFactor()
    {
    	// Calculate does the conversion, using the stored DPI even when it is still the -1
    	// default.
    	return Calculate.getPixel2PointsFactor(mDPI);
    }

    public boolean isForceReload()
    {
        return mForceReload;
    }

    public void setForceReload(boolean xForceReload)
    {
        mForceReload = xForceReload;
    }

}
