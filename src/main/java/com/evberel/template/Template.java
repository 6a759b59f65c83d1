/*
 * Holds a stored signing template: its PDF document, page numbers, bitmap references, server URL
 * prefix and credentials, load state and DPI. It moves between Android components as a Parcelable,
 * where Template(Parcel) must read fields in exactly the order writeToParcel writes them. It is
 * saved to app storage by saveToFile, which hands the whole object to EncryptedSerialization along
 * with the id. The id chosen at construction also names the storage directory, so setId changes
 * where getTemplateDirectory and saveToFile point. The bitmap-reference scans and getThumbnail all
 * read the same shared vector.
 */
package com.evberel.template;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.crypto.EncryptedSerialization;
import com.evberel.helper.AbsoluteFile;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.ui.Thumbnail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A stored template: document, page numbers, bitmap references and the server details needed to
 * use it.
 */
public class Template implements Parcelable, Serializable {

	/**
	 * Part of the Serializable contract: Java deserialization rejects an object stream written
	 * with a different value.
	 */
	private static final long serialVersionUID = -8750728115942755784L;

	public static final String TEMPLATE_ID_PREFIX = "template_";
	/**
	 * File name inside the template's own directory; saveToFile appends it to
	 * getTemplateDirectory.
	 */
	public static final String TEMPLATE_SERIALIZATION_FILENAME = "template";
	public static final String TEMPLATES_DIRECTORY = "templates";
	
	
	private PDFDocument mPDFDocument;

	private String mId;
	private String mName; // Human readable name

	private String mOriginalWorkstepId;
	private String mOriginalWorkstepName;

	private String mUrlPre;
	private String mServerUsername = null;
	private String mServerPassword = null;
	private String mUseCredentialsOnlyInSessionId = null;


	private ArrayList<Integer> mPageNumbers;
	private Vector<BitmapReference> mBitmapRefVector;
	private boolean mIsCompletelyLoaded = false;

	/**
	 * Stays -1 until setDPI is called.
	 */
	private float mDPI = -1;


	
	public Template() {
		// Both collections start empty rather than null, so the scans over mBitmapRefVector and
		// getThumbnail work on a fresh template.
		mPageNumbers = new ArrayList<Integer>();
		mBitmapRefVector = new Vector<BitmapReference>();
		// A new template gets a random id with the "template_" prefix. The id also selects its
		// storage directory.
		mId = TEMPLATE_ID_PREFIX + DeviceUuidFactory.generateRandomUUIDString();
	}


	public Template(Parcel parcel) {
		this.mPDFDocument = parcel
				.readParcelable(PDFDocument.class.getClassLoader());
		mId = parcel.readString();
		mName = parcel.readString();
		mOriginalWorkstepId = parcel.readString();
		mOriginalWorkstepName = parcel.readString();

		mUrlPre = parcel.readString();
		mServerUsername = parcel.readString();
		mServerPassword = parcel.readString();
		mUseCredentialsOnlyInSessionId = parcel.readString();

		// readList and readTypedList add into an existing list, so an empty target must be created
		// first.
		mPageNumbers = new ArrayList<Integer>();
		parcel.readList(mPageNumbers, Integer.class.getClassLoader());
		mBitmapRefVector = new Vector<BitmapReference>();
		parcel.readTypedList(mBitmapRefVector, BitmapReference.CREATOR);
		// Pairs with the one-element boolean array written in writeToParcel.
		mIsCompletelyLoaded = parcel.createBooleanArray()[0];
		// A DPI that was never set crosses the parcel as -1 and stays -1.
		mDPI = parcel.readFloat();
	}

	public PDFDocument getPDFDocument() {
		return mPDFDocument;
	}

	public void setPDFDocument(PDFDocument pdfDocument) {
		this.mPDFDocument = pdfDocument;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getOriginalWorkstepId() {
		return mOriginalWorkstepId;
	}

	public void setOriginalWorkstepId(String originalWorkstepId) {
		this.mOriginalWorkstepId = originalWorkstepId;
	}

	public String getOriginalWorkstepName() {
		return mOriginalWorkstepName;
	}

	public void setOriginalWorkstepName(String originalWorkstepName) {
		this.mOriginalWorkstepName = originalWorkstepName;
	}

	public String getUrlPre() {
		return mUrlPre;
	}

	public void setUrlPre(String urlPre) {
		this.mUrlPre = urlPre;
	}

	public String getServerUsername() {
		return mServerUsername;
	}

	public void setServerUsername(String username) {
		this.mServerUsername = username;
	}

	public String getServerPassword() {
		return mServerPassword;
	}

	public void setServerPassword(String password) {
		this.mServerPassword = password;
	}

	/**
	 * Returns the stored session id, or null when it was never set.
	 */
	public String useCredentialsOnlyInSessionId() {
		return mUseCredentialsOnlyInSessionId;
	}

	public void setUseCredentialsOnlyInSessionId(
			String useCredentialsOnlyInSessionId) {
		mUseCredentialsOnlyInSessionId = useCredentialsOnlyInSessionId;
	}

	public ArrayList<Integer> getPageNumbers() {
		return mPageNumbers;
	}

	/**
	 * Keeps the caller's list itself, so later changes through either reference show up in both.
	 */
	public void setPageNumbers(ArrayList<Integer> mPageNumbers) {
		this.mPageNumbers = mPageNumbers;
	}

	public Vector<BitmapReference> getBitmapRefVector() {
		return mBitmapRefVector;
	}

	public void setBitmapRefVector(Vector<BitmapReference> bitmapRefVector) {
		this.mBitmapRefVector = bitmapRefVector;
	}


	public boolean isCompletelyLoaded() {
		return mIsCompletelyLoaded;
	}

	public void setIsCompletelyLoaded(boolean isCompletelyLoaded) {
		this.mIsCompletelyLoaded = isCompletelyLoaded;
	}

	public void setDPI(float DPI) {
		this.mDPI = DPI;
	}

	public float getDPI() {
		return this.mDPI;
	}

	/**
	 * Order must match Template(Parcel); the document comes first, the DPI last.
	 */
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeParcelable(this.mPDFDocument, flag);
		parcel.writeString(mId);
		parcel.writeString(mName);
		parcel.writeString(mOriginalWorkstepId);
		parcel.writeString(mOriginalWorkstepName);

		parcel.writeString(mUrlPre);
		parcel.writeString(mServerUsername);
		parcel.writeString(mServerPassword);
		parcel.writeString(mUseCredentialsOnlyInSessionId);

		// Each Integer is written as a generic value; the reader restores it using the Integer
		// class loader.
		parcel.writeList(mPageNumbers);
		// Typed lists carry no class names per entry, so the reader must pass
		// BitmapReference.CREATOR, as the Parcel constructor does.
		parcel.writeTypedList(mBitmapRefVector);
		// Written as a one-element array so the reader can take element 0 from createBooleanArray.
		parcel.writeBooleanArray(new boolean[] { mIsCompletelyLoaded });
		parcel.writeFloat(mDPI);
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Template> CREATOR = new Parcelable.Creator<Template>() {

		public Template createFromParcel(Parcel parcel) {
			return new Template(parcel);
		}

		public Template[] newArray(int size) {
			return new Template[size];
		}
	};

	/**
	 * True for an empty vector. A null vector, possible through setBitmapRefVector, throws
	 * NullPointerException.
	 */
	public boolean hasAllDocIdsLoaded() {
		for (BitmapReference br : mBitmapRefVector) {
			if (!br.hasValidDocId())
				return false;
		}
		return true;
	}

	/**
	 * False for an empty vector.
	 */
	public boolean isAnyImageDocIdForceReload() {
		for (BitmapReference br : mBitmapRefVector) {
			if (br.isForceReload())
				return true;
		}
		return false;
	}
	
	public String getTemplateDirectory(Context context) {
		return AbsoluteFile.getAbsoluteInternalAppDirPath2TemplateFile(mId, context).toString();
	}

	/**
	 * Writes to "<template directory>/template" after creating the parent directories. The object
	 * goes through EncryptedSerialization together with the template id. Every failure is caught
	 * and at most printed, so callers cannot tell whether the file was written.
	 */
	public void saveToFile(Context context) {
		// The directory path is derived from mId, so two templates with equal ids write to the
		// same file.
		if (getTemplateDirectory(context) != null) {
			File wfdFile = new File(getTemplateDirectory(context)
					+ File.separator + TEMPLATE_SERIALIZATION_FILENAME);
			try {
				// The result of mkdirs is not checked; if the directory is missing, the
				// FileOutputStream constructor throws FileNotFoundException, which the empty catch
				// below swallows without printing.
				String parentFolder = wfdFile.getParent();
				if (parentFolder != null)
					new File(parentFolder).mkdirs();
				
				FileOutputStream fos = null;
				fos = new FileOutputStream(wfdFile);
				ObjectOutputStream oos = null;
				try {
					oos = new ObjectOutputStream(fos);
					EncryptedSerialization.writeObject(this, oos, mId);
				} finally {
					// The nested finally closes fos even when closing oos throws; closing oos
					// already closes fos, and the second close has no further effect.
					try {
						if (oos != null)
							oos.close();
					} finally {
						fos.close();
					}
				}
			} catch (FileNotFoundException fnfe) {

			} catch (StreamCorruptedException ex) {
				ex.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError err) {
				// Catching OutOfMemoryError keeps a failed save from propagating an Error to the
				// caller.
				err.printStackTrace();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}
	

	/**
	 * Uses the first bitmap reference. Returns null when there is none.
	 */
	public Thumbnail getThumbnail() {
		// Only the first reference is used, for example the first page when references follow page
		// order; a null or empty vector yields null instead of throwing.
		return ((mBitmapRefVector == null || mBitmapRefVector.isEmpty()) ? null : new Thumbnail(mBitmapRefVector.get(0)));
	}

}
