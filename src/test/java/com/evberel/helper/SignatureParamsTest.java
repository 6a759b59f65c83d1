/*
 * Checks how SignatureParams.getSigPositioning maps the positioning string in a Bundle to a
 * SigPositioningType.
 */
package com.evberel.helper;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.evberel.enums.SigPositioningType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureParamsTest {

	/** The "positioning" parameter of a signature field names a SigPositioningType in any case; an unknown one is UNKNOWN. */
	@Test
	public void positioningIsReadCaseInsensitivelyAndDefaultsToOnPage() {
		// The same Bundle is reused, and each putString replaces the previous value under the same
		// key.
		Bundle params = new Bundle();
		// With no positioning key at all, the result is onpage, not UNKNOWN.
		assertEquals(SigPositioningType.onpage, SignatureParams.getSigPositioning(params));
		params.putString("positioning", "WithinField");
		// Mixed case and upper case both match the lower-case constants.
		assertEquals(SigPositioningType.withinfield, SignatureParams.getSigPositioning(params));
		params.putString("positioning", "INTERSECTSWITHFIELD");
		assertEquals(SigPositioningType.intersectswithfield, SignatureParams.getSigPositioning(params));
		params.putString("positioning", "anywhere");
		assertEquals(SigPositioningType.UNKNOWN, SignatureParams.getSigPositioning(params));
	}
}
