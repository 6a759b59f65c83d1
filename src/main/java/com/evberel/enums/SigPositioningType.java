package com.evberel.enums;

/**
 * Where a signature may be drawn relative to its field (intent parameter "positioning", lower
 * case).
 */
public enum SigPositioningType {
	withinfield,
	intersectswithfield,
	onpage,
	UNKNOWN
}
