package com.evberel.enums;

/**
 * Which document content to fetch for sending or exporting: the original, the flattened one, or
 * both.
 */
public enum SendOrExportFileMode {
	flattened,
	original,
	both,
	flattenedAfterOriginal
}
