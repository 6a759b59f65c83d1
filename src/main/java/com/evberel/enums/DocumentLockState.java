package com.evberel.enums;

/**
 * Whether the open document may be edited.
 */
public enum DocumentLockState {
	LOCKED,
	UNLOCKED
}
