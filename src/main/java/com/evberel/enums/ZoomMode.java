package com.evberel.enums;

/**
 * How a page is zoomed when shown: the full page, fitted to the width, or keeping the current zoom.
 */
public enum ZoomMode {
	FullPage,
	Fit2Width,
	FullKeep
}
