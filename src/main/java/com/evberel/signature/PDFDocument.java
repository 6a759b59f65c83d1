/*
 * Holds the names and working state of one PDF: a folder, a plain file name, their joined absolute
 * path, a "processed_" name and a flattened variant of it, plus a password, a byte buffer with two
 * counters, and flags. The name setters keep the derived names in step. Setting the plain name
 * rebuilds the processed, flattened and absolute names. Setting the absolute path splits it into a
 * name and a folder, with a fallback to the default folder. writeToParcel and the Parcel
 * constructor must keep the same field order. set, backup and clone produce copies with their own
 * byte array.
 */
package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.helper.AbsoluteFile;

import java.io.File;
import java.io.Serializable;

public class PDFDocument implements Parcelable, Serializable {

	private static final long serialVersionUID = 676358497002737786L;
	public static final String dummyFilename = "MyDocument.pdf"; //$NON-NLS-1$
	public static final String mPdfSuffix = ".pdf"; //$NON-NLS-1$
	public static final String mProcessedPrefix = "processed_"; //$NON-NLS-1$
	public static final String mFlattenedSuffix = "_flattened"; //$NON-NLS-1$

	public static final Parcelable.Creator<PDFDocument> CREATOR = new Creator<PDFDocument>() {
		@Override
		public PDFDocument createFromParcel(Parcel in) {
			return new PDFDocument(in);
		}

		@Override
		public PDFDocument[] newArray(int size) {
			return new PDFDocument[size];
		}
	};

	private String mDocId = null;
	private byte[] mBytes;
	private int mBytePosition = -1;
	private int mBytesProcessed = 0;

	private String mPDFFilePathOnly;
	private String mPDFFileNameOnly;
	private String mPDFFilewithAbsolutePath;
	private String mProcessedPDFFilename;
	private String mProcessedFlattenedPDFFilename;

	private String mDefaultFilename;
	public String mDocumentPassword = null;

	public boolean mHasUnsavedAttachment = false;
	String mDefaultPath;
	public boolean mIsSigned = false;

	public int describeContents() {
		return 0;
	}

	public PDFDocument(String defaultPath, String defaultFilename) {
		mDefaultPath = defaultPath;
		mDefaultFilename = defaultFilename;
		// This derives the processed, flattened and absolute names from the default name while the
		// folder field is still unset.
		setFileNameOnly(mDefaultFilename);
	}

	public PDFDocument(String defaultPath) {
		mDefaultPath = defaultPath;
		mDefaultFilename = dummyFilename;
		setFileNameOnly(mDefaultFilename);
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mDocId);
		out.writeString(mDefaultPath);
		out.writeString(mPDFFilePathOnly);
		out.writeString(mPDFFilewithAbsolutePath);
		out.writeString(mPDFFileNameOnly);
		out.writeString(mProcessedPDFFilename);
		out.writeString(mProcessedFlattenedPDFFilename);
		out.writeString(mDefaultFilename);
		out.writeString(mDocumentPassword);
		// The two flags travel as one boolean array, and the reading side unpacks them by the same
		// indexes.
		boolean[] booleans = new boolean[2];
		booleans[0] = mHasUnsavedAttachment;
		booleans[1] = mIsSigned;
		out.writeBooleanArray(booleans);

		// A null mBytes is written as null and comes back as null from createByteArray.
		out.writeByteArray(mBytes);
		out.writeInt(mBytePosition);
		out.writeInt(mBytesProcessed);
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them, so adding a field means
	 * changing both methods in step.
	 */
	public PDFDocument(Parcel in) {
		mDocId = in.readString();
		mDefaultPath = in.readString();
		mPDFFilePathOnly = in.readString();
		mPDFFilewithAbsolutePath = in.readString();
		mPDFFileNameOnly = in.readString();
		mProcessedPDFFilename = in.readString();
		mProcessedFlattenedPDFFilename = in.readString();
		mDefaultFilename = in.readString();
		mDocumentPassword = in.readString();
		boolean[] booleans = new boolean[2];
		in.readBooleanArray(booleans);
		mHasUnsavedAttachment = booleans[0];
		mIsSigned = booleans[1];

		mBytes = in.createByteArray();
		mBytePosition = in.readInt();
		mBytesProcessed = in.readInt();
	}

	public PDFDocument(PDFDocument pdfDocument) {
		set(pdfDocument);
	}

	public void set(PDFDocument pdfDocument) {
		mDocId = pdfDocument.mDocId;
		mPDFFileNameOnly = pdfDocument.mPDFFileNameOnly;
		mPDFFilePathOnly = pdfDocument.mPDFFilePathOnly;
		mPDFFilewithAbsolutePath = pdfDocument.mPDFFilewithAbsolutePath;
		mProcessedPDFFilename = pdfDocument.mProcessedPDFFilename;
		mProcessedFlattenedPDFFilename = pdfDocument.mProcessedFlattenedPDFFilename;
		mDocumentPassword = pdfDocument.mDocumentPassword;
		mHasUnsavedAttachment = pdfDocument.mHasUnsavedAttachment;
		mIsSigned = pdfDocument.mIsSigned;
		mDefaultFilename = pdfDocument.mDefaultFilename;
		mDefaultPath = pdfDocument.mDefaultPath;
		// The byte array is cloned so the copy and the original never share a buffer; the strings
		// can be shared because they are immutable.
		mBytes = pdfDocument.mBytes != null ? pdfDocument.mBytes.clone() : null;
		mBytePosition = pdfDocument.mBytePosition;
		mBytesProcessed = pdfDocument.mBytesProcessed;
	}
	
	public PDFDocument backup() {
		return new PDFDocument(this);
	}

	/**
	 * This delegates to the copy constructor instead of Object.clone.
	 */
	public PDFDocument clone() {
		return backup();
	};

	/**
	 * The processed name wins only if that file exists in the folder. For example, with
	 * processed_a.pdf on disk this returns "processed_a.pdf", otherwise "a.pdf".
	 */
	public String getLatestFilename() {
		return (new File(mPDFFilePathOnly + File.separator
				+ mProcessedPDFFilename).exists() ? mProcessedPDFFilename
				: mPDFFileNameOnly);
	}

	/**
	 * The folder and every name are rebuilt from mDefaultPath and mDefaultFilename.
	 */
	public void useDefaultNames() {
		mPDFFilePathOnly = mDefaultPath;
		mPDFFilewithAbsolutePath = mPDFFilePathOnly + File.separator
				+ mDefaultFilename;
		mPDFFileNameOnly = mDefaultFilename;
		mProcessedPDFFilename = mProcessedPrefix + mPDFFileNameOnly;
		updateFlattenedFilename();
	}
	
	/**
	 * "_flattened" is inserted before the last dot, so "processed_a.pdf" becomes
	 * "processed_a_flattened.pdf". A name with no dot gets it appended, so "processed_a" becomes
	 * "processed_a_flattened".
	 */
	private void updateFlattenedFilename() {
    int pos = mProcessedPDFFilename.lastIndexOf(".");
    if (pos < 0) {
      mProcessedFlattenedPDFFilename = mProcessedPDFFilename + "_flattened";
    } else {
      mProcessedFlattenedPDFFilename = mProcessedPDFFilename.substring(0, pos) + "_flattened" + mProcessedPDFFilename.substring(pos);
    }
	}

	public String getFilePathOnly() {
		return mPDFFilePathOnly;
	}

	public void setFilePathOnly(String doc_path) {
		// The absolute path is rebuilt from the new folder and the current plain name.
		mPDFFilePathOnly = doc_path;
		mPDFFilewithAbsolutePath = mPDFFilePathOnly + File.separator
				+ mPDFFileNameOnly;
	}

	public String getFilewithAbsolutePath() {
		return mPDFFilewithAbsolutePath;
	}

	public void setFilewithAbsolutePath(String doc_filename) {
		if (doc_filename != null) {
			mPDFFilewithAbsolutePath = doc_filename;
			// The suffix check ignores case: "Scan.PDF" is kept as is, while "scan" becomes
			// "scan.pdf".
			if (!mPDFFilewithAbsolutePath.toLowerCase().endsWith(mPdfSuffix)) {
				mPDFFilewithAbsolutePath += mPdfSuffix;
			}
			AbsoluteFile absoluteFile = new AbsoluteFile(mPDFFilewithAbsolutePath);
			mPDFFileNameOnly = absoluteFile.getName();
			mProcessedPDFFilename = mProcessedPrefix + mPDFFileNameOnly;
			updateFlattenedFilename();
			mPDFFilePathOnly = absoluteFile.getAbsoluteParent();
			// The folder falls back to the default when the parent is null, the root, or not a
			// read-writeable directory. Only the folder field falls back; the absolute path keeps
			// the given value.
			if (mPDFFilePathOnly == null || mPDFFilePathOnly.equals("/")) {
				mPDFFilePathOnly = mDefaultPath;
			} else {
				AbsoluteFile absoluteParentFile = new AbsoluteFile(mPDFFilePathOnly);
				if (absoluteParentFile.isReadWriteableDirectory() == false) {
					mPDFFilePathOnly = mDefaultPath;
				}
			}
		} else {
			// A null argument resets the folder and all names to their defaults.
			useDefaultNames();
		}
	}

	public String getFileNameOnly() {
		return mPDFFileNameOnly;
	}
	
	public String getDefaultFilename() {
    return mDefaultFilename;
	}
	
	/**
	 * This does not rebuild any names; the new default takes effect at the next useDefaultNames
	 * call.
	 */
	public void setDefaultFilename(String defaultFilename) {
	  mDefaultFilename = defaultFilename;
	}

	public void setFileNameOnly(String docFilename) {
		mPDFFileNameOnly = docFilename;
		mProcessedPDFFilename = mProcessedPrefix + mPDFFileNameOnly;
		updateFlattenedFilename();
		mPDFFilewithAbsolutePath = mPDFFilePathOnly + File.separator
				+ mPDFFileNameOnly;
	}

	public String getProcessedFilename() {
		return mProcessedPDFFilename;
	}

	public void setProcessedFilename(String filename) {
		// Only the flattened name is derived again; the plain name and the absolute path stay
		// unchanged.
		mProcessedPDFFilename = filename;
		updateFlattenedFilename();
	}

	public String getProcessedFlattenedFilename() {
	  return mProcessedFlattenedPDFFilename;
	}

	public byte[] getBytes() {
		return mBytes;
	}

	public void setBytes(byte[] _mBytes) {
		// The caller's array is stored itself, so later changes by the caller show through here,
		// unlike the copies made by set.
		mBytes = _mBytes;
	}

	public String getDocId() {
		return mDocId;
	}

	public void setDocId(String _mDocId) {
		mDocId = _mDocId;
	}

	public int getBytePosition() {
		return mBytePosition;
	}

	public void setBytePosition(int _mBytePosition) {
		mBytePosition = _mBytePosition;
	}

	public int getBytesProcessed() {
		return mBytesProcessed;
	}

	public void setBytesProcessed(int _mBytesProcessed) {
		mBytesProcessed = _mBytesProcessed;
	}
}
