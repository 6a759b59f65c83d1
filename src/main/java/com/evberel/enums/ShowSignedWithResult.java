/*
 * Five outcome names; four pair a do-or-don't choice with its reason.
 */
package com.evberel.enums;

public enum ShowSignedWithResult {

	DoBecauseNoMoreFreeWorkstepSignsAvailable,
	DoBecauseNotSubscribed,
	DontBecauseFreeWorkstepSignsAvailable,
	DontBecauseSubscribed,
	Do,
}
