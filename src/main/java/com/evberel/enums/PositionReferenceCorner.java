package com.evberel.enums;

/**
 * The page corner that positions are measured from. The client measures from the lower left
 * corner, as PDF does (see Signature).
 */
public enum PositionReferenceCorner {
	Lower_Left
}
