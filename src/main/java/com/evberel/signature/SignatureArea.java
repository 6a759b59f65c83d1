/*
 * Stores the bounding box of a signature as a Point location plus a Dimension size, and builds it
 * from pen packets that have positive pressure. The Point is transient and is written as two ints
 * after the default fields in Java serialization; the Parcel holds x, y and then the size. Edge
 * accessors combine location and size.
 */
package com.evberel.signature;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class represents an area of a signature. It stores information about the
 * location and the size of this area.
 *
 */
public class SignatureArea implements Parcelable, Serializable
{
    private static final long serialVersionUID = 1455266976574873752L;

    /**
     * Transient, so writeObject and readObject carry x and y by hand.
     */
    private transient Point   location;

    private Dimension         _size;

    public static final Parcelable.Creator<SignatureArea> CREATOR = new Parcelable.Creator<SignatureArea>()
    {
        public SignatureArea createFromParcel(Parcel parcel)
        {
            return new SignatureArea(parcel);
        }

        public SignatureArea[] newArray(int size)
        {
            return new SignatureArea[size];
        }
    };

    public SignatureArea()
    {
        location = new Point(0, 0);
        _size = new Dimension(0, 0);
    }

    public SignatureArea(Point pLocation, Dimension pSize)
    {
        location = pLocation;
        _size = pSize;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        // x before y; readObject depends on this order.
        out.writeInt(location.x);
        out.writeInt(location.y);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
    {
        in.defaultReadObject();
        // Java evaluates arguments left to right, so the first int read becomes x and the second
        // y, matching writeObject.
        location = new Point(in.readInt(), in.readInt());
    }

    public int getBottom()
    {
        // Returns the smallest Y, since fromSignaturePackets stores the minimum Y in location.
        return location.y;
    }

    public int getHeight()
    {
        return _size.getHeight();
    }

    public int getLeft()
    {
        return location.x;
    }

    public Point getLocation()
    {
        return location;
    }

    public void setLocation(Point location)
    {
        this.location = location;
    }

    public int getRight()
    {
        return location.x + _size.getWidth();
    }

    public Dimension getSize()
    {
        return _size;
    }

    public void setSize(Dimension size)
    {
        this._size = size;
    }

    public int getTop()
    {
        // Returns location.y plus height, which for a computed area is the largest packet Y.
        return location.y + _size.getHeight();
    }

    public int getWidth()
    {
        return _size.getWidth();
    }

    /**
     * Creates a SignatureArea from a list of packets. The smallest rectangle
     * encompassing the signature is calculated.
     *
     * @param packets packets of the signature
     * @return calculated SignatureArea
     */
    public static SignatureArea fromSignaturePackets(Packet[] packets)
    {

        // Extremes start at opposite limits so the first packet with pressure sets all four.
        int bottom = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;

        for (int i = 0; i < packets.length; i++)
        {
            // Zero or negative pressure packets are skipped.
            if (packets[i].getPressure() > 0)
            {
                left = Math.min(left, packets[i].getX());
                right = Math.max(right, packets[i].getX());
                bottom = Math.max(bottom, packets[i].getY());
                top = Math.min(top, packets[i].getY());
            }
        }

        // If no packet has positive pressure, an empty area at (0, 0) is returned.
        if (left > right)
        {
            return new SignatureArea();
        }
        // Example: packets (10,20) and (30,5) with pressure give left 10, right 30, top 5, bottom
        // 20, so location (10,5) and size 20 by 15; a single point gives size 0 by 0.
        return new SignatureArea(new Point(left, top), new Dimension(right
                - left, bottom - top));
    }

    public SignatureArea(Parcel parcel)
    {
        // Arguments evaluate left to right, so x is read before y as writeToParcel wrote them.
        location = new Point(parcel.readInt(), parcel.readInt());
        _size = parcel.readParcelable(Dimension.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(location.x);
        dest.writeInt(location.y);
        dest.writeParcelable(_size, flags);
    }
}
