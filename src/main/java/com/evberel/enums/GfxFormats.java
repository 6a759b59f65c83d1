package com.evberel.enums;

/**
 * Image file suffixes of the page images and their thumbnails (toString is the suffix).
 */
public enum GfxFormats {
	png,
	jpg
}
