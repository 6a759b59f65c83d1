package com.evberel.signature;

import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.enums.DigestAlgorithms;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.kobjects.base64.Base64;

/** This is a binding over a hash. **/
public class HashBinding implements Parcelable, IBinding, Serializable {

	/**
	 * the serialVersionUID is needed for versioning when being serialized; be
	 * sure to increment the id if the class' instance fields have changed.
	 */
	private static final long serialVersionUID = -1117706550322373890L;

	/**
	 * Required by Parcelable; rebuilds instances through the Parcel constructor below.
	 */
	public static final Parcelable.Creator<HashBinding> CREATOR = new Creator<HashBinding>() {
		public HashBinding createFromParcel(Parcel in) {
			return new HashBinding(in);
		}

		public HashBinding[] newArray(int size) {
			return new HashBinding[size];
		}
	};

	private String _transactionIdentifier;
	private byte[] _hash;
	private DigestAlgorithms _digestAlgorithm;
	private long _offset;
	private long _count;

	/**
	 * _digestAlgorithm must be non-null here, since toString() is called on it. Child elements are
	 * always written in the order Hash, DigestAlgorithm, Offset, Count, with TransactionIdentifier
	 * last and optional.
	 */
	public Document toJDomDocument() throws ParserConfigurationException,
			FactoryConfigurationError {
		final Element root = new Element("HashBinding"); //$NON-NLS-1$
		root.setAttribute("version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
		final Document doc = new Document(root);
		Element e = new Element("Hash"); //$NON-NLS-1$
		e.setAttribute("encoding", "Base64"); //$NON-NLS-1$ //$NON-NLS-2$
		e.setText(new String(Base64.encode(_hash)));
		root.addContent(e);
		e = new Element("DigestAlgorithm"); //$NON-NLS-1$
		e.setText(_digestAlgorithm.toString());
		root.addContent(e);
		e = new Element("Offset"); //$NON-NLS-1$
		e.setText(String.valueOf(_offset));
		root.addContent(e);
		e = new Element("Count"); //$NON-NLS-1$
		e.setText(String.valueOf(_count));
		root.addContent(e);
		// A null and an empty identifier both leave the element out, so readers of the XML cannot
		// tell them apart.
		if ((_transactionIdentifier != null)
				&& (_transactionIdentifier.length() > 0)) {
			e = new Element("TransactionIdentifier"); //$NON-NLS-1$
			e.setText(_transactionIdentifier);
			root.addContent(e);
		}
		return doc;
	}

	/** Creates a hash binding from the given hash. **/
	public static HashBinding fromHash(byte[] hash,
			DigestAlgorithms digestAlgorithm, int dataOffset, int dataRange) {
		final HashBinding binding = new HashBinding();
		binding.setCount(dataRange);
		binding.setDigestAlgorithm(digestAlgorithm);
		binding.setHash(hash);
		binding.setOffset(dataOffset);
		return binding;
	}

	/**
	 * Gets or sets the unique transaction identifier for the binding. The
	 * transaction identifier is only necessary if the location of the data to
	 * bind to is unknown while capturing the data.
	 **/
	public String getTransactionIdentifier() {
		return _transactionIdentifier;
	}

	public void setTransactionIdentifier(String transactionIdentifier) {
		_transactionIdentifier = transactionIdentifier;
	}

	/** Gets or sets the hash to bind to. **/
	public byte[] getHash() {
		return _hash;
	}

	public void setHash(byte[] hash) {
		_hash = hash;
	}

	/** Gets or sets the initial algorithm used to calculate _hash. **/
	public DigestAlgorithms getDigestAlgorithm() {
		return _digestAlgorithm;
	}

	public void setDigestAlgorithm(DigestAlgorithms digestAlgorithm) {
		_digestAlgorithm = digestAlgorithm;
	}

	/** Gets or sets the optional offset used by the hashing operation. **/
	public long getOffset() {
		return _offset;
	}

	public void setOffset(long offset) {
		_offset = offset;
	}

	/** Gets or sets the optionally range used from a source data array. **/
	public long getCount() {
		return _count;
	}

	public void setCount(long count) {
		_count = count;
	}

	/**
	 * Creates a HashBinding from a range of a given data array and a given
	 * digest algorithm.
	 **/
	public static HashBinding fromData(byte[] data,
			DigestAlgorithms digestAlgorithm, int dataOffset, int dataRange)
			throws NoSuchAlgorithmException {
		if (data == null) {
			throw new IllegalArgumentException("data must not be null"); //$NON-NLS-1$
		}
		// Zero-length ranges are allowed and hash an empty buffer. For data of length 10, offset 4
		// with range 6 passes and range 7 is rejected.
		if ((dataOffset < 0) || (dataRange < 0)
				|| (dataOffset + dataRange > data.length)) {
			throw new IllegalArgumentException(
					"dataOffset/dataRange must specify an area within the bounds of data" //$NON-NLS-1$
			);
		}
		// The range is copied into its own buffer because digest(byte[]) hashes the whole array it
		// is given.
		final byte[] tmpBuffer = new byte[dataRange];
		System.arraycopy(data, dataOffset, tmpBuffer, 0, dataRange);
		// digestAlgorithm must be non-null. getDigester() is where NoSuchAlgorithmException can
		// come from.
		return fromHash(digestAlgorithm.getDigester()
				.digest(tmpBuffer), digestAlgorithm, dataOffset, dataRange);
	}

	/**
	 * Creates a HashBinding from a given data array and a given digest
	 * algorithm.
	 **/
	public static HashBinding fromData(byte[] data,
			DigestAlgorithms digestAlgorithm) throws NoSuchAlgorithmException {
		if (data == null) {
			throw new IllegalArgumentException("data must not be null"); //$NON-NLS-1$
		}

		// Covers the whole array: offset 0 and count data.length.
		return fromData(data, digestAlgorithm, 0, data.length);
	}

	public HashBinding() {
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them.
	 */
	public HashBinding(Parcel in) {
		_transactionIdentifier = in.readString();
		_hash = in.createByteArray();
		_digestAlgorithm = DigestAlgorithms.fromString(in.readString());
		_offset = in.readLong();
		_count = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_transactionIdentifier);
		dest.writeByteArray(_hash);
		// The algorithm travels as its toString() text and is restored with
		// DigestAlgorithms.fromString, so those two must round-trip.
		dest.writeString(_digestAlgorithm.toString());
		dest.writeLong(_offset);
		dest.writeLong(_count);
	}
}
