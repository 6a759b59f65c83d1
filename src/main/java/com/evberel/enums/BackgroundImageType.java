package com.evberel.enums;

/**
 * What the page view shows behind its content.
 */
public enum BackgroundImageType {
	Idle,
	Document,
	Help
}
