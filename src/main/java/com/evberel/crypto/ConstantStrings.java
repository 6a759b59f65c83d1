/*
 * Holds a table of signed step values and, during class initialization, expands slices of it into
 * 33 package-visible String constants. The static initializer calls decodeString once per field,
 * passing a length adjustment, a seed and an offset that picks where the slice starts.
 * decodeString walks the table forward, building one byte per character. Every field after the
 * first is filled in a pair with identical arguments, so both fields of a pair refer to one
 * interned String. All of this runs once, at first class initialization, and any out-of-range
 * index there surfaces as an ExceptionInInitializerError.
 */
package com.evberel.crypto;

final class ConstantStrings {
	/**
	 * Each entry is the step between consecutive character codes, read by decodeString; it is only
	 * read in this class and is shared by every decode call.
	 */
	private static final byte[] encodedBytes = {
		   120, -26, -10, 99, 3, -47, -3, 9, -15, 19,
		     0, -15, 17, -11, 1, 9, -1, 3, 9, -10,
		     1, 4, 11, -3, 9, 60, 2, 2, 2, 2,
		     2, 2, 2, 2, -77, 77, 0, 4, 0, 4,
		     0, 4, 0, 4, 0, 4, 0, 4, 3, -47,
		    -3, 9, -15, 19, 0, -15, 17, -11, 1, 9,
		    -1, 3, 9, -10, 1, 4, 11, -3, 9, 60,
		     2, 2, 2, 2, 2, 2, 2, 2, -77, 73,
		     2, 2, 2, 2, 3, -47, -3, 9, -15, 19,
		     0, -15, 17, -11, 1, 9, -1, 3, 9, -10,
		     1, 4, 11, -3, 9, 60, 2, 2, 2, 2,
		     2, 2, 2, 2, -77, 77, 3, 1, 3, 1,
		     3, 1, 3, 1, 3, 3, -47, -3, 9, -15,
		    19, 0, -15, 17, -11, 1, 9, -1, 3, 9,
		   -10, 1, 4, 11, -3, 9, 60, 2, 2, 2,
		     2, 2, 2, 2, 2, -77, 77, -3, 7, -3,
		     7, -3, 7, -3, 7, -3, 7, -3, 7, -3,
		     7, -3, 3, -47, -3, 9, -15, 19, 0, -15,
		    17, -11, 1, 9, -1, 3, 9, -10, 1, 4,
		    11, -3, 9, 60, 2, 2, 2, 2, 2, 2,
		     2, 2, -77, 72, 2, 2, 2, 2, 2, 3,
		   -47, -3, 9, -15, 19, 0, -15, 17, -11, 1,
		     9, -1, 3, 9, -10, 1, 4, 11, -3, 9,
		    60, 2, 2, 2, 2, 2, 2, 2, 2, -77,
		    71, 2, 2, 2, 2, 2, 2, 3, -47, -3,
		     9, -15, 19, 0, -15, 17, -11, 1, 9, -1,
		     3, 9, -10, 1, 4, 11, -3, 9, 60, 2,
		     2, 2, 2, 2, 2, 2, 2, -77, 77, -2,
		     6, -2, 6, -2, 6, -2, 6, -2, 6, -2,
		     6, -2, 6, 3, -47, -3, 9, -15, 19, 0,
		   -15, 17, -11, 1, 9, -1, 3, 9, -10, 1,
		     4, 11, -3, 9, 60, 2, 2, 2, 2, 2,
		     2, 2, 2, -77, 69, 2, 2, 2, 2, 2,
		     2, 2, 2, 3, -47, -3, 9, -15, 19, 0,
		   -15, 17, -11, 1, 9, -1, 3, 9, -10, 1,
		     4, 11, -3, 9, 60, 2, 2, 2, 2, 2,
		     2, 2, 2, -77, 75, 2, 2, 3, -47, -3,
		     9, -15, 19, 0, -15, 17, -11, 1, 9, -1,
		     3, 9, -10, 1, 4, 11, -3, 9, 60, 2,
		     2, 2, 2, 2, 2, 2, 2, -77, 77, 3,
		   -47, -3, 9, -15, 19, 0, -15, 17, -11, 1,
		     9, -1, 3, 9, -10, 1, 4, 11, -3, 9,
		    60, 2, 2, 2, 2, 2, 2, 2, 2, -77,
		    76, 2, 3, -47, -3, 9, -15, 19, 0, -15,
		    17, -11, 1, 9, -1, 3, 9, -10, 1, 4,
		    11, -3, 9, 60, 2, 2, 2, 2, 2, 2,
		     2, 2, -77, 70, 2, 2, 2, 2, 2, 2,
		     2, 3, -47, -3, 9, -15, 19, 0, -15, 17,
		   -11, 1, 9, -1, 3, 9, -10, 1, 4, 11,
		    -3, 9, 60, 2, 2, 2, 2, 2, 2, 2,
		     2, -77, 3, -47, -3, 9, -15, 19, 0, -15,
		    17, -11, 1, 9, -1, 3, 9, -10, 1, 4,
		    11, -3, 9, 60, 2, 2, 2, 2, 2, 2,
		     2, 2, -77, 77, -1, 5, -1, 5, -1, 5,
		    -1, 5, -1, 5, -1, 5, -1, 3, -47, -3,
		     9, -15, 19, 0, -15, 17, -11, 1, 9, -1,
		     3, 9, -10, 1, 4, 11, -3, 9, 60, 2,
		     2, 2, 2, 2, 2, 2, 2, -77, 77, 2,
		     2, 2, 2, 2, 2, 2, 2, 2, 2, 3,
		   -47, -3, 9, -15, 19, 0, -15, 17, -11, 1,
		     9, -1, 3, 9, -10, 1, 4, 11, -3, 9,
		    60, 2, 2, 2, 2, 2, 2, 2, 2, -77,
		    74, 2, 2, 2, 3, -47, -3, 9, -15, 19,
		     0, -15, 17, -11, 1, 9, -1, 3, 9, -10,
		     1, 4, 11, -3, 9, 60, 2, 2, 2, 2,
		     2, 2, 2, 2, -77, 77, 1, 3, 1, 3,
		     1, 3, 1, 3, 1, 3, 1};

	
	/**
	 * Each of these is assigned once by the static block below; protected in a final class means
	 * only code in the same package can reach them.
	 */
	protected static String decodedString01;
	protected static String decodedString02;
	protected static String decodedString03;
	protected static String decodedString04;
	protected static String decodedString05;
	protected static String decodedString06;
	protected static String decodedString07;
	protected static String decodedString08;
	protected static String decodedString09;
	protected static String decodedString10;
	protected static String decodedString11;
	protected static String decodedString12;
	protected static String decodedString13;
	protected static String decodedString14;
	protected static String decodedString15;
	protected static String decodedString16;
	protected static String decodedString17;
	protected static String decodedString18;
	protected static String decodedString19;
	protected static String decodedString20;
	protected static String decodedString21;
	protected static String decodedString22;
	protected static String decodedString23;
	protected static String decodedString24;
	protected static String decodedString25;
	protected static String decodedString26;
	protected static String decodedString27;
	protected static String decodedString28;
	protected static String decodedString29;
	protected static String decodedString30;
	protected static String decodedString31;
	protected static String decodedString32;
	protected static String decodedString33;
	
	static {
		// The first field is the only one decoded on its own; tableOffset 499 makes its slice
		// begin at index 624 - 499 = 125.
		ConstantStrings.decodedString01 = ConstantStrings.decodeString(encodedBytes[12] - 1, encodedBytes[10], 499/*0x1F3*/);
		
		// Both fields of a pair get identical arguments and the result is interned, so they end up
		// referencing the same String object; tableOffset 35 begins the slice at index 589.
		ConstantStrings.decodedString02 = ConstantStrings.decodeString(encodedBytes[21], encodedBytes[10], 35 /*0x23*/);
		ConstantStrings.decodedString03 = ConstantStrings.decodeString(encodedBytes[21], encodedBytes[10], 35 /*0x23*/);
		
		ConstantStrings.decodedString04 = ConstantStrings.decodeString(encodedBytes[535], encodedBytes[10], 576 /*0x240*/);
		ConstantStrings.decodedString05 = ConstantStrings.decodeString(encodedBytes[535], encodedBytes[10], 576 /*0x240*/);
		
		ConstantStrings.decodedString06 = ConstantStrings.decodeString(encodedBytes[280], encodedBytes[10], 452 /*0x1C4*/);
		ConstantStrings.decodedString07 = ConstantStrings.decodeString(encodedBytes[280], encodedBytes[10], 452 /*0x1C4*/);
		
		ConstantStrings.decodedString08 = ConstantStrings.decodeString(encodedBytes[158], encodedBytes[10], 415 /*0x19F*/);
		ConstantStrings.decodedString09 = ConstantStrings.decodeString(encodedBytes[158], encodedBytes[10], 415 /*0x19F*/);
		
		// Offset 0 begins reading at index 624 itself, so the table must extend past that index by
		// one entry fewer than this string has characters.
		ConstantStrings.decodedString10 = ConstantStrings.decodeString(encodedBytes[22] + 1, encodedBytes[10], 0);
		ConstantStrings.decodedString11 = ConstantStrings.decodeString(encodedBytes[22] + 1, encodedBytes[10], 0);
		
		// Here the length adjustment is a literal: 13 gives 13 + 32 = 45 characters, read from
		// index 624 - 620 = 4 onward.
		ConstantStrings.decodedString12 = ConstantStrings.decodeString(13, encodedBytes[10], 620/*0x26C*/);
		ConstantStrings.decodedString13 = ConstantStrings.decodeString(13, encodedBytes[10], 620/*0x26C*/);
		
		ConstantStrings.decodedString14 = ConstantStrings.decodeString(14, encodedBytes[10], 122 /*0x7A*/);
		ConstantStrings.decodedString15 = ConstantStrings.decodeString(14, encodedBytes[10], 122 /*0x7A*/);
		
		// Negating a table entry gives the length adjustment; a negative result gives a string
		// shorter than 32, and anything under -31 fails in decodeString before a string is made.
		ConstantStrings.decodedString16 = ConstantStrings.decodeString(-encodedBytes[8], encodedBytes[10], 377 /*0x179*/);
		ConstantStrings.decodedString17 = ConstantStrings.decodeString(-encodedBytes[8], encodedBytes[10], 377 /*0x179*/);
		
		ConstantStrings.decodedString18 = ConstantStrings.decodeString(encodedBytes[10], encodedBytes[10], 153 /*0x99*/);
		ConstantStrings.decodedString19 = ConstantStrings.decodeString(encodedBytes[10], encodedBytes[10], 153 /*0x99*/);
		
		ConstantStrings.decodedString20 = ConstantStrings.decodeString(encodedBytes[14], encodedBytes[10], 257 /*0x101*/);
		ConstantStrings.decodedString21 = ConstantStrings.decodeString(encodedBytes[14], encodedBytes[10], 257 /*0x101*/);
		
		ConstantStrings.decodedString22 = ConstantStrings.decodeString(encodedBytes[26], encodedBytes[10], 225 /*0xE1*/);
		ConstantStrings.decodedString23 = ConstantStrings.decodeString(encodedBytes[26], encodedBytes[10], 225 /*0xE1*/);
		
		ConstantStrings.decodedString24 = ConstantStrings.decodeString(encodedBytes[4], encodedBytes[10], 291 /*0x123*/);
		ConstantStrings.decodedString25 = ConstantStrings.decodeString(encodedBytes[4], encodedBytes[10], 291 /*0x123*/);
		
		ConstantStrings.decodedString26 = ConstantStrings.decodeString(encodedBytes[7] - 1, encodedBytes[10], 192 /*0xC0*/);
		ConstantStrings.decodedString27 = ConstantStrings.decodeString(encodedBytes[7] - 1, encodedBytes[10], 192 /*0xC0*/);
		
		ConstantStrings.decodedString28 = ConstantStrings.decodeString(encodedBytes[7], encodedBytes[10], 331 /*0x14B*/);
		ConstantStrings.decodedString29 = ConstantStrings.decodeString(encodedBytes[7], encodedBytes[10], 331 /*0x14B*/);
	
		ConstantStrings.decodedString30 = ConstantStrings.decodeString(-encodedBytes[2], encodedBytes[10], 540 /*0x21C*/);
		ConstantStrings.decodedString31 = ConstantStrings.decodeString(-encodedBytes[2], encodedBytes[10], 540 /*0x21C*/);
	
		// The offset is read from the table itself, so editing that entry moves where this slice
		// starts as well as changing any string whose slice covers it.
		ConstantStrings.decodedString32 = ConstantStrings.decodeString(encodedBytes[22], encodedBytes[10], encodedBytes[35]);
		ConstantStrings.decodedString33 = ConstantStrings.decodeString(encodedBytes[22], encodedBytes[10], encodedBytes[35]);
	}

	// Builds (lengthOffset + 32) chars: starts at 2 * seed + 51 and applies the table's
	// differences from index 624 - tableOffset onward.
	private static String decodeString(final int lengthOffset, final int seed, final int tableOffset) {
		// A lengthOffset of 0 yields 32 bytes; -32 gives an empty array whose first store throws,
		// and lower values throw NegativeArraySizeException.
		int size = lengthOffset + 32;
		final byte[] b = new byte[size];
		
		final byte[] encodedBytes = ConstantStrings.encodedBytes;
		
		// From here on size is the index of the last byte, used as the loop's stop test.
		size = size - 1;
		// The seed is doubled and raised by 51 to form the first byte, e.g. seed 0 starts at 51
		// and seed 1 at 53.
		int i = seed << 1;
		// A larger tableOffset starts earlier in the table, e.g. 35 starts at 589 and 620 at 4;
		// one entry is read per character after the first.
		int j = 624 - tableOffset;
		int k = 0;
		int l = i + 51;
		
		while (true) {
			// l stays an int and may drift outside the byte range; only its low 8 bits are stored.
			b[k] = (byte)l;
			
			// Tested after the store so the last byte is kept and no table entry past it is read;
			// new String(bytes, 0) uses each byte as a char with high byte 0, giving codes 0 to
			// 255 with no charset decoding, and intern() makes equal results share one instance.
			if (k == size) {
				//return the string
				return (new String(b, 0)).intern();
			}
			
			// Each next value is the previous one minus the table entry plus 2, so an entry of 2
			// repeats the previous character and an entry of 3 lowers it by one.
			l = l - encodedBytes[j] + 2;
			++k;
			++j;
		}
	}
}
