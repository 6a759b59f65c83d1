package com.evberel.helper;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads a RectF, which is not Serializable, inside writeObject/readObject. A null
 * rectangle is written as a flag and read back as null.
 */
public final class Rects {

	private Rects() {
	}

	public static void writeRectF(ObjectOutputStream out, RectF rect) throws IOException {
		out.writeBoolean(rect != null);
		if (rect != null) {
			out.writeFloat(rect.left);
			out.writeFloat(rect.top);
			out.writeFloat(rect.right);
			out.writeFloat(rect.bottom);
		}
	}

	public static RectF readRectF(ObjectInputStream in) throws IOException {
		if (!in.readBoolean())
			return null;
		return new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
	}
}
