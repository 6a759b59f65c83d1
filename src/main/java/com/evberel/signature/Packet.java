package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * This is the type of one single packet.<br>
 * Values can be requested either in float or in integer.<br>
 * values are <br>
 * - X              (floating point)<br>
 * - Y              (floating point)<br>
 * - Pressure       (floating point)<br>
 * - Time           (absolute)<br>
 * <br>
 * if present, the following (additional) values can be requested<br>
 * - Z  (optional)<br>
 * - Azimuth (optional)<br>
 * - Rotation (optional)<br>
 * - ElevationAngle (optional)<br>
 */
public class Packet implements Parcelable, Serializable
{


  /**
   * the serialVersionUID is needed for versioning when being serialized; be sure to increment the id if the class' instance fields have changed.
   */
  private static final long serialVersionUID = -7873765241895246062L;

  /**
   * Required by Parcelable; rebuilds instances through the Parcel constructor below.
   */
  public static final Parcelable.Creator<Packet> CREATOR = new Creator<Packet>()
  {
    public Packet createFromParcel(Parcel in)
    {
      return new Packet(in);
    }

    public Packet[] newArray(int size)
    {
      return new Packet[size];
    }
  };

  private float mX;
  private float mY;
  private float mPressure;
  private long mTime;

  /**
   * There is no presence flag. When the float constructor is used these stay 0, so 0 means both
   * "absent" and a real zero.
   */
  private short mZ;
  private short mAzimuth;
  private byte mElevationAngle;
  private short mPenRotation;


  /**
   * The read order must match writeToParcel. The shorts arrive as ints and are narrowed back; the
   * elevation angle is a single byte.
   */
  public Packet(Parcel in)
  {
    mX = in.readFloat();
    mY = in.readFloat();
    mPressure = in.readFloat();
    mTime = in.readLong();

    mZ = (short) in.readInt();
    mAzimuth = (short) in.readInt();
    mElevationAngle = in.readByte();
    mPenRotation = (short) in.readInt();
  }


  /**
   * Constructs a new packet<br>
   * 
   * @param x
   *          - X coordinate<br>
   * @param y
   *          - Y coordinate<br>
   * @param z
   *          - Z coordinate<br>
   * @param pressure
   *          value of Pressure
   * @param time
   *          - value of Time
   * @param azimuth
   *          - Azimuth value
   * @param elevationAngle
   *          - Elevation Angle value
   * @param pen_rotation
   *          - Pen Rotation value
   */
  public Packet(int x, int y, short z, short pressure, int time, short azimuth, byte elevationAngle, short pen_rotation)
  {
    // int coordinates become floats, which are exact only up to 16777216 in magnitude. The short
    // pressure and int time are widened.
    mX = x;
    mY = y;
    mPressure = pressure;
    mTime = time;
    mZ = z;
    mAzimuth = azimuth;
    mElevationAngle = elevationAngle;
    mPenRotation = pen_rotation;
  }

  /**
   * The optional fields Z, azimuth, elevation angle and rotation stay 0.
   */
  public Packet(float x, float y, float pressure, long time)
  {
    mX = x;
    mY = y;
    mPressure = pressure;
    mTime = time;
  }

  /**
   * The float getters are used so the coordinates and pressure are copied without rounding. Time
   * is read from the field directly, so the full long value of mTime is kept.
   */
  public Packet(Packet packet)
  {
    mX = packet.getXF();
    mY = packet.getYF();
    mPressure = packet.getPressureF();
    mTime = packet.mTime;
    mZ = packet.getZ();
    mAzimuth = packet.getAzimuth();
    mElevationAngle = packet.getElevationAngle();
    mPenRotation = packet.getPenRotation();
  }

  public int describeContents()
  {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeFloat(mX);
    dest.writeFloat(mY);
    dest.writeFloat(mPressure);
    dest.writeLong(mTime);

    dest.writeInt(mZ);
    dest.writeInt(mAzimuth);
    dest.writeByte(mElevationAngle);
    dest.writeInt(mPenRotation);
  }


  /**
   * Gets the value of Pressure. (rounded to a short)
   * 
   * @return - the Pressure<br>
   */
  public short getPressure()
  {
    // Rounds half up, so 2.5 gives 3 and -2.5 gives -2. The result is then narrowed to short, so
    // values beyond the short range wrap.
    return (short) Math.round(mPressure);
  }

  /**
   * Gets the value of Pressure.
   * 
   * @return - the Pressure (as float value)<br>
   */
  public float getPressureF()
  {
    return mPressure;
  }

  /**
   * Sets the value of Pressure.
   * 
   * @param pressure
   *          - Pressure value
   */
  public void setPressure(short pressure)
  {
    mPressure = pressure;
  }

  /**
   * Sets the value of Pressure as float.
   * 
   * @param pressure
   *          - Pressure value
   */
  public void setPressureF(float pressure)
  {
    mPressure = pressure;
  }

  /**
   * Gets the value of Time.
   * 
   * @return the time
   */
  public int getTime()
  {
    // The long is narrowed to int, so any high 32 bits are dropped.
    return (int) mTime;
  }

  /**
   * Sets the value of Time.
   * 
   * @param time
   *          - Time value
   */
  public void setTime(int time)
  {
    mTime = time;
  }

  /**
   * X coordinate<br>
   * 
   * Gets the X coordinate.
   * 
   * @return X (rounded)
   */
  public int getX()
  {
    // Math.round(float) rounds half up, so 3.5 gives 4 and -3.5 gives -3.
    return Math.round(mX);
  }

  /**
   * X coordinate<br>
   * 
   * Gets the X coordinate.
   * 
   * @return X (as float value)
   */
  public float getXF()
  {
    return mX;
  }

  /**
   * Sets the X coordinate.
   * 
   * @param x
   *          - X (integer value)
   */
  public void setX(int x)
  {
    mX = x;
  }

  /**
   * Sets the X coordinate.
   * 
   * @param x
   *          - X (float value)
   */
  public void setXF(float x)
  {
    mX = x;
  }

  /**
   * Y coordinate<br>
   * 
   * Gets the Y coordinate.
   * 
   * @return Y (rounded)
   */
  public int getY()
  {
    return Math.round(mY);
  }

  /**
   * Y coordinate<br>
   * 
   * Gets the Y coordinate.
   * 
   * @return Y (as float value)
   */
  public float getYF()
  {
    return mY;
  }

  /**
   * Sets the Y coordinate.
   * 
   * @param y
   *          - Y (integer value)
   */
  public void setY(int y)
  {
    this.mY = y;
  }

  /**
   * Sets the Y coordinate.
   * 
   * @param y
   *          - Y (float value)
   */
  public void setYF(float y)
  {
    this.mY = y;
  }

  /**
   * Gets the Z coordinate.
   * (optional)
   * @return Z
   */
  public short getZ()
  {
    return mZ;
  }

  /**
   * Sets the Z coordinate.
   * (optional)
   * @param z
   *          - Z (short value)
   */
  public void setZ(short z)
  {
    mZ = z;
  }

  /**
   * Gets the Azimuth value.
   * (optional)
   * @return Azimuth (short value)
   */
  public short getAzimuth()
  {
    return this.mAzimuth;
  }

  /**
   * Sets the Azimuth.
   * (optional)
   * @param azimuth
   *          - Azimuth value
   */
  public void setAzimuth(short azimuth)
  {
    this.mAzimuth = azimuth;
  }

  /**
   * Gets the value of the ElevationAngle.
   * (optional)
   * @return the Elevation Angle as Byte
   */
  public byte getElevationAngle()
  {
    return this.mElevationAngle;
  }

  /**
   * Sets the value of the ElevationAngle.
   * (optional)
   * @param elevationAngle
   *          - Elevation Angle value
   */
  public void setElevationAngle(byte elevationAngle)
  {
    this.mElevationAngle = elevationAngle;
  }

  /**
   * Gets the value of the PenRotation.
   * (optional)
   * @return the Pen Rotation (short value)
   */
  public short getPenRotation()
  {
    return this.mPenRotation;
  }

  /**
   * Sets the value of the PenRotation.
   * (optional)
   * @param pen_rotation
   *          - Pen Rotation value
   */
  public void setPenRotation(short pen_rotation)
  {
    this.mPenRotation = pen_rotation;
  }

}
