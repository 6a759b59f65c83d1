package com.evberel.enums;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * The supported digest algorithms, looked up by name.
 */
public final class DigestAlgorithms
  implements Serializable
{
  /** Key: digest algorithm name (Lower case). Value: Digest algorithm. */
  private static final HashMap<String, DigestAlgorithms> algorithmsByName = new HashMap<String, DigestAlgorithms>();

  /** The serial version unique ID for this class. */
  private static final long serialVersionUID = -8996158066170597329L;
  
  /**
   * This table and decodeSeed must stay above the constants. Static fields initialize in textual
   * order, and deco reads both while the constants are built.
   */
  private static final byte[] encodedBytes = new byte[] {127, 57, -49, -94, 34, 6, -35, 34, 6, -31, 9, 14, 2, 6, -7, 17, 2, 6, -7, 19, 18, 9, 34, 6, -33, 18, 9, 34, 6, -34, 16, 14, 2, 6, -7, 18, 16, 14, 36, -37, 4, -5, 2, 6, -7, 21, 9, 14, 36, -34, 4, -2};
  private static int decodeSeed = 122;
  
  /**
   * These constants must follow algorithmsByName, encodedBytes and decodeSeed. Their constructors
   * and deco calls run during static initialization, so if they were moved above, they would see
   * null or zero fields.
   */
  public static final DigestAlgorithms Md2 =
    new DigestAlgorithms((byte)0, deco(0, 1, 12), deco(0, 1, decodeSeed & 0xf));

  public static final DigestAlgorithms
    Md5 = new DigestAlgorithms((byte)1, deco(0, 1, encodedBytes[12]), deco(0, 1, 0));
  public static final DigestAlgorithms Sha1 =
    new DigestAlgorithms((byte)2,
      deco(encodedBytes[12] - 1, encodedBytes[12] - 2, (encodedBytes[12] - 2) | 0x2e),
      deco(encodedBytes[12], encodedBytes[12] - 2, (encodedBytes[12] - 2) | 0x26));
  public static final DigestAlgorithms Sha256 =
    new DigestAlgorithms((byte)3,
      deco(encodedBytes[40] - 1, encodedBytes[40] - 4, (encodedBytes[40] - 4) | 0x17),
      deco(encodedBytes[40], encodedBytes[40] - 4, encodedBytes[20]));
  public static final DigestAlgorithms Sha384 =
    new DigestAlgorithms((byte)4,
      deco(encodedBytes[40] - 1, encodedBytes[40] - 4, (encodedBytes[40] - 4) | 0x1c),
      deco(encodedBytes[40], encodedBytes[40] - 4, encodedBytes[4]));
  public static final DigestAlgorithms Sha512 =
    new DigestAlgorithms((byte)5,
      deco(encodedBytes[40] - 1, encodedBytes[40] - 4, (encodedBytes[40] - 4) | 0x2b),
      deco(encodedBytes[40], encodedBytes[40] - 4, (encodedBytes[40] - 4) | 8));
  
  /**
   * Decodes a string of (off + 3) characters from the encoded byte table.
   */
  private static String deco(int off, int type, int messageSeed) {
	  // i is the first output byte, 83 - 6 * type. j is where the increments start in
	  // encodedBytes, and k is the output length.
	  int i = 83-(type*6), j=50-messageSeed, k = (off+3), o=-1;
	  byte[] result = new byte[k];
	  do {
		  result[++o] = (byte) (i); 
		  if (o == (k-1))  {
		        break;
		  } 
		  // Each next byte is the previous value plus encodedBytes[j] - 13, truncated to a byte
		  // when stored. For off 0, k is 3, so two table entries are read, starting at 50 -
		  // messageSeed.
		  i += encodedBytes[j++] -13;
	  } while(true);
	  
	  
	// The hibyte constructor with 0 maps each byte b to the char (b & 0xff), so no charset is
	// involved. Interning makes equal names share one instance.
	return new String(result, 0).intern();
  }

  /** The digest algorithm as byte code. */
  private final byte _value;
  private final String _stringRepresentation;
  private final String _digestAlgorithm;

  
  /**
   * Initializes a new instance of the {@link DigestAlgorithms} class.
   *
   * @param value The digest identifier as byte code.
   * @param stringRepresentation The digest algorithm identifier as string.
   * @param digestAlgorithm The algorithm name passed to {@link MessageDigest}.
   */
  private DigestAlgorithms(
          final byte value, 
          final String stringRepresentation, 
          final String digestAlgorithm)
  {
    // Keys are lower-cased, so lookups in fromString ignore case. A later constant with the same
    // lower-cased name would replace the earlier entry.
    DigestAlgorithms.algorithmsByName.put(stringRepresentation.toLowerCase(), this);
    this._value = value;
    this._stringRepresentation = stringRepresentation;
    this._digestAlgorithm = digestAlgorithm;
  }

  /**
   * Gets the digest algorithm as byte code.
   *
   * @return The digest algorithm as byte code.
   */
  public byte getValue()
  {
    return this._value;
  }


  /**
   * Returns the string representation of the digest. 
   *
   * @return The digest as string.
   */
  @Override
  public String toString()
  {
    return this._stringRepresentation;
  }

  /**
   * Gets the digest algorithm identified by a string.
   *
   * @param s The name of the digest algorithm.
   * @return The requested digest algorithm.
   */
  public static DigestAlgorithms fromString(final String s)
  {
    // A null name throws NullPointerException from toLowerCase before this check.
    if ( !DigestAlgorithms.algorithmsByName.containsKey(s.toLowerCase()))
    {
      throw new IllegalArgumentException(
        "The digest algorithm '" + s + "' is not supported.");
    }

    return DigestAlgorithms.algorithmsByName.get(s.toLowerCase());
  }

  /**
   * Gets a new instance of the message digest class associated with this instance.
   * @return A new message digest instance.
   * @throws NoSuchAlgorithmException if no class is found for the algorithm
   * associated with this instance.
   */
  public MessageDigest getDigester() throws NoSuchAlgorithmException
  {
    // Returns a new MessageDigest on every call, so callers do not share digest state.
    return MessageDigest.getInstance(this._digestAlgorithm);
  }
}
