/*
 * A rectangle given by two coordinate pairs, (X1, Y1) and (X2, Y2), stored as doubles. ksoap2 sees
 * them as four properties in that index order, and MarshalRect maps the class to the PdfRectangle
 * type.
 */
package com.evberel.webservice;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class Rect implements KvmSerializable
{

	protected double X1;
	protected double Y1;
	protected double X2;
	protected double Y2;

	public Rect()
	{
		super();
	}

	public Rect(double x1, double y1, double x2, double y2)
	{
		super();
		this.X1 = x1;
		this.Y1 = y1;
		this.X2 = x2;
		this.Y2 = y2;
	}

	public double getX1()
	{
		return X1;
	}

	public void setX1(double value)
	{
		this.X1 = value;
	}

	public double getY1()
	{
		return Y1;
	}

	public void setY1(double value)
	{
		this.Y1 = value;
	}

	public double getX2()
	{
		return X2;
	}

	public void setX2(double value)
	{
		this.X2 = value;
	}

	public double getY2()
	{
		return Y2;
	}

	public void setY2(double value)
	{
		this.Y2 = value;
	}

	@Override
	public Object getProperty(int index)
	{
		Object result = null;

		switch (index)
		{
		case 0:
			// Each double is boxed to Double, and indices outside 0–3 give null.
			result = X1;
			break;
		case 1:
			result = Y1;
			break;
		case 2:
			result = X2;
			break;
		case 3:
			result = Y2;
			break;
		}

		return result;
	}

	@Override
	public int getPropertyCount()
	{
		return 4;
	}

	@Override
	public void setProperty(int index, Object value)
	{
		switch (index)
		{
		case 0:
			// The value must be a Double: a String or another Number type throws
			// ClassCastException, and null throws NullPointerException on unboxing.
			this.X1 = (Double) value;
			break;
		case 1:
			this.Y1 = (Double) value;
			break;
		case 2:
			this.X2 = (Double) value;
			break;
		case 3:
			this.Y2 = (Double) value;
			break;
		}
	}

	@Override
	public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info)
	{
		switch (index)
		{
		case 0:
			// Every coordinate is declared as Double, matching the boxed values getProperty
			// returns and the casts in setProperty.
			info.type = Double.class;
			info.name = "X1";
			break;
		case 1:
			info.type = Double.class;
			info.name = "Y1";
			break;
		case 2:
			info.type = Double.class;
			info.name = "X2";
			break;
		case 3:
			info.type = Double.class;
			info.name = "Y2";
			break;
		}
	}

}
